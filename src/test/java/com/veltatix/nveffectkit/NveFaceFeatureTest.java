/*
 * Checks that each face feature bean, once enabled and handed to the kit, writes its values into
 * the one AR scene effect that ArSceneController holds, that segmentation and filters show up
 * among the rendered effects, and that disabling undoes what was set. Each test builds a bean,
 * enables it and passes it to a kit setter. It then reads back the bean's getters or the
 * parameters stored on the effect. The AR scene effect exists only after a kit setter has run;
 * calling the controllers directly leaves it null, and one test relies on that.
 */
package com.veltatix.nveffectkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.meicam.effect.sdk.NvsVideoEffect;
import com.meicam.sdk.NvsColor;
import com.veltatix.nveffectkit.beauty.NveBeauty;
import com.veltatix.nveffectkit.beauty.NveBeautyWhiteningTypeEnum;
import com.veltatix.nveffectkit.controller.arScene.ArSceneController;
import com.veltatix.nveffectkit.controller.makeup.MakeUpController;
import com.veltatix.nveffectkit.controller.microShape.MicroShapeController;
import com.veltatix.nveffectkit.controller.segmentation.SegmentationController;
import com.veltatix.nveffectkit.controller.shape.ShapeController;
import com.veltatix.nveffectkit.entity.EffectContent;
import com.veltatix.nveffectkit.entity.Makeup;
import com.veltatix.nveffectkit.entity.Params;
import com.veltatix.nveffectkit.filter.NveFilter;
import com.veltatix.nveffectkit.makeup.NveComposeMakeup;
import com.veltatix.nveffectkit.makeup.NveMakeup;
import com.veltatix.nveffectkit.makeup.NveMakeupTypeEnum;
import com.veltatix.nveffectkit.makeup.NveSingleMakeUp;
import com.veltatix.nveffectkit.microShape.NveMicroShape;
import com.veltatix.nveffectkit.microShape.NveMicroShapeData;
import com.veltatix.nveffectkit.microShape.NveMicroShapeTypeEnum;
import com.veltatix.nveffectkit.prop.NveFaceProp;
import com.veltatix.nveffectkit.render.NveRenderConfig.NveRenderMode;
import com.veltatix.nveffectkit.segmentation.NveSegmentation;
import com.veltatix.nveffectkit.shape.NveShape;
import com.veltatix.nveffectkit.shape.NveShapeData;
import com.veltatix.nveffectkit.shape.NveShapeTypeEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The face features, segmentation and filters: the AR scene effect's parameters follow the beans. */
@RunWith(RobolectricTestRunner.class)
public class NveFaceFeatureTest extends KitTestBase {

    /**
     * Read anew on every call rather than cached. It returns null until a kit setter has made the
     * AR scene effect, and after that whatever effect the controller holds.
     */
    private NvsVideoEffect arScene() {
        return ArSceneController.getInstance().getArSceneFaceEffect();
    }

    @Test
    public void beautyValuesReachTheArSceneAndDisablingZeroesThem() {
        NveBeauty beauty = new NveBeauty();
        beauty.setEnable(true);
        beauty.setBlurIntensity(0.6f);
        beauty.setReddeningIntensity(0.2f);
        beauty.setDefinitionIntensity(0.4f);
        kit.setBeauty(beauty);
        // Set after setBeauty on purpose: the LUT assertion below only passes if the bean forwards
        // changes made after it was handed to the kit, not just the values it held at setBeauty.
        beauty.setWhiteningType(NveBeautyWhiteningTypeEnum.WhiteningB);
        beauty.setWhiteningIntensity(0.3f);

        assertEquals(0.6f, beauty.getBlurIntensity(), 1e-6);
        assertEquals(0.3f, beauty.getWhiteningIntensity(), 1e-6);
        assertEquals(0.2f, beauty.getReddeningIntensity(), 1e-6);
        assertEquals("assets:/WhiteB.mslut", param(arScene(), "Whitening Lut File"));
        // The enabled beauty also switches on the scene's Beauty Effect flag; the face prop test
        // shows it stays off when only a prop is set.
        assertTrue(arScene().getBooleanVal("Beauty Effect"));

        // Unlike the shape and micro shape tests, the bean is not passed to the kit again.
        // Disabling alone makes every intensity getter report 0, though the values set above were
        // nonzero.
        beauty.setEnable(false);

        assertEquals(0f, beauty.getBlurIntensity(), 0);
        assertEquals(0f, beauty.getWhiteningIntensity(), 0);
        assertEquals(0f, beauty.getReddeningIntensity(), 0);
    }

    @Test
    public void shapeDegreesReachTheArSceneAndDisablingZeroesThem() {
        NveShape shape = new NveShape();
        shape.setEnable(true);
        shape.setShapeData(NveShapeTypeEnum.EYE_SIZE, new NveShapeData(0.4f, "eye-pkg"));
        kit.setShape(shape);
        assertEquals(0.4f, shape.getDegreeByType(NveShapeTypeEnum.EYE_SIZE), 1e-6);
        assertEquals("eye-pkg", param(arScene(), "Face Mesh Eye Size Custom Package Id"));
        assertTrue(arScene().getBooleanVal("Beauty Shape"));

        // Changed on the bean after setShape, and only the getter is checked. This shows the bean
        // keeps the new degree, not that the scene receives it.
        shape.setDegreeByType(NveShapeTypeEnum.EYE_SIZE, 0.7f);
        assertEquals(0.7f, shape.getDegreeByType(NveShapeTypeEnum.EYE_SIZE), 1e-6);

        shape.setEnable(false);
        // Passed to the kit again after disabling, so the controller sees the disabled state. The
        // getter then reports 0 for the degree that was 0.7.
        kit.setShape(shape);
        assertEquals(0f, shape.getDegreeByType(NveShapeTypeEnum.EYE_SIZE), 0);
    }

    @Test
    public void microShapeDegreesReachTheArSceneAndDisablingZeroesThem() {
        NveMicroShape microShape = new NveMicroShape();
        microShape.setEnable(true);
        // A negative degree is stored and read back as is, so the bean does not clamp micro shape
        // degrees to 0..1.
        microShape.setMicroShapeData(NveMicroShapeTypeEnum.HEAD_SIZE, new NveMicroShapeData(-0.5f, "head-pkg"));
        kit.setMicroShape(microShape);
        assertEquals(-0.5f, microShape.getDegreeByType(NveMicroShapeTypeEnum.HEAD_SIZE), 1e-6);
        assertEquals("head-pkg", param(arScene(), "Warp Head Size Custom Package Id"));

        microShape.setEnable(false);
        kit.setMicroShape(microShape);
        assertEquals(0f, microShape.getDegreeByType(NveMicroShapeTypeEnum.HEAD_SIZE), 0);
    }

    @Test
    public void makeupAppliesSingleAndComposeValuesAndDisablingRemovesThem() {
        NveSingleMakeUp lip = new NveSingleMakeUp();
        lip.setPackageID("lip-pkg");
        lip.setIntensity(0.5f);
        NvsColor color = new NvsColor(1, 0, 0, 1);
        lip.setCurrentColor(color);
        NveMakeup makeup = new NveMakeup();
        makeup.addSingleMakeUp(NveMakeupTypeEnum.Lip, lip);
        // The compose makeup lists the blusher intensity as the float string 0.8 and carries its
        // own intensity of 0.5.
        makeup.setComposeMakeup(composeWithParam("Makeup Blusher Intensity", "float", "0.8", 0.5f));
        makeup.setEnable(true);
        kit.setMakeup(makeup);

        assertEquals("lip-pkg", param(arScene(), "Makeup Lip Package Id"));
        assertEquals(0.5f, makeup.getIntensityByType(NveMakeupTypeEnum.Lip), 1e-6);
        // The bean hands back the very color object it was given, not a copy.
        assertSame(color, makeup.getColorByType(NveMakeupTypeEnum.Lip));
        // 0.4 is 0.8 × 0.5: the listed string is parsed by its type "float" and scaled by the
        // compose intensity before it is set on the scene.
        assertEquals(0.4, arScene().getFloatVal("Makeup Blusher Intensity"), 1e-6);
        assertEquals(255, param(arScene(), "Makeup Custom Enabled Flag"));

        makeup.setEnable(false);
        kit.setMakeup(makeup);

        // Disabling writes an empty package id over the lip's and zero for the blusher, rather
        // than leaving the old values on the shared scene.
        assertEquals("", param(arScene(), "Makeup Lip Package Id"));
        assertEquals(0f, makeup.getIntensityByType(NveMakeupTypeEnum.Lip), 0);
        assertEquals(0, arScene().getFloatVal("Makeup Blusher Intensity"), 0);
    }

    @Test
    public void enabledFeaturesAppliedBeforeTheArSceneExistsAreSkipped() {
        NveShape shape = new NveShape();
        shape.setEnable(true);
        shape.setShapeData(NveShapeTypeEnum.EYE_SIZE, new NveShapeData(0.4f, "eye-pkg"));
        NveMicroShape microShape = new NveMicroShape();
        microShape.setEnable(true);
        microShape.setMicroShapeData(NveMicroShapeTypeEnum.HEAD_SIZE, new NveMicroShapeData(-0.5f, "head-pkg"));
        NveMakeup makeup = new NveMakeup();
        makeup.setEnable(true);

        // The controllers are called directly, skipping the kit, before any AR scene effect
        // exists. They must skip the apply without throwing and must not make the effect
        // themselves, so it is still null.
        ShapeController.getInstance().applyShape(shape);
        MicroShapeController.getInstance().applyMicroShape(microShape);
        MakeUpController.getInstance().applyMakeup(makeup);

        assertNull(arScene());
    }

    @Test
    public void facePropSetsTheSceneIdAndDisablingClearsIt() {
        NveFaceProp prop = new NveFaceProp();
        prop.setEnable(true);
        prop.setPropId("prop-uuid");
        kit.setFaceProp(prop);
        assertEquals("prop-uuid", param(arScene(), "Scene Id"));
        // A prop alone needs neither beauty nor shape.
        assertFalse(arScene().getBooleanVal("Beauty Effect"));

        prop.setEnable(false);
        kit.setFaceProp(prop);
        assertEquals("", param(arScene(), "Scene Id"));
    }

    @Test
    public void segmentationSetsItsEffectWhichRendersOnlyWhileEnabled() {
        NveSegmentation segmentation = new NveSegmentation();
        segmentation.setEnable(true);
        segmentation.setFilePath("/sdcard/bg.png");
        segmentation.setStrengthMode(NveSegmentation.StretchMode.ASPECT_FILL);
        segmentation.setSegmentType(NveSegmentation.SegmentType.HALF_BODY);
        NvsColor color = new NvsColor(0, 1, 0, 1);
        segmentation.setColor(color);
        kit.setSegmentation(segmentation);
        // A frame is rendered after the setter so that the rendered effect names reflect the new
        // segmentation.
        kit.renderEffect(bufferInput(NveRenderMode.BUFFER_BUFFER, 4, 4));

        NvsVideoEffect effect = SegmentationController.getInstance().getSegmentationEffect();
        // Only the segmentation effect renders; no AR scene effect joins it, as no face feature is
        // enabled in this test.
        assertEquals(Collections.singletonList("Segmentation Background Fill"), renderedNames());
        assertEquals("/sdcard/bg.png", param(effect, "Tex File Path"));
        // ASPECT_FILL is written as the integer 2, and HALF_BODY as the string Half Body.
        assertEquals(2, param(effect, "Stretch Mode"));
        assertEquals("Half Body", param(effect, "Segment Type"));
        assertSame(color, effect.getColorVal("Background Color"));

        segmentation.setEnable(false);
        kit.setSegmentation(segmentation);
        kit.renderEffect(bufferInput(NveRenderMode.BUFFER_BUFFER, 4, 4));
        // After disabling, the next frame renders no effect at all.
        assertTrue(renderedNames().isEmpty());
    }

    @Test
    public void filtersAreAddedOncePerPackageAndRemoved() throws Exception {
        NveFilter filter = new NveFilter(install("filter-uuid"));
        kit.addFilter(filter);
        filter.setFilterIntensity(0.5f);
        // A second filter for the same package is not added again. One whose package is not
        // installed is dropped, since the SDK context makes no effect for an unknown id, so the
        // render shows one filter only.
        kit.addFilter(new NveFilter("filter-uuid"));
        kit.addFilter(new NveFilter("not-installed"));
        kit.renderEffect(bufferInput(NveRenderMode.BUFFER_BUFFER, 4, 4));
        assertEquals(Collections.singletonList("filter-uuid"), renderedNames());
        assertEquals(0.5f, filter.getFilterIntensity(), 1e-6);

        kit.removeFilter(filter);
        kit.renderEffect(bufferInput(NveRenderMode.BUFFER_BUFFER, 4, 4));
        assertTrue(renderedNames().isEmpty());
    }

    /**
     * Builds the smallest compose makeup the kit reads makeup parameters from: an effect content
     * holding one makeup entry with one typed key/value param, plus the compose intensity that
     * scales it.
     */
    private static NveComposeMakeup composeWithParam(String key, String type, Object value, float intensity) {
        Params param = new Params();
        param.setKey(key);
        param.setType(type);
        param.setValue(value);
        Makeup makeup = new Makeup();
        makeup.setParams(Collections.singletonList(param));
        EffectContent content = new EffectContent();
        content.setMakeup(Collections.singletonList(makeup));
        NveComposeMakeup compose = new NveComposeMakeup();
        compose.setEffectContent(content);
        compose.setIntensity(intensity);
        return compose;
    }
}
