// Stand-in for the effect SDK's NvsVideoEffect (the SDK can't be had here): a video effect made from a
// built-in name or an installed package id, which keeps both (the other one empty) and its parameters.
package com.meicam.effect.sdk;

import com.meicam.sdk.NvsARSceneManipulate;
import com.meicam.sdk.NvsColor;

public class NvsVideoEffect extends NvsEffect {
    private final String builtinName;
    private final String packageId;
    private final NvsARSceneManipulate arSceneManipulate;
    private float filterIntensity = 1;

    NvsVideoEffect(String builtinName, String packageId) {
        this.builtinName = builtinName;
        this.packageId = packageId;
        // Only the AR scene effect can be manipulated.
        arSceneManipulate = NvsEffectSdkContext.AR_SCENE.equals(builtinName) ? new NvsARSceneManipulate() : null;
    }

    public String getBuiltinVideoFxName() {
        return builtinName;
    }

    public String getVideoFxPackageId() {
        return packageId;
    }

    public NvsARSceneManipulate getARSceneManipulate() {
        return arSceneManipulate;
    }

    public double getFloatVal(String name) {
        Object value = values.get(name);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    public boolean getBooleanVal(String name) {
        return Boolean.TRUE.equals(values.get(name));
    }

    public void setMenuVal(String name, String value) {
        values.put(name, value);
    }

    public void setColorVal(String name, NvsColor color) {
        values.put(name, color);
    }

    public NvsColor getColorVal(String name) {
        Object value = values.get(name);
        return value instanceof NvsColor ? (NvsColor) value : null;
    }

    public void setFilterIntensity(float intensity) {
        // The intensity is only stored here and no frame is ever drawn with it, while the SDK's
        // effect scales its strength by it.
        filterIntensity = intensity;
    }

    public float getFilterIntensity() {
        return filterIntensity;
    }
}
