/*
 * One key-type-value triple of compose content; the value is held as a plain Object, so its
 * runtime class is whatever the content supplied, and toString prints all three.
 */
package com.veltatix.nveffectkit.entity;

import java.io.Serializable;

/**
 * One effect parameter of compose makeup content. The type is one of path, float, double, int,
 * boolean and string; a double value must be a Double and a boolean value a Boolean, while float
 * and int values are parsed from their text.
 */
public class Params implements Serializable {
    protected String key;
    protected String type;
    /**
     * Nothing here ties the value's runtime class to the type string; the setter accepts any
     * object, null included.
     */
    protected Object value;

    public Params() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "Params{" +
                "key='" + key + '\'' +
                ", type='" + type + '\'' +
                ", value=" + value +
                '}';
    }
}
