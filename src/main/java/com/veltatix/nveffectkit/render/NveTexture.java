/*
 * Describes a GL texture by id without owning it: nothing here creates or deletes GL objects, so
 * freeing the id is left to NveTextureHelper or whoever owns it. Orientation and the two mirror
 * flags travel with the texture so a later conversion can turn and flip it, and copy gives a
 * description that no longer shares its size with this one.
 */
package com.veltatix.nveffectkit.render;

import com.veltatix.nveffectkit.render.enumeration.NveTextureLayout;
import com.veltatix.nveffectkit.render.enumeration.NveTextureType;

/**
 * One GL texture with its size, type, layout, orientation and mirror flags.
 */
public class NveTexture {
    private int textureId;
    private NveSize size;
    private NveTextureType textureType;
    private NveTextureLayout textureLayout;
    private int orientation;
    private boolean mirror;
    private boolean verticalMirror;

    public NveTexture() {
        // -1 means no texture. Size starts at 0x0 rather than null, so width reads work on a fresh
        // texture. A plain 2D texture laid out as GL stores it needs no flip.
        textureId = -1;
        size = new NveSize(0, 0);
        textureType = NveTextureType.NV_TEXTURE_2D;
        textureLayout = NveTextureLayout.DOWN_SIDE_UP;
    }

    public int getTextureId() {
        return textureId;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public NveSize getSize() {
        return size;
    }

    /**
     * Stores the given object itself; after setSize(null), getSize returns null, though copy still
     * gives a 0x0 size.
     */
    public void setSize(NveSize size) {
        this.size = size;
    }

    public NveTextureType getTextureType() {
        return textureType;
    }

    public void setTextureType(NveTextureType textureType) {
        this.textureType = textureType;
    }

    public NveTextureLayout getTextureLayout() {
        return textureLayout;
    }

    public void setTextureLayout(NveTextureLayout textureLayout) {
        this.textureLayout = textureLayout;
    }

    // 纹理方向：OES 纹理转换为 2D 纹理时需要旋转的角度
    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public boolean isMirror() {
        return mirror;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public boolean isVerticalMirror() {
        return verticalMirror;
    }

    public void setVerticalMirror(boolean verticalMirror) {
        this.verticalMirror = verticalMirror;
    }

    // 拷贝对象
    public NveTexture copy() {
        // Starts from a fresh texture, so when size is null the copy keeps its own 0x0 size
        // instead of null.
        NveTexture texture = new NveTexture();
        texture.setTextureId(textureId);
        if (size != null) {
            // A new NveSize, so resizing the copy leaves the original alone; the GL id is shared,
            // so both still name the same texture.
            texture.setSize(new NveSize(size.getWidth(), size.getHeight()));
        }
        texture.setTextureType(textureType);
        texture.setTextureLayout(textureLayout);
        texture.setOrientation(orientation);
        texture.setMirror(mirror);
        texture.setVerticalMirror(verticalMirror);
        return texture;
    }
}
