/*
 * Owns the single "AR Scene" video effect that the beauty controllers write to. The first
 * initArScene call creates and configures it, and every call then switches its beauty and shape
 * flags from a state value. The state constants are bit flags, but initArScene tests them by
 * subtraction, starting from the largest. destroy only drops the effect reference, so the next
 * initArScene builds a new effect.
 */
package com.veltatix.nveffectkit.controller.arScene;

import android.util.Log;

import com.meicam.effect.sdk.NvsEffectSdkContext;
import com.meicam.effect.sdk.NvsVideoEffect;
import com.meicam.sdk.NvsARSceneManipulate;
import com.meicam.sdk.NvsRational;

/**
 * Desc :init ar scene
 */
public class ArSceneController {
    private static final String TAG = "ArSceneController";
    public static final int STATE_NONE = 0;
    public static final int STATE_FACE = 1;
    public static final int STATE_BEAUTY = 1 << 1;
    public static final int STATE_SHAPE = 1 << 2;
    public static final int STATE_BEAUTY_SHAPE = 1 << 3;
    private NvsVideoEffect mArSceneFaceEffect;
    private NvsARSceneManipulate mArSceneManipulate;
    private boolean supportMatte;

    private static class InstanceHolder {
        private static final ArSceneController INSTANCE = new ArSceneController();
    }

    public static ArSceneController getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private ArSceneController() {

    }


    /**
     * Creates the ar scene effect on first call, then enables beauty and shape by state
     *
     * @param arSceneState ar Scene state
     * @param arSceneManipulateCallback ar manipulate callback
     */
    public void initArScene(int arSceneState, NvsARSceneManipulate.NvsARSceneManipulateCallback arSceneManipulateCallback) {
        // Creation, configuration and callback registration happen only while no effect exists; a
        // callback passed on later calls is ignored.
        if (mArSceneFaceEffect == null) {
            NvsRational captureRes = new NvsRational(9, 16);
            mArSceneFaceEffect = NvsEffectSdkContext.getInstance().createVideoEffect(
                    "AR Scene", captureRes);
            mArSceneFaceEffect.setBooleanVal("Single Buffer Mode", false);
            mArSceneFaceEffect.setBooleanVal("Max Faces Respect Min", true);
            int cpuLevel = NvsEffectSdkContext.getInstance().getDeviceCpuLevel();
            Log.e("meicam", "---Device Cpu Level:" + cpuLevel);
            // Face occlusion is turned on only when the reported CPU level is exactly 2.
            if (cpuLevel == 2) {
                mArSceneFaceEffect.setBooleanVal("AI Face Occlusion Enabled", true);
            }

            mArSceneManipulate = mArSceneFaceEffect.getARSceneManipulate();
            if (mArSceneManipulate != null) {
                mArSceneManipulate.setDetectionMode(8);
                // Cached for isSupportMatte; if no manipulate object is returned it keeps its
                // previous value, false at first.
                supportMatte = mArSceneManipulate.isFunctionAvailable(0);
                if (arSceneManipulateCallback != null) {
                    mArSceneManipulate.setARSceneCallback(arSceneManipulateCallback);
                }
            }
        }

        // Both groups are switched off first so each call sets the flags from scratch rather than
        // adding to the last state.
        enableBeautyEffect(false);
        enableShapeEffect(false);
        // Traced: 8 enables both and zeroes advanced intensity since 8-8-2 < 0; 10 enables both
        // and keeps it; 6 gives shape plus beauty; 5 gives shape only; 2 or 3 gives beauty; 0 or 1
        // gives neither.
        if ((arSceneState - STATE_BEAUTY_SHAPE) >= 0) {
            enableBeautyEffect(true);
            enableShapeEffect(true);
            if ((arSceneState - STATE_BEAUTY_SHAPE - STATE_BEAUTY) < 0) {
                mArSceneFaceEffect.setFloatVal("Advanced Beauty Intensity", 0);
            }
        } else if ((arSceneState - STATE_SHAPE) >= 0) {
            enableShapeEffect(true);
            if ((arSceneState - STATE_SHAPE - STATE_BEAUTY) >= 0) {
                enableBeautyEffect(true);
            }
        } else if ((arSceneState - STATE_BEAUTY) >= 0) {
            enableBeautyEffect(true);
        }
    }

    private void enableShapeEffect(boolean enable) {
        mArSceneFaceEffect.setBooleanVal("Beauty Shape", enable);
        mArSceneFaceEffect.setBooleanVal("Face Mesh Internal Enabled", enable);
    }

    /**
     * Also sets "Advanced Beauty Enable", the same key BeautyBlurController writes, so initArScene
     * changes it regardless of the bean's blur type.
     */
    private void enableBeautyEffect(boolean enable) {
        mArSceneFaceEffect.setBooleanVal("Beauty Effect", enable);
        mArSceneFaceEffect.setBooleanVal("Advanced Beauty Enable", enable);
    }

    public NvsVideoEffect getArSceneFaceEffect() {
        return mArSceneFaceEffect;
    }

    public NvsARSceneManipulate getArSceneManipulate() {
        return mArSceneManipulate;
    }

    public void destroy() {
        // mArSceneManipulate and supportMatte are kept until the next initArScene replaces them.
        if (mArSceneFaceEffect != null) {
            mArSceneFaceEffect = null;
        }
    }

    public boolean isSupportMatte() {
        return supportMatte;
    }
}
