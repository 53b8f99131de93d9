/*
 * Holds one lazily created "Definition" video effect and drives its "Intensity" parameter from an
 * NveBeauty value. applyDefinition is the only method that creates the effect.
 * setDefinitionIntensity and closeDefinition act only once the effect exists. destroy drops the
 * reference, so the next applyDefinition creates a new effect.
 */
package com.veltatix.nveffectkit.controller.beauty;

import com.meicam.effect.sdk.NvsEffectSdkContext;
import com.meicam.effect.sdk.NvsVideoEffect;
import com.meicam.sdk.NvsRational;
import com.veltatix.nveffectkit.beauty.NveBeauty;
import com.veltatix.nveffectkit.utils.NveLog;

public class DefinitionController {
    private static final String TAG = DefinitionController.class.getSimpleName();
    private NvsVideoEffect mDefinitionEffect;

    /**
     * Returns the single shared instance, built on first call through the holder class's static
     * initialization.
     */
    public static DefinitionController getInstance(){
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder{
        private static final DefinitionController INSTANCE = new DefinitionController();
    }

    private DefinitionController(){
        //Nothing
    }

    /**
     * Creates the effect with a fixed 9:16 rational only when none exists; createVideoEffect may
     * return null, which leaves the field null.
     */
    private void initDefinition() {
        if (mDefinitionEffect == null){
            NvsRational nvsRational = new NvsRational(9, 16);
            mDefinitionEffect = NvsEffectSdkContext.getInstance().createVideoEffect("Definition", nvsRational);
        }
    }

    /**
     * Returns null until applyDefinition has created the effect, and again after destroy.
     */
    public NvsVideoEffect getDefinitionEffect(){
        return mDefinitionEffect;
    }

    public void applyDefinition(NveBeauty data) {
        if (data == null){
            NveLog.e(TAG, "applyDefinition: data is null, please check!");
            return;
        }
        if (mDefinitionEffect == null){
            initDefinition();
        }
        // The second check is needed because initDefinition leaves the field null when the SDK
        // does not create the effect.
        if (mDefinitionEffect == null){
            NveLog.e(TAG, "applyDefinition: mDefinitionEffect is null, please check lic!");
            return;
        }
        mDefinitionEffect.setFloatVal("Intensity", data.getDefinitionIntensity());
    }

    /**
     * Unlike applyDefinition this never creates the effect, so it changes nothing before the first
     * applyDefinition; data is not null-checked.
     */
    public void setDefinitionIntensity(NveBeauty data) {
        if (mDefinitionEffect == null){
            NveLog.e(TAG, "setDefinitionIntensity: mDefinitionEffect is null!");
            return;
        }
        mDefinitionEffect.setFloatVal("Intensity", data.getDefinitionIntensity());
    }

    public void closeDefinition() {
        if (mDefinitionEffect == null){
            return;
        }
        // Zeroes the intensity instead of dropping the effect, so a later set or apply reuses the
        // same instance.
        mDefinitionEffect.setFloatVal("Intensity", 0);
    }

    /**
     * Only clears the reference; no SDK call is made on the effect here.
     */
    public void destroy() {
        if (mDefinitionEffect != null){
            mDefinitionEffect = null;
        }
    }
}
