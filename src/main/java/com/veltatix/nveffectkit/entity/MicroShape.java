package com.veltatix.nveffectkit.entity;

/**
 * Micro shape part of compose makeup content; only its params are applied.
 */
public class MicroShape extends BaseParam {
}
