/*
 * Face reshaping item that keeps one NveShapeData per shape type and forwards every change to the
 * ShapeController singleton. setShapeData must add a type first: degree and package updates for
 * types not yet in the map are ignored, and degree reads for them give 0. Key-value settings go to
 * the AR scene face effect only while the item is enabled.
 */
package com.veltatix.nveffectkit.shape;

import android.text.TextUtils;

import com.veltatix.nveffectkit.controller.EffectController;
import com.veltatix.nveffectkit.controller.arScene.ArSceneController;
import com.veltatix.nveffectkit.controller.shape.ShapeController;
import com.veltatix.nveffectkit.entity.NveEffectItem;

import java.util.HashMap;

/**
 * @Desc 美型
 */
public class NveShape extends NveEffectItem {
    private static final String TAG = "NvShape";
    /**
     * One data object per type. Each entry is mirrored to ShapeController.
     */
    private HashMap<NveShapeTypeEnum, NveShapeData> mNvShapeData = new HashMap<>();

    /**
     * Only types added through setShapeData are updated; other types are ignored.
     */
    public void setDegreeByType(NveShapeTypeEnum type, float degree) {
        if (!mNvShapeData.isEmpty() && mNvShapeData.containsKey(type)) {
            // The stored object is changed in place, so a caller still holding the instance passed
            // to setShapeData sees the new degree.
            NveShapeData nvShapeData = mNvShapeData.get(type);
            nvShapeData.setShapeDegree(degree);
            ShapeController.getInstance().setShapeDegree(type, nvShapeData);
        }
    }

    /**
     * The value comes from the controller, not from the stored data. Returns 0 for types not in
     * the map.
     */
    public float getDegreeByType(NveShapeTypeEnum type) {
        if (!mNvShapeData.isEmpty() && mNvShapeData.containsKey(type)) {
            return ShapeController.getInstance().getShapeDegree(type, mNvShapeData.get(type));
        }
        return 0;
    }

    /**
     * A null or empty id, or an unknown type, is ignored. Only the package is re-sent; the degree
     * is not.
     */
    public void setPackageIdByType(NveShapeTypeEnum type, String packageId) {
        if (!TextUtils.isEmpty(packageId) && !mNvShapeData.isEmpty() && mNvShapeData.containsKey(type)) {
            NveShapeData nvShapeData = mNvShapeData.get(type);
            if (nvShapeData != null) {
                nvShapeData.setShapePackageID(packageId);
                ShapeController.getInstance().setShapePackage(type, nvShapeData);
            }
        }
    }

    /**
     * The live map, not a copy: entries put here directly skip the controller, so nothing is
     * pushed for them until setDegreeByType or setPackageIdByType.
     */
    public HashMap<NveShapeTypeEnum, NveShapeData> getShapeDataHashMap() {
        return mNvShapeData;
    }

    /**
     * Null data is ignored. Any earlier data of the same type is replaced, and both package and
     * degree are pushed to the controller.
     */
    public void setShapeData(NveShapeTypeEnum type, NveShapeData nveShapeData) {
        if (nveShapeData == null) {
            return;
        }
        // A second call for the same type replaces the entry, so the earlier NveShapeData no
        // longer receives updates from this item.
        mNvShapeData.put(type, nveShapeData);
        ShapeController.getInstance().setShapePackage(type, nveShapeData);
        ShapeController.getInstance().setShapeDegree(type, nveShapeData);
    }

    /**
     * The value is always stored by super, but it is applied to the AR scene face effect only
     * while enabled.
     */
    @Override
    public void setKeyValue(String key, Object value) {
        super.setKeyValue(key, value);

        if (isEnable()) {
            EffectController.getInstance().useKeyValue(ArSceneController.getInstance().getArSceneFaceEffect(), key, value);
        }
    }
}
