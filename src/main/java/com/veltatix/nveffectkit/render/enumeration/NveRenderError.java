/*
 * Error codes a render output carries; NO_ERROR is the starting value.
 */
package com.veltatix.nveffectkit.render.enumeration;

/**
 * Result of one render.
 */
public enum NveRenderError {
    NO_ERROR, //成功
    INVALID_INPUT_PARAM, //输入参数错误
    INVALID_TEXTURE, //纹理无效
    ERROR_UNKNOWN, //未知错误
}
