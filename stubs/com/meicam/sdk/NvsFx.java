// Stand-in for the video SDK's NvsFx (the SDK can't be had here): an effect renders nothing here, but it
// keeps the parameters written into it, its attachments, and the builtin name or package id that made it.
package com.meicam.sdk;

import java.util.HashMap;
import java.util.Map;

public class NvsFx {
    private final String builtinName;
    private final String packageId;
    private final Map<String, Object> params = new HashMap<>();
    private final Map<String, Object> attachments = new HashMap<>();
    private float filterIntensity = 1f;

    NvsFx(String builtinName, String packageId) {
        this.builtinName = builtinName;
        this.packageId = packageId;
    }

    /** The builtin effect's name, or "" for a packaged effect. */
    String builtinName() {
        return builtinName != null ? builtinName : "";
    }

    /** The package id, or "" for a builtin effect. */
    String packageId() {
        return packageId != null ? packageId : "";
    }

    public synchronized void setAttachment(String key, Object value) {
        attachments.put(key, value);
    }

    public synchronized Object getAttachment(String key) {
        return attachments.get(key);
    }

    public synchronized void setStringVal(String paramId, String value) {
        params.put(paramId, value);
    }

    public synchronized String getStringVal(String paramId) {
        Object value = params.get(paramId);
        return value instanceof String ? (String) value : "";
    }

    public synchronized void setFloatVal(String paramId, double value) {
        params.put(paramId, value);
    }

    public synchronized double getFloatVal(String paramId) {
        Object value = params.get(paramId);
        return value instanceof Double ? (Double) value : 0;
    }

    public synchronized void setIntVal(String paramId, int value) {
        params.put(paramId, value);
    }

    public synchronized int getIntVal(String paramId) {
        Object value = params.get(paramId);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public synchronized void setBooleanVal(String paramId, boolean value) {
        params.put(paramId, value);
    }

    public synchronized boolean getBooleanVal(String paramId) {
        Object value = params.get(paramId);
        return value instanceof Boolean && (Boolean) value;
    }

    public synchronized void setMenuVal(String paramId, String value) {
        params.put(paramId, new MenuValue(value));
    }

    public synchronized String getMenuVal(String paramId) {
        Object value = params.get(paramId);
        return value instanceof MenuValue ? ((MenuValue) value).item : "";
    }

    public synchronized void setColorVal(String paramId, NvsColor value) {
        params.put(paramId, value != null ? new NvsColor(value.r, value.g, value.b, value.a) : null);
    }

    public synchronized NvsColor getColorVal(String paramId) {
        Object value = params.get(paramId);
        if (!(value instanceof NvsColor)) {
            return null;
        }
        NvsColor color = (NvsColor) value;
        return new NvsColor(color.r, color.g, color.b, color.a);
    }

    public synchronized void setFilterIntensity(float intensity) {
        filterIntensity = intensity;
    }

    public synchronized float getFilterIntensity() {
        return filterIntensity;
    }

    /** A menu item is kept apart from a plain string, so each getter reads only its own kind. */
    private static final class MenuValue {
        final String item;

        MenuValue(String item) {
            this.item = item;
        }
    }
}
