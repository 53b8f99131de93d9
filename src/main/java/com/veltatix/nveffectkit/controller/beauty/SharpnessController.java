/*
 * Holds one lazily created "Sharpen" video effect and drives its "Amount" parameter from
 * NveBeauty's sharpness intensity. Both applySharpness and setSharpnessIntensity create the effect
 * when it is missing, and closeBeautySharpness zeroes the amount. destroy drops the reference, so
 * the next apply or set creates a new effect.
 */
package com.veltatix.nveffectkit.controller.beauty;

import com.meicam.effect.sdk.NvsEffectSdkContext;
import com.meicam.effect.sdk.NvsVideoEffect;
import com.meicam.sdk.NvsRational;
import com.veltatix.nveffectkit.beauty.NveBeauty;
import com.veltatix.nveffectkit.utils.NveLog;

public class SharpnessController {
    private static final String TAG = SharpnessController.class.getSimpleName();
    private NvsVideoEffect mSharpnessEffect;

    public static SharpnessController getInstance(){
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder{
        private static final SharpnessController INSTANCE = new SharpnessController();
    }

    private SharpnessController(){
        //Nothing
    }

    /**
     * Creates the effect with a fixed 9:16 rational only when none exists; createVideoEffect may
     * return null, which both callers check for.
     */
    private void initSharpness() {
        if (mSharpnessEffect == null){
            NvsRational nvsRational = new NvsRational(9, 16);
            mSharpnessEffect = NvsEffectSdkContext.getInstance().createVideoEffect("Sharpen", nvsRational);
        }
    }

    public void applySharpness(NveBeauty data) {
        if (data == null){
            NveLog.e(TAG, "applyDefinition: data is null, please check!");
            return;
        }
        if (mSharpnessEffect == null){
            initSharpness();
        }
        // The check is repeated because initSharpness leaves the field null if the SDK does not
        // create the effect.
        if (mSharpnessEffect == null){
            NveLog.e(TAG, "applySharpness: mSharpnessEffect is null, please check lic!");
            return;
        }
        mSharpnessEffect.setFloatVal("Amount", data.getSharpnessIntensity());
    }

    /**
     * Also creates the effect on demand, but unlike applySharpness it does not check data for
     * null.
     */
    public void setSharpnessIntensity(NveBeauty data) {
        if (mSharpnessEffect == null){
            initSharpness();
        }
        if (mSharpnessEffect == null){
            NveLog.e(TAG,"setBeautyReddeningIntensity: mSharpnessEffect is null!");
            return;
        }
        mSharpnessEffect.setFloatVal("Amount", data.getSharpnessIntensity());
    }

    public void closeBeautySharpness() {
        if (mSharpnessEffect == null){
            return;
        }
        // Keeps the effect and sets the amount to 0, so a later apply or set restores sharpening
        // on the same instance.
        mSharpnessEffect.setFloatVal("Amount", 0);
    }

    /**
     * Returns null before the first apply or set and again after destroy.
     */
    public NvsVideoEffect getSharpnessEffect() {
        return mSharpnessEffect;
    }

    /**
     * Only drops the reference; no SDK call is made on the effect here.
     */
    public void destroy() {
        if (mSharpnessEffect != null){
            mSharpnessEffect = null;
        }
    }
}
