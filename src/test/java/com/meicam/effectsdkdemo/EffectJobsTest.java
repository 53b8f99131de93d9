/*
 * Tests the effect jobs on a 1280x720 timeline that holds one photo of default length. Placeholder
 * package, licence and .cube files are written into the documents directory. Effects are read back
 * from the module's private static _timeline by reflection, in timeline order. This shows how
 * applyLut adds, reuses, replaces and clears LUT effects, and how later jobs change the LUTs that
 * applyLut left on the timeline. One test holds the module's package id cache to show that a LUT
 * request still waiting on it gives way to a later request.
 */
package com.meicam.effectsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.meicam.sdk.NvsTimeline;
import com.meicam.sdk.NvsTimelineVideoFx;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Effects on the timeline: asset packages, LUTs and colour adjustment, through the module. */
@RunWith(RobolectricTestRunner.class)
public class EffectJobsTest {
    /**
     * The package and licence files are named after this id, and installing the package answers
     * the same id as packageId.
     */
    private static final String ID = "6A1B2C3D-0E4F-4A5B-8C7D-9E0F1A2B3C4D";
    private static final String PACKAGE = "_doc/" + ID + ".videofx";
    private static final String LICENCE = "_doc/" + ID + ".lic";

    private UniHost host;
    private File documents;

    @Before
    public void setUp() throws Exception {
        host = new UniHost(null);
        // _doc/ paths resolve into this directory.
        documents = new File(host.activity.getFilesDir(), "documents");
        documents.mkdirs();
        try (FileOutputStream photo = new FileOutputStream(new File(documents, "photo.png"))) {
            Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        }
        // Each file holds just its own name as UTF-8 bytes.
        for (String name : new String[]{ID + ".videofx", ID + ".lic", "film.videofx", "film.lic", "warm.cube"}) {
            Files.write(new File(documents, name).toPath(), name.getBytes(StandardCharsets.UTF_8));
        }
        call("initSdk", "{}");
        // The photo, appended without a duration, sets the length that every added effect spans:
        // 4000000 µs.
        call("createTimeline", "{\"width\": 1280, \"height\": 720}");
        assertEquals(0, call("appendVideoClip", "{\"path\": \"_doc/photo.png\"}").getIntValue("code"));
    }

    private JSONObject call(String name, String options) throws Exception {
        return host.call(name, JSON.parseObject(options));
    }

    private static List<NvsTimelineVideoFx> timelineFx() throws Exception {
        // The module keeps its timeline in a private static field, which is read here by
        // reflection.
        Field field = VeltatixEffectModule.class.getDeclaredField("_timeline");
        field.setAccessible(true);
        NvsTimeline timeline = (NvsTimeline) field.get(null);
        List<NvsTimelineVideoFx> list = new ArrayList<>();
        // Walks the effects from the first until getNextTimelineVideoFx answers null.
        for (NvsTimelineVideoFx fx = timeline.getFirstTimelineVideoFx(); fx != null; fx = timeline.getNextTimelineVideoFx(fx)) {
            list.add(fx);
        }
        return list;
    }

    /**
     * The first entry is the builtin Lut with a .cube data file. The second is a type 1 package
     * with its licence.
     */
    private JSONObject applyTwoLuts(double first, double second) throws Exception {
        return call("applyLut", "{\"luts\": [{\"name\": \"Lut\", \"path\": \"_doc/warm.cube\", \"intensity\": " + first + "},"
                + " {\"type\": 1, \"path\": \"" + PACKAGE + "\", \"licensePath\": \"" + LICENCE + "\", \"intensity\": " + second + "}]}");
    }

    @Test
    public void installAssetPackageAnswersThePackageIdAgainAndFailsForAMissingFile() throws Exception {
        String fileLicence = "file://" + new File(documents, ID + ".lic").getAbsolutePath();
        JSONObject first = call("installAssetPackage", "{\"path\": \"" + PACKAGE + "\", \"licensePath\": \"" + fileLicence + "\"}");
        assertEquals(0, first.getIntValue("code"));
        assertEquals(ID, first.getString("packageId"));
        // Installing again, even without a licence, answers the same id.
        assertEquals(ID, call("installAssetPackage", "{\"path\": \"" + PACKAGE + "\"}").getString("packageId"));
        JSONObject missing = call("installAssetPackage", "{\"path\": \"_doc/missing.videofx\"}");
        assertEquals(-1, missing.getIntValue("code"));
        assertEquals("Install failed: 3", missing.getString("msg"));
    }

    @Test
    public void aPackageInstalledWithADocLicenceIsFoundAgainByApplyLutAfterItsFileIsGone() throws Exception {
        call("installAssetPackage", "{\"path\": \"_doc/film.videofx\", \"licensePath\": \"_doc/film.lic\"}");
        assertTrue(new File(documents, "film.videofx").delete());
        String fileLicence = "file://" + new File(documents, "film.lic").getAbsolutePath();
        JSONObject reply = call("applyLut", "{\"type\": 1, \"path\": \"_doc/film.videofx\", \"licensePath\": \"" + fileLicence + "\"}");
        assertEquals("Success", reply.getString("msg"));
        assertEquals("film", timelineFx().get(0).getTimelineVideoFxPackageId());
    }

    @Test
    public void applyLutAddsReusesAndClearsTheLuts() throws Exception {
        assertEquals(2, applyTwoLuts(0.8, 0.4).getIntValue("count"));
        List<NvsTimelineVideoFx> added = timelineFx();
        // The .cube path given as _doc/ is stored as an absolute path.
        assertEquals("Lut", added.get(0).getBuiltinTimelineVideoFxName());
        assertEquals(new File(documents, "warm.cube").getAbsolutePath(), added.get(0).getStringVal("Data File Path"));
        assertEquals(ID, added.get(1).getTimelineVideoFxPackageId());
        // The package effect spans the whole 4 s timeline.
        assertEquals(4000000L, added.get(1).getOutPoint());

        JSONObject again = applyTwoLuts(0.5, 0.3);
        // The same LUTs are matched against the applied ones: the same effect objects stay and
        // only the intensity changes, here from 0.8 to 0.5.
        assertTrue(again.getBooleanValue("reused") && again.getBooleanValue("fast"));
        assertEquals(added, timelineFx());
        assertEquals(0.5f, added.get(0).getFilterIntensity(), 1e-6);

        // An entry that prepares to nothing makes the fast match fail; the prepared LUTs still match.
        JSONObject reused = call("applyLut", "{\"luts\": [{\"name\": \"Lut\", \"path\": \"_doc/warm.cube\"},"
                + " {\"type\": 1, \"path\": \"" + PACKAGE + "\", \"licensePath\": \"" + LICENCE + "\"}, {}]}");
        // A reuse found without the fast match leaves the fast key out of the answer entirely.
        assertTrue(reused.getBooleanValue("reused") && !reused.containsKey("fast"));
        assertEquals(added, timelineFx());

        // An empty list removes every LUT effect.
        assertEquals("LUT cleared", call("applyLut", "{\"luts\": []}").getString("msg"));
        assertTrue(timelineFx().isEmpty());
    }

    @Test
    public void aLutStillBeingPreparedGivesWayToALaterOne() throws Exception {
        Field cache = VeltatixEffectModule.class.getDeclaredField("VIDEO_FX_PACKAGE_ID_CACHE");
        cache.setAccessible(true);
        // The earlier request's package lookup waits on the id cache while the later one applies.
        synchronized (cache.get(null)) {
            // host.start sends the package request without waiting for its answer, so that request
            // can wait on the held cache while the builtin Lut request below completes.
            host.start("applyLut", JSON.parseObject("{\"type\": 1, \"path\": \"" + PACKAGE + "\"}"));
            assertEquals(0, call("applyLut", "{\"name\": \"Lut\"}").getIntValue("code"));
        }
        // Once the lock is released, the earlier request answers superseded instead of adding its
        // effect, so only the later builtin Lut remains.
        assertEquals("Superseded by a later LUT request", host.awaitReplies("applyLut", 2).getString("msg"));
        assertEquals(1, timelineFx().size());
        assertEquals("Lut", timelineFx().get(0).getBuiltinTimelineVideoFxName());
    }

    @Test
    public void applyLutReinstallsAnUninstalledPackageAndAddsAllOrNothing() throws Exception {
        // Given a packageId together with a path, applyLut installs the package when the id is not
        // installed.
        JSONObject reinstalled = call("applyLut", "{\"type\": 1, \"packageId\": \"" + ID + "\", \"path\": \"" + PACKAGE + "\"}");
        assertEquals(0, reinstalled.getIntValue("code"));
        assertEquals(ID, timelineFx().get(0).getTimelineVideoFxPackageId());

        JSONObject failed = call("applyLut", "{\"luts\": [{\"name\": \"Lut\"}, {\"name\": \"NoSuchLut\"}]}");
        assertEquals(-1, failed.getIntValue("code"));
        assertEquals("Failed to append FX", failed.getString("msg"));
        // One failing entry leaves no effect at all, and the package effect applied before is gone
        // too.
        assertTrue(timelineFx().isEmpty());
        // An unknown packageId without a path fails.
        assertEquals(-1, call("applyLut", "{\"packageId\": \"7B2C3D4E-1F50-4B6C-9D8E-0F1A2B3C4D5E\"}").getIntValue("code"));
    }

    @Test
    public void lutParamsAndIntensitiesGoToTheAppliedLuts() throws Exception {
        assertEquals("No LUT applied", call("updateLutParams", "{\"intensity\": 0.5}").getString("msg"));
        applyTwoLuts(1, 1);
        List<NvsTimelineVideoFx> luts = timelineFx();

        assertEquals(0, call("updateLutIntensities", "{\"intensities\": [0.3, 1.7]}").getIntValue("code"));
        // Intensities go to the LUTs by position and are clamped to 0..1, so 1.7 becomes 1.0.
        assertEquals(0.3, luts.get(0).getFloatVal("Intensity"), 1e-6);
        assertEquals(1.0, luts.get(1).getFloatVal("Intensity"), 1e-6);
        // The list must hold one value per applied LUT.
        assertEquals("LUT count mismatch", call("updateLutIntensities", "{\"intensities\": [0.3]}").getString("msg"));

        call("updateLutIntensity", "{\"intensity\": -0.2}");
        // A negative single intensity is clamped, so the second LUT gets 0.0 from -0.2.
        assertEquals(0.0, luts.get(1).getFloatVal("Intensity"), 1e-6);

        // On the second LUT, intensity sets the intensity, the Speed value that ends up set is 2,
        // and the _doc/ data file path is stored resolved.
        call("updateLutParams", "{\"intensity\": 0.6, \"speed\": 1, \"Speed\": 2, \"Data File Path\": \"_doc/warm.cube\"}");
        assertEquals(0.6, luts.get(1).getFloatVal("Intensity"), 1e-6);
        assertEquals(2.0, luts.get(1).getFloatVal("Speed"), 1e-6);
        assertEquals(new File(documents, "warm.cube").getAbsolutePath(), luts.get(1).getStringVal("Data File Path"));
    }

    @Test
    public void getLutAdjustableParamsAnswersTheEffectsParameters() throws Exception {
        JSONObject lut = call("getLutAdjustableParams", "{\"name\": \"Lut\", \"path\": \"" + PACKAGE + "\"}");
        // Naming the builtin Lut together with a package path still answers the id of the package
        // at that path.
        assertEquals(ID, lut.getString("packageId"));
        // The builtin Lut offers only its intensity (the data file path is never adjustable).
        assertEquals(1, lut.getJSONArray("params").size());
        JSONObject intensity = lut.getJSONArray("params").getJSONObject(0);
        // Each parameter carries its name, type, default and range; the builtin Lut's intensity
        // runs from 0.0 to 1.0 with default 1.0.
        assertEquals("Intensity float 1.0 0.0..1.0", intensity.getString("name") + " " + intensity.getString("type") + " "
                + intensity.get("defaultValue") + " " + intensity.get("min") + ".." + intensity.get("max"));
        JSONObject noise = call("getLutAdjustableParams", "{\"name\": \"Noise\"}");
        // Each parameter keeps its own type, and the third one of Noise is a bool.
        assertEquals("bool", noise.getJSONArray("params").getJSONObject(2).getString("type"));
        assertTrue(noise.getJSONObject("translations").isEmpty());
    }

    @Test
    public void updateColorAdjustmentSetsEachParameterOnItsBuiltinEffect() throws Exception {
        call("updateColorAdjustment", "{\"paramName\": \"Brightness\", \"value\": 0.2}");
        // Brightness and BlackPoint share one BasicImageAdjust effect, where the latter is stored
        // under the name Blackpoint.
        call("updateColorAdjustment", "{\"paramName\": \"BlackPoint\", \"value\": 0.1}");
        // Fade sets Master Offset Master on CC Basic to half its value, so 0.6 gives 0.3.
        call("updateColorAdjustment", "{\"paramName\": \"Fade\", \"value\": 0.6}");
        // Grain Mono turns on Grayscale on the Noise effect.
        call("updateColorAdjustment", "{\"paramName\": \"Grain Mono\", \"value\": 0.7}");
        // A parameter name without a value is refused.
        assertEquals("Missing params", call("updateColorAdjustment", "{\"paramName\": \"Tint\"}").getString("msg"));

        List<NvsTimelineVideoFx> fx = timelineFx();
        // There are three effects, one per builtin, in the order each was first used.
        assertEquals(3, fx.size());
        assertEquals("BasicImageAdjust", fx.get(0).getBuiltinTimelineVideoFxName());
        assertEquals(0.2, fx.get(0).getFloatVal("Brightness"), 1e-6);
        assertEquals(0.1, fx.get(0).getFloatVal("Blackpoint"), 1e-6);
        // Video Mode is switched on for the adjustment effect.
        assertTrue(fx.get(0).getBooleanVal("Video Mode"));
        assertEquals("CC Basic", fx.get(1).getBuiltinTimelineVideoFxName());
        assertEquals(0.3, fx.get(1).getFloatVal("Master Offset Master"), 1e-6);
        assertEquals("Noise", fx.get(2).getBuiltinTimelineVideoFxName());
        assertTrue(fx.get(2).getBooleanVal("Grayscale"));
    }
}
