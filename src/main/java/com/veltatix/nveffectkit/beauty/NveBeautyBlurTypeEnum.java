/*
 * Lists the five skin-blur modes, one plain and four advanced, that BeautyBlurController maps to
 * effect keys.
 */
package com.veltatix.nveffectkit.beauty;

/**
 * Desc :Beauty blur type enum
 */
public enum  NveBeautyBlurTypeEnum {
    BuffingSkin, AdvancedBuffingSkin1, AdvancedBuffingSkin2, AdvancedBuffingSkin3, AdvancedBuffingSkin4;
    /**
     * get  type by string
     */
    public static NveBeautyBlurTypeEnum fromName(String blurType) {
        // A null name returns null without searching.
        if (blurType == null) {
            return null;
        }
        for (NveBeautyBlurTypeEnum type : NveBeautyBlurTypeEnum.values()) {
            // Matching ignores case, so "advancedbuffingskin2" yields AdvancedBuffingSkin2, and an
            // unmatched name falls through to null.
            if (blurType.equalsIgnoreCase(type.name())) {
                return type;
            }
        }
        return null;
    }
}
