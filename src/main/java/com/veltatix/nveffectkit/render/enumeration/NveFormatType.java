/*
 * Three YUV layouts tagged with the numbers a pixel format is compared against; 1 and 2 are not
 * listed, so such formats match no constant.
 */
package com.veltatix.nveffectkit.render.enumeration;

/**
 * YUV pixel formats of an input buffer, compared with NveRenderInput.getPixelFormat(). YUV420 is
 * 0, the input's default.
 */
public enum NveFormatType {
    VIDEO_FRAME_PIXEL_FROMAT_YUV420(0),
    VIDEO_FRAME_PIXEL_FROMAT_NV21(3),
    VIDEO_FRAME_PIXEL_FROMAT_NV12(4),
    ;

    private final int type;

    NveFormatType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
