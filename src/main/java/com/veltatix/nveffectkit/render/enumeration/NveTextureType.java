/*
 * Texture kinds; a new NveTexture starts as NV_TEXTURE_2D, needing no conversion.
 */
package com.veltatix.nveffectkit.render.enumeration;

/**
 * An OES input texture is converted to a 2D texture before rendering.
 */
public enum NveTextureType {
    NV_TEXTURE_2D,
    NV_OES_TEXTURE,
}
