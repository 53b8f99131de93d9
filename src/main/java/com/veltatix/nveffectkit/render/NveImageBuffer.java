/*
 * Holds one CPU-side video frame: its bytes, dimensions, mirror flag, display rotation and YUV row
 * pitches. A pitch left at 0 is derived from the width when it is read. copy gives a duplicate
 * with its own byte array and size.
 */
package com.veltatix.nveffectkit.render;

public class NveImageBuffer {
    private byte[] data;
    private NveSize size;
    private boolean mirror;
    private int displayRotation;
    private int rowPitchY;
    private int rowPitchUV;

    public NveImageBuffer() {
        data = null;
        // size starts as 0x0 rather than null, so readers such as the renderer can call getSize()
        // on a fresh buffer.
        size = new NveSize(0, 0);
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public NveSize getSize() {
        return size;
    }

    public void setSize(NveSize size) {
        this.size = size;
    }

    public boolean isMirror() {
        return mirror;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public int getDisplayRotation() {
        return displayRotation;
    }

    public void setDisplayRotation(int displayRotation) {
        this.displayRotation = displayRotation;
    }

    /** YUV数据Y平面每行的步长,单位像素, 开发者不知道填0即可, 内部会计算为size.getWidth().默认为0*/
    public int getRowPitchY() {
        // 未设置步长时按宽度计算
        if (size != null && rowPitchY == 0) {
            return size.getWidth();
        }
        return rowPitchY;
    }

    public void setRowPitchY(int rowPitchY) {
        this.rowPitchY = rowPitchY;
    }

    /** YUV纹理数据的UV平面纹理每行的步长,单位像素, 开发者不知道填0即可, 内部会计算为(size.getWidth() + 1) / 2 * 2.默认为0*/
    public int getRowPitchUV() {
        if (size != null && rowPitchUV == 0) {
            // Rounds an odd width up to the next even number: 1281 gives 1282, and 1280 stays
            // 1280.
            return (size.getWidth() + 1) / 2 * 2;
        }
        return rowPitchUV;
    }

    public void setRowPitchUV(int rowPitchUV) {
        this.rowPitchUV = rowPitchUV;
    }

    // 拷贝对象
    public NveImageBuffer copy() {
        NveImageBuffer imageBuffer = new NveImageBuffer();
        if (data != null) {
            byte[] newData = new byte[data.length];
            System.arraycopy(data, 0, newData, 0, data.length);
            imageBuffer.setData(newData);
        }
        if (size != null) {
            imageBuffer.setSize(new NveSize(size.getWidth(), size.getHeight()));
        }
        imageBuffer.setMirror(mirror);
        imageBuffer.setDisplayRotation(displayRotation);
        // The raw fields are copied, so an unset 0 stays 0 and the copy still derives its pitch
        // from its own size.
        imageBuffer.setRowPitchY(rowPitchY);
        imageBuffer.setRowPitchUV(rowPitchUV);
        return imageBuffer;
    }
}
