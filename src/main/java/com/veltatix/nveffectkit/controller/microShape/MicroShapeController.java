/*
 * Drives face-reshaping parameters on the shared AR scene face effect from ArSceneController,
 * which must already exist; each public method logs and does nothing (or returns 0) when it is
 * absent. applyMicroShape is the bulk path: a null or disabled shape zeroes the degree key of
 * every type, otherwise each entry of the shape's map writes its package id and degree, and then
 * the shape's extra key/value map goes to EffectController. setMicroShapeDegree,
 * setMicroShapePackage and getMicroShapeDegree work on a single type. getKeyByType is the one
 * place that maps a type to the effect's parameter names, so a new type needs a case there.
 */
package com.veltatix.nveffectkit.controller.microShape;

import android.text.TextUtils;

import com.meicam.effect.sdk.NvsVideoEffect;
import com.veltatix.nveffectkit.controller.EffectController;
import com.veltatix.nveffectkit.controller.arScene.ArSceneController;
import com.veltatix.nveffectkit.microShape.NveMicroShape;
import com.veltatix.nveffectkit.microShape.NveMicroShapeData;
import com.veltatix.nveffectkit.microShape.NveMicroShapeTypeEnum;
import com.veltatix.nveffectkit.utils.NveLog;

import java.util.HashMap;
import java.util.Map;

/**
 * 微整形管理类
 */
public class MicroShapeController {
    private static final String TAG = MicroShapeController.class.getSimpleName();

    /**
     * Private so the only instance is the one held by InstanceHolder, created on the first
     * getInstance call.
     */
    private MicroShapeController() {
    }

    public static MicroShapeController getInstance() {
        return MicroShapeController.InstanceHolder.INSTANCE;
    }

    /**
     * Per-type values are written first and the generic key/value map second, so a key present in
     * both ends with the map's value. Null or disabled input switches the degrees off rather than
     * leaving earlier values in place.
     */
    public void applyMicroShape(NveMicroShape nveMicroShape) {
        if (null == nveMicroShape || !nveMicroShape.isEnable()) {
            closeMicroShape();
            return;
        }
        NvsVideoEffect nvsVideoEffect = ArSceneController.getInstance().getArSceneFaceEffect();
        if (nvsVideoEffect == null) {
            NveLog.e(TAG, "applyMicroShape: Need useMicroShapeData first!");
            return;
        }
        useMicroShapeData(nveMicroShape, nvsVideoEffect);
        HashMap<String, Object> keyValueMap = nveMicroShape.getHashMap();
        EffectController.getInstance().useKeyValue(nvsVideoEffect, keyValueMap);
    }

    /**
     * Walks every enum value, not only those an earlier shape carried, so no degree from a
     * previous apply survives. Only degrees are reset; package ids written earlier stay on the
     * effect and are reused by a later apply unless new ids are written.
     */
    private void closeMicroShape() {
        NvsVideoEffect nvsVideoEffect = ArSceneController.getInstance().getArSceneFaceEffect();
        if (nvsVideoEffect == null) {
            NveLog.e(TAG, "setShapeDegree: Need useShapeData first!");
            return;
        }
        for (NveMicroShapeTypeEnum typeEnum : NveMicroShapeTypeEnum.values()) {
            nvsVideoEffect.setFloatVal(getKeyByType(typeEnum, true), 0);
        }
    }

    /**
     * Only types present in the shape's map are written; absent types keep whatever the effect
     * already holds. For each type the package id is written before the degree.
     */
    private void useMicroShapeData(NveMicroShape nveMicroShape, NvsVideoEffect nvsVideoEffect) {
        Map<NveMicroShapeTypeEnum, NveMicroShapeData> microShapeMap = nveMicroShape.getMicroShapeData();
        for (Map.Entry<NveMicroShapeTypeEnum, NveMicroShapeData> entry : microShapeMap.entrySet()) {
            NveMicroShapeTypeEnum microShapeTypeEnum = entry.getKey();
            NveMicroShapeData microShapeData = entry.getValue();
            String degreeKey = getKeyByType(microShapeTypeEnum, true);
            String packageIDKey = getKeyByType(microShapeTypeEnum, false);
            // NASOLABIAL_FOLDS, DARK_CIRCLES, BRIGHTEN_EYES and WHITEN_TEETH have no package case
            // in getKeyByType, so their package key comes back empty and the string write is
            // skipped, e.g. WHITEN_TEETH only gets its intensity.
            if (!TextUtils.isEmpty(packageIDKey)) {
                nvsVideoEffect.setStringVal(packageIDKey, microShapeData.getMicroShapePackageID());
            }
            nvsVideoEffect.setFloatVal(degreeKey, microShapeData.getMicroShapeDegree());
        }
    }

    /**
     * Writes only the degree; the package id carried in microShapeData is ignored here and is set
     * through setMicroShapePackage. microShapeData must be non-null since it is dereferenced.
     */
    public void setMicroShapeDegree(NveMicroShapeTypeEnum microShapeTypeEnum, NveMicroShapeData microShapeData) {
        NvsVideoEffect nvsVideoEffect = ArSceneController.getInstance().getArSceneFaceEffect();
        if (nvsVideoEffect == null) {
            NveLog.e(TAG, "setMicroShapeDegree: Need useMicroShapeData first!");
            return;
        }
        String degreeKey = getKeyByType(microShapeTypeEnum, true);
        nvsVideoEffect.setFloatVal(degreeKey, microShapeData.getMicroShapeDegree());
    }

    /**
     * Reads the value back from the effect itself, so it reflects the latest apply or set call. A
     * missing effect also returns 0, so callers cannot tell it apart from a real degree of 0; the
     * cast narrows the SDK value to float.
     */
    public float getMicroShapeDegree(NveMicroShapeTypeEnum microShapeTypeEnum) {
        NvsVideoEffect nvsVideoEffect = ArSceneController.getInstance().getArSceneFaceEffect();
        if (nvsVideoEffect == null) {
            NveLog.e(TAG, "getMicroShapeDegree: Need useMicroShapeData first!");
            return 0;
        }
        String degreeKey = getKeyByType(microShapeTypeEnum, true);
        return (float) nvsVideoEffect.getFloatVal(degreeKey);
    }


    /**
     * Leaves the degree untouched, and for the four intensity-only types it writes nothing at all.
     */
    public void setMicroShapePackage(NveMicroShapeTypeEnum microShapeTypeEnum, NveMicroShapeData microShapeData) {
        NvsVideoEffect nvsVideoEffect = ArSceneController.getInstance().getArSceneFaceEffect();
        if (null == nvsVideoEffect) {
            NveLog.e(TAG, "setMicroShapePackage: nvsVideoEffect is null!");
            return;
        }
        String packageIDKey = getKeyByType(microShapeTypeEnum, false);
        if (!TextUtils.isEmpty(packageIDKey)) {
            nvsVideoEffect.setStringVal(packageIDKey, microShapeData.getMicroShapePackageID());
        }
    }

    /**
     * Both names start empty and each case fills one or both; isDegree picks which to return, e.g.
     * (EYE_WIDTH, true) gives "Face Mesh Eye Width Degree" and (EYE_WIDTH, false) gives "Face Mesh
     * Eye Width Custom Package Id". A type without a case, or the package name of an
     * intensity-only type, comes back as an empty string.
     */
    private String getKeyByType(NveMicroShapeTypeEnum typeEnum, boolean isDegree) {
        String degreeKey = "";
        String packageIDKey = "";
        switch (typeEnum) {
            case HEAD_SIZE:
                degreeKey = "Head Size Warp Degree";
                packageIDKey = "Warp Head Size Custom Package Id";
                break;
            case CHEEKBONE_WIDTH:
                degreeKey = "Face Mesh Malar Width Degree";
                packageIDKey = "Face Mesh Malar Width Custom Package Id";
                break;
            case JAW_WIDTH:
                degreeKey = "Face Mesh Jaw Width Degree";
                packageIDKey = "Face Mesh Jaw Width Custom Package Id";
                break;
            case TEMPLE_WIDTH:
                degreeKey = "Face Mesh Temple Width Degree";
                packageIDKey = "Face Mesh Temple Width Custom Package Id";
                break;
            case NASOLABIAL_FOLDS:
                degreeKey = "Advanced Beauty Remove Nasolabial Folds Intensity";
                break;
            case DARK_CIRCLES:
                degreeKey = "Advanced Beauty Remove Dark Circles Intensity";
                break;
            case BRIGHTEN_EYES:
                degreeKey = "Advanced Beauty Brighten Eyes Intensity";
                break;
            case WHITEN_TEETH:
                degreeKey = "Advanced Beauty Whiten Teeth Intensity";
                break;
            case EYE_ANGLE_DEGREE:
                degreeKey = "Face Mesh Eye Angle Degree";
                packageIDKey = "Face Mesh Eye Angle Custom Package Id";
                break;
            case EYE_DISTANCE:
                degreeKey = "Face Mesh Eye Distance Degree";
                packageIDKey = "Face Mesh Eye Distance Custom Package Id";
                break;
            case EYE_HEIGHT:
                degreeKey = "Face Mesh Eye Height Degree";
                packageIDKey = "Face Mesh Eye Height Custom Package Id";
                break;
            case EYE_WIDTH:
                degreeKey = "Face Mesh Eye Width Degree";
                packageIDKey = "Face Mesh Eye Width Custom Package Id";
                break;
            case EYE_ARC:
                degreeKey = "Face Mesh Eye Arc Degree";
                packageIDKey = "Face Mesh Eye Arc Custom Package Id";
                break;
            case EYE_Y_OFFSET:
                degreeKey = "Face Mesh Eye Y Offset Degree";
                packageIDKey = "Face Mesh Eye Y Offset Custom Package Id";
                break;
            case PHILTRUM:
                degreeKey = "Face Mesh Philtrum Length Degree";
                packageIDKey = "Face Mesh Philtrum Length Custom Package Id";
                break;
            case NOSE_BRIDGE_WIDTH:
                degreeKey = "Face Mesh Nose Bridge Width Degree";
                packageIDKey = "Face Mesh Nose Bridge Width Custom Package Id";
                break;
            case NOSE_HEAD:
                degreeKey = "Face Mesh Nose Head Width Degree";
                packageIDKey = "Face Mesh Nose Head Width Custom Package Id";
                break;
            case EYEBROW_THICKNESS:
                degreeKey = "Face Mesh Eyebrow Thickness Degree";
                packageIDKey = "Face Mesh Eyebrow Thickness Custom Package Id";
                break;
            case EYEBROW_ANGLE:
                degreeKey = "Face Mesh Eyebrow Angle Degree";
                packageIDKey = "Face Mesh Eyebrow Angle Custom Package Id";
                break;
            case EYEBROW_Y_OFFSET:
                degreeKey = "Face Mesh Eyebrow Y Offset Degree";
                packageIDKey = "Face Mesh Eyebrow Y Offset Custom Package Id";
                break;
            case EYEBROW_X_OFFSET:
                degreeKey = "Face Mesh Eyebrow X Offset Degree";
                packageIDKey = "Face Mesh Eyebrow X Offset Custom Package Id";
                break;
            default:
                break;
        }
        if (isDegree) {
            return degreeKey;
        }
        return packageIDKey;
    }

    private static class InstanceHolder {
        private static final MicroShapeController INSTANCE = new MicroShapeController();
    }
}
