/*
 * Robolectric tests that drive the capture jobs through host.run, which takes a job name followed
 * by JSON options and returns the JSON reply; each test then checks the reply and the shared
 * streaming context the job changed. Every test but the first starts with preview, which runs
 * initSdk before startCapturePreview because jobs answer -1 until then. Private context fields are
 * read by reflection through sdkField.
 */
package com.meicam.effectsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.meicam.sdk.NvsCaptureVideoFx;
import com.meicam.sdk.NvsLiveWindow;
import com.meicam.sdk.NvsStreamingContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

/** The camera jobs, run through the module as the example joins them, on the stand-in's back and front camera. */
@RunWith(RobolectricTestRunner.class)
public class CaptureJobsTest {
    private UniHost host;

    @Before
    public void setUp() throws Exception {
        // A fresh host before each test, so state kept by the host does not carry over between
        // tests.
        host = new UniHost(null);
    }

    private JSONObject preview(String options) throws Exception {
        host.run("initSdk {}");
        return host.run("startCapturePreview " + options);
    }

    /**
     * The singleton streaming context the jobs act on, read directly to check their effect.
     */
    private static NvsStreamingContext sdk() {
        return NvsStreamingContext.getInstance();
    }

    @Test
    public void everyCaptureJobAnswersMinusOneBeforeInitSdk() throws Exception {
        // All fifteen jobs get the same options and must each answer code -1 before initSdk; the
        // job name is the assertion message.
        for (String name : new String[] {"startCapturePreview", "switchCaptureDevice", "getCaptureCapability",
                "setCaptureZoom", "setCaptureStabilization", "setCaptureFlashMode", "setPhysicalTorch",
                "setCaptureFocusPoint", "setCaptureContinuousFocus", "setCaptureExposureBias", "applyCaptureLut",
                "updateCaptureColorAdjustment", "startCaptureRecording", "stopCaptureRecording", "takeCapturePicture"}) {
            assertEquals(name, -1, host.run(name + " {\"name\": \"Lut\"}").getIntValue("code"));
        }
    }

    @Test
    public void previewFollowsResolutionAspectRatioDeviceAndStabilization() throws Exception {
        JSONObject back = preview("{\"resolution\": \"720p\", \"aspectRatio\": \"9:16\", \"stabilization\": 1}");
        assertEquals(0, back.getIntValue("code"));
        assertEquals("back", back.getString("facing"));
        // 720p at 9:16 is portrait: the short side 720 is the width and the long side 720 * 16 / 9
        // = 1280 the height.
        assertEquals(720, back.getIntValue("previewWidth"));
        assertEquals(1280, back.getIntValue("previewHeight"));
        assertFalse(back.getBooleanValue("is4K"));
        assertEquals(1, back.getIntValue("stabilization"));
        // Engine state is 1 while previewing and returns to 0 after stopCapturePreview.
        assertEquals(1, sdk().getStreamingEngineState());

        // 4K at 4:3 on the front camera, which has no stabilization: the request stays, the mode is 0.
        JSONObject front = host.run("startCapturePreview {\"is4K\": true, \"aspectRatio\": \"4:3\", \"deviceIndex\": 1}");
        assertEquals(1, front.getIntValue("deviceIndex"));
        assertEquals("front", front.getString("facing"));
        assertTrue(front.getBooleanValue("is4K"));
        // 4K at 4:3 is landscape: short side 2160, long side 2160 * 4 / 3 = 2880.
        assertEquals(2880, front.getIntValue("previewWidth"));
        assertEquals(2160, front.getIntValue("previewHeight"));
        assertEquals(1, front.getIntValue("requestedStabilization"));
        assertEquals(0, front.getIntValue("stabilization"));

        assertEquals(0, host.run("stopCapturePreview {}").getIntValue("code"));
        assertEquals(0, sdk().getStreamingEngineState());
    }

    @Test
    public void switchTogglesTheFacingOrTakesTheGivenDeviceAtTheSameResolution() throws Exception {
        preview("{\"resolution\": \"480p\", \"aspectRatio\": \"1:1\"}");
        JSONObject front = host.run("switchCaptureDevice {}");
        assertEquals(1, front.getIntValue("deviceIndex"));
        assertEquals("front", front.getString("facing"));
        assertFalse(front.getJSONObject("capability").getBooleanValue("supportFlash"));
        // Switching keeps the 480p setting: device 1's preview is 480 high at 1:1.
        assertEquals(480, sdk().getCapturePreviewVideoSize(1).height);
        // With no index the switch toggles, so a second call goes back to device 0.
        assertEquals(0, host.run("switchCaptureDevice {}").getIntValue("deviceIndex"));
        // An index that is no device is taken as device 0.
        JSONObject given = host.run("switchCaptureDevice {\"deviceIndex\": 7}");
        assertEquals(0, given.getIntValue("code"));
        assertEquals(0, given.getIntValue("deviceIndex"));
    }

    @Test
    public void capabilityDescribesTheAskedDevice() throws Exception {
        preview("{}");
        JSONObject back = host.run("getCaptureCapability {}").getJSONObject("capability");
        assertTrue(back.getBooleanValue("supportFlash"));
        // Back camera zoom runs from 1x to 8x and exposure bias from -2 to 2, the bias compared
        // with a small tolerance since it is a float.
        assertEquals(1f, back.getFloatValue("minZoomFactor"), 0f);
        assertEquals(8f, back.getFloatValue("maxZoomFactor"), 0f);
        assertEquals(-2f, back.getFloatValue("minExposureBias"), 1e-5f);
        assertEquals(2f, back.getFloatValue("maxExposureBias"), 1e-5f);
        assertFalse(back.getBooleanValue("hasUltraWide"));
        JSONObject front = host.run("getCaptureCapability {\"deviceIndex\": 1}");
        assertEquals("front", front.getString("facing"));
        // The front camera stops at 4x.
        assertEquals(4f, front.getJSONObject("capability").getFloatValue("maxZoomFactor"), 0f);
    }

    @Test
    public void zoomTakesTheNearestStepWithinTheDevice() throws Exception {
        preview("{}");
        JSONObject zoom = host.run("setCaptureZoom {\"factor\": 2.6}");
        // 2.6 snaps to 2.5, which the context holds as zoom index 3, while 1x is index 0.
        assertEquals(2.5f, zoom.getFloatValue("factor"), 0f);
        assertFalse(zoom.getBooleanValue("switchedDevice"));
        assertEquals(3, sdk().getZoom());
        // Above the 8x maximum the factor is clamped to 8.
        assertEquals(8f, host.run("setCaptureZoom {\"factor\": 20}").getFloatValue("factor"), 0f);
        // No ultra-wide lens on this device: below 1x is 1x.
        assertEquals(1f, host.run("setCaptureZoom {\"factor\": 0.5}").getFloatValue("factor"), 0f);
        assertEquals(0, sdk().getZoom());
    }

    @Test
    public void zoomBelowOneUsesTheUltraWideThatCamera2ReportsForTheBackCamera() throws Exception {
        // Registers a back camera whose Camera2 characteristics report a zoom ratio range of 0.6
        // to 10, before preview starts.
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadowOf(characteristics).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[] {4.4f});
        shadowOf(characteristics).set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(0.6f, 10f));
        shadowOf((CameraManager) host.activity.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        preview("{}");
        JSONObject zoom = host.run("setCaptureZoom {\"factor\": 0.5}");
        // Here 0.5 is kept on device 0 through the native ultra-wide fallback rather than clamped
        // to 1x as in the previous test.
        assertTrue(zoom.getBooleanValue("nativeUltraWideFallback"));
        assertEquals(0.5f, zoom.getFloatValue("factor"), 0f);
        assertEquals(0.5f, zoom.getFloatValue("minZoomFactor"), 0f);
        assertEquals(0, zoom.getIntValue("deviceIndex"));
        assertTrue(zoom.getJSONObject("capability").getBooleanValue("nativeUltraWideDetected"));
    }

    @Test
    public void stabilizationRequestIsKeptAndAppliedWhereTheDeviceHasIt() throws Exception {
        preview("{}");
        JSONObject back = host.run("setCaptureStabilization {\"mode\": 7}");
        // Mode 7 comes back as 3, both as the kept request and as the applied mode.
        assertEquals(3, back.getIntValue("requestedMode"));
        assertEquals(3, back.getIntValue("mode"));
        host.run("switchCaptureDevice {}");
        JSONObject front = host.run("setCaptureStabilization {\"mode\": 2}");
        // The front camera lacks stabilization, so 0 is applied while the request 2 is stored.
        assertEquals(0, front.getIntValue("mode"));
        assertFalse(front.getBooleanValue("supportVideoStabilization"));
        host.run("switchCaptureDevice {}");
        // Switching back to the back camera applies the stored request 2.
        assertEquals(2, sdk().getVideoStabilization());
    }

    @Test
    public void flashAndTorchNeedABackCameraWithFlash() throws Exception {
        preview("{}");
        // Torch mode on the back camera answers mode 8, and the physical torch accepts the enabled
        // key.
        assertEquals(8, host.run("setCaptureFlashMode {\"mode\": \"torch\"}").getIntValue("mode"));
        assertEquals(0, host.run("setPhysicalTorch {\"enabled\": true}").getIntValue("code"));
        host.run("switchCaptureDevice {}");
        // On the front camera turning the flash on fails with -2, off is still allowed as mode 1,
        // and the torch fails whether the key is on or enabled.
        assertEquals(-2, host.run("setCaptureFlashMode {\"mode\": \"on\"}").getIntValue("code"));
        assertEquals(1, host.run("setCaptureFlashMode {\"mode\": \"off\"}").getIntValue("mode"));
        JSONObject torch = host.run("setPhysicalTorch {\"on\": true}");
        assertEquals(-2, torch.getIntValue("code"));
        assertFalse(torch.getBooleanValue("isBackFacing"));
        assertEquals(-2, host.run("setPhysicalTorch {\"enabled\": false}").getIntValue("code"));
    }

    @Test
    public void focusPointIsNormalizedToTheLiveWindowAndContinuousFocusDropsIt() throws Exception {
        preview("{}");
        NvsLiveWindow window = VeltatixEffectComponent.getSharedLiveWindow();
        assertTrue(window.getWidth() > 0 && window.getHeight() > 0);
        // Taps horizontally centred and a quarter of the way down, in view pixels.
        host.run("setCaptureFocusPoint {\"x\": " + window.getWidth() / 2f + ", \"y\": " + window.getHeight() / 4f + "}");
        RectF rect = (RectF) sdkField("autoFocusRect");
        // The point normalizes to (0.5, 0.25) and the rect reaches 0.08 either side: 0.5 - 0.08 =
        // 0.42 and 0.25 - 0.08 = 0.17; exposure uses the same rect.
        assertEquals(0.42f, rect.left, 1e-4f);
        assertEquals(0.17f, rect.top, 1e-4f);
        assertEquals(rect, sdkField("autoExposureRect"));
        // A point outside the view is a screen point, kept within the view.
        host.run("setCaptureFocusPoint {\"x\": -50, \"y\": 9000}");
        // -50 clamps to x 0 and 9000 to y 1; the 0.08 box is then clipped to the unit square: left
        // 0, top 0.92, right 0.08, bottom 1.
        assertEquals(new RectF(0f, 0.92f, 0.08f, 1f), sdkField("autoFocusRect"));
        assertEquals(0, host.run("setCaptureContinuousFocus {}").getIntValue("code"));
        // Continuous focus clears the focus rect and sets the flag.
        assertNull(sdkField("autoFocusRect"));
        assertEquals(true, sdkField("continuousFocus"));
    }

    private static Object sdkField(String name) throws Exception {
        Field field = NvsStreamingContext.class.getDeclaredField(name);
        // The fields are private, so access is forced before reading them from the singleton.
        field.setAccessible(true);
        return field.get(sdk());
    }

    @Test
    public void exposureBiasIsClampedToTheDeviceAndReadBack() throws Exception {
        preview("{}");
        JSONObject bias = host.run("setCaptureExposureBias {\"bias\": 1.2}");
        // Compensation steps are 1/6 EV here: 1.2 * 6 = 7.2 rounds to 7, read back as 7/6.
        assertEquals(7, bias.getIntValue("compensation"));
        assertEquals(7f / 6f, bias.getFloatValue("bias"), 1e-5f);
        JSONObject low = host.run("setCaptureExposureBias {\"bias\": -9}");
        assertEquals(-2f, low.getFloatValue("bias"), 1e-5f);
        // -9 clamps to the minimum -2, which is -2 * 6 = -12 steps.
        assertEquals(-12, sdk().getExposureCompensation());
    }

    @Test
    public void lutsAreAppendedReusedRebuiltAndCleared() throws Exception {
        preview("{}");
        // Two-LUT chain with the first intensity left open for String.format.
        String two = "applyCaptureLut {\"luts\": [{\"name\": \"Lut\", \"path\": \"_doc/lut/a.cube\", \"intensity\": %s},"
                + " {\"name\": \"Lut\", \"path\": \"_doc/lut/b.cube\", \"intensity\": 0.5}]}";
        assertEquals(2, host.run(String.format(two, "1")).getIntValue("count"));
        assertEquals(2, sdk().getCaptureVideoFxCount());
        NvsCaptureVideoFx first = sdk().getCaptureVideoFxByIndex(0);
        // The stored path ends with /lut/b.cube, so the _doc prefix has been replaced by a full
        // path.
        assertTrue(sdk().getCaptureVideoFxByIndex(1).getStringVal("Data File Path").endsWith("/lut/b.cube"));
        assertEquals(0.5f, sdk().getCaptureVideoFxByIndex(1).getFilterIntensity(), 0f);

        assertTrue(host.run(String.format(two, "0.3")).getBooleanValue("reused"));
        // Same paths with a new intensity reuse the existing effects and change intensity in
        // place: index 0 is the same instance, now at 0.3.
        assertSame(first, sdk().getCaptureVideoFxByIndex(0));
        assertEquals(0.3f, first.getFilterIntensity(), 0f);

        JSONObject other = host.run("applyCaptureLut {\"name\": \"Lut\", \"path\": \"_doc/lut/c.cube\"}");
        // A different path rebuilds the chain as one effect instead of reusing it.
        assertEquals(1, other.getIntValue("count"));
        assertFalse(other.getBooleanValue("reused"));
        assertEquals(1, sdk().getCaptureVideoFxCount());
        assertEquals(0, host.run("clearCaptureLut {}").getIntValue("code"));
        assertEquals(0, sdk().getCaptureVideoFxCount());

        // An effect that can't be appended fails the call and leaves no part of the chain.
        JSONObject failed = host.run("applyCaptureLut {\"luts\": [{\"name\": \"Lut\"}, {\"name\": \"NoSuchFx\"}]}");
        // NoSuchFx cannot be appended, so the whole request fails and the Lut appended before it
        // is removed too.
        assertEquals("appendCaptureVideoFx failed", failed.getString("msg"));
        assertEquals(0, sdk().getCaptureVideoFxCount());
    }

    @Test
    public void aLutStillBeingPreparedGivesWayToALaterOne() throws Exception {
        preview("{}");
        File documents = new File(host.activity.getFilesDir(), "documents");
        // Puts a one-byte .videofx file in the documents folder under the files directory, named
        // as in the request's _doc path.
        documents.mkdirs();
        Files.write(new File(documents, "6A1B2C3D-0E4F-4A5B-8C7D-9E0F1A2B3C4D.videofx").toPath(), new byte[1]);
        Field cache = VeltatixEffectModule.class.getDeclaredField("VIDEO_FX_PACKAGE_ID_CACHE");
        cache.setAccessible(true);
        // The earlier request's package lookup waits on the id cache while the later one applies.
        synchronized (cache.get(null)) {
            host.start("applyCaptureLut", JSON.parseObject("{\"type\": 1, \"path\": \"_doc/6A1B2C3D-0E4F-4A5B-8C7D-9E0F1A2B3C4D.videofx\"}"));
            assertEquals(0, host.run("applyCaptureLut {\"name\": \"Lut\"}").getIntValue("code"));
        }
        // Once the monitor is released the first request finishes and answers that it was
        // superseded, leaving only the builtin LUT in the chain.
        assertEquals("Superseded by a later LUT request", host.awaitReplies("applyCaptureLut", 2).getString("msg"));
        assertEquals(1, sdk().getCaptureVideoFxCount());
        assertEquals("builtin:Lut", sdk().getCaptureVideoFxByIndex(0).getAttachment("ms_capture_lut_identity"));
    }

    @Test
    public void colorAdjustmentsShareOneEffectPerKindAndResetKeepsTheLut() throws Exception {
        preview("{}");
        host.run("applyCaptureLut {\"name\": \"Lut\"}");
        // Brightness and Contrast go to one effect; Fade and Grain Mono each get their own.
        for (String line : new String[] {"{\"paramName\": \"Brightness\", \"value\": 0.3}", "{\"paramName\": \"Contrast\", \"value\": 0.2}",
                "{\"paramName\": \"Fade\", \"value\": 0.8}", "{\"paramName\": \"Grain Mono\", \"value\": 0.5}"}) {
            assertEquals(line, 0, host.run("updateCaptureColorAdjustment " + line).getIntValue("code"));
        }
        // Four effects: the LUT at 0, then one per adjustment kind in the order first used.
        assertEquals(4, sdk().getCaptureVideoFxCount());
        NvsCaptureVideoFx basic = sdk().getCaptureVideoFxByIndex(1);
        assertEquals(0.3, basic.getFloatVal("Brightness"), 1e-6);
        assertEquals(0.2, basic.getFloatVal("Contrast"), 1e-6);
        assertTrue(basic.getBooleanVal("Video Mode"));
        // Fade 0.8 shows up as Master Offset Master 0.4, half the value.
        assertEquals(0.4, sdk().getCaptureVideoFxByIndex(2).getFloatVal("Master Offset Master"), 1e-6);
        assertFalse(sdk().getCaptureVideoFxByIndex(3).getBooleanVal("Grayscale"));
        // A paramName without a value is refused with Missing params.
        assertEquals("Missing params", host.run("updateCaptureColorAdjustment {\"paramName\": \"Contrast\"}").getString("msg"));

        assertEquals(0, host.run("resetCaptureColorAdjustment {}").getIntValue("code"));
        assertEquals(1, sdk().getCaptureVideoFxCount());
        // Reset removes the adjustment effects and keeps the LUT, recognized by its tag
        // attachment.
        assertEquals(Boolean.TRUE, sdk().getCaptureVideoFxByIndex(0).getAttachment("ms_capture_lut_fx_tag"));
    }
}
