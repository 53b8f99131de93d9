package com.veltatix.nveffectkit.entity;

/**
 * Shape part of compose makeup content; only its params are applied.
 */
public class Shape extends BaseParam {
}
