// Stand-in for the effect SDK's NvsEffect (the SDK can't be had here): an effect's parameters, kept by
// name in a map that the setters write and that NvsVideoEffect's getters read back.
package com.meicam.effect.sdk;

import java.util.HashMap;
import java.util.Map;

public class NvsEffect {
    protected final Map<String, Object> values = new HashMap<>();
    private boolean released;

    public void setStringVal(String name, String value) {
        values.put(name, value);
    }

    public void setFloatVal(String name, double value) {
        values.put(name, value);
    }

    public void setIntVal(String name, int value) {
        values.put(name, value);
    }

    public void setBooleanVal(String name, boolean value) {
        values.put(name, value);
    }

    /** A released effect forgets its parameters; the render core refuses to render it. */
    public void release() {
        released = true;
        values.clear();
    }

    boolean isReleased() {
        return released;
    }
}
