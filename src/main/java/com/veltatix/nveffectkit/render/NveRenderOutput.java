/*
 * Result of one render pass: a texture, an optional image buffer and an error code, plus a flag
 * saying whether the renderer owns the texture. updateReleaseState records the flag and cleanup
 * acts on it, freeing the GL texture only when the flag is set. cleanup installs a new texture
 * object, so a reference from an earlier getTexture still points at the old one.
 */
package com.veltatix.nveffectkit.render;

import com.veltatix.nveffectkit.render.enumeration.NveRenderError;
import com.veltatix.nveffectkit.utils.NveTextureHelper;

/**
 * 效果渲染的输出
 */
public class NveRenderOutput {
    private NveTexture texture;
    private NveImageBuffer imageBuffer;
    private NveRenderError errorCode;
    // Whether the texture was created by the renderer, so cleanup must free it.
    private boolean needRelease;

    /**
     * A new output already holds an empty texture (id -1, 0x0) and NO_ERROR, so readers need no
     * null checks; the buffer stays null and the flag false.
     */
    public NveRenderOutput() {
        texture = new NveTexture();
        errorCode = NveRenderError.NO_ERROR;
    }

    public NveTexture getTexture() {
        return texture;
    }

    public NveImageBuffer getImageBuffer() {
        return imageBuffer;
    }

    public void setImageBuffer(NveImageBuffer imageBuffer) {
        this.imageBuffer = imageBuffer;
    }

    public NveRenderError getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(NveRenderError errorCode) {
        this.errorCode = errorCode;
    }

    public void updateReleaseState(boolean needRelease) {
        this.needRelease = needRelease;
    }

    /**
     * The texture is destroyed only when the renderer created it; a caller's texture handed back
     * by a pass-through is left alone. Afterwards the output holds a fresh texture (id -1) and no
     * buffer. The texture is replaced rather than reset, because its size may be the caller's.
     */
    public void cleanup() {
        if (needRelease) {
            NveTextureHelper.getInstance().destroyGlTexture(texture.getTextureId());
        }
        texture = new NveTexture();
        imageBuffer = null;
        needRelease = false;
    }
}
