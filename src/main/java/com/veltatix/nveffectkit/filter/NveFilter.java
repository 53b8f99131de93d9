/*
 * A filter item tied to one package ID. Intensity reads and writes, and extra key/values, are
 * forwarded to FilterController keyed by that ID.
 */
package com.veltatix.nveffectkit.filter;

import com.veltatix.nveffectkit.controller.filter.FilterController;
import com.veltatix.nveffectkit.entity.NveEffectItem;

public class NveFilter extends NveEffectItem {
    private String packageID;

    public NveFilter(String packageID) {
        this.packageID = packageID;
    }

    public void setFilterIntensity(float intensity) {
        FilterController.getInstance().setFilterIntensity(intensity, packageID);
    }

    public float getFilterIntensity() {
        return FilterController.getInstance().getFilterIntensity(packageID);
    }

    public String getPackageID() {
        return packageID;
    }

    /**
     * Later calls go to the new ID; nothing here re-sends values that were set under the old one.
     */
    public void setPackageID(String packageID) {
        this.packageID = packageID;
    }

    @Override
    public void setKeyValue(String key, Object value) {
        // The value is kept in the local map and also pushed to the controller.
        super.setKeyValue(key, value);
        FilterController.getInstance().setKeyValue(packageID, key, value);
    }
}
