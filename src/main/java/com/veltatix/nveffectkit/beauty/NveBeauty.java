/*
 * Holds one set of face-beauty settings and routes every change through singleton controllers that
 * write effect keys back through setKeyValue. Blur and whitening types, sharpness and definition
 * are kept in fields, while blur, whitening, matte and reddening intensities are not stored here
 * and are read back from their controllers. setKeyValue hands each pair to the superclass and
 * pushes it to the shared AR scene effect only while the item is enabled. setEnable then has
 * BeautyController either apply all values or close every beauty effect.
 */
package com.veltatix.nveffectkit.beauty;

import com.veltatix.nveffectkit.controller.EffectController;
import com.veltatix.nveffectkit.controller.arScene.ArSceneController;
import com.veltatix.nveffectkit.controller.beauty.BeautyBlurController;
import com.veltatix.nveffectkit.controller.beauty.BeautyController;
import com.veltatix.nveffectkit.controller.beauty.BeautyWhiteController;
import com.veltatix.nveffectkit.controller.beauty.DefinitionController;
import com.veltatix.nveffectkit.controller.beauty.MatteController;
import com.veltatix.nveffectkit.controller.beauty.ReddeningController;
import com.veltatix.nveffectkit.controller.beauty.SharpnessController;
import com.veltatix.nveffectkit.entity.NveEffectItem;

/**
 * Desc :beauty bean
 */
public class NveBeauty extends NveEffectItem {
    private static final String TAG = "NvsBeauty";

    /**
     * Starts at BuffingSkin, so blur intensity goes to "Beauty Strength" until another type is
     * chosen.
     */
    private NveBeautyBlurTypeEnum blurType = NveBeautyBlurTypeEnum.BuffingSkin;
    private float sharpnessIntensity;
    /**
     * Starts at WhiteningA, the whitening path with the lookup table switched off.
     */
    private NveBeautyWhiteningTypeEnum whiteningType = NveBeautyWhiteningTypeEnum.WhiteningA;
    private float definitionIntensity;

    public NveBeautyBlurTypeEnum getBlurType() {
        return blurType;
    }

    public void setBlurType(NveBeautyBlurTypeEnum type) {
        // The field is set before changeType because the controller reads the type back from this
        // object to pick the keys.
        this.blurType = type;
        BeautyBlurController.getInstance().changeType(this);
    }

    public float getBlurIntensity() {
        return BeautyBlurController.getInstance().getBlurIntensity(this);
    }

    /**
     * The key written depends on the current blur type, so set the type before the intensity.
     */
    public void setBlurIntensity(float intensity) {
        BeautyBlurController.getInstance().setBlurIntensity(this,intensity);
    }

    public NveBeautyWhiteningTypeEnum getWhiteningType() {
        return whiteningType;
    }

    public void setWhiteningType(NveBeautyWhiteningTypeEnum type) {
        this.whiteningType = type;
        BeautyWhiteController.getInstance().changeType(this);
    }

    public float getWhiteningIntensity() {
        // Read from the effect, not from a field; with no AR scene effect this returns 0.
        return BeautyWhiteController.getInstance().getWhiteIntensity();
    }

    public void setWhiteningIntensity(float intensity) {
        BeautyWhiteController.getInstance().setWhiteIntensity(this,intensity);
    }

    public float getMatteIntensity() {
        return MatteController.getInstance().getMatteIntensity();
    }

    public void setMatteIntensity(float intensity) {
        MatteController.getInstance().setBeautyMatteIntensity(this,intensity);
    }

    public float getMatteFillRadius() {
        return MatteController.getInstance().getMatteFillRadius();
    }

    public void setMatteFillRadius(float radius) {
        MatteController.getInstance().setBeautyMatteFillRadius(this,radius);
    }

    public float getReddeningIntensity() {
        return ReddeningController.getInstance().getReddeningIntensity();
    }

    public void setReddeningIntensity(float intensity) {
        ReddeningController.getInstance().setBeautyReddeningIntensity(this,intensity);
    }

    public float getSharpnessIntensity() {
        return sharpnessIntensity;
    }

    public void setSharpnessIntensity(float sharpnessIntensity) {
        // Stored before the call because the controller is handed this object rather than the
        // value.
        this.sharpnessIntensity = sharpnessIntensity;
        SharpnessController.getInstance().setSharpnessIntensity(this);
    }

    public float getDefinitionIntensity() {
        return definitionIntensity;
    }

    public void setDefinitionIntensity(float definitionIntensity) {
        this.definitionIntensity = definitionIntensity;
        DefinitionController.getInstance().setDefinitionIntensity(this);
    }

    @Override
    public void setEnable(boolean enable) {
        super.setEnable(enable);
        // Runs after super.setEnable so that applyBeauty's isEnable check sees the new state.
        BeautyController.getInstance().applyBeauty(this);
    }

    @Override
    public void setKeyValue(String key, Object value) {
        super.setKeyValue(key, value);
        // While disabled, the pair goes only to the superclass and the effect is left unchanged.
        if(isEnable()){
            EffectController.getInstance().useKeyValue(ArSceneController.getInstance().getArSceneFaceEffect(), key, value);
        }
    }

}
