/*
 * Translates an NveBeauty's blur type and intensity into four AR scene keys. Each key is written
 * through the bean's setKeyValue, so it reaches the effect only while the bean is enabled.
 * BuffingSkin drives "Beauty Strength" with advanced beauty off, while the four advanced types
 * zero that key, put the intensity in "Advanced Beauty Intensity" and select Advanced Beauty Type
 * 0 to 3. getBlurIntensity reads the value back from the effect, or from the bean's recorded map
 * when no effect exists. closeBeautyBlur zeroes both intensities on the effect directly.
 */
package com.veltatix.nveffectkit.controller.beauty;

import com.meicam.effect.sdk.NvsVideoEffect;
import com.veltatix.nveffectkit.beauty.NveBeauty;
import com.veltatix.nveffectkit.beauty.NveBeautyBlurTypeEnum;
import com.veltatix.nveffectkit.controller.arScene.ArSceneController;
import com.veltatix.nveffectkit.utils.NveLog;

/**
 * Desc : beauty Blur methods
 */
public class BeautyBlurController {
    private static final String TAG = "BeautyBlurController";

    private static class InstanceHolder {
        private static final BeautyBlurController INSTANCE = new BeautyBlurController();
    }

    public static BeautyBlurController getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private BeautyBlurController() {

    }

    public void applyBeautyBlur(NveBeauty nveBeauty, NvsVideoEffect arSceneFaceEffect) {
        if (nveBeauty == null || arSceneFaceEffect == null) {
            NveLog.e(TAG, "applyBeautyBlur: data is null! please check!");
            return;
        }
        useBlurDataByType(nveBeauty, arSceneFaceEffect);
    }

    private void useBlurDataByType(NveBeauty nveBeauty, NvsVideoEffect arSceneFaceEffect) {
        // With no effect nothing is written, so a type change made before initArScene is kept only
        // in the bean's field.
        if(arSceneFaceEffect == null){
            NveLog.e(TAG, "useBlurDataByType: arSceneFaceEffect is NULL!");
            return;
        }

        NveBeautyBlurTypeEnum beautyBlurTypeEnum = nveBeauty.getBlurType();
        if (beautyBlurTypeEnum == null) {
            NveLog.e(TAG, "useBlurDataByType: beautyBlurTypeEnum need set!");
            return;
        }
        // Each case calls getBlurIntensity at its own place in the sequence, so the value it reads
        // depends on what the preceding setKeyValue calls have already written.
        switch (beautyBlurTypeEnum) {
            case BuffingSkin:
                nveBeauty.setKeyValue("Beauty Strength", nveBeauty.getBlurIntensity());
                nveBeauty.setKeyValue("Advanced Beauty Intensity", 0f);
                // Integer 0 here goes to setIntVal while 0f goes to setFloatVal, so the boxed
                // types matter.
                nveBeauty.setKeyValue("Advanced Beauty Type", 0);
                nveBeauty.setKeyValue("Advanced Beauty Enable", false);
                break;
            // The advanced cases differ only in Advanced Beauty Type: AdvancedBuffingSkin1 to 4
            // map to 0 to 3.
            case AdvancedBuffingSkin1:
                nveBeauty.setKeyValue("Beauty Strength", 0f);
                nveBeauty.setKeyValue("Advanced Beauty Intensity", nveBeauty.getBlurIntensity());
                nveBeauty.setKeyValue("Advanced Beauty Type", 0);
                nveBeauty.setKeyValue("Advanced Beauty Enable", true);
                break;
            case AdvancedBuffingSkin2:
                nveBeauty.setKeyValue("Beauty Strength", 0f);
                nveBeauty.setKeyValue("Advanced Beauty Intensity", nveBeauty.getBlurIntensity());
                nveBeauty.setKeyValue("Advanced Beauty Type", 1);
                nveBeauty.setKeyValue("Advanced Beauty Enable", true);
                break;
            case AdvancedBuffingSkin3:
                nveBeauty.setKeyValue("Beauty Strength", 0f);
                nveBeauty.setKeyValue("Advanced Beauty Intensity", nveBeauty.getBlurIntensity());
                nveBeauty.setKeyValue("Advanced Beauty Type", 2);
                nveBeauty.setKeyValue("Advanced Beauty Enable", true);
                break;
            case AdvancedBuffingSkin4:
                nveBeauty.setKeyValue("Beauty Strength", 0f);
                nveBeauty.setKeyValue("Advanced Beauty Intensity", nveBeauty.getBlurIntensity());
                nveBeauty.setKeyValue("Advanced Beauty Type", 3);
                nveBeauty.setKeyValue("Advanced Beauty Enable", true);
                break;
            default:
                break;
        }
    }


    /**
     * Without an effect, the recorded map is used. It returns the advanced intensity when advanced
     * beauty is recorded as enabled and its intensity is recorded, else "Beauty Strength", else 0.
     * The recorded values are cast to Float.
     */
    public float getBlurIntensity(NveBeauty nveBeauty) {
        NvsVideoEffect arSceneFaceEffect = ArSceneController.getInstance().getArSceneFaceEffect();
        if (arSceneFaceEffect == null) {
            float defaultIntensity = 0;
            NveLog.e(TAG, "getBlurIntensity: arSceneFaceEffect is null!");
            if (nveBeauty.getHashMap() != null) {
                if (Boolean.TRUE.equals(nveBeauty.getHashMap().get("Advanced Beauty Enable"))
                        && nveBeauty.getHashMap().containsKey("Advanced Beauty Intensity")) {
                    return (Float) nveBeauty.getHashMap().get("Advanced Beauty Intensity");
                } else if (nveBeauty.getHashMap().containsKey("Beauty Strength")) {
                    return (Float) nveBeauty.getHashMap().get("Beauty Strength");
                }
            }
            return defaultIntensity;
        }

        // With an effect present, the advanced intensity is returned only if the effect reports
        // advanced beauty enabled and the type is not BuffingSkin. For example,
        // AdvancedBuffingSkin2 with the flag true reads "Advanced Beauty Intensity", while
        // BuffingSkin always reads "Beauty Strength".
        if (arSceneFaceEffect.getBooleanVal("Advanced Beauty Enable") && !NveBeautyBlurTypeEnum.BuffingSkin.equals(nveBeauty.getBlurType())) {
            return (float) arSceneFaceEffect.getFloatVal("Advanced Beauty Intensity");
        }
        return (float) arSceneFaceEffect.getFloatVal("Beauty Strength");
    }


    public void changeType(NveBeauty nveBeauty) {
        // The effect is only checked for null; the writes themselves still go through the bean.
        NvsVideoEffect arSceneFaceEffect = ArSceneController.getInstance().getArSceneFaceEffect();
        useBlurDataByType(nveBeauty, arSceneFaceEffect);
    }

    public void setBlurIntensity(NveBeauty nveBeauty, float intensity) {
        // A null type is not BuffingSkin, so it writes the advanced key; AdvancedBuffingSkin3 with
        // 0.6 sets "Advanced Beauty Intensity" to 0.6.
        if (NveBeautyBlurTypeEnum.BuffingSkin.equals(nveBeauty.getBlurType())) {
            nveBeauty.setKeyValue("Beauty Strength", intensity);
        } else {
            nveBeauty.setKeyValue("Advanced Beauty Intensity", intensity);
        }
    }

    /**
     * close beauty Blur
     */
    public void closeBeautyBlur() {
        NvsVideoEffect arSceneFaceEffect = ArSceneController.getInstance().getArSceneFaceEffect();
        if (arSceneFaceEffect == null) {
            return;
        }
        // Writes straight to the effect, bypassing setKeyValue, so nothing is recorded on the
        // bean, and "Advanced Beauty Enable" and the type are left as they were.
        arSceneFaceEffect.setFloatVal("Beauty Strength", 0);
        arSceneFaceEffect.setFloatVal("Advanced Beauty Intensity", 0);
    }
}
