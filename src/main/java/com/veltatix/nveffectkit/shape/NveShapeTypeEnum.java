/*
 * Eleven face-reshaping kinds used as keys of NveShape's data map; fromName turns text into one by
 * a linear scan of values(), returning the first case-insensitive match.
 */
package com.veltatix.nveffectkit.shape;

/**
 * fromName matches these constant names, so renaming a constant breaks string lookups. Every
 * constant needs its keys in ShapeController.getKeyByType.
 */
public enum NveShapeTypeEnum {
    FACE_WIDTH,
    FACE_LENGTH,
    FACE_SIZE,
    FORE_HEAD,
    CHIN,
    EYE_SIZE,
    EYE_ANGLE,
    NOSE_WIDTH,
    NOSE_LENGTH,
    MOUTH_SIZE,
    MOUTH_CORNER,
    ;

    /**
     * Case-insensitive match, e.g. "face_width" gives FACE_WIDTH, but underscores must match. A
     * null or unknown name returns null.
     */
    public static NveShapeTypeEnum fromName(String name) {
        if (name == null) {
            return null;
        }

        // Constant names are distinct even ignoring case, so at most one can match.
        for (NveShapeTypeEnum type : values()) {
            if (name.equalsIgnoreCase(type.name())) {
                return type;
            }
        }

        return null;
    }
}
