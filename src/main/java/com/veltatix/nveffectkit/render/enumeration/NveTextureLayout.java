/*
 * Two row orders; a new NveTexture starts as DOWN_SIDE_UP.
 */
package com.veltatix.nveffectkit.render.enumeration;

/**
 * Row order of a texture. An UP_SIDE_DOWN input in texture mode gets a flip effect appended.
 */
public enum NveTextureLayout {
    UP_SIDE_DOWN,
    DOWN_SIDE_UP,
}
