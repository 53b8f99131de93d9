/*
 * Applies a face prop to the shared AR scene effect from ArSceneController by setting the effect's
 * scene id and then handing the prop's extra key/value map to EffectController.
 */
package com.veltatix.nveffectkit.controller.prop;

import com.meicam.effect.sdk.NvsVideoEffect;
import com.veltatix.nveffectkit.controller.EffectController;
import com.veltatix.nveffectkit.controller.arScene.ArSceneController;
import com.veltatix.nveffectkit.prop.NveFaceProp;
import com.veltatix.nveffectkit.utils.NveLog;

/**
 * 脸部道具管理类
 */
public class PropController {
    private static final String TAG = "PropController";

    private PropController() {
    }

    public static PropController getInstance() {
        return PropController.PropControllerInstance.INSTANCE;
    }

    public void applyFaceProp(NveFaceProp nvProp) {
        NvsVideoEffect arSceneEffect = ArSceneController.getInstance().getArSceneFaceEffect();
        // The effect is checked before the prop, so with both missing only the effect error is
        // logged.
        if (arSceneEffect == null) {
            NveLog.e(TAG, "applyProp: ArScene is null!");
            return;
        }
        if (null == nvProp) {
            NveLog.e(TAG, "applyProp: " + "face prop is null!");
            return;
        }

        // A disabled prop clears the scene id with an empty string instead of returning early, so
        // its key/value map below is still applied.
        arSceneEffect.setStringVal("Scene Id", nvProp.isEnable() ? nvProp.getPropId() : "");
        EffectController.getInstance().useKeyValue(arSceneEffect, nvProp.getHashMap());
    }

    private static class PropControllerInstance {
        private static final PropController INSTANCE = new PropController();
    }
}
