/*
 * Keeps one shared background-fill segmentation video effect and configures it from an
 * NveSegmentation. The effect is created lazily on the first applySegmentation call through the
 * effect SDK context, then reused for later calls. destroy drops the reference, so the next apply
 * creates a new effect, and getSegmentationEffect returns null until an effect exists.
 */
package com.veltatix.nveffectkit.controller.segmentation;

import com.meicam.effect.sdk.NvsEffectSdkContext;
import com.meicam.effect.sdk.NvsVideoEffect;
import com.meicam.sdk.NvsRational;
import com.veltatix.nveffectkit.segmentation.NveSegmentation;
import com.veltatix.nveffectkit.utils.NveLog;

/**
 * 描    述：
 * Segmentation 背景填充 Controller
 */
public class SegmentationController {
    private static final String TAG = "SegmentationController";
    /**
     * Null until the first successful creation, and null again after destroy.
     */
    private NvsVideoEffect mSegmentationEffect;

    //静态内部类的单例模式
    private static class InstanceHolder {
        private static final SegmentationController INSTANCE = new SegmentationController();
    }

    public static SegmentationController getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private SegmentationController() {

    }

    public NvsVideoEffect getSegmentationEffect() {
        return mSegmentationEffect;
    }

    /**
     * Writes the file path, stretch mode, segment type and background color into the effect; a
     * null argument is logged and ignored.
     */
    public void applySegmentation(NveSegmentation nveSegmentation) {
        if (nveSegmentation == null) {
            NveLog.e(TAG, "applySegmentation: NvSegmentation is null!");
            return;
        }
        createSegmentationEffect();
        if (mSegmentationEffect != null) {
            mSegmentationEffect.setStringVal("Tex File Path", nveSegmentation.getFilePath());
            mSegmentationEffect.setIntVal("Stretch Mode", nveSegmentation.getStrengthMode().getMode());
            mSegmentationEffect.setMenuVal("Segment Type", nveSegmentation.getSegmentType().getType());
            mSegmentationEffect.setColorVal("Background Color", nveSegmentation.getColor());
        } else {
            NveLog.e(TAG, "applySegmentation: mSegmentationEffect is null, please check lic!");
        }
    }

    private void createSegmentationEffect() {
        if (mSegmentationEffect == null) {
            // A fixed 9/16 rational is used whatever the segmentation settings are.
            NvsRational nvsRational = new NvsRational(9, 16);
            mSegmentationEffect = NvsEffectSdkContext.getInstance().createVideoEffect("Segmentation Background Fill", nvsRational);
        }
    }

    public void destroy() {
        if (mSegmentationEffect != null) {
            mSegmentationEffect = null;
        }
    }

}
