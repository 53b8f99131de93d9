/*
 * Wraps the effect SDK in a single shared instance: it authorises the SDK, builds a render object,
 * holds the face features, filters and custom effects set by the caller, and turns them into an
 * ordered effect list for each frame. The expected order is init() with a licence, optionally
 * initModel(), then initialize(), then the setters and one renderEffect() call per frame, with
 * recycleOutput() for each output, and cleanUp() and destroy() at the end. The feature setters,
 * effect list changes and renderEffect() all take mRenderLock, so a change from another thread
 * never lands in the middle of a frame. After each frame, effects that were removed by the caller
 * or cleared by the controllers are freed, and the framebuffer binding is put back afterwards.
 */
package com.veltatix.nveffectkit;

import android.content.Context;
import android.opengl.GLES20;
import android.text.TextUtils;

import com.meicam.effect.sdk.NvsEffect;
import com.meicam.effect.sdk.NvsEffectRenderCore;
import com.meicam.effect.sdk.NvsEffectSdkContext;
import com.meicam.effect.sdk.NvsVideoEffect;
import com.meicam.sdk.NvsARSceneManipulate;
import com.meicam.sdk.NvsAssetPackageManager;
import com.veltatix.nveffectkit.beauty.NveBeauty;
import com.veltatix.nveffectkit.constants.NveDetectionModelType;
import com.veltatix.nveffectkit.controller.arScene.ArSceneController;
import com.veltatix.nveffectkit.controller.beauty.BeautyController;
import com.veltatix.nveffectkit.controller.filter.FilterController;
import com.veltatix.nveffectkit.controller.makeup.MakeUpController;
import com.veltatix.nveffectkit.controller.microShape.MicroShapeController;
import com.veltatix.nveffectkit.controller.model.ModelController;
import com.veltatix.nveffectkit.controller.prop.PropController;
import com.veltatix.nveffectkit.controller.render.TransController;
import com.veltatix.nveffectkit.controller.segmentation.SegmentationController;
import com.veltatix.nveffectkit.controller.shape.ShapeController;
import com.veltatix.nveffectkit.filter.NveFilter;
import com.veltatix.nveffectkit.makeup.NveMakeup;
import com.veltatix.nveffectkit.microShape.NveMicroShape;
import com.veltatix.nveffectkit.prop.NveFaceProp;
import com.veltatix.nveffectkit.render.NveEffectRender;
import com.veltatix.nveffectkit.render.NveRenderConfig;
import com.veltatix.nveffectkit.render.NveRenderInput;
import com.veltatix.nveffectkit.render.NveRenderOutput;
import com.veltatix.nveffectkit.render.NveTexture;
import com.veltatix.nveffectkit.render.enumeration.NveCoreFlags;
import com.veltatix.nveffectkit.render.enumeration.NveTextureLayout;
import com.veltatix.nveffectkit.segmentation.NveSegmentation;
import com.veltatix.nveffectkit.shape.NveShape;
import com.veltatix.nveffectkit.utils.EGLHelper;
import com.veltatix.nveffectkit.utils.NveLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class NveEffectKit {
    private static final String TAG = "NveEffectKit";
    /**
     * Created by initialize(); while it is null, renderEffect() returns null and recycleOutput()
     * does nothing.
     */
    private NveEffectRender effectRender;
    private NvsEffectSdkContext mEffectSdkContext;
    /**
     * Rebuilt from scratch on every frame. It is null before initialize() and after destroy(), and
     * renderEffect() checks that to see whether rendering is possible.
     */
    private List<NvsEffect> renderEffects;
    /**
     * Filled after each frame with the effects that must be freed, then emptied again once they
     * are freed.
     */
    private List<NvsEffect> discardedEffects;
    /**
     * Effects the caller added through addEffect() or insertEffect(). The list is created lazily
     * by initCustomEffects() and is placed after makeup and before the filters in each frame's
     * list.
     */
    private List<NvsEffect> customEffects;
    /**
     * Custom effects passed to removeEffect() wait here until they are freed after the next
     * rendered frame.
     */
    private List<NvsEffect> customDiscardedEffects;
    /**
     * Each feature field below is read by updateArScene() and isArSceneNeeded() to decide which
     * face work the AR scene has to do.
     */
    private NveBeauty beauty;
    private NveShape shape;
    private NveMicroShape microShape;
    private NveMakeup makeup;
    private NveFaceProp faceProp;
    private NveSegmentation segmentation;
    /**
     * Set by destroy() and cleared by initialize(); while it is true, renderEffect() refuses to
     * render.
     */
    private boolean hasDestroyed;
    /**
     * Guards the effect lists, the feature fields and effectRender between the thread that renders
     * and the threads that call the setters.
     */
    private final Object mRenderLock = new Object();
    private Context mContext;
    /**
     * Stored so that every later updateArScene() call passes it to the AR scene it creates.
     */
    private NvsARSceneManipulate.NvsARSceneManipulateCallback mArSceneManipulateCallback;

    /**
     * The holder class is loaded only on first access, and class initialisation in Java guarantees
     * a single instance even when several threads call this at once.
     */
    public static NveEffectKit getInstance() {
        return NveEffectKit.InstanceHolder.INSTANCE;
    }

    private NveEffectKit() {
    }

    /**
     * 初始化 SDK
     * @param context App 上下文
     * @param sdkLicenseFilePath 授权文件路径
     * @return 是否授权成功
     */
    public boolean init(Context context, String sdkLicenseFilePath) {
        // A null or empty path returns false before any SDK call, so mContext is not stored in
        // that case.
        if (TextUtils.isEmpty(sdkLicenseFilePath)) {
            NveLog.e(TAG, "The SDK authorization file is empty");
            return false;
        }
        mContext = context;
        try {
            // Found by reflection so the kit works with or without the streaming SDK on the
            // classpath. If that class or its init method is missing, only an error is logged and
            // the effect SDK is still initialised below.
            Class<?> clazz = Class.forName("com.meicam.sdk.NvsStreamingContext");
            Method method = clazz.getMethod("init", Context.class, String.class, int.class);
            method.invoke(null, context, sdkLicenseFilePath, 0);
        } catch (Exception e) {
            NveLog.e(TAG, "Not a NvsStreamingContext SDK!");
        }
        mEffectSdkContext = NvsEffectSdkContext.init(context, sdkLicenseFilePath, 0);
        // Authorisation counts only if the context was created and reports the licence as valid.
        return mEffectSdkContext != null && mEffectSdkContext.isSdkAuthorised();
    }

    /**
     * 判定是否具备 arsceneHumanFaceDetection134 功能授权
     * @return 是否授权
     */
    public boolean isMs240() {
        return NvsEffectSdkContext.functionalityAuthorised("arsceneHumanFaceDetection134");
    }

    /**
     * 判定是否支持 Matte 功能
     * @return 是否支持
     */
    public boolean isSupportMatte() {
        return ArSceneController.getInstance().isSupportMatte();
    }

    /**
     * 初始化模型
     * @param context App 上下文
     * @param type 模型类型
     * @param path 模型存放目录
     * @return 是否初始化成功
     */
    public boolean initModel(Context context, NveDetectionModelType type, String path) {
        // Models load through the SDK, so init() must have produced a context first.
        if (mEffectSdkContext == null) {
            NveLog.e(TAG, "Please init the SDK first");
            return false;
        }
        if (TextUtils.isEmpty(path)) {
            NveLog.e(TAG, "The Model Path file is empty");
            return false;
        }
        return ModelController.initHumanDetection(context, type, path);
    }

    /**
     * 初始化渲染核心
     */
    public void initialize() {
        // The default flags are OR-ed into one bitmask: support for 8K frames, plus creating a GL
        // context when none exists.
        initialize(NveCoreFlags.NVE_CORE_FLAGS_SUPPORT_8K.getFlags()
                | NveCoreFlags.NVE_CORE_FLAGS_CREATE_GLCONTEXT_IF_NEED.getFlags());
    }

    /**
     * 使用特定的 NveCoreFlags 初始化渲染核心
     * @param coreFlags 核心渲染标识
     */
    public void initialize(int coreFlags) {
        if (mEffectSdkContext == null) {
            NveLog.e(TAG, "initialize: Please init the SDK first");
            return;
        }
        // Calling this again, for example after destroy(), clears hasDestroyed and creates new
        // lists and a new render object, so renderEffect() can run again.
        synchronized (mRenderLock) {
            hasDestroyed = false;
            renderEffects = new ArrayList<>();
            discardedEffects = new ArrayList<>();
            effectRender = new NveEffectRender();
            effectRender.setRenderCoreFlags(coreFlags);
            effectRender.setupRenderWithContext(mContext, mEffectSdkContext);
        }
    }

    /**
     * 将需要渲染的 effects 加入到列表中
     * isAdd 是否加入美颜与美妆的 effects
     */
    private void getRenderEffectList(boolean isAdd) {
        // Null before initialize() and after destroy(); no list is built then.
        if (renderEffects == null) {
            return;
        }
        // Cleared first so that each frame reflects only what the controllers and the caller hold
        // right now.
        renderEffects.clear();

        if (segmentation != null && segmentation.isEnable()) {
            // Index 0 of a list that was just cleared, so segmentation is always first. With
            // segmentation, beauty, one custom effect and one filter, the order becomes
            // segmentation, beauty effects, makeup filters, custom effect, filter, and
            // setTransRenderEffect() may then add a flip at the end.
            renderEffects.add(0, SegmentationController.getInstance().getSegmentationEffect());
        }
        // isAdd comes from isArSceneNeeded(), so beauty and makeup effects are only added while at
        // least one face feature is enabled.
        if (isAdd) {
            renderEffects.addAll(BeautyController.getInstance().getRenderVideoEffectList());
            renderEffects.addAll(MakeUpController.getInstance().getRenderFilters());
        }
        if (customEffects != null && !customEffects.isEmpty()) {
            renderEffects.addAll(customEffects);
        }
        // Filter effects are added on every frame, with or without face features.
        renderEffects.addAll(FilterController.getInstance().getFilterEffect());
    }

    /**
     * 将废弃的 effects 加入到列表中
     */
    private void getDiscardedEffectList() {
        // Null after destroy() or before initialize().
        if (discardedEffects == null) {
            return;
        }
        discardedEffects.clear();
        if (customDiscardedEffects != null && !customDiscardedEffects.isEmpty()) {
            discardedEffects.addAll(customDiscardedEffects);
        }
        // The controllers hand over makeup filters and filter effects they have dropped since the
        // last frame.
        discardedEffects.addAll(MakeUpController.getInstance().getClearFilters());
        discardedEffects.addAll(FilterController.getInstance().getClearEffects());
    }

    /**
     * 执行渲染动作
     * @param input 渲染输入的参数
     * @return 渲染输出
     */
    public NveRenderOutput renderEffect(NveRenderInput input) {
        synchronized (mRenderLock) {
            // The checks run in this order, and each one returns null without touching the lists.
            if (input == null) {
                NveLog.e(TAG, "renderEffect: NvRenderInput is null!");
                return null;
            }
            if (hasDestroyed) {
                NveLog.e(TAG, "renderEffect: Has Destroyed , No Render!");
                return null;
            }
            if (renderEffects == null) {
                NveLog.e(TAG, "renderEffect: RenderEffects is null!");
                return null;
            }
            if (effectRender == null) {
                NveLog.e(TAG, "renderEffect: NvEffectRender is null!");
                return null;
            }
            // Steps run in this order: build the list, append a flip if needed, render, then free
            // the discarded effects. Freeing them last means they are never freed in the middle of
            // a frame.
            getRenderEffectList(isArSceneNeeded());
            setTransRenderEffect(input);
            NveRenderOutput renderOutput = effectRender.renderEffects(input, renderEffects);
            releaseDiscardedEffect();
            return renderOutput;
        }
    }

    /**
     * 根据需要添加翻转特效
     * @param input 渲染输入参数
     */
    private void setTransRenderEffect(NveRenderInput input) {
        NveRenderConfig config = input.getConfig();
        // A flip is added only in texture-to-texture mode when the input texture is upside down;
        // it goes last in the list, after every other effect.
        if (config != null && config.getRenderMode() == NveRenderConfig.NveRenderMode.TEXTURE_TEXTURE) {
            NveTexture texture = input.getTexture();
            if (texture != null && texture.getTextureLayout() == NveTextureLayout.UP_SIDE_DOWN) {
                renderEffects.add(TransController.getInstance().getTransFx());
            }
        }
    }

    /**
     * 释放当前帧中多余不参与渲染的 effect
     */
    private void releaseDiscardedEffect() {
        getDiscardedEffectList();
        // When there is nothing to free, the GL calls below are skipped, including saving the
        // framebuffer.
        if (discardedEffects == null || discardedEffects.isEmpty()) {
            return;
        }
        // 保存当前绑定的 framebuffer，释放后恢复
        int[] framebuffer = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, framebuffer, 0);
        EGLHelper.checkGlError("releaseDiscardedEffect");
        for (NvsEffect effect : discardedEffects) {
            if (effect == null) {
                continue;
            }
            // Each effect's resources in the render core are cleared before the effect itself is
            // released; null entries are skipped.
            effectRender.getEffectRenderCore().clearEffectResources(effect);
            effect.release();
        }
        discardedEffects.clear();
        // The removed custom effects and the controllers' cleared effects are dropped so they are
        // not returned and released again on the next frame.
        if (customDiscardedEffects != null) {
            customDiscardedEffects.clear();
        }
        // The controllers forget the effects they cleared, so getDiscardedEffectList() does not
        // return them again.
        MakeUpController.getInstance().releaseClearFilters();
        FilterController.getInstance().releaseClearEffects();
        // Puts back the binding that was saved before the loop, so the caller's framebuffer is
        // unchanged afterwards.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
    }

    /**
     * 设置美肤效果
     * @param beauty 美肤功能
     */
    public void setBeauty(NveBeauty beauty) {
        synchronized (mRenderLock) {
            // The field is stored before updateArScene() because it reads all feature fields to build the
            // AR scene flag.
            this.beauty = beauty;
            updateArScene();
            // The controller gets the new settings only after the AR scene flags have been
            // rebuilt; the other feature setters use the same order.
            BeautyController.getInstance().applyBeauty(beauty);
        }
    }

    public NveBeauty getBeauty() {
        return beauty;
    }

    /**
     * 设置美型效果
     * @param shape 美型功能
     */
    public void setShape(NveShape shape) {
        synchronized (mRenderLock) {
            this.shape = shape;
            updateArScene();
            // A null shape is stored and passed on as it is, which removes shape from the AR scene
            // flags.
            ShapeController.getInstance().applyShape(shape);
        }
    }

    public NveShape getShape() {
        return shape;
    }

    /**
     * 微整形
     * @param microShape
     */
    public void setMicroShape(NveMicroShape microShape) {
        synchronized (mRenderLock) {
            this.microShape = microShape;
            updateArScene();
            MicroShapeController.getInstance().applyMicroShape(microShape);
        }
    }

    public NveMicroShape getMicroShape() {
        return microShape;
    }

    /**
     * 设置美妆效果
     * @param makeup 美妆功能
     */
    public void setMakeup(NveMakeup makeup) {
        synchronized (mRenderLock) {
            this.makeup = makeup;
            updateArScene();
            MakeUpController.getInstance().applyMakeup(makeup);
        }
    }

    public NveMakeup getMakeup() {
        return makeup;
    }

    /**
     * 设置面部道具效果
     * @param faceProp 面部道具
     */
    public void setFaceProp(NveFaceProp faceProp) {
        synchronized (mRenderLock) {
            this.faceProp = faceProp;
            updateArScene();
            // There is no getter for faceProp, but it still counts towards the AR scene flags and
            // isArSceneNeeded().
            PropController.getInstance().applyFaceProp(faceProp);
        }
    }

    /**
     * 添加一个滤镜
     * @param filter 滤镜
     */
    public void addFilter(NveFilter filter) {
        synchronized (mRenderLock) {
            // A null filter, or a null or empty package ID, is rejected with a log and changes
            // nothing.
            if (filter == null || filter.getPackageID() == null || filter.getPackageID().isEmpty()) {
                NveLog.e(TAG, "addFilter: filter is error!");
                return;
            }
            FilterController.getInstance().applyFilter(filter);
        }
    }

    /**
     * 移除一个滤镜
     * @param filter 滤镜
     */
    public void removeFilter(NveFilter filter) {
        synchronized (mRenderLock) {
            if (filter == null || filter.getPackageID() == null || filter.getPackageID().isEmpty()) {
                NveLog.e(TAG, "removeFilter: filter is error!");
                return;
            }
            // Filters are matched by package ID only, and the other fields of the argument are
            // ignored.
            FilterController.getInstance().removeFilter(filter.getPackageID());
        }
    }

    /**
     * 设置分割功能
     * @param segmentation 分割
     */
    public void setSegmentation(NveSegmentation segmentation) {
        synchronized (mRenderLock) {
            this.segmentation = segmentation;
            updateArScene();
            // Segmentation does not set any AR scene flag in updateArScene(), but while it is
            // enabled its effect is put first in each frame's list.
            SegmentationController.getInstance().applySegmentation(this.segmentation);
        }
    }

    /**
     * 添加自定义的 NvsEffect
     * @param effect 需要加的 effect
     */
    public void addEffect(NvsEffect effect) {
        synchronized (mRenderLock) {
            if (effect == null) {
                return;
            }
            initCustomEffects();
            // Appended to the end of the custom effects, so it renders after the makeup filters
            // and before the filter effects.
            customEffects.add(effect);
        }
    }

    /**
     * 在指定位置添加自定义的 NvsEffect
     * @param effect 需要加的 effect
     * @param index 指定添加的位置
     */
    public void insertEffect(NvsEffect effect, int index) {
        synchronized (mRenderLock) {
            // A negative index is ignored with no log.
            if (effect == null || index < 0) {
                return;
            }
            initCustomEffects();

            // Valid positions are 0 to size. For example, with two custom effects, index 2 appends
            // and index 3 is ignored.
            if (index > customEffects.size()) {
                return;
            }
            customEffects.add(index, effect);
        }
    }

    /**
     * 初始化自定义的 effects list
     */
    private void initCustomEffects() {
        // The two lists are created together, so removeEffect() can rely on customDiscardedEffects
        // once customEffects exists.
        if (customEffects == null) {
            customEffects = new ArrayList<>();
        }
        if (customDiscardedEffects == null) {
            customDiscardedEffects = new ArrayList<>();
        }
    }

    /**
     * 移除添加的自定义 effects
     * @param effect 需移除的 effect
     * @return 移除的结果
     */
    public boolean removeEffect(NvsEffect effect) {
        synchronized (mRenderLock) {
            if (effect == null) {
                NveLog.e(TAG, "removeEffect: The effect that needs to be added is Null");
                return false;
            }
            if (customEffects == null || customEffects.isEmpty()) {
                NveLog.e(TAG, "removeEffect: Please add effects first");
                return false;
            }
            // The effect is queued to be freed after the next frame whether or not remove() finds
            // it in customEffects; the returned value only tells whether it was in the list.
            customDiscardedEffects.add(effect);
            return customEffects.remove(effect);
        }
    }

    /**
     * 判定是否需要 arScene
     */
    private boolean isArSceneNeeded() {
        // 遍历面部功能
        if (beauty != null && beauty.isEnable()) {
            // This result decides whether beauty and makeup effects join the frame. Segmentation
            // and filters do not count here.
            return true;
        }
        if (shape != null && shape.isEnable()) {
            return true;
        }
        if (microShape != null && microShape.isEnable()) {
            return true;
        }
        if (makeup != null && makeup.isEnable()) {
            // Makeup counts only when the controller reports that its current looks need the AR
            // scene; otherwise enabled makeup alone does not add the beauty and makeup effects.
            if (MakeUpController.getInstance().isMakeupNeedArScene()) {
                return true;
            }
        }

        if (faceProp != null && faceProp.isEnable()) {
            return true;
        }
        return false;
    }

    private void updateArScene() {
        // 按已启用的面部功能组合 arScene 标识
        int flag = ArSceneController.STATE_NONE;
        // The flags are bits OR-ed together; for example, with beauty and shape enabled, the flag
        // is STATE_SHAPE | STATE_BEAUTY.
        if (faceProp != null && faceProp.isEnable()) {
            flag |= ArSceneController.STATE_FACE;
        }
        if (shape != null && shape.isEnable()) {
            flag |= ArSceneController.STATE_SHAPE;
        }
        if (beauty != null && beauty.isEnable()) {
            flag |= ArSceneController.STATE_BEAUTY;
        }
        // Makeup and microShape set the same bit, so the else-if adds it once even when both are
        // enabled.
        if (makeup != null && makeup.isEnable()) {
            flag |= ArSceneController.STATE_BEAUTY_SHAPE;
        } else if (microShape != null && microShape.isEnable()) {
            flag |= ArSceneController.STATE_BEAUTY_SHAPE;
        }
        NveLog.e(TAG, "use: " + flag);
        // When no feature is enabled, initArScene() is not called, so whatever AR scene already
        // exists is left as it is.
        if (flag != ArSceneController.STATE_NONE) {
            ArSceneController.getInstance().initArScene(flag, mArSceneManipulateCallback);
        }
    }

    public void setArSceneManipulateCallback(NvsARSceneManipulate.NvsARSceneManipulateCallback callback) {
        // The callback is kept for later updateArScene() calls and applied right away if an AR scene
        // already exists.
        mArSceneManipulateCallback = callback;
        // Before any AR scene has been created this is null, and the callback takes effect when
        // updateArScene() creates one later.
        NvsARSceneManipulate ar = ArSceneController.getInstance().getArSceneManipulate();
        if (ar != null && mArSceneManipulateCallback != null) {
            ar.setARSceneCallback(mArSceneManipulateCallback);
        }
    }

    /**
     * 回收渲染输出
     * @param output 渲染输出
     */
    public void recycleOutput(NveRenderOutput output) {
        // Not locked, and does nothing before initialize().
        if (effectRender != null) {
            effectRender.recycleOutput(output);
        }
    }

    /**
     * 释放当前帧的渲染 effect
     */
    private void releaseRenderEffect() {
        // true is passed so that beauty and makeup effects are freed even when no face feature is
        // enabled now. The flip effects from TransController are added to the same list.
        getRenderEffectList(true);
        if (renderEffects != null) {
            List<NvsVideoEffect> transEffectList = TransController.getInstance().releaseRenderTrans();
            if (!transEffectList.isEmpty()) {
                renderEffects.addAll(transEffectList);
            }
            if (renderEffects.isEmpty()) {
                return;
            }
            for (NvsEffect effect : renderEffects) {
                if (effect == null) {
                    continue;
                }
                effectRender.getEffectRenderCore().clearEffectResources(effect);
                effect.release();
            }
            renderEffects.clear();
            // Lets the makeup controller drop the filters it handed out, which were freed above.
            MakeUpController.getInstance().releaseRenderFilters();
        }
    }

    /**
     * 释放所有渲染数据
     */
    public void cleanUp() {
        synchronized (mRenderLock) {
            // Render effects are freed first, then discarded ones, then the render core, then the
            // controllers. hasDestroyed and the feature fields are not touched here.
            releaseRenderEffect();
            releaseDiscardedEffect();
            if (effectRender != null) {
                effectRender.cleanUp();
            }
            if (customEffects != null) {
                customEffects.clear();
            }
            if (customDiscardedEffects != null) {
                customDiscardedEffects.clear();
            }
            BeautyController.getInstance().destroy();
            FilterController.getInstance().destroy();
            TransController.getInstance().destroy();
            SegmentationController.getInstance().destroy();
        }
    }

    /**
     * 释放 nve 的相关 item
     */
    private void releaseNveEffect() {
        // Each feature is released and set to null; only destroy() calls this.
        if (beauty != null) {
            beauty.release();
            beauty = null;
        }
        if (shape != null) {
            shape.release();
            shape = null;
        }
        if (makeup != null) {
            makeup.release();
            makeup = null;
        }
        if (microShape != null) {
            microShape.release();
            microShape = null;
        }
        if (faceProp != null) {
            faceProp.release();
            faceProp = null;
        }
        if (segmentation != null) {
            segmentation.release();
            segmentation = null;
        }
    }

    /**
     * 获取当前功能(模块)的提示
     * @param uuid 资源包 uuid
     * @return 当前 ARScene 的提示
     */
    public String getARSceneAssetPackagePrompt(String uuid) {
        // Returns an empty string, never null, when the uuid, the SDK context or the package
        // manager is missing.
        if (TextUtils.isEmpty(uuid)) {
            return "";
        }
        // Uses the SDK's own shared context rather than mEffectSdkContext.
        NvsEffectSdkContext effectSdkContext = NvsEffectSdkContext.getInstance();
        if (effectSdkContext == null) {
            return "";
        }
        NvsAssetPackageManager packageManager = effectSdkContext.getAssetPackageManager();
        if (packageManager == null) {
            return "";
        }
        return packageManager.getARSceneAssetPackagePrompt(uuid);
    }

    /**
     * 销毁 SDK 所有数据
     */
    public void destroy() {
        synchronized (mRenderLock) {
            // Runs once until initialize() resets hasDestroyed. The lists are only emptied and set
            // to null, which makes renderEffect() return null; the effects in them are released by
            // cleanUp(). Holding the render lock lets a frame in progress finish first.
            if (hasDestroyed) {
                return;
            }
            hasDestroyed = true;
            if (renderEffects != null) {
                renderEffects.clear();
                renderEffects = null;
            }
            if (discardedEffects != null) {
                discardedEffects.clear();
                discardedEffects = null;
            }
            if (customEffects != null) {
                customEffects.clear();
                customEffects = null;
            }
            if (customDiscardedEffects != null) {
                customDiscardedEffects.clear();
                customDiscardedEffects = null;
            }
            releaseNveEffect();
            // Human detection is closed only when the SDK reports an AR module, and the SDK
            // context is closed after that.
            if (NvsEffectSdkContext.hasARModule() == 1) {
                NvsEffectSdkContext.closeHumanDetection();
            }
            NvsEffectSdkContext.close();
        }
    }

    public NvsEffectRenderCore getEffectRenderCore() {
        // Null until initialize() has created the render object.
        if (effectRender == null) {
            return null;
        }
        return effectRender.getEffectRenderCore();
    }

    /**
     * Holds the single instance that getInstance() returns.
     */
    private static class InstanceHolder {
        private static final NveEffectKit INSTANCE = new NveEffectKit();
    }
}
