/*
 * Core option bits: 1, 2 and 4 don't overlap, so asking for 4K and a created GL context together
 * sends 1 | 4 = 5.
 */
package com.veltatix.nveffectkit.render.enumeration;

/**
 * Render core flags. Each is its own bit, so they can be OR'd together.
 */
public enum NveCoreFlags {
    // 支持 4K
    NVE_CORE_FLAGS_SUPPORT_4K(1),
    // 支持 8K
    NVE_CORE_FLAGS_SUPPORT_8K(2),
    // 没有 GL 上下文时创建一个
    NVE_CORE_FLAGS_CREATE_GLCONTEXT_IF_NEED(4),
    ;

    private final int flags;

    NveCoreFlags(int flags) {
        this.flags = flags;
    }

    public int getFlags() {
        return flags;
    }
}
