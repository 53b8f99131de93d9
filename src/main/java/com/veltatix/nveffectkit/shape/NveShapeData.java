/*
 * Mutable degree and package id for one shape type, with no validation of either.
 */
package com.veltatix.nveffectkit.shape;

/**
 * Mutable pair of degree and package id. NveShape changes it in place, so every holder of the same
 * instance sees updates.
 */
public class NveShapeData {
    private float mShapeDegree;//shape程度
    private String mShapePackageID;//shape素材包

    /**
     * Neither value is checked; null ids and any degree are accepted.
     */
    public NveShapeData(float shapeDegree, String shapePackageID) {
        mShapeDegree = shapeDegree;
        mShapePackageID = shapePackageID;
    }

    public float getShapeDegree() {
        return mShapeDegree;
    }

    /**
     * Setting it here reaches no controller; NveShape.setDegreeByType sets the field and pushes it
     * in one step.
     */
    public void setShapeDegree(float shapeDegree) {
        mShapeDegree = shapeDegree;
    }

    public String getShapePackageID() {
        return mShapePackageID;
    }

    /**
     * Same for the package: NveShape.setPackageIdByType pushes it, and skips null or empty ids
     * that this setter accepts.
     */
    public void setShapePackageID(String shapePackageID) {
        mShapePackageID = shapePackageID;
    }
}
