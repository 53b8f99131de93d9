/*
 * Keeps face-shape adjustments keyed by type and mirrors them into the MicroShapeController
 * singleton. A type becomes active through setMicroShapeData. The degree and package methods act
 * only on types already in the map, and degree reads come back from the controller. Key and value
 * pairs are passed on to the AR scene face effect while the item is enabled.
 */
package com.veltatix.nveffectkit.microShape;

import android.text.TextUtils;

import com.veltatix.nveffectkit.controller.EffectController;
import com.veltatix.nveffectkit.controller.arScene.ArSceneController;
import com.veltatix.nveffectkit.controller.microShape.MicroShapeController;
import com.veltatix.nveffectkit.entity.NveEffectItem;

import java.util.HashMap;

/**
 * @Desc 美型
 */
public class NveMicroShape extends NveEffectItem {
    private static final String TAG = "NvMicroShape";
    /**
     * Holds the same NveMicroShapeData objects that were given to the controller. The ByType
     * setters change them in place.
     */
    private HashMap<NveMicroShapeTypeEnum, NveMicroShapeData> mNvMicroShapeData = new HashMap<>();

    /**
     * Changes the stored object's degree, then pushes the degree alone to the controller. Types
     * that were never added are ignored.
     */
    public void setDegreeByType(NveMicroShapeTypeEnum type, float degree) {
        if (!mNvMicroShapeData.isEmpty() && mNvMicroShapeData.containsKey(type)) {
            NveMicroShapeData nvMicroShapeData = mNvMicroShapeData.get(type);
            nvMicroShapeData.setMicroShapeDegree(degree);
            MicroShapeController.getInstance().setMicroShapeDegree(type, nvMicroShapeData);
        }
    }

    /**
     * Returns 0 for a type not in the map. Otherwise it returns the controller's value, not the
     * stored object's.
     */
    public float getDegreeByType(NveMicroShapeTypeEnum type) {
        if (!mNvMicroShapeData.isEmpty() && mNvMicroShapeData.containsKey(type)) {
            return MicroShapeController.getInstance().getMicroShapeDegree(type);
        }
        return 0;
    }

    /**
     * A null or empty id, or an unknown type, does nothing. Only the package is resent, and the
     * degree in the controller is left as it was.
     */
    public void setPackageIdByType(NveMicroShapeTypeEnum type, String packageId) {
        if (!TextUtils.isEmpty(packageId) && !mNvMicroShapeData.isEmpty() && mNvMicroShapeData.containsKey(type)) {
            NveMicroShapeData nvMicroShapeData = mNvMicroShapeData.get(type);
            if (nvMicroShapeData != null) {
                nvMicroShapeData.setMicroShapePackageID(packageId);
                MicroShapeController.getInstance().setMicroShapePackage(type, nvMicroShapeData);
            }
        }
    }


    /**
     * Returns the live internal map. Entries a caller puts in or removes directly are not
     * reflected in the controller.
     */
    public HashMap<NveMicroShapeTypeEnum, NveMicroShapeData> getMicroShapeData() {
        return mNvMicroShapeData;
    }

    /**
     * A null value is ignored. The package is sent before the degree, so the degree applies to the
     * package just set. A repeated type replaces the earlier entry.
     */
    public void setMicroShapeData(NveMicroShapeTypeEnum type, NveMicroShapeData nveMicroShapeData) {
        if (nveMicroShapeData == null) {
            return;
        }
        mNvMicroShapeData.put(type, nveMicroShapeData);
        MicroShapeController.getInstance().setMicroShapePackage(type, nveMicroShapeData);
        MicroShapeController.getInstance().setMicroShapeDegree(type, nveMicroShapeData);
    }

    @Override
    public void setKeyValue(String key, Object value) {
        super.setKeyValue(key, value);

        if (isEnable()) {
            EffectController.getInstance().useKeyValue(ArSceneController.getInstance().getArSceneFaceEffect(), key, value);
        }
    }
}
