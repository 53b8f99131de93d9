package com.veltatix.nveffectkit.entity;

/**
 * Makeup part of compose makeup content; only its params are applied.
 */
public class Makeup extends BaseParam {
}
