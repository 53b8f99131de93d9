// Stand-in for the video SDK's NvsFxDescription (the SDK can't be had here): the parameters that a
// builtin effect takes. The stand-in knows only the builtin effects that this project uses.
package com.meicam.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NvsFxDescription {
    /** One parameter, read by key: paramName, paramType, and the default and range of its type. */
    public static class ParamInfoObject {
        private final Map<String, Object> values = new HashMap<>();

        ParamInfoObject(String name, String type) {
            values.put("paramName", name);
            values.put("paramType", type);
        }

        private ParamInfoObject put(String key, Object value) {
            values.put(key, value);
            return this;
        }

        public String getString(String key) {
            Object value = values.get(key);
            return value != null ? String.valueOf(value) : null;
        }

        public float getFloat(String key) {
            Object value = values.get(key);
            return value instanceof Number ? ((Number) value).floatValue() : 0f;
        }

        public int getInteger(String key) {
            Object value = values.get(key);
            return value instanceof Number ? ((Number) value).intValue() : 0;
        }

        public boolean getBoolean(String key) {
            Object value = values.get(key);
            return value instanceof Boolean && (Boolean) value;
        }

        public Object getObject(String key) {
            return values.get(key);
        }
    }

    private static final Map<String, List<ParamInfoObject>> BUILTINS = new LinkedHashMap<>();

    static {
        BUILTINS.put("BasicImageAdjust", params(
                floatParam("Brightness", -1f, 1f, 0f),
                floatParam("Contrast", -1f, 1f, 0f),
                floatParam("Saturation", -1f, 1f, 0f),
                floatParam("Exposure", -1f, 1f, 0f),
                floatParam("Highlight", -1f, 1f, 0f),
                floatParam("Shadow", -1f, 1f, 0f),
                floatParam("Vibrance", -1f, 1f, 0f),
                floatParam("Blackpoint", -1f, 1f, 0f),
                boolParam("Video Mode", false)));
        BUILTINS.put("Tint", params(
                floatParam("Temperature", -1f, 1f, 0f),
                floatParam("Tint", -1f, 1f, 0f)));
        BUILTINS.put("CC Basic", params(
                floatParam("Master Offset Master", -1f, 1f, 0f),
                boolParam("Is Process Other Tones", false)));
        BUILTINS.put("Vignette", params(
                floatParam("Degree", 0f, 1f, 0f)));
        BUILTINS.put("Sharpen", params(
                floatParam("Amount", 0f, 1f, 0f)));
        BUILTINS.put("Noise", params(
                floatParam("Intensity", 0f, 1f, 0f),
                floatParam("Density", 0f, 1f, 0f),
                boolParam("Grayscale", false)));
        BUILTINS.put("Definition", params(
                floatParam("Intensity", 0f, 1f, 0f)));
        BUILTINS.put("Lut", params(
                new ParamInfoObject("Data File Path", "STRING").put("stringDefVal", ""),
                floatParam("Intensity", 0f, 1f, 1f)));
    }

    private static List<ParamInfoObject> params(ParamInfoObject... params) {
        List<ParamInfoObject> list = new ArrayList<>();
        Collections.addAll(list, params);
        return list;
    }

    private static ParamInfoObject floatParam(String name, float min, float max, float def) {
        return new ParamInfoObject(name, "FLOAT").put("floatMinVal", min).put("floatMaxVal", max).put("floatDefVal", def);
    }

    private static ParamInfoObject boolParam(String name, boolean def) {
        return new ParamInfoObject(name, "BOOL").put("boolDefVal", def);
    }

    /** True when a builtin effect of this name exists. */
    static boolean isBuiltin(String builtinName) {
        return builtinName != null && BUILTINS.containsKey(builtinName);
    }

    /** The description of a builtin effect, or null for a name that is not one. */
    static NvsFxDescription forBuiltin(String builtinName) {
        return isBuiltin(builtinName) ? new NvsFxDescription(BUILTINS.get(builtinName)) : null;
    }

    private final List<ParamInfoObject> paramsInfo;

    private NvsFxDescription(List<ParamInfoObject> paramsInfo) {
        this.paramsInfo = paramsInfo;
    }

    public List<ParamInfoObject> getAllParamsInfo() {
        return new ArrayList<>(paramsInfo);
    }
}
