/*
 * Base for an effect item: an enable flag plus a map of extra key/value settings that subclasses
 * and controllers read through getHashMap.
 */
package com.veltatix.nveffectkit.entity;

import java.util.HashMap;

public class NveEffectItem {
    private boolean enable;
    private HashMap<String, Object> mHashMap = new HashMap<>();

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public HashMap<String, Object> getHashMap() {
        return mHashMap;
    }

    public void setKeyValue(String key, Object value) {
        mHashMap.put(key, value);
    }

    /**
     * Afterwards the map is null, so getHashMap returns null and setKeyValue can no longer be
     * used.
     */
    public void release() {
        if (mHashMap != null) {
            mHashMap.clear();
            mHashMap = null;
        }
    }
}
