/*
 * Loads a detection model file for one kind of detection by dispatching on modelType to one of
 * three static SDK entry points, each called with a fixed numeric argument per kind. The SDK's
 * boolean result is returned unchanged, and a type with no case returns false without calling the
 * SDK.
 */
package com.veltatix.nveffectkit.controller.model;

import android.content.Context;

import com.meicam.effect.sdk.NvsEffectSdkContext;
import com.veltatix.nveffectkit.constants.NveDetectionModelType;

/**
 * 模型管理类
 */
public class ModelController {

    /**
     * 加载模型
     *
     * @param context   上下文对象
     * @param modelType 模型类型
     * @param modelPath 模型绝对地址
     * @return 加载结果
     */
    public static boolean initHumanDetection(Context context, NveDetectionModelType modelType, String modelPath) {
        // A null modelType makes this switch throw NullPointerException. FACE uses
        // initHumanDetection; AVATAR, EYEBALL, HAND and SEGMENTATION use initHumanDetectionExt;
        // FAKE_FACE, MAKEUP2, FACE_COMMON and ADVANCED_BEAUTY pass the path to
        // setupHumanDetectionData.
        switch (modelType) {
            case FACE:
                return NvsEffectSdkContext.initHumanDetection(context, modelPath, null, 11);
            case AVATAR:
                return NvsEffectSdkContext.initHumanDetectionExt(context, modelPath, null, 28);
            case FAKE_FACE:
                return NvsEffectSdkContext.setupHumanDetectionData(0, modelPath);
            case EYEBALL:
                return NvsEffectSdkContext.initHumanDetectionExt(context, modelPath, null, 4096);
            case MAKEUP2:
                return NvsEffectSdkContext.setupHumanDetectionData(6, modelPath);
            case HAND:
                return NvsEffectSdkContext.initHumanDetectionExt(context, modelPath, null, 1536);
            case SEGMENTATION:
                return NvsEffectSdkContext.initHumanDetectionExt(context, modelPath, null, 256);
            case FACE_COMMON:
                return NvsEffectSdkContext.setupHumanDetectionData(7, modelPath);
            case ADVANCED_BEAUTY:
                return NvsEffectSdkContext.setupHumanDetectionData(8, modelPath);
            default:
                return false;
        }
    }
}
