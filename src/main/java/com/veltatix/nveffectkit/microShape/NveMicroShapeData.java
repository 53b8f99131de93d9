/*
 * Mutable pair of a face-shape degree and its package id. NveMicroShape keeps these instances in
 * its map and changes them in place, so every holder of a reference sees the change.
 */
package com.veltatix.nveffectkit.microShape;

public class NveMicroShapeData {
    private float mMicroShapeDegree;//microShape程度
    private String mMicroShapePackageID;//microShape素材包

    /**
     * Neither argument is checked, so a null package id or any degree value is stored as given.
     */
    public NveMicroShapeData(float microShapeDegree, String microShapePackageID) {
        mMicroShapeDegree = microShapeDegree;
        mMicroShapePackageID = microShapePackageID;
    }

    public float getMicroShapeDegree() {
        return mMicroShapeDegree;
    }

    public void setMicroShapeDegree(float microShapeDegree) {
        mMicroShapeDegree = microShapeDegree;
    }

    public String getMicroShapePackageID() {
        return mMicroShapePackageID;
    }

    public void setMicroShapePackageID(String microShapePackageID) {
        mMicroShapePackageID = microShapePackageID;
    }
}
