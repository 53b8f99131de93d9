/*
 * Plain settings holder for segmentation: background image path, stretch mode, segment type and
 * background colour, each set independently with no checks. Defaults are STRETCH and BACKGROUND;
 * path and colour start null. The enums carry the exact number and text the effect parameters
 * take.
 */
package com.veltatix.nveffectkit.segmentation;

import com.meicam.sdk.NvsColor;
import com.veltatix.nveffectkit.entity.NveEffectItem;

/**
 * 分割背景填充
 * Settings of the "Segmentation Background Fill" effect. Changes reach the effect on the next
 * NveEffectKit.setSegmentation; the effect renders only while this item is enabled.
 */
public class NveSegmentation extends NveEffectItem {
    /** 背景图片路径 */
    private String filePath;
    /** 背景图片的拉伸方式 */
    private StretchMode strengthMode = StretchMode.STRETCH;
    /** 分割类型 */
    private SegmentType segmentType = SegmentType.BACKGROUND;
    /** 背景颜色 */
    private NvsColor color;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public StretchMode getStrengthMode() {
        return strengthMode;
    }

    /**
     * Null is stored as given; the field starts at STRETCH.
     */
    public void setStrengthMode(StretchMode strengthMode) {
        this.strengthMode = strengthMode;
    }

    public SegmentType getSegmentType() {
        return segmentType;
    }

    public void setSegmentType(SegmentType segmentType) {
        this.segmentType = segmentType;
    }

    public NvsColor getColor() {
        return color;
    }

    public void setColor(NvsColor color) {
        this.color = color;
    }

    /**
     * How the background image fills the frame; the number goes to "Stretch Mode".
     */
    public enum StretchMode {
        /**
         * The numbers, not the declaration order, are what the effect receives, so reordering
         * constants is harmless but renumbering changes the mode sent.
         */
        STRETCH(0), //拉伸
        ASPECT_FIT(1), //等比适应
        ASPECT_FILL(2); //等比填充

        private final int mode;

        StretchMode(int mode) {
            this.mode = mode;
        }

        public int getMode() {
            return mode;
        }
    }

    /**
     * What is segmented out; the menu item goes to "Segment Type".
     */
    public enum SegmentType {
        /**
         * The text, not the constant name, is what goes to Segment Type; HALF_BODY sends Half Body
         * with a space.
         */
        BACKGROUND("Background"), //人像背景
        HALF_BODY("Half Body"), //半身
        SKY("Sky"); //天空

        private final String type;

        SegmentType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
