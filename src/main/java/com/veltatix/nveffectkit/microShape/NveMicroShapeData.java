package com.veltatix.nveffectkit.microShape;

/**
 * Mutable pair of degree and package id. NveMicroShape changes it in place, so every holder of the
 * same instance sees updates.
 */
public class NveMicroShapeData {
    private float mMircoShapeDegree;//mircoShape程度
    private String mMicroShapePackageID;//mircoShape素材包

    /**
     * Neither value is checked; null ids and any degree are accepted.
     */
    public NveMicroShapeData(float microShapeDegree, String microShapePackageID) {
        mMircoShapeDegree = microShapeDegree;
        mMicroShapePackageID = microShapePackageID;
    }

    public float getMicroShapeDegree() {
        return mMircoShapeDegree;
    }

    public void setMicroShapeDegree(float microShapeDegree) {
        mMircoShapeDegree = microShapeDegree;
    }

    public String getMicroShapePackageID() {
        return mMicroShapePackageID;
    }

    public void setMicroShapePackageID(String microShapePackageID) {
        mMicroShapePackageID = microShapePackageID;
    }
}
