/*
 * Writes the advanced beauty matte intensity and fill radius onto an AR scene face effect.
 * applyBeautyMatte copies both values from NveBeauty into the effect passed in. The two setters
 * only store values in the NveBeauty key-value data and touch no effect, so those values reach an
 * effect only on a later applyBeautyMatte. closeBeautyMatte and the getters fetch the face effect
 * from ArSceneController on every call.
 */
package com.veltatix.nveffectkit.controller.beauty;

import com.meicam.effect.sdk.NvsVideoEffect;
import com.veltatix.nveffectkit.beauty.NveBeauty;
import com.veltatix.nveffectkit.controller.arScene.ArSceneController;
import com.veltatix.nveffectkit.utils.NveLog;

public class MatteController {
    private static final String TAG = MatteController.class.getSimpleName();
    public static MatteController getInstance(){
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder{
        private static final MatteController INSTANCE = new MatteController();
    }

    private MatteController(){
        //Nothing
    }

    /**
     * Both values are read from data and written under the same keys the setters and getters use;
     * a null data or effect is logged and nothing changes.
     */
    public void applyBeautyMatte(NveBeauty data, NvsVideoEffect arScene){
        if (data == null || arScene == null){
            NveLog.e(TAG,"applyBeautyMatte: data is null! please check!");
            return;
        }
        arScene.setFloatVal("Advanced Beauty Matte Intensity", data.getMatteIntensity());
        arScene.setFloatVal("Advanced Beauty Matte Fill Radius", data.getMatteFillRadius());
    }

    /**
     * data must not be null; the value is stored under the effect's parameter key but not applied.
     */
    public void setBeautyMatteIntensity(NveBeauty data,float matteIntensity) {
        data.setKeyValue("Advanced Beauty Matte Intensity",matteIntensity);
    }

    public void setBeautyMatteFillRadius(NveBeauty data,float matteFillRadius){
        data.setKeyValue("Advanced Beauty Matte Fill Radius",matteFillRadius);
    }


    /**
     * Sets both parameters to 0 rather than removing the effect; logs and returns when no face
     * effect exists.
     */
    public void closeBeautyMatte() {
        NvsVideoEffect arScene = ArSceneController.getInstance().getArSceneFaceEffect();
        if (arScene == null){
            NveLog.e(TAG,"closeBeautyMatte: ArScene is null!");
            return;
        }
        arScene.setFloatVal("Advanced Beauty Matte Intensity", 0);
        arScene.setFloatVal("Advanced Beauty Matte Fill Radius", 0);
    }

    /**
     * Reads the live value from the effect, narrowed from double; returns 0 when there is no face
     * effect, the same value a disabled matte reports.
     */
    public float getMatteIntensity(){
        NvsVideoEffect arScene = ArSceneController.getInstance().getArSceneFaceEffect();
        if (arScene == null){
            NveLog.e(TAG,"getMatteIntensity: mArScene is null!");
            return 0;
        }
        return (float) arScene.getFloatVal("Advanced Beauty Matte Intensity");
    }

    /**
     * Behaves like getMatteIntensity but returns 0 without logging when the face effect is
     * missing.
     */
    public float getMatteFillRadius() {
        NvsVideoEffect arScene = ArSceneController.getInstance().getArSceneFaceEffect();
        if (arScene == null){
            return 0;
        }
        return (float) arScene.getFloatVal("Advanced Beauty Matte Fill Radius");
    }
}
