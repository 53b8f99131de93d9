/*
 * Keeps the makeup state a caller has chosen, one composite makeup plus single makeups keyed by
 * type, and mirrors each change into the MakeUpController singleton. The local map acts as a gate:
 * the type-based setters and getters reach the controller only for types already in the map. The
 * getters read their values back from the controller, not from the stored objects. The plain
 * setters for the composite and for the map only replace local references and tell the controller
 * nothing.
 */
package com.veltatix.nveffectkit.makeup;

import android.text.TextUtils;

import com.meicam.sdk.NvsColor;
import com.veltatix.nveffectkit.controller.EffectController;
import com.veltatix.nveffectkit.controller.arScene.ArSceneController;
import com.veltatix.nveffectkit.controller.makeup.MakeUpController;
import com.veltatix.nveffectkit.entity.NveEffectItem;
import com.veltatix.nveffectkit.utils.NveLog;

import java.util.HashMap;

public class NveMakeup extends NveEffectItem {
    private static final String TAG = "NvMakeup";

    //外部设置的复合妆
    private NveComposeMakeup composeMakeup;
    //外部设置的妆容
    private HashMap<NveMakeupTypeEnum, NveSingleMakeUp> singleMakeUpHashMap = new HashMap<>();

    public NveComposeMakeup getComposeMakeup() {
        return composeMakeup;
    }

    public void setComposeMakeup(NveComposeMakeup composeMakeup) {
        this.composeMakeup = composeMakeup;
    }

    /**
     * The previous composite is removed from the controller before the new one is set, so the
     * controller never receives two at once. The argument goes to the controller as given.
     */
    public void useComposeMakeup(NveComposeMakeup composeMakeup) {
        if (this.composeMakeup != null) {
            MakeUpController.getInstance().removeComposeMakeUp(this.composeMakeup);
        }
        MakeUpController.getInstance().setComposeMakeUp(composeMakeup);
        this.composeMakeup = composeMakeup;
    }

    public HashMap<NveMakeupTypeEnum, NveSingleMakeUp> getSingleMakeUpHashMap() {
        return singleMakeUpHashMap;
    }

    /**
     * Replacing the map does not add or remove anything in the controller. Later ByType calls are
     * gated only by the new map's keys.
     */
    public void setSingleMakeUpHashMap(HashMap<NveMakeupTypeEnum, NveSingleMakeUp> singleMakeUpHashMap) {
        this.singleMakeUpHashMap = singleMakeUpHashMap;
    }

    public void removeComposeMakeUp() {
        if (composeMakeup != null) {
            MakeUpController.getInstance().removeComposeMakeUp(composeMakeup);
            composeMakeup = null;
        }
    }

    /**
     * A null makeup is logged and ignored. Adding a type that is already present replaces the map
     * entry and sends the new object to the controller again.
     */
    public void addSingleMakeUp(NveMakeupTypeEnum type, NveSingleMakeUp nveSingleMakeUp) {
        if (nveSingleMakeUp == null) {
            NveLog.e(TAG, "addSingleMakeUp: nvSingleMakeUp is NULL!");
            return;
        }

        singleMakeUpHashMap.put(type, nveSingleMakeUp);
        MakeUpController.getInstance().addSingleMakeUp(type, nveSingleMakeUp);
    }

    /**
     * Types not in the map are ignored, so the controller is only asked to remove what this object
     * added.
     */
    public void removeSingleMakeUp(NveMakeupTypeEnum type) {
        if (singleMakeUpHashMap.containsKey(type)) {
            MakeUpController.getInstance().removeSingleMakeUp(type);
            singleMakeUpHashMap.remove(type);
        }
    }

    public NveSingleMakeUp getSingleMakeUp(NveMakeupTypeEnum type) {
        return singleMakeUpHashMap.get(type);
    }

    /**
     * Sets the stored object's intensity first, which also marks it as user-set, and then hands
     * that same object to the controller. Unknown types are ignored.
     */
    public void setIntensityByType(NveMakeupTypeEnum type, float intensity) {
        if (!singleMakeUpHashMap.isEmpty() && singleMakeUpHashMap.containsKey(type)) {
            NveSingleMakeUp nvSingleMakeUp = singleMakeUpHashMap.get(type);
            nvSingleMakeUp.setIntensity(intensity);
            MakeUpController.getInstance().setSingleMakeupIntensity(type, nvSingleMakeUp);
        }
    }

    public void setColorByType(NveMakeupTypeEnum type, NvsColor color) {
        if (!singleMakeUpHashMap.isEmpty() && singleMakeUpHashMap.containsKey(type)) {
            NveSingleMakeUp nvSingleMakeUp = singleMakeUpHashMap.get(type);
            nvSingleMakeUp.setCurrentColor(color);
            MakeUpController.getInstance().setSingleMakeupColor(type, nvSingleMakeUp);
        }
    }

    /**
     * Returns the controller's current value for a known type. Returns 0 for a type never added,
     * for example Blusher before any addSingleMakeUp(Blusher, ...).
     */
    public float getIntensityByType(NveMakeupTypeEnum type) {
        if (!singleMakeUpHashMap.isEmpty() && singleMakeUpHashMap.containsKey(type)) {
            return MakeUpController.getInstance().getSingleMakeupIntensity(type);
        }
        return 0;
    }

    /**
     * Returns null, not a default color, for a type that is not in the map.
     */
    public NvsColor getColorByType(NveMakeupTypeEnum type) {
        if (!singleMakeUpHashMap.isEmpty() && singleMakeUpHashMap.containsKey(type)) {
            return MakeUpController.getInstance().getSingleMakeupColor(type);
        }
        return null;
    }

    /**
     * A null or empty id, or an unknown type, does nothing. The id is written to both packageID
     * and makeupId, and the makeup is re-added so the controller picks up the new package. The
     * null check covers maps supplied through setSingleMakeUpHashMap, which can hold null values.
     */
    public void setPackageIdByType(NveMakeupTypeEnum type, String packageId) {
        if (!TextUtils.isEmpty(packageId) && !singleMakeUpHashMap.isEmpty() && singleMakeUpHashMap.containsKey(type)) {
            NveSingleMakeUp nvSingleMakeUp = singleMakeUpHashMap.get(type);
            if (nvSingleMakeUp != null) {
                nvSingleMakeUp.setPackageID(packageId);
                nvSingleMakeUp.setMakeupId(packageId);
                MakeUpController.getInstance().addSingleMakeUp(type, nvSingleMakeUp);
            }
        }
    }

    @Override
    public void setKeyValue(String key, Object value) {
        super.setKeyValue(key, value);

        // The pair reaches the AR scene face effect only while this item is enabled. When it is
        // disabled, only the base class sees the pair.
        if (isEnable()) {
            EffectController.getInstance().useKeyValue(ArSceneController.getInstance().getArSceneFaceEffect(), key, value);
        }
    }
}
