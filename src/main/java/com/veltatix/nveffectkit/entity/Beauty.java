/*
 * Adds one float strength to the BaseParam fields; the setter keeps any float, negative included,
 * unchecked.
 */
package com.veltatix.nveffectkit.entity;

/**
 * Beauty part of compose makeup content. A "ColorCorrect" beauty is also rendered as a filter of
 * its uuid at this value.
 */
public class Beauty extends BaseParam {
    protected float value;

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
