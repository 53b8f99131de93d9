/*
 * Drives face-reshaping parameters on the AR scene face effect that ArSceneController holds; this
 * controller keeps no effect of its own. Every method looks the effect up on each call, and logs
 * and returns early when it is null. Each shape type maps to two effect keys, a degree and a
 * custom package ID, through getKeyByType. applyShape writes all of an item's per-type data and
 * then its extra key/value map, or zeroes every degree when the item is null or disabled; the
 * setters and the getter touch a single type.
 */
package com.veltatix.nveffectkit.controller.shape;

import com.meicam.effect.sdk.NvsVideoEffect;
import com.veltatix.nveffectkit.controller.EffectController;
import com.veltatix.nveffectkit.controller.arScene.ArSceneController;
import com.veltatix.nveffectkit.shape.NveShape;
import com.veltatix.nveffectkit.shape.NveShapeData;
import com.veltatix.nveffectkit.shape.NveShapeTypeEnum;
import com.veltatix.nveffectkit.utils.NveLog;

import java.util.HashMap;
import java.util.Map;

/**
 * shape controller
 */
public class ShapeController {
    private static final String TAG = "ShapeController";

    private ShapeController() {
    }

    public static ShapeController getInstance() {
        return ShapeControllerInstance.INSTANCE;
    }

    private static class ShapeControllerInstance {
        private static final ShapeController INSTANCE = new ShapeController();
    }

    /**
     * Enabled items are applied; a null or disabled item switches all shapes off instead of being
     * skipped.
     */
    public void applyShape(NveShape nveShape) {
        if (nveShape != null && nveShape.isEnable()) {
            // The face effect is created elsewhere; nothing in this class creates it.
            NvsVideoEffect nvsVideoEffect = ArSceneController.getInstance().getArSceneFaceEffect();
            if (nvsVideoEffect == null) {
                NveLog.e(TAG, "applyShape: Need useShapeData first!");
                return;
            }
            useShapeData(nveShape, nvsVideoEffect);
            // The extra map goes to EffectController after the per-type values, so its keys are
            // written last.
            HashMap<String, Object> hashMap = nveShape.getHashMap();
            EffectController.getInstance().useKeyValue(nvsVideoEffect,hashMap);
        } else {
            closeShape();
        }
    }

    /**
     * Sets the degree key of every NveShapeTypeEnum value to 0; package IDs are left as they were.
     */
    private void closeShape() {
        NvsVideoEffect nvsVideoEffect = ArSceneController.getInstance().getArSceneFaceEffect();
        if (nvsVideoEffect == null) {
            NveLog.e(TAG, "setShapeDegree: Need useShapeData first!");
            return;
        }
        for (NveShapeTypeEnum nveShapeTypeEnum : NveShapeTypeEnum.values()) {
            nvsVideoEffect.setFloatVal(getKeyByType(nveShapeTypeEnum, true), 0.0F);
        }
    }

    /**
     * Only types present in the item's map are written; types absent from it keep whatever the
     * effect already holds.
     */
    private void useShapeData(NveShape nveShape, NvsVideoEffect nvsVideoEffect) {
        for (Map.Entry<NveShapeTypeEnum, NveShapeData> shapeDataEntry : nveShape.getShapeDataHashMap().entrySet()) {
            NveShapeTypeEnum nveShapeTypeEnum = shapeDataEntry.getKey();
            NveShapeData nveShapeData = shapeDataEntry.getValue();
            String shapeDegreeKey = getKeyByType(nveShapeTypeEnum, true);
            String shapePackageKey = getKeyByType(nveShapeTypeEnum, false);

            nvsVideoEffect.setFloatVal(shapeDegreeKey, nveShapeData.getShapeDegree());
            nvsVideoEffect.setStringVal(shapePackageKey, nveShapeData.getShapePackageID());
        }
    }

    /**
     * shapeData must be non-null, since its degree is read without a check.
     */
    public void setShapeDegree(NveShapeTypeEnum shapeTypeEnum, NveShapeData shapeData) {
        NvsVideoEffect nvsVideoEffect = ArSceneController.getInstance().getArSceneFaceEffect();
        if (nvsVideoEffect == null) {
            NveLog.e(TAG, "setShapeDegree: nvsVideoEffect is NUll");
            return;
        }
        nvsVideoEffect.setFloatVal(getKeyByType(shapeTypeEnum, true), shapeData.getShapeDegree());
    }

    /**
     * Replaces only the custom package ID for one type, leaving its degree untouched.
     */
    public void setShapePackage(NveShapeTypeEnum shapeTypeEnum, NveShapeData shapeData) {
        NvsVideoEffect nvsVideoEffect = ArSceneController.getInstance().getArSceneFaceEffect();
        if (nvsVideoEffect == null) {
            NveLog.e(TAG, "setShapePackage: nvsVideoEffect is NUll");
            return;
        }
        nvsVideoEffect.setStringVal(getKeyByType(shapeTypeEnum, false), shapeData.getShapePackageID());
    }

    /**
     * Reads the current degree back from the effect, narrowed to float; with no face effect it
     * returns 0.
     */
    public float getShapeDegree(NveShapeTypeEnum shapeTypeEnum, NveShapeData shapeData) {
        NvsVideoEffect nvsVideoEffect = ArSceneController.getInstance().getArSceneFaceEffect();
        if (nvsVideoEffect == null) {
            NveLog.e(TAG, "getShapeDegree: Need useShapeData first!");
            return 0.0F;
        }
        return (float) nvsVideoEffect.getFloatVal(getKeyByType(shapeTypeEnum, true));
    }

    /**
     * Resolves both keys for the type and returns one of them: for example, EYE_ANGLE with true
     * gives "Face Mesh Eye Corner Stretch Degree", and with false gives "Face Mesh Eye Corner
     * Stretch Custom Package Id". A type not listed in the switch keeps the empty initial strings.
     */
    private String getKeyByType(NveShapeTypeEnum shapeTypeEnum, boolean isGetShapeDegree) {
        String shapeDegreeKey = "";
        String shapePackageKey = "";
        switch (shapeTypeEnum) {
            case FACE_WIDTH:
                shapeDegreeKey = "Face Mesh Face Width Degree";
                shapePackageKey = "Face Mesh Face Width Custom Package Id";
                break;
            case FACE_LENGTH:
                shapeDegreeKey = "Face Mesh Face Length Degree";
                shapePackageKey = "Face Mesh Face Length Custom Package Id";
                break;
            case FACE_SIZE:
                shapeDegreeKey = "Face Mesh Face Size Degree";
                shapePackageKey = "Face Mesh Face Size Custom Package Id";
                break;
            case FORE_HEAD:
                shapeDegreeKey = "Face Mesh Forehead Height Degree";
                shapePackageKey = "Face Mesh Forehead Height Custom Package Id";
                break;
            case CHIN:
                shapeDegreeKey = "Face Mesh Chin Length Degree";
                shapePackageKey = "Face Mesh Chin Length Custom Package Id";
                break;
            case EYE_SIZE:
                shapeDegreeKey = "Face Mesh Eye Size Degree";
                shapePackageKey = "Face Mesh Eye Size Custom Package Id";
                break;
            case EYE_ANGLE:
                shapeDegreeKey = "Face Mesh Eye Corner Stretch Degree";
                shapePackageKey = "Face Mesh Eye Corner Stretch Custom Package Id";
                break;
            case NOSE_WIDTH:
                shapeDegreeKey = "Face Mesh Nose Width Degree";
                shapePackageKey = "Face Mesh Nose Width Custom Package Id";
                break;
            case NOSE_LENGTH:
                shapeDegreeKey = "Face Mesh Nose Length Degree";
                shapePackageKey = "Face Mesh Nose Length Custom Package Id";
                break;
            case MOUTH_SIZE:
                shapeDegreeKey = "Face Mesh Mouth Size Degree";
                shapePackageKey = "Face Mesh Mouth Size Custom Package Id";
                break;
            case MOUTH_CORNER:
                shapeDegreeKey = "Face Mesh Mouth Corner Lift Degree";
                shapePackageKey = "Face Mesh Mouth Corner Lift Custom Package Id";
                break;
            default:
                break;
        }
        return isGetShapeDegree ? shapeDegreeKey : shapePackageKey;
    }
}
