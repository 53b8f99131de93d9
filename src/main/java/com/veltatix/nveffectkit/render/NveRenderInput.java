/*
 * Bundles what the renderer needs for one frame: the config, an input texture and/or a CPU image
 * buffer, the pixel format, and optional overrides for physical orientation and timestamp. The
 * constructor fills each object field with a fresh instance, so no object field is null until a
 * setter passes null.
 */
package com.veltatix.nveffectkit.render;

/**
 * 效果渲染的输入参数
 */
public class NveRenderInput {
    private NveRenderConfig config;
    private NveTexture texture;
    private NveImageBuffer imageBuffer;
     private int pixelFormat;
    private int physicalOrientation;
    private long renderTimestamp;

    public NveRenderInput() {
        config = new NveRenderConfig();
        texture = new NveTexture();
        imageBuffer = new NveImageBuffer();
        // -1 means unset for both values. The renderer then computes the orientation from the
        // camera and device, and uses the time since core initialization as the timestamp.
        physicalOrientation = -1;
        renderTimestamp = -1;
     }

    public NveTexture getTexture() {
        return texture;
    }

    public void setTexture(NveTexture texture) {
        this.texture = texture;
    }

    public NveImageBuffer getImageBuffer() {
        return imageBuffer;
    }

    public void setImageBuffer(NveImageBuffer imageBuffer) {
          this.imageBuffer = imageBuffer;
    }

    public NveRenderConfig getConfig() {
        return config;
    }

    public void setConfig(NveRenderConfig config) {
        this.config = config;
    }

    public int getPixelFormat() {
        return pixelFormat;
    }

    public void setPixelFormat(int pixelFormat) {
        this.pixelFormat = pixelFormat;
    }

    public int getPhysicalOrientation() {
        return physicalOrientation;
    }

    public void setPhysicalOrientation(int physicalOrientation) {
        this.physicalOrientation = physicalOrientation;
    }

    // 渲染时间戳，单位微秒
    public long getRenderTimestamp() {
        return renderTimestamp;
    }

    public void setRenderTimestamp(long renderTimestamp) {
        this.renderTimestamp = renderTimestamp;
    }

    /**
     * 复制对象
     *
     * @return 复制的对象
     */
    public NveRenderInput copy() {
        NveRenderInput input = new NveRenderInput();
        input.setPixelFormat(pixelFormat);
        input.setPhysicalOrientation(physicalOrientation);
        // Each nested object is copied through its own copy(), and a null field stays null.
        input.setConfig(config != null ? config.copy() : null);
        input.setTexture(texture != null ? texture.copy() : null);
        input.setImageBuffer(imageBuffer != null ? imageBuffer.copy() : null);
        input.setRenderTimestamp(renderTimestamp);
        return input;
    }
 }
