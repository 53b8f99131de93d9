/*
 * Maps an NveBeauty's whitening type and intensity to AR scene keys, writing through the bean's
 * setKeyValue so values reach the effect only while the bean is enabled. WhiteningA uses plain
 * "Beauty Whitening" with the lookup-table keys cleared. WhiteningB keeps that intensity and
 * switches on a lookup table from an asset file. The intensity is always read back from the effect
 * rather than the bean, and closeBeautyWhite zeroes it there directly.
 */
package com.veltatix.nveffectkit.controller.beauty;

import com.meicam.effect.sdk.NvsVideoEffect;
import com.veltatix.nveffectkit.beauty.NveBeauty;
import com.veltatix.nveffectkit.beauty.NveBeautyWhiteningTypeEnum;
import com.veltatix.nveffectkit.controller.arScene.ArSceneController;
import com.veltatix.nveffectkit.utils.NveLog;

/**
 * Desc : beauty white methods
 */
public class BeautyWhiteController {
    private static final String TAG = "BeautyWhiteController";

    private static class InstanceHolder {
        private static final BeautyWhiteController INSTANCE = new BeautyWhiteController();
    }

    public static BeautyWhiteController getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private BeautyWhiteController() {

    }

    /**
     * apply controller to NvsVideoEffect
     *
     * @param nveBeauty beauty bean
     */
    public void applyBeautyWhite(NveBeauty nveBeauty, NvsVideoEffect arSceneFaceEffect) {
        if (nveBeauty == null || arSceneFaceEffect == null) {
            NveLog.e(TAG, "applyBeautyWhite: data is null! please check!");
            return;
        }
        useWhiteDataByType(nveBeauty, arSceneFaceEffect);
    }


    private void useWhiteDataByType(NveBeauty nveBeauty, NvsVideoEffect arSceneFaceEffect) {
        // Without an effect the type change is not written, leaving it only in the bean's field.
        if (arSceneFaceEffect == null) {
            NveLog.e(TAG, "useWhiteDataByType: arSceneFaceEffect is NULL!");
            return;
        }

        NveBeautyWhiteningTypeEnum whiteningTypeEnum = nveBeauty.getWhiteningType();
        if (whiteningTypeEnum == null) {
            NveLog.e(TAG, "useWhiteDataByType: beautyWhiteningType need set!");
            return;
        }
        switch (whiteningTypeEnum) {
            case WhiteningA:
                // The current intensity is read from the effect and written back, so switching
                // type keeps it: 0.4 stays 0.4.
                nveBeauty.setKeyValue("Beauty Whitening", nveBeauty.getWhiteningIntensity());
                // Empty strings go through setStringVal to clear both lookup-table file keys.
                nveBeauty.setKeyValue("Default Beauty Lut File", "");
                nveBeauty.setKeyValue("Whitening Lut Enabled", false);
                nveBeauty.setKeyValue("Whitening Lut File", "");
                break;
            case WhiteningB:
                nveBeauty.setKeyValue("Beauty Whitening", nveBeauty.getWhiteningIntensity());
                // Unlike WhiteningA, this case leaves "Default Beauty Lut File" untouched.
                nveBeauty.setKeyValue("Whitening Lut Enabled", true);
                nveBeauty.setKeyValue("Whitening Lut File", "assets:/WhiteB.mslut");
                break;
            default:
                break;
        }
    }

    public void changeType(NveBeauty nveBeauty) {
        NvsVideoEffect arSceneFaceEffect = ArSceneController.getInstance().getArSceneFaceEffect();
        useWhiteDataByType(nveBeauty, arSceneFaceEffect);
    }

    public void setWhiteIntensity(NveBeauty nveBeauty, float intensity) {
        // The same key serves both whitening types.
        nveBeauty.setKeyValue("Beauty Whitening", intensity);
    }

    public float getWhiteIntensity() {
        NvsVideoEffect arSceneFaceEffect = ArSceneController.getInstance().getArSceneFaceEffect();
        // Writes reach the effect only while the bean is enabled, so this can differ from the last
        // value set on a disabled bean.
        if (arSceneFaceEffect == null) {
            NveLog.e(TAG, "getWhiteIntensity: mArScene is null!");
            return 0f;
        }
        return (float) arSceneFaceEffect.getFloatVal("Beauty Whitening");
    }

    /**
     * close beauty Whitening
     */
    public void closeBeautyWhite() {
        NvsVideoEffect arSceneFaceEffect = ArSceneController.getInstance().getArSceneFaceEffect();
        if (arSceneFaceEffect == null) {
            return;
        }
        // Only the intensity is zeroed; the lookup-table keys keep their last values.
        arSceneFaceEffect.setFloatVal("Beauty Whitening", 0);
    }

}
