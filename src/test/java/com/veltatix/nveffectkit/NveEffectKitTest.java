/*
 * Checks the kit's lifecycle on top of the set-up and tear-down in KitTestBase. Covers SDK start
 * and licence refusal, model loading, initialize with core flags and rendering, and handing the AR
 * scene its manipulate callback. Also covers the asset prompt's empty answers, what cleanUp drops
 * and re-initialize restores, and destroy, including that it waits on the render lock.
 */
package com.veltatix.nveffectkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.meicam.effect.sdk.NvsEffectSdkContext;
import com.meicam.effect.sdk.NvsVideoEffect;
import com.meicam.sdk.NvsARSceneManipulate;
import com.veltatix.nveffectkit.beauty.NveBeauty;
import com.veltatix.nveffectkit.constants.NveDetectionModelType;
import com.veltatix.nveffectkit.controller.arScene.ArSceneController;
import com.veltatix.nveffectkit.filter.NveFilter;
import com.veltatix.nveffectkit.render.NveRenderConfig;
import com.veltatix.nveffectkit.render.NveRenderOutput;
import com.veltatix.nveffectkit.render.enumeration.NveCoreFlags;
import com.veltatix.nveffectkit.render.enumeration.NveRenderError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Lifecycle jobs of the kit: init, models, licence queries, initialize, cleanUp and destroy. */
@RunWith(RobolectricTestRunner.class)
public class NveEffectKitTest extends KitTestBase {

    @Test
    public void initStartsTheSdkButTheLicenceRefusesIt() {
        // destroy first, so init runs from nothing; with an empty licence path no SDK context is
        // created at all.
        kit.destroy();
        assertFalse(kit.init(context, ""));
        assertNull(NvsEffectSdkContext.getInstance());

        // A real licence path is still refused, but the SDK context now exists.
        assertFalse(kit.init(context, "assets:/test.lic"));
        assertNotNull(NvsEffectSdkContext.getInstance());
        assertFalse(kit.isMs240());
    }

    @Test
    public void initModelLoadsOnlyModelFilesThatExist() throws Exception {
        File model = new File(context.getCacheDir(), "face.model");
        model.createNewFile();

        assertTrue(kit.initModel(context, NveDetectionModelType.FACE, model.getPath()));
        assertTrue(kit.initModel(context, NveDetectionModelType.MAKEUP2, model.getPath()));
        // A path to a missing file is refused, as is an empty one below, whatever the model type.
        assertFalse(kit.initModel(context, NveDetectionModelType.HAND, model.getPath() + ".missing"));
        assertFalse(kit.initModel(context, NveDetectionModelType.SEGMENTATION, ""));
    }

    @Test
    public void initializeWithFlagsGivesARenderingCore() {
        // The 4K support flag is passed to initialize.
        kit.initialize(NveCoreFlags.NVE_CORE_FLAGS_SUPPORT_4K.getFlags());

        assertNotNull(kit.getEffectRenderCore());
        NveRenderOutput output = kit.renderEffect(bufferInput(NveRenderConfig.NveRenderMode.BUFFER_TEXTURE, 4, 4));
        assertEquals(NveRenderError.NO_ERROR, output.getErrorCode());
        // BUFFER_TEXTURE turns a 4x4 byte buffer into a texture with a real id.
        assertTrue(output.getTexture().getTextureId() > 0);
    }

    @Test
    public void manipulateCallbackReachesTheArSceneWhenItIsCreated() {
        NvsARSceneManipulate.NvsARSceneManipulateCallback callback = new NvsARSceneManipulate.NvsARSceneManipulateCallback() {
        };
        kit.setArSceneManipulateCallback(callback);
        NveBeauty beauty = new NveBeauty();
        beauty.setEnable(true);
        kit.setBeauty(beauty);

        // Enabling beauty creates the AR scene, and the callback set earlier must have been passed
        // to its manipulate object.
        NvsARSceneManipulate manipulate = ArSceneController.getInstance().getArSceneManipulate();
        assertSame(callback, read(manipulate, NvsARSceneManipulate.class, "callback"));
        // The stand-in has no matte function.
        assertFalse(kit.isSupportMatte());
    }

    @Test
    public void assetPackagePromptIsEmptyWithoutUuidOrSdk() {
        // Empty uuid, unknown uuid, and no SDK after close all give "".
        assertEquals("", kit.getARSceneAssetPackagePrompt(""));
        assertEquals("", kit.getARSceneAssetPackagePrompt("prop-uuid"));
        NvsEffectSdkContext.close();
        assertEquals("", kit.getARSceneAssetPackagePrompt("prop-uuid"));
    }

    @Test
    public void cleanUpReleasesEffectsAndTheCoreUntilInitializedAgain() throws Exception {
        NvsVideoEffect custom = createEffect("Sharpen");
        custom.setFloatVal("Amount", 0.5);
        kit.addEffect(custom);
        kit.addFilter(new NveFilter(install("filter-uuid")));
        kit.renderEffect(bufferInput(NveRenderConfig.NveRenderMode.BUFFER_BUFFER, 4, 4));

        // cleanUp releases both the custom effect and the filter added above.
        kit.cleanUp();

        assertNull(kit.getEffectRenderCore());
        // The custom effect's parameter is gone after cleanUp.
        assertNull(param(custom, "Amount"));
        kit.initialize();
        NveRenderOutput output = kit.renderEffect(bufferInput(NveRenderConfig.NveRenderMode.BUFFER_BUFFER, 4, 4));
        // After initialize the render list of the new frame is empty, yet rendering still returns
        // a buffer.
        assertTrue(renderedNames().isEmpty());
        assertNotNull(output.getImageBuffer());
    }

    @Test
    public void destroyStopsRenderingAndClosesTheSdk() {
        NveBeauty beauty = new NveBeauty();
        kit.setBeauty(beauty);

        kit.destroy();

        // After destroy renderEffect returns null, and the beauty object set before is dropped
        // with its map.
        assertNull(kit.renderEffect(bufferInput(NveRenderConfig.NveRenderMode.BUFFER_BUFFER, 4, 4)));
        assertNull(kit.getBeauty());
        assertNull(beauty.getHashMap());
        assertNull(NvsEffectSdkContext.getInstance());
    }

    @Test
    public void destroyWaitsForTheFrameInProgress() throws Exception {
        Thread destroyer = new Thread(kit::destroy);
        // Holding the render lock stands in for renderEffect running on the GL thread.
        synchronized (read(kit, NveEffectKit.class, "mRenderLock")) {
            destroyer.start();
            // Spin until the destroyer blocks on the render lock held here; it is then parked
            // mid-destroy.
            while (destroyer.isAlive() && destroyer.getState() != Thread.State.BLOCKED) {
                Thread.yield();
            }
            // While the lock is held the render list is untouched; it is cleared only after
            // destroy gets the lock.
            assertNotNull(read(kit, NveEffectKit.class, "renderEffects"));
        }
        destroyer.join();
        assertNull(read(kit, NveEffectKit.class, "renderEffects"));
    }
}
