/*
 * Two whitening variants, looked up from text by fromName, which walks values() comparing each
 * constant's name() with the given string; a null answer means no variant matched.
 */
package com.veltatix.nveffectkit.beauty;

/**
 * Desc :Beauty whitening type enum
 */
public enum NveBeautyWhiteningTypeEnum {
    WhiteningA, WhiteningB;
    /**
     * get  type by string
     */
    public static NveBeautyWhiteningTypeEnum fromName(String whiteningType) {
        // Null input and unmatched names both return null. Matching ignores case, so "whiteningb"
        // gives WhiteningB.
        if (whiteningType == null) {
            return null;
        }
        // values() returns a new array on each call, and the first case-insensitive match wins.
        for (NveBeautyWhiteningTypeEnum type : NveBeautyWhiteningTypeEnum.values()) {
            if (whiteningType.equalsIgnoreCase(type.name())) {
                return type;
            }
        }
        return null;
    }
}
