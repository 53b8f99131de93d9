/*
 * Nine detection model kinds with no data of their own; the trailing comments give each kind's
 * meaning.
 */
package com.veltatix.nveffectkit.constants;

/**
 * Detection model kinds. ModelController maps each one to its SDK call and number.
 */
public enum NveDetectionModelType {
    FACE, //人脸
    AVATAR, //虚拟形象
    FAKE_FACE, //假脸
    EYEBALL, //眼球
    MAKEUP2, //美妆2
    HAND, //手势
    SEGMENTATION, //分割
    FACE_COMMON, //人脸通用
    ADVANCED_BEAUTY, //高级美颜
}
