/*
 * Per-frame render settings: which input/output mode to use, the camera's mounting angle for the
 * orientation calculation, and a test flag that makes the renderer read frames back into bitmaps.
 * Setters return this so calls can be chained, and build returns the same instance.
 */
package com.veltatix.nveffectkit.render;

public class NveRenderConfig {
    private NveRenderMode renderMode;
    private int cameraOrientation;
    private boolean openTestDownload = false;

    public NveRenderConfig() {
        // Buffer input with texture output is the mode used when none is set.
        renderMode = NveRenderMode.BUFFER_TEXTURE;
    }

    // 设置渲染模式
    public NveRenderConfig setRenderMode(NveRenderMode renderMode) {
        this.renderMode = renderMode;
        return this;
    }

    // 设置相机方向值：摄像头挂载角度
    public NveRenderConfig setCameraOrientation(int cameraOrientation) {
        this.cameraOrientation = cameraOrientation;
        return this;
    }

    public NveRenderMode getRenderMode() {
        return renderMode;
    }

    public int getCameraOrientation() {
        return cameraOrientation;
    }

    public enum NveRenderMode {
        // 使用纹理绘制效果到纹理
        TEXTURE_TEXTURE,
        // 使用buffer画面绘制效果到纹理
        BUFFER_TEXTURE,
        // 使用buffer画面绘制效果到buffer
        BUFFER_BUFFER,
    }

    public boolean isOpenTestDownload() {
        return openTestDownload;
    }

    public void setOpenTestDownload(boolean openTestDownload) {
        this.openTestDownload = openTestDownload;
    }

    /**
     * 复制对象
     *
     * @return 复制的对象
     */
    public NveRenderConfig copy() {
        NveRenderConfig config = new NveRenderConfig();
        config.setRenderMode(renderMode);
        config.setCameraOrientation(cameraOrientation);
        config.setOpenTestDownload(openTestDownload);
        // openTestDownload is copied along with the other fields, so a copied input keeps the same
        // debug behaviour.
        return config;
    }

    public NveRenderConfig build() {
        return this;
    }
}
