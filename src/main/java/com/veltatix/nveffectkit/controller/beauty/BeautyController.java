/*
 * Coordinates the beauty controllers around an NveBeauty's enabled state. When the bean is enabled
 * it replays the bean's key/value map onto the AR scene effect and then applies definition and
 * sharpness; otherwise it asks each controller to close its effect. It also lists the effects
 * currently present for rendering and tears down the AR scene, sharpness and definition
 * controllers.
 */
package com.veltatix.nveffectkit.controller.beauty;

import com.meicam.effect.sdk.NvsVideoEffect;
import com.veltatix.nveffectkit.beauty.NveBeauty;
import com.veltatix.nveffectkit.controller.EffectController;
import com.veltatix.nveffectkit.controller.arScene.ArSceneController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Desc : beauty controller
 */
public class BeautyController {
    private static final String TAG = "BeautyController";

    private static class InstanceHolder {
        private static final BeautyController INSTANCE = new BeautyController();
    }

    public static BeautyController getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private BeautyController() {

    }

    public void applyBeauty(NveBeauty nveBeauty) {
        // A null bean takes the close branch as well.
        if (nveBeauty != null && nveBeauty.isEnable()) {
            HashMap<String, Object> hashMap = nveBeauty.getHashMap();
            NvsVideoEffect arSceneFaceEffect = ArSceneController.getInstance().getArSceneFaceEffect();
            // Entries are written with isClear false; if the AR scene effect is absent, each entry
            // is logged and skipped.
            EffectController.getInstance().useKeyValue(arSceneFaceEffect, hashMap);
            DefinitionController.getInstance().applyDefinition(nveBeauty);
            SharpnessController.getInstance().applySharpness(nveBeauty);
        } else {
            // close all beauty effects
            BeautyBlurController.getInstance().closeBeautyBlur();
            BeautyWhiteController.getInstance().closeBeautyWhite();
            MatteController.getInstance().closeBeautyMatte();
            ReddeningController.getInstance().closeBeautyReddening();
            DefinitionController.getInstance().closeDefinition();
            SharpnessController.getInstance().closeBeautySharpness();
        }
    }


    /**
     * get render effects
     */
    public List<NvsVideoEffect> getRenderVideoEffectList() {
        // The order is AR scene, definition, sharpness; missing effects are left out, so the list
        // may be empty but is never null.
        List<NvsVideoEffect> rlist = new ArrayList<>();
        NvsVideoEffect arSceneFaceEffect = ArSceneController.getInstance().getArSceneFaceEffect();
        if (arSceneFaceEffect != null) {
            rlist.add(arSceneFaceEffect);
        }
        NvsVideoEffect definitionEffect = DefinitionController.getInstance().getDefinitionEffect();
        if (definitionEffect != null) {
            rlist.add(definitionEffect);
        }
        NvsVideoEffect sharpnessEffect = SharpnessController.getInstance().getSharpnessEffect();
        if (sharpnessEffect != null) {
            rlist.add(sharpnessEffect);
        }
        return rlist;
    }

    public void destroy() {
        // This only drops the AR scene effect reference; the next initArScene creates a new one.
        ArSceneController.getInstance().destroy();
        SharpnessController.getInstance().destroy();
        DefinitionController.getInstance().destroy();
    }

}
