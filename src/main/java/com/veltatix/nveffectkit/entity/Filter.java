/*
 * Filter entry with a float strength and an int order on top of BaseParam's uuid and canReplace;
 * both setters store values unchecked.
 */
package com.veltatix.nveffectkit.entity;

/**
 * Filter part of compose makeup content, rendered from its uuid at value times the compose
 * intensity.
 */
public class Filter extends BaseParam {
    protected int order;
    protected float value;

    public Filter() {
    }

    /**
     * Sets the inherited canReplace and uuid fields as well as order and value; the no-argument
     * constructor leaves all four at their defaults (0 or null).
     */
    public Filter(int order, int canReplace, String uuid, float value) {
        this.order = order;
        this.canReplace = canReplace;
        this.uuid = uuid;
        this.value = value;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }
}
