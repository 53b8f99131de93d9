package com.veltatix.nveffectkit.entity;

/**
 * Adjust part of compose makeup content; the kit does not apply it.
 */
public class Adjust extends BaseParam {
}
