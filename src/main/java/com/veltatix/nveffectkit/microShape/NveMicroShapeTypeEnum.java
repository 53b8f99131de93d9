/*
 * Names the face-shape adjustments that NveMicroShape tracks, with a case-insensitive lookup by
 * constant name.
 */
package com.veltatix.nveffectkit.microShape;

public enum NveMicroShapeTypeEnum {
    HEAD_SIZE,
    CHEEKBONE_WIDTH,
    JAW_WIDTH,
    TEMPLE_WIDTH,
    NASOLABIAL_FOLDS,
    DARK_CIRCLES,
    BRIGHTEN_EYES,
    WHITEN_TEETH,
    EYE_ANGLE_DEGREE,
    EYE_DISTANCE,
    EYE_HEIGHT,
    EYE_WIDTH,
    EYE_ARC,
    EYE_Y_OFFSET,
    PHILTRUM,
    NOSE_BRIDGE_WIDTH,
    NOSE_HEAD,
    EYEBROW_THICKNESS,
    EYEBROW_ANGLE,
    EYEBROW_Y_OFFSET,
    EYEBROW_X_OFFSET,
    ;

    /**
     * Matches whole constant names ignoring case, underscores included. For example, "eye_width"
     * gives EYE_WIDTH, but "EyeWidth" gives null, as does null input.
     */
    public static NveMicroShapeTypeEnum fromName(String name) {
        if (name == null) {
            return null;
        }

        for (NveMicroShapeTypeEnum type :values()) {
            if (name.equalsIgnoreCase(type.name())) {
                return type;
            }
        }

        return null;
    }
}
