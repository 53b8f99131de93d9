/*
 * Holds one lazily created 2D transform effect and hands it out for rendering; releaseRenderTrans
 * wraps that same effect in a reused list, and destroy drops both references so the next
 * getTransFx builds a new effect.
 */
package com.veltatix.nveffectkit.controller.render;

import com.meicam.effect.sdk.NvsEffectSdkContext;
import com.meicam.effect.sdk.NvsVideoEffect;
import com.meicam.sdk.NvsRational;

import java.util.ArrayList;
import java.util.List;

/**
 * 转换渲染管理类
 */
public class TransController {
    private static final String TAG = "TransController";
    private static final String TRANSFORM = "Transform 2D";
    private NvsVideoEffect mTransFx;
    private List<NvsVideoEffect> mReleaseFx;

    public static TransController getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private TransController() {}

    /**
     * Rotating by 180 and then mirroring horizontally (Scale X -1) cancels the horizontal flip,
     * leaving a vertical flip. The effect is built only on the first call, or the first after
     * destroy, and reused afterwards.
     */
    public NvsVideoEffect getTransFx() {
        if (mTransFx == null) {
            NvsRational rational = new NvsRational(9, 16);
            mTransFx =
                    NvsEffectSdkContext.getInstance().createVideoEffect(TRANSFORM, rational);
            mTransFx.setFloatVal("Rotation", 180);
            mTransFx.setFloatVal("Scale X", -1);
        }
        return mTransFx;
    }

    /**
     * Returns the same list object every time, cleared and refilled with the current mTransFx, so
     * a caller that keeps the list sees it change on the next call.
     */
    public List<NvsVideoEffect> releaseRenderTrans() {
        if (mReleaseFx == null) {
            mReleaseFx = new ArrayList<>();
        }
        mReleaseFx.clear();
        mReleaseFx.add(mTransFx);
        return mReleaseFx;
    }

    /**
     * Drops references only; no call is made on the effect object itself here.
     */
    public void destroy() {
        if (mTransFx != null) {
            mTransFx = null;
        }
        if (mReleaseFx != null) {
            mReleaseFx.clear();
            mReleaseFx = null;
        }
    }

    private static class InstanceHolder {
        private static final TransController INSTANCE = new TransController();
    }

}
