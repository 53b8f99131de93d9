/*
 * Container that groups effect settings into six category lists: filter, shape, beauty, makeup,
 * micro-shape and adjust. It only stores and returns the lists as given, with no copying or
 * defaults.
 */
package com.veltatix.nveffectkit.entity;

import java.util.List;

public class EffectContent {
    /**
     * None of the lists is initialized here, so each getter returns null until its setter is
     * called.
     */
    private List<Filter> filter;
    private List<Shape> shape;
    private List<Beauty> beauty;
    private List<Makeup> makeup;
    private List<MicroShape> microShape;
    private List<Adjust> adjust;

    public void setMicroShape(List<MicroShape> microShape) {
        this.microShape = microShape;
    }

    public List<MicroShape> getMicroShape() { return microShape; }
    public void setMakeup(List<Makeup> makeup) {
        this.makeup = makeup;
    }

    public List<Makeup> getMakeup() {
        return makeup;
    }

    public void setBeauty(List<Beauty> beauty) {
        this.beauty = beauty;
    }

    public List<Beauty> getBeauty() {
        return beauty;
    }

    public void setShape(List<Shape> shape) {
        this.shape = shape;
    }

    public List<Shape> getShape() {
        return shape;
    }

    public void setFilter(List<Filter> filter) {
        this.filter = filter;
    }

    public List<Filter> getFilter() {
        return filter;
    }

    public List<Adjust> getAdjust() {
        return adjust;
    }

    public void setAdjust(List<Adjust> adjust) {
        this.adjust = adjust;
    }
}
