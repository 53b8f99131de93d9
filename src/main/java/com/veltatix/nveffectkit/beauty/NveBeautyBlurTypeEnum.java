package com.veltatix.nveffectkit.beauty;

/**
 * Desc :Beauty blur type enum
 */
public enum  NveBeautyBlurTypeEnum {
    BuffingSkin, AdvancedBuffingSkin1, AdvancedBuffingSkin2, AdvancedBuffingSkin3, AdvancedBuffingSkin4;
    /**
     * get  type by string
     */
    public static NveBeautyBlurTypeEnum fromName(String shapeType) {
        // Null input and unmatched names both return null. Matching ignores case, so "buffingskin"
        // gives BuffingSkin.
        if (shapeType == null) {
            return null;
        }
        for (NveBeautyBlurTypeEnum type : NveBeautyBlurTypeEnum.values()) {
            if (shapeType.equalsIgnoreCase(type.name())) {
                return type;
            }
        }
        return null;
    }
}
