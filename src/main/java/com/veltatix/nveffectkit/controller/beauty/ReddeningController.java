/*
 * Controls the "Beauty Reddening" parameter on the AR scene face effect. applyBeautyReddening
 * copies the intensity from NveBeauty into the given effect, and the setter only stores the value
 * in the NveBeauty key-value data. closeBeautyReddening and the getter look up the face effect
 * from ArSceneController each time.
 */
package com.veltatix.nveffectkit.controller.beauty;

import com.meicam.effect.sdk.NvsVideoEffect;
import com.veltatix.nveffectkit.beauty.NveBeauty;
import com.veltatix.nveffectkit.controller.arScene.ArSceneController;
import com.veltatix.nveffectkit.utils.NveLog;

public class ReddeningController {
    private static final String TAG = ReddeningController.class.getSimpleName();
    public static ReddeningController getInstance(){
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder{
        private static final ReddeningController INSTANCE = new ReddeningController();
    }

    private ReddeningController(){
        //Nothing
    }

    /**
     * Logs and returns without change when either argument is null.
     */
    public void applyBeautyReddening(NveBeauty data, NvsVideoEffect arScene){
        if (data == null || arScene == null){
            NveLog.e(TAG,"applyBeautyReddening: data is null! please check!");
            return;
        }
        arScene.setFloatVal("Beauty Reddening", data.getReddeningIntensity());
    }

    /**
     * Stores the value only; it takes effect on a later applyBeautyReddening. data must not be
     * null.
     */
    public void setBeautyReddeningIntensity(NveBeauty data, float reddeningIntensity) {
        data.setKeyValue("Beauty Reddening", reddeningIntensity);
    }

    public void closeBeautyReddening() {
        NvsVideoEffect arScene = ArSceneController.getInstance().getArSceneFaceEffect();
        if (arScene == null){
            return;
        }
        // Zeroes the parameter instead of removing the effect.
        arScene.setFloatVal("Beauty Reddening",  0);
    }

    /**
     * Returns 0 both when no face effect exists and when reddening is off; the SDK's double is
     * narrowed to float.
     */
    public float getReddeningIntensity() {
        NvsVideoEffect arScene = ArSceneController.getInstance().getArSceneFaceEffect();
        if (arScene == null){
            return 0;
        }
        return (float) arScene.getFloatVal("Beauty Reddening");
    }
}
