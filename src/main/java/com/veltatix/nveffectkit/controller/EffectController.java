/*
 * Singleton that writes key/value pairs onto an effect, choosing the typed setter from each
 * value's runtime class. The map overloads apply every entry in the map's iteration order. The
 * isClear flag writes an empty string or zero in place of the given value.
 */
package com.veltatix.nveffectkit.controller;

import com.meicam.effect.sdk.NvsEffect;
import com.veltatix.nveffectkit.utils.NveLog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Desc :effect controller
 */
public class EffectController {
    private static final String TAG = "EffectController";

    private static class InstanceHolder {
        private static final EffectController INSTANCE = new EffectController();
    }

    public static EffectController getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private EffectController() {

    }

    public void useKeyValue(NvsEffect arSceneFx,HashMap<String, Object> hashMap) {
        useKeyValue(arSceneFx,hashMap, false);
    }

    /**
     * With isClear true, string, float, double and int keys are reset instead of set, while
     * booleans are still written as given.
     */
    public void useKeyValue(NvsEffect arSceneFx,HashMap<String, Object> hashMap, boolean isClear) {
        for (Map.Entry<String, Object> entry : hashMap.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            setValue(arSceneFx,key, value, isClear);
        }
    }

    public void useKeyValue(NvsEffect arSceneFx,String key, Object value) {
        setValue(arSceneFx,key, value, false);
    }

    private void setValue(NvsEffect arSceneFx,String key, Object value, boolean isClear) {
        // A missing effect is logged and the value dropped, so callers can pass the AR scene
        // effect before it exists.
        if (arSceneFx == null) {
            NveLog.e(TAG, "setValue: arSceneFx is NULL!");
            return;
        }
        // Values of any other class, including null, fall through every branch and are silently
        // ignored.
        if (value instanceof String) {
            NveLog.d("applyParam ", "key = " + key + " value =" + File.separator + value);
            arSceneFx.setStringVal(key, isClear ? "" : (String) value);
        } else if (value instanceof Float) {
            // Goes through toString and parseFloat, so 0.5f becomes "0.5" and then 0.5f again.
            float flt = Float.parseFloat(value.toString());
            NveLog.d("applyParam ", "key = " + key + " value =" + value);
            arSceneFx.setFloatVal(key, isClear ? 0 : flt);
        } else if (value instanceof Double) {
            Double dbl = (Double) value;
            NveLog.d("applyParam ", "key = " + key + " value =" + dbl);
            arSceneFx.setFloatVal(key, isClear ? 0 : dbl);
        } else if (value instanceof Integer) {
            // The value is already an int, so rounding leaves it unchanged: 3 stays 3.
            int intValue = (int) Math.round(Double.parseDouble(String.valueOf(value)));
            NveLog.d("applyParam ", "key = " + key + " value =" + intValue);
            arSceneFx.setIntVal(key, isClear ? 0 : intValue);
        } else if (value instanceof Boolean) {
            NveLog.d("applyParam ", "key = " + key + " value =" + value);
            arSceneFx.setBooleanVal(key, (Boolean) value);
        }
    }
}
