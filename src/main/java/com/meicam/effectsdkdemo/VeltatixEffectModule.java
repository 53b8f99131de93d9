/*
 * Bridges a uni-app page to the Nvs streaming SDK for two jobs: editing a timeline of clips with
 * LUT and colour effects and compiling it to a file, and running a live camera preview with zoom,
 * focus, exposure, flash, stabilization, LUTs and recording. All SDK objects and capture settings
 * live in static fields, so every module instance reads and changes the same context, timeline,
 * clips and preview state, while callbacks and compile and recording bookkeeping belong to each
 * instance. Exported methods read JSON options, do their SDK work on the main thread or hop to it
 * through mMainHandler, and answer a UniJSCallback with a JSON object holding code and msg. Slow
 * steps such as package installs, media probing and image saving run on plain threads and post
 * their results back. initSdk must run first; createTimeline comes before clip, LUT and export
 * calls, and startCapturePreview before the capture controls.
 */
package com.meicam.effectsdkdemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Range;
import android.util.SizeF;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.meicam.effectsdkdemo.media.VeltatixMediaPickerActivity;
import com.meicam.sdk.NvsAVFileInfo;
import com.meicam.sdk.NvsAssetPackageManager;
import com.meicam.sdk.NvsAudioResolution;
import com.meicam.sdk.NvsCaptureVideoFx;
import com.meicam.sdk.NvsColor;
import com.meicam.sdk.NvsExpressionParam;
import com.meicam.sdk.NvsFx;
import com.meicam.sdk.NvsFxDescription;
import com.meicam.sdk.NvsLiveWindow;
import com.meicam.sdk.NvsRational;
import com.meicam.sdk.NvsSize;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;
import com.meicam.sdk.NvsTimelineVideoFx;
import com.meicam.sdk.NvsVideoClip;
import com.meicam.sdk.NvsVideoFx;
import com.meicam.sdk.NvsVideoResolution;
import com.meicam.sdk.NvsVideoTrack;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Veltatix SDK UniApp 模块
 * 提供美摄编辑功能给UniApp调用
 */
public class VeltatixEffectModule extends UniModule {
    private static final String TAG = "VeltatixEffectModule";
    /**
     * Marks the pending-zoom pair as empty; the device lookup helpers use their own literal -1 to
     * mean that no device was found.
     */
    private static final int INVALID_CAPTURE_DEVICE_INDEX = -1;
    // 选择媒体的请求码
    private static final int REQUEST_PICK_MEDIA = 62017;
    // 原生超广角识别阈值
    private static final float NATIVE_ULTRAWIDE_MAX_SHORT_FOCAL_LENGTH = 3.2F;
    /**
     * detectNativeUltraWideInfo combines these limits: the focal-ratio minimum gates the
     * field-of-view test, which then needs either the horizontal or the diagonal minimum, while
     * the short-focal-length cap feeds a separate fallback test that uses a stricter 1.55 ratio.
     */
    private static final float NATIVE_ULTRAWIDE_MIN_DIAGONAL_FOV = 92.0F;
    private static final float NATIVE_ULTRAWIDE_MIN_FOCAL_RATIO = 1.3F;
    private static final float NATIVE_ULTRAWIDE_MIN_HORIZONTAL_FOV = 82.0F;

    /**
     * These fields are static, so the timeline and capture state are shared by every module
     * instance and outlive any single one.
     *
     * Shared by all module instances. In this file only initSdk creates or closes the context, and
     * it then records which license path was used.
     *
     * These are static, so every module instance shares one context and one timeline.
     */
    private static NvsStreamingContext _streamingContext; // 美摄上下文
    /**
     * Compared with the requested licence path on every initSdk call; a different path forces the
     * shared context to be closed and created again.
     */
    private static String _sdkLicensePath;
    /**
     * Holds the isSdkAuthorised result taken when the context was created; later "Already
     * initialized" answers report it without checking again.
     */
    private static boolean _sdkLicenseVerified;
    // 当前 timeline
    private static NvsTimeline _timeline;
    // 当前视频轨道
    private static NvsVideoTrack _videoTrack;
    // 当前视频片段
    private static NvsVideoClip _videoClip;
    // LUT 滤镜片段
    private static NvsFx _lutFx;
    // 当前lut包id
    private static String _lutPackageId;
    // 当前lut的name 如果是内置滤镜lut 即没有packageId 就用name表示
    private static String _lutName;

    // 当前视频片段列表
    private static final List<NvsVideoClip> _videoClips = new ArrayList<>();

    // 录制界面 基础信息
    // 当前录制设备
    private static int _currentCaptureDeviceIndex = 0; // 当前相机设备索引
    // 请求防抖
    private static int _requestedStabilization = 0; // 最近一次请求的防抖模式
    // 当前防抖
    private static int _currentStabilization = 0; // 当前实际防抖模式
    // 是否是 4K 相机
    private static boolean _captureIs4K = false;
    // 是否处于预览中
    private static boolean _captureInPreview = false;
    // 录制分辨率档位
    private static int _captureResGrade = 2; // 当前相机采集分辨率档位
    // 录制预览 分辨率
    private static NvsSize _capturePreviewSize = new NvsSize(0, 0);
    // 录制预览 宽高比
    private static NvsRational _captureAspectRatio = new NvsRational(9, 16);

    // 当前录制 相机能力
    private static int _captureFlags = 0; // 相机采集标志位
    // android 录制码率
    private static int _captureRecordBitrate = 0; // 相机录制码率
    // android 录制GOP 大小
    private static int _captureRecordGopSize = 30; // 相机录制 GOP 间隔
    // 录制目标短边
    private static int _captureTargetShortEdge = 0;
    /**
     * INVALID_CAPTURE_DEVICE_INDEX here means no zoom is pending.
     *
     * Static, so a pending zoom survives across module instances. Both fields are -1 when nothing
     * is pending.
     *
     * -1 means no pending zoom, for both the device and the index.
     */
    private static int _pendingCaptureZoomDeviceIndex = INVALID_CAPTURE_DEVICE_INDEX;
    /**
     * Set by setCaptureZoom only when it switches lens; the capture device callbacks call setZoom
     * with this index until getZoom reports the same index back.
     */
    private static int _pendingCaptureZoomIndex = INVALID_CAPTURE_DEVICE_INDEX;

    // 录制界面 LUT信息
    static private NvsCaptureVideoFx _captureLutFx; // 相机画面 LUT 插件实例
    /**
     * Each applyLut / applyCaptureLut call (and clearCaptureLut) takes the next number on the main
     * thread. A request prepared in the background applies only while its number is still the
     * latest, so a slow older request cannot replace a newer selection.
     */
    private static int _lutRequest = 0;
    /**
     * clearCaptureLut also advances this counter, so a capture LUT job still preparing in the
     * background is answered as superseded instead of re-adding effects after the clear.
     */
    private static int _captureLutRequest = 0;
    /**
     * Only remembers the last colour effect touched by updateCaptureColorAdjustment; lookups of
     * colour effects go through their attachment tags, not through this field.
     */
    static private NvsCaptureVideoFx _captureColorFx; // 相机调色插件
    /**
     * Attachment keys mark effects this module created so they can be found again in the SDK's
     * effect lists; tag keys hold Boolean true, path keys the resolved LUT file path, and identity
     * keys the string from buildCaptureLutIdentity.
     */
    private static final String CAPTURE_LUT_FX_TAG_KEY = "ms_capture_lut_fx_tag";
    private static final String CAPTURE_COLOR_FX_TAG_KEY = "ms_capture_color_fx_tag";
    /**
     * Timeline-side counterparts of the capture keys; LUT_FX_TAG_KEY marks effects both on the
     * timeline and on individual clips, so removal and lookup search both places.
     */
    private static final String LUT_FX_TAG_KEY = "ms_lut_fx_tag";
    private static final String CAPTURE_LUT_PATH_KEY = "ms_capture_lut_path";
    private static final String CAPTURE_LUT_IDENTITY_KEY = "ms_capture_lut_identity";
    /**
     * Read back by timelineLutMatchesOptions and the in-place update checks to decide whether an
     * existing effect is the same LUT and can simply get a new intensity.
     */
    private static final String LUT_PATH_KEY = "ms_lut_path";
    private static final String LUT_IDENTITY_KEY = "ms_lut_identity";

    // 录制调色特效名 -> 附件标记 key
    private static final Map<String, String> CAPTURE_COLOR_FX_TAG_KEYS = new HashMap<String, String>() {
        {
            // Each builtin colour effect gets its own tag so findOrCreateCaptureColorFxWithName
            // reuses the tagged instance instead of appending another; a name missing from this
            // map cannot be created in the capture chain.
            put("BasicImageAdjust", "ms_cap_fx_basic");
            put("Tint", "ms_cap_fx_tint");
            put("CC Basic", "ms_cap_fx_ccbasic");
            put("Vignette", "ms_cap_fx_vignette");
            put("Sharpen", "ms_cap_fx_sharpen");
            put("Noise", "ms_cap_fx_noise");
            put("Definition", "ms_cap_fx_definition");
        }
    };

    /**
     * Static accessor to the shared timeline; it is null before createTimeline, after
     * destroyTimeline, and after a capture preview has released the timeline.
     */
    public static NvsTimeline getTimeline() {
        return _timeline;
    }

    /**
     * 获取当前Activity Context
     */
    private Context getContext() {
        // Null when the module is not bound to a uni-app instance; callers then answer with an
        // error instead of going on.
        if (mUniSDKInstance != null) {
            return mUniSDKInstance.getContext();
        }
        return null;
    }

    // ==================== 导出相关 ====================
    private volatile UniJSCallback mCompileCallback;  // 导出回调
    /**
     * Resolved output path, returned as "path" in the success result; read and written under
     * mCompileLock like the other compile fields.
     */
    private String mCompileOutputPath;
    // 当前文件导出进度
    private volatile boolean mIsCompiling = false;
    /**
     * -1 means no progress has been sent for the current compile; postCompileProgress skips a
     * value equal to the last one sent.
     */
    private int mLastCompileProgress = -1;

    // ==================== 录制相关 ====================
    // 录制结束回调
    private volatile UniJSCallback mRecordFinishCallback;  // 录制完成回调
    /**
     * The stop fallback timer compares this with the path it saw at stop time to tell whether it
     * still belongs to the same recording.
     */
    private volatile String mRecordOutputPath; // 当前录制输出路径
    /**
     * Volatile so that a write on one thread is seen by readers on other threads.
     *
     * These are volatile because SDK capture callbacks may arrive off the main thread. Completion
     * is handed to the main looper.
     *
     * Read from bridge callbacks, so it is kept volatile.
     */
    private volatile boolean mIsRecording = false; // 是否正在录制
    /**
     * Updated by the SDK duration callback and converted to rounded milliseconds in the finish
     * result, where it is left out when zero.
     */
    private volatile long mRecordDurationUs = 0; // 录制时长（微秒）

    // ==================== 选择媒体相关 ====================
    private volatile UniJSCallback mPickMediaCallback;  // 选择媒体回调

    // 原生超广角检测结果
    private NativeUltraWideInfo mNativeUltraWideInfo;

    // 同步锁
    private final Object mCompileLock = new Object();
    /**
     * Background threads and SDK callbacks post their answers and shared-state changes to the main
     * looper through this handler.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper()); // 主线程调度

    // ==================== Activity 生命周期 ====================

    @Override
    public void onActivityDestroy() {
        // Drops the compile, recording and picker callbacks and resets their bookkeeping so a late
        // SDK event does not answer a page that is gone; the shared SDK objects and any running
        // compile or recording are left as they are.
        super.onActivityDestroy();
        // The compile fields are written under mCompileLock because postCompileResult and
        // postCompileProgress read them under the same lock.
        synchronized (mCompileLock) {
            mCompileCallback = null;
            mCompileOutputPath = null;
            mIsCompiling = false;
            mLastCompileProgress = -1;
        }
        mRecordFinishCallback = null;
        mPickMediaCallback = null;
        mRecordOutputPath = null;
        mRecordDurationUs = 0;
        mIsRecording = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker request code is handled here; every other code goes to the superclass.
        if (requestCode == REQUEST_PICK_MEDIA) {
            // The callback is taken and cleared before parsing, so pickMedia can open the picker
            // again even if this result turns out to be unusable.
            UniJSCallback callback = mPickMediaCallback;
            mPickMediaCallback = null;
            JSONObject result = null;
            if (data != null) {
                // The picker activity returns its whole result as one JSON string extra; a parse
                // failure leaves result null and falls through to the built answer below.
                String resultJson = data.getStringExtra("resultJson");
                if (!TextUtils.isEmpty(resultJson)) {
                    try {
                        result = JSONObject.parseObject(resultJson);
                    } catch (Exception ignored) {
                    }
                }
            }
            // Without a usable JSON result, RESULT_OK maps to code -1 with "Pick media failed" and
            // any other result code to code 1 with "Canceled".
            if (result == null) {
                result = new JSONObject();
                boolean ok = resultCode == Activity.RESULT_OK;
                result.put("code", ok ? -1 : 1);
                result.put("msg", ok ? "Pick media failed" : "Canceled");
            }
            invokeJsonCallback(callback, result, false);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only clears the static references and the clip list; it neither stops the engine nor removes
     * the timeline, so callers do that first when a timeline exists.
     */
    private void resetTimelineState() {
        _timeline = null;
        _videoTrack = null;
        _videoClip = null;
        _lutFx = null;
        _lutPackageId = null;
        _lutName = null;
        _videoClips.clear();
    }

    /**
     * Returns the live shared list, not a copy; callers only iterate it and appendClipInternal is
     * the one place that adds to it.
     */
    private List<NvsVideoClip> currentVideoClips() {
        return _videoClips;
    }

    /**
     * Forgets preview state and any pending zoom, but keeps the chosen device index, requested
     * stabilization, resolution grade, aspect ratio, target short edge and recording bitrate and
     * GOP, so the next preview starts with the same choices.
     */
    private void resetCaptureState() {
        _captureLutFx = null;
        _captureColorFx = null;
        _captureInPreview = false;
        _captureIs4K = false;
        _currentStabilization = 0;
        _capturePreviewSize = new NvsSize(0, 0);
        _captureFlags = 0;
        _pendingCaptureZoomDeviceIndex = INVALID_CAPTURE_DEVICE_INDEX;
        _pendingCaptureZoomIndex = INVALID_CAPTURE_DEVICE_INDEX;
    }

    /**
     * Removes LUT effects from one clip, walking indices from last to first so removing an effect
     * does not shift the ones still to be visited. An effect goes if it carries the LUT tag, or if
     * it matches the remembered package id or builtin name even without a tag.
     */
    private void removeTaggedLutFxFromClip(NvsVideoClip clip) {
        if (clip == null) {
            return;
        }
        for (int i = clip.getFxCount() - 1; i >= 0; i--) {
            NvsVideoFx fx = clip.getFxByIndex(i);
            if (fx == null) {
                continue;
            }
            Object isLutTag = fx.getAttachment(LUT_FX_TAG_KEY);
            // The instanceof test covers both a missing attachment and one of another type before
            // the value is unboxed.
            if ((isLutTag instanceof Boolean) && (Boolean) isLutTag) {
                clip.removeFx(i);
                continue;
            }
            if (!TextUtils.isEmpty(_lutPackageId) && _lutPackageId.equals(fx.getVideoFxPackageId())) {
                clip.removeFx(i);
                continue;
            }
            if (!TextUtils.isEmpty(_lutName) && _lutName.equals(fx.getBuiltinVideoFxName())) {
                clip.removeFx(i);
            }
        }
    }

    /**
     * Same rules for timeline effects; the walk starts at the last effect and reads the
     * predecessor before removing, so the next step never depends on an effect that has just been
     * removed.
     */
    private void removeTaggedLutFxFromTimeline() {
        if (_timeline == null) {
            return;
        }
        NvsTimelineVideoFx fx = _timeline.getLastTimelineVideoFx();
        while (fx != null) {
            NvsTimelineVideoFx prev = _timeline.getPrevTimelineVideoFx(fx);
            Object isLutTag = fx.getAttachment(LUT_FX_TAG_KEY);
            if ((isLutTag instanceof Boolean) && (Boolean) isLutTag) {
                _timeline.removeTimelineVideoFx(fx);
            } else if (!TextUtils.isEmpty(_lutPackageId)
                    && _lutPackageId.equals(fx.getTimelineVideoFxPackageId())) {
                _timeline.removeTimelineVideoFx(fx);
            } else if (!TextUtils.isEmpty(_lutName)
                    && _lutName.equals(fx.getBuiltinTimelineVideoFxName())) {
                _timeline.removeTimelineVideoFx(fx);
            }
            fx = prev;
        }
    }

    /**
     * Collects tagged timeline effects from first to last, the order in which the in-place updates
     * pair them with the requested LUT list; unlike removal, only the tag counts here.
     */
    private List<NvsTimelineVideoFx> getTaggedTimelineLutFxList() {
        List<NvsTimelineVideoFx> fxList = new ArrayList<>();
        if (_timeline == null) {
            return fxList;
        }
        NvsTimelineVideoFx fx = _timeline.getFirstTimelineVideoFx();
        while (fx != null) {
            Object isLutTag = fx.getAttachment(LUT_FX_TAG_KEY);
            if ((isLutTag instanceof Boolean) && (Boolean) isLutTag) {
                fxList.add(fx);
            }
            fx = _timeline.getNextTimelineVideoFx(fx);
        }
        return fxList;
    }

    /**
     * Clip-level version of the tagged list, in effect index order, with the same tag-only rule.
     */
    private List<NvsVideoFx> getTaggedClipLutFxList(NvsVideoClip clip) {
        List<NvsVideoFx> fxList = new ArrayList<>();
        if (clip == null) {
            return fxList;
        }
        for (int i = 0; i < clip.getFxCount(); i++) {
            NvsVideoFx fx = clip.getFxByIndex(i);
            if (fx == null) {
                continue;
            }
            Object isLutTag = fx.getAttachment(LUT_FX_TAG_KEY);
            if ((isLutTag instanceof Boolean) && (Boolean) isLutTag) {
                fxList.add(fx);
            }
        }
        return fxList;
    }

    /**
     * Finds the current LUT in this order: the cached _lutFx, then the newest matching timeline
     * effect, then, clip by clip in list order, the highest-index matching clip effect; null when
     * nothing matches. Matching uses the tag or the remembered package id or builtin name, as
     * removal does.
     */
    private NvsFx findCurrentLutFx() {
        if (_lutFx != null) {
            return _lutFx;
        }

        if (_timeline != null) {
            NvsTimelineVideoFx fx = _timeline.getLastTimelineVideoFx();
            while (fx != null) {
                Object isLutTag = fx.getAttachment(LUT_FX_TAG_KEY);
                if (((isLutTag instanceof Boolean) && (Boolean) isLutTag)
                        || (!TextUtils.isEmpty(_lutPackageId) && _lutPackageId.equals(fx.getTimelineVideoFxPackageId()))
                        || (!TextUtils.isEmpty(_lutName) && _lutName.equals(fx.getBuiltinTimelineVideoFxName()))) {
                    return fx;
                }
                fx = _timeline.getPrevTimelineVideoFx(fx);
            }
        }

        for (NvsVideoClip clip : currentVideoClips()) {
            if (clip == null) {
                continue;
            }
            for (int i = clip.getFxCount() - 1; i >= 0; i--) {
                NvsVideoFx fx = clip.getFxByIndex(i);
                if (fx == null) {
                    continue;
                }
                Object isLutTag = fx.getAttachment(LUT_FX_TAG_KEY);
                if (((isLutTag instanceof Boolean) && (Boolean) isLutTag)
                        || (!TextUtils.isEmpty(_lutPackageId) && _lutPackageId.equals(fx.getVideoFxPackageId()))
                        || (!TextUtils.isEmpty(_lutName) && _lutName.equals(fx.getBuiltinVideoFxName()))) {
                    return fx;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first timeline effect, from the start, whose builtin name equals fxName, or null
     * when there is none or no timeline.
     */
    private NvsTimelineVideoFx findTimelineBuiltinFxByName(String fxName) {
        if (_timeline == null || TextUtils.isEmpty(fxName)) {
            return null;
        }
        NvsTimelineVideoFx fx = _timeline.getFirstTimelineVideoFx();
        while (fx != null) {
            if (fxName.equals(fx.getBuiltinTimelineVideoFxName())) {
                return fx;
            }
            fx = _timeline.getNextTimelineVideoFx(fx);
        }
        return null;
    }

    /**
     * Keeps one instance of each named colour effect on the timeline. A new one spans from 0 to
     * the timeline duration, or to 1,000,000 microseconds while the timeline is still empty; an
     * existing one is stretched to the current duration when clips were appended after it was
     * added.
     */
    private NvsTimelineVideoFx findOrCreateTimelineBuiltinFx(String fxName) {
        if (_timeline == null || TextUtils.isEmpty(fxName)) {
            return null;
        }
        NvsTimelineVideoFx fx = findTimelineBuiltinFxByName(fxName);
        long duration = _timeline.getDuration();
        long outPoint = duration > 0 ? duration : 1000000;
        if (fx == null) {
            fx = _timeline.addBuiltinTimelineVideoFx(0, outPoint, fxName);
        } else {
            if (fx.getOutPoint() < _timeline.getDuration()) {
                fx.changeOutPoint(_timeline.getDuration());
            }
        }
        return fx;
    }

    /**
     * Sets the intensity, points "Data File Path" at the LUT file only when both absPath and name
     * are present, then stores identity and path attachments so later requests can recognise this
     * effect as the same LUT.
     */
    private void applyPreparedTimelineLutParams(NvsFx fx, JSONObject json) {
        if (fx == null || json == null) {
            return;
        }
        applyPreparedTimelineLutIntensity(fx, json);
        String lutAbsPath = json.getString("absPath");
        String lutName = json.getString("name");
        if (!TextUtils.isEmpty(lutAbsPath) && !TextUtils.isEmpty(lutName)) {
            fx.setStringVal("Data File Path", lutAbsPath);
        }
        fx.setAttachment(LUT_IDENTITY_KEY, buildCaptureLutIdentity(json));
        fx.setAttachment(LUT_PATH_KEY, TextUtils.isEmpty(lutAbsPath) ? "" : lutAbsPath);
    }

    private void applyPreparedTimelineLutIntensity(NvsFx fx, JSONObject json) {
        if (fx == null || json == null) {
            return;
        }
        // A missing intensity defaults to 1. The filter intensity and the "Intensity" parameter
        // both get the value clamped to 0..1.
        float intensity = clamp01(asFloat(json.get("intensity"), 1f));
        fx.setFilterIntensity(intensity);
        fx.setFloatVal("Intensity", intensity);
    }

    /**
     * Compares an effect with raw request options, before any package is installed: first the
     * resolved option path against the stored path attachment, then an identity rebuilt from the
     * options against the stored identity. Either match means the effect can be reused.
     */
    private boolean timelineLutMatchesOptions(NvsFx fx, JSONObject json) {
        if (fx == null || json == null) {
            return false;
        }
        String lutAbsPath = resolvePath(json.getString("path"));
        Object lutPathTag = fx.getAttachment(LUT_PATH_KEY);
        if (!TextUtils.isEmpty(lutAbsPath) && lutPathTag instanceof String
                && lutAbsPath.equals(lutPathTag)) {
            return true;
        }
        Object lutIdentityTag = fx.getAttachment(LUT_IDENTITY_KEY);
        return lutIdentityTag instanceof String
                && buildCaptureLutIdentityFromOptions(json).equals(lutIdentityTag);
    }

    /**
     * Runs on the main thread before any background work. It succeeds only when the tagged effects
     * already on the timeline, or on every clip, match the requested LUTs one to one in order, and
     * then only intensities change. Any mismatch returns false so applyLut takes the slower path
     * that may rebuild the chain.
     */
    private boolean updateTimelineLutIntensitiesFast(JSONObject lutJson) {
        List<JSONObject> lutList = normalizedCaptureLutOptionList(lutJson);
        if (lutList.isEmpty()) {
            return false;
        }

        List<NvsTimelineVideoFx> timelineLutFxList = getTaggedTimelineLutFxList();
        // Timeline-level LUTs are tried first; when their count differs from the request, the
        // clip-level effects are checked instead.
        if (timelineLutFxList.size() == lutList.size() && !timelineLutFxList.isEmpty()) {
            for (int i = 0; i < lutList.size(); i++) {
                if (!timelineLutMatchesOptions(timelineLutFxList.get(i), lutList.get(i))) {
                    return false;
                }
            }
            for (int i = 0; i < lutList.size(); i++) {
                applyPreparedTimelineLutIntensity(timelineLutFxList.get(i), lutList.get(i));
            }
            // The last layer becomes the current LUT, the one updateLutIntensity and
            // updateLutParams act on.
            _lutFx = timelineLutFxList.get(timelineLutFxList.size() - 1);
            return true;
        }

        List<NvsVideoClip> clips = currentVideoClips();
        if (clips.isEmpty()) {
            return false;
        }
        // Every clip is checked before any intensity changes, so a mismatch on a later clip leaves
        // earlier clips untouched.
        List<List<NvsVideoFx>> clipLutFxSets = new ArrayList<>();
        for (NvsVideoClip clip : clips) {
            List<NvsVideoFx> fxList = getTaggedClipLutFxList(clip);
            if (fxList.size() != lutList.size() || fxList.isEmpty()) {
                return false;
            }
            for (int i = 0; i < lutList.size(); i++) {
                if (!timelineLutMatchesOptions(fxList.get(i), lutList.get(i))) {
                    return false;
                }
            }
            clipLutFxSets.add(fxList);
        }
        for (List<NvsVideoFx> fxList : clipLutFxSets) {
            for (int i = 0; i < lutList.size(); i++) {
                applyPreparedTimelineLutIntensity(fxList.get(i), lutList.get(i));
            }
        }
        List<NvsVideoFx> lastFxList = clipLutFxSets.get(clipLutFxSets.size() - 1);
        _lutFx = lastFxList.get(lastFxList.size() - 1);
        return true;
    }

    /**
     * Remembers the effect and how to find it again: by packageId when the entry has one,
     * otherwise by builtin name; the other key is cleared so later removal does not match a stale
     * value.
     */
    private void syncCurrentTimelineLutState(NvsFx fx, JSONObject lutJson) {
        _lutFx = fx;
        String packageId = lutJson != null ? lutJson.getString("packageId") : "";
        String name = lutJson != null ? lutJson.getString("name") : "";
        if (!TextUtils.isEmpty(packageId)) {
            _lutPackageId = packageId;
            _lutName = null;
        } else {
            _lutName = name;
            _lutPackageId = null;
        }
    }

    /**
     * Same structure check as the fast path, but run on prepared entries after installation and
     * compared by stored identity only; on success it also records the package id or name of the
     * last entry as the current LUT.
     */
    private boolean updatePreparedTimelineLutsInPlace(List<JSONObject> lutList) {
        if (lutList == null || lutList.isEmpty()) {
            return false;
        }
        List<NvsTimelineVideoFx> timelineLutFxList = getTaggedTimelineLutFxList();
        boolean useExistingTimelineLuts = timelineLutFxList.size() == lutList.size()
                && !timelineLutFxList.isEmpty();
        if (useExistingTimelineLuts) {
            for (int i = 0; i < lutList.size(); i++) {
                Object identityTag = timelineLutFxList.get(i).getAttachment(LUT_IDENTITY_KEY);
                if (!(identityTag instanceof String)
                        || !buildCaptureLutIdentity(lutList.get(i)).equals(identityTag)) {
                    useExistingTimelineLuts = false;
                    break;
                }
            }
        }
        if (useExistingTimelineLuts) {
            for (int i = 0; i < lutList.size(); i++) {
                applyPreparedTimelineLutIntensity(timelineLutFxList.get(i), lutList.get(i));
            }
            syncCurrentTimelineLutState(timelineLutFxList.get(timelineLutFxList.size() - 1), lutList.get(lutList.size() - 1));
            return true;
        }

        List<NvsVideoClip> clips = currentVideoClips();
        if (clips.isEmpty()) {
            return false;
        }
        List<List<NvsVideoFx>> clipLutFxSets = new ArrayList<>();
        for (NvsVideoClip clip : clips) {
            List<NvsVideoFx> fxList = getTaggedClipLutFxList(clip);
            if (fxList.size() != lutList.size() || fxList.isEmpty()) {
                return false;
            }
            for (int i = 0; i < lutList.size(); i++) {
                Object identityTag = fxList.get(i).getAttachment(LUT_IDENTITY_KEY);
                if (!(identityTag instanceof String)
                        || !buildCaptureLutIdentity(lutList.get(i)).equals(identityTag)) {
                    return false;
                }
            }
            clipLutFxSets.add(fxList);
        }
        for (List<NvsVideoFx> fxList : clipLutFxSets) {
            for (int i = 0; i < lutList.size(); i++) {
                applyPreparedTimelineLutIntensity(fxList.get(i), lutList.get(i));
            }
        }
        List<NvsVideoFx> lastFxList = clipLutFxSets.get(clipLutFxSets.size() - 1);
        syncCurrentTimelineLutState(lastFxList.get(lastFxList.size() - 1), lutList.get(lutList.size() - 1));
        return true;
    }

    /**
     * Non-positive sizes fall back to 1080x1920; the width is rounded down to a multiple of 4 and
     * the height to a multiple of 2, each at least 16. For example 1081x1919 becomes 1080x1918.
     */
    private int[] normalizedTimelineSize(int width, int height) {
        int safeWidth = width > 0 ? width : DEFAULT_WIDTH;
        int safeHeight = height > 0 ? height : DEFAULT_HEIGHT;
        int alignedWidth = Math.max(16, (safeWidth / 4) * 4);
        int alignedHeight = Math.max(16, (safeHeight / 2) * 2);
        if (alignedWidth != safeWidth || alignedHeight != safeHeight) {
            Log.d(TAG, "Timeline size aligned to SDK requirement: "
                    + safeWidth + "x" + safeHeight + " -> " + alignedWidth + "x" + alignedHeight);
        }
        return new int[]{alignedWidth, alignedHeight};
    }

    /**
     * Turns a requested short edge into a compile height. On a portrait timeline the height is
     * scaled by height over width, so 720 on 1080x1920 gives round(720*1920/1080) = 1280; on a
     * landscape or square timeline the short edge is the height itself. The result is rounded up
     * to an even number, at least 16, and capped below Integer.MAX_VALUE.
     */
    private int customCompileHeightForTargetShortEdge(int targetShortEdge, NvsVideoResolution resolution) {
        int safeTargetShortEdge = Math.max(16, targetShortEdge);
        int referenceWidth = resolution != null ? Math.max(1, resolution.imageWidth) : 1;
        int referenceHeight = resolution != null ? Math.max(1, resolution.imageHeight) : 1;
        long targetHeight = safeTargetShortEdge;
        if (referenceWidth < referenceHeight) {
            targetHeight = Math.round((double) safeTargetShortEdge * referenceHeight / referenceWidth);
        }
        // Rounding up to even: 721 becomes 722 and 1280 stays 1280.
        long alignedHeight = Math.max(16L, ((targetHeight + 1L) / 2L) * 2L);
        if (alignedHeight > Integer.MAX_VALUE - 1) {
            return Integer.MAX_VALUE - 1;
        }
        return (int) alignedHeight;
    }

    /**
     * Returns the first UUID-shaped run anywhere in the path, or null; the LUT code uses it as a
     * package id when an install gives none.
     */
    private String extractUuidFromPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        // 用正则表达式提取UUID
        Matcher matcher = UUID_PATTERN.matcher(path);
        if (matcher.find()) {
            return matcher.group();
        }

        return null;
    }

    /**
     * Matches five hex groups of 8, 4, 4, 4 and 12 characters in either case, with no word
     * boundaries, so it can also match inside a longer hex run.
     */
    private static final Pattern UUID_PATTERN = Pattern.compile(
            "[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}"
    );

    /**
     * 视频特效包 -> 包ID 缓存，key= path + "|" + name
     *
     * Maps the key built from absPath and absLicensePath to an installed package id. Every access
     * is synchronized on the map itself.
     */
    private static final Map<String, String> VIDEO_FX_PACKAGE_ID_CACHE = new HashMap<>();

    /**
     * Callers pass the licence path as name, so the same package with and without a licence gets
     * separate entries. An empty path yields an empty key, which every cache method treats as "do
     * not cache". Example: "/a/p.videofx" with "/a/p.lic" gives "/a/p.videofx|/a/p.lic".
     */
    private String buildVideoFxPackageCacheKey(String path, String name) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }

        // 如果name为空，用path作为key
        if (TextUtils.isEmpty(name)) {
            return path;
        }

        return path + "|" + name;
    }

    /**
     * Returns an empty string rather than null on a miss, so callers can test with
     * TextUtils.isEmpty alone.
     */
    private String getCachedVideoFxPackageId(String absPath, String absLicensePath) {
        String key = buildVideoFxPackageCacheKey(absPath, absLicensePath);
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        synchronized (VIDEO_FX_PACKAGE_ID_CACHE) {
            String cache = VIDEO_FX_PACKAGE_ID_CACHE.get(key);
            return !TextUtils.isEmpty(cache) ? cache : "";
        }
    }

    /**
     * The defaults describe a camera that was not scanned: focal ratio and zoom range at 1, and
     * source "none".
     *
     * Holds the result of one ultra-wide scan. The scanned flag controls whether the result is
     * reused.
     *
     * Defaults describe an unscanned state: source "none", empty strings, zero counts and focal
     * values, and 1 for ratios and zoom limits.
     *
     * Camera2 侧探测到的超广角镜头信息。
     */
    private static class NativeUltraWideInfo {
        /**
         * Set at the start of each detection, including ones that fail early, so
         * getNativeUltraWideInfo does not scan again after a failure.
         */
        boolean scanned;
        /**
         * True when any of the three tests at the end of detectNativeUltraWideInfo passes.
         */
        boolean detected;
        /**
         * True only for the zoom-ratio and field-of-view tests, not for the short-focal-length
         * fallback.
         */
        boolean detectionReliable;
        /**
         * One of "none", "camera2-zoom-ratio", "camera2-fov" or "camera2-focal", naming the test
         * that passed first in that order.
         */
        String source = "none";
        /**
         * Diagnostic text such as "context=null", "no-back-camera-candidates", "detected" or
         * "not-detected".
         */
        String reason = "";
        String cameraId = "";
        String logicalCameraId = "";
        int backCameraCount = 0;
        int candidateCount = 0;
        int logicalMultiCameraCount = 0;
        int physicalCameraCount = 0;
        /**
         * Shortest focal length of the chosen candidate, as Camera2 reports it.
         */
        float shortestFocalLength = 0;
        /**
         * Longest focal length seen across all candidates; the numerator of focalRatio.
         */
        float referenceFocalLength = 0;
        /**
         * Reference focal length divided by the chosen lens's shortest focal length; stays 1 when
         * that focal length is unknown.
         */
        float focalRatio = 1f;
        float horizontalFov = 0;
        float verticalFov = 0;
        float diagonalFov = 0;
        float minZoomRatio = 1f;
        float maxZoomRatio = 1f;
        /**
         * One bracketed entry per examined camera, joined by " | ", used in logs and in the
         * capability payload.
         */
        String inventory = "";
    }


    private static final String RESULT_SUCCESS = "Success";

    /**
     * Defaults for createTimeline, also used by normalizedTimelineSize when a given size is zero
     * or negative.
     */
    private static final int DEFAULT_WIDTH = 1080;
    private static final int DEFAULT_HEIGHT = 1920;
    private static final int DEFAULT_FPS = 25;

    /**
     * Ignores empty keys and empty ids, so a failed install never leaves an empty cache entry.
     */
    private void cacheVideoFxPackageId(String absPath, String absLicensePath, String packageId) {
        String cacheKey = buildVideoFxPackageCacheKey(absPath, absLicensePath);
        if (TextUtils.isEmpty(cacheKey) || TextUtils.isEmpty(packageId)) {
            return;
        }
        synchronized (VIDEO_FX_PACKAGE_ID_CACHE) {
            VIDEO_FX_PACKAGE_ID_CACHE.put(cacheKey, packageId);
        }
    }

    /**
     * Called before a reinstall so ensureVideoFxPackageId does not simply return the old cached
     * id.
     */
    private void clearCachedVideoFxPackageId(String absPath, String absLicensePath) {
        String cacheKey = buildVideoFxPackageCacheKey(absPath, absLicensePath);
        if (TextUtils.isEmpty(cacheKey)) {
            return;
        }
        synchronized (VIDEO_FX_PACKAGE_ID_CACHE) {
            VIDEO_FX_PACKAGE_ID_CACHE.remove(cacheKey);
        }
    }

    /**
     * Resolves a package id in this order: the cache; then an id given by the caller, cached as is
     * without installing; otherwise an install, using the id the manager reports and falling back
     * to a UUID from the path. Without a context or a path the UUID guess is returned uncached.
     * The LUT jobs call this on background threads, which is why each cache access is locked.
     */
    private String ensureVideoFxPackageId(String absPath, String absLicensePath, String existingPackageId) {
        String cachedPackageId = getCachedVideoFxPackageId(absPath, absLicensePath);
        if (!TextUtils.isEmpty(cachedPackageId)) {
            return cachedPackageId;
        }

        String packageId = !TextUtils.isEmpty(existingPackageId)
                ? existingPackageId
                : extractUuidFromPath(absPath);
        if (!TextUtils.isEmpty(existingPackageId)) {
            cacheVideoFxPackageId(absPath, absLicensePath, packageId);
            return packageId;
        }
        if (_streamingContext == null || TextUtils.isEmpty(absPath)) {
            return packageId;
        }

        StringBuilder idHolder = new StringBuilder();
        // A blank licence path is passed as null rather than as an empty string.
        int ret = _streamingContext.getAssetPackageManager().installAssetPackage(
                absPath,
                TextUtils.isEmpty(absLicensePath) ? null : absLicensePath,
                0,
                true,
                idHolder);
        // 0: installed, 2: already installed
        if (ret != NvsAssetPackageManager.ASSET_PACKAGE_MANAGER_ERROR_NO_ERROR
                && ret != NvsAssetPackageManager.ASSET_PACKAGE_MANAGER_ERROR_ALREADY_INSTALLED) {
            Log.w(TAG, "ensureVideoFxPackageId failed: " + ret + ", path=" + absPath + ", packageId=" + packageId);
            return packageId;
        }

        // When the manager leaves the id holder empty, the UUID from the path stays as the package
        // id and is cached.
        String installedPackageId = idHolder.toString();
        if (!TextUtils.isEmpty(installedPackageId)) {
            packageId = installedPackageId;
        }
        cacheVideoFxPackageId(absPath, absLicensePath, packageId);
        return packageId;
    }

    /**
     * Forces a fresh install by dropping the cache entry and passing no existing id, then writes
     * the new id back into the LUT entry so later identity checks and lookups see it.
     */
    private String reinstallVideoFxPackageId(String absPath, String absLicensePath, JSONObject lut) {
        clearCachedVideoFxPackageId(absPath, absLicensePath);
        String packageId = ensureVideoFxPackageId(absPath, absLicensePath, "");
        if (!TextUtils.isEmpty(packageId) && lut != null) {
            lut.put("packageId", packageId);
        }
        return packageId;
    }

    /**
     * Tries, in order: the packaged effect by id over 0..outPoint on the timeline; for type 1
     * entries a reinstall and a second attempt with the new id; for other types a builtin effect
     * by name; and last, the same package or builtin appended to the current clip alone. Returns
     * null when every route fails.
     */
    private NvsFx appendPreparedTimelineLutFx(JSONObject lut, long outPoint) {
        if (lut == null || _timeline == null) {
            return null;
        }

        String name = lut.getString("name");
        String packageId = lut.getString("packageId");
        String absPath = lut.getString("absPath");
        String absLicensePath = lut.getString("absLicensePath");
        int type = asInt(lut.get("type"), 0);

        NvsFx fx = null;
        if (!TextUtils.isEmpty(packageId)) {
            fx = _timeline.addPackagedTimelineVideoFx(0, outPoint, packageId);
        }
        // Type 1 entries never fall back to a builtin by name; only a reinstall is tried for them.
        if (fx == null && type == 1 && !TextUtils.isEmpty(absPath)) {
            String retryPackageId = reinstallVideoFxPackageId(absPath, absLicensePath, lut);
            if (!TextUtils.isEmpty(retryPackageId)) {
                fx = _timeline.addPackagedTimelineVideoFx(0, outPoint, retryPackageId);
                packageId = retryPackageId;
            }
        }
        if (fx == null && type != 1 && !TextUtils.isEmpty(name)) {
            fx = _timeline.addBuiltinTimelineVideoFx(0, outPoint, name);
        }
        // The clip fallback covers only _videoClip, the most recently appended clip, not every
        // clip on the track.
        if (fx == null && _videoClip != null) {
            if (!TextUtils.isEmpty(packageId)) {
                fx = _videoClip.appendPackagedFx(packageId);
            } else if (type != 1 && !TextUtils.isEmpty(name)) {
                fx = _videoClip.appendBuiltinFx(name);
            }
        }
        return fx;
    }

    /**
     * Capture-chain version of appendPreparedTimelineLutFx with the same order of attempts, but
     * without a clip fallback; each effect is appended to the end of the capture chain.
     */
    private NvsCaptureVideoFx appendPreparedCaptureLutFx(JSONObject lut) {
        if (lut == null || _streamingContext == null) {
            return null;
        }

        String name = lut.getString("name");
        String packageId = lut.getString("packageId");
        String absPath = lut.getString("absPath");
        String absLicensePath = lut.getString("absLicensePath");
        int type = asInt(lut.get("type"), 0);

        NvsCaptureVideoFx captureFx = null;
        if (!TextUtils.isEmpty(packageId)) {
            captureFx = _streamingContext.appendPackagedCaptureVideoFx(packageId);
        }
        if (captureFx == null && type == 1 && !TextUtils.isEmpty(absPath)) {
            String retryPackageId = reinstallVideoFxPackageId(absPath, absLicensePath, lut);
            if (!TextUtils.isEmpty(retryPackageId)) {
                captureFx = _streamingContext.appendPackagedCaptureVideoFx(retryPackageId);
            }
        }
        if (captureFx == null && type != 1 && !TextUtils.isEmpty(name)) {
            captureFx = _streamingContext.appendBuiltinCaptureVideoFx(name);
        }
        return captureFx;
    }

    /**
     * Appends a non-empty value once, keeping first-seen order; the set rejects a path already
     * added through another route.
     */
    private void addCandidate(List<String> target, Set<String> unique, String value) {
        if (TextUtils.isEmpty(value)) {
            return;
        }
        if (unique.add(value)) {
            target.add(value);
        }
    }

    private boolean isExistingLocalFilePath(String value) {
        return !TextUtils.isEmpty(value)
                && value.startsWith("/")
                && new File(value).exists();
    }

    private String fileURLStringFromLocalPath(String localPath) {
        if (!isExistingLocalFilePath(localPath)) {
            return null;
        }
        return "file://" + localPath;
    }

    /**
     * Produces the ordered paths the SDK should try for one media item. Existing local files win:
     * the resolved path and its file URI, then the raw input and its file URI, and if any exist
     * only those are returned. Otherwise URI-like forms are collected from the raw input and the
     * resolved path, and the list is cut to its first two entries.
     */
    private List<String> buildMediaCandidatesForPath(String inputPath, String primaryPath, boolean preferHighCompat) {
        List<String> localCandidates = new ArrayList<>();
        List<String> remoteCandidates = new ArrayList<>();
        Set<String> localSeen = new HashSet<>();
        Set<String> remoteSeen = new HashSet<>();

        // Path selection priority: existing local file path first, then URI style path.
        // 1) Prepared/derived local path (highest priority)
        if (isExistingLocalFilePath(primaryPath)) {
            addCandidate(localCandidates, localSeen, primaryPath);
            addCandidate(localCandidates, localSeen, fileURLStringFromLocalPath(primaryPath));
        }

        // 2) Original input local path.
        if (isExistingLocalFilePath(inputPath)) {
            addCandidate(localCandidates, localSeen, inputPath);
            addCandidate(localCandidates, localSeen, fileURLStringFromLocalPath(inputPath));
        }

        if (!localCandidates.isEmpty()) {
            return localCandidates;
        }

        // Only keep the first 2 candidates to avoid excessive retries.
        final int maxCandidates = 2;

        // 3) Candidates from original input.
        if (!TextUtils.isEmpty(inputPath)) {
            if (inputPath.startsWith("ph://")) {
                addCandidate(remoteCandidates, remoteSeen, inputPath);
                if (preferHighCompat) {
                    String phPayload = inputPath.substring("ph://".length());
                    if (!TextUtils.isEmpty(phPayload)) {
                        try {
                            phPayload = URLDecoder.decode(phPayload, "UTF-8");
                        } catch (Exception ignored) {
                        }
                        addCandidate(remoteCandidates, remoteSeen, phPayload);
                    }
                }
            } else if (inputPath.startsWith("file://") || inputPath.startsWith("/")) {
                addCandidate(remoteCandidates, remoteSeen, inputPath);
                if (inputPath.startsWith("/")) {
                    addCandidate(remoteCandidates, remoteSeen, fileURLStringFromLocalPath(inputPath));
                }
            }
        }

        // 4) Candidates from prepared path.
        if (!TextUtils.isEmpty(primaryPath)) {
            if (primaryPath.startsWith("file://") || primaryPath.startsWith("/")) {
                addCandidate(remoteCandidates, remoteSeen, primaryPath);
                if (primaryPath.startsWith("/")) {
                    addCandidate(remoteCandidates, remoteSeen, fileURLStringFromLocalPath(primaryPath));
                }
            } else if (preferHighCompat) {
                addCandidate(remoteCandidates, remoteSeen, primaryPath);
            }
        }

        if (remoteCandidates.size() > maxCandidates) {
            return new ArrayList<>(remoteCandidates.subList(0, maxCandidates));
        }
        return remoteCandidates;
    }

    /**
     * Trims and lower-cases a declared parameter type, maps "bool" to "boolean", and gives null
     * for non-strings and blank strings.
     */
    private String normalizeLutParamType(Object typeValue) {
        if (!(typeValue instanceof String)) {
            return null;
        }
        String normalized = ((String) typeValue).trim().toLowerCase(Locale.US);
        if ("bool".equals(normalized)) {
            return "boolean";
        }
        if (TextUtils.isEmpty(normalized)) {
            return null;
        }
        return normalized;
    }

    /**
     * Accepts only "#RRGGBB" or "#RRGGBBAA"; other lengths, a missing "#" or non-hex digits return
     * null, so the caller treats the string as text. Channels are divided by 255, so "#FF8000"
     * gives 1.0, about 0.502 and 0.0 with alpha 1.
     */
    private NvsColor parseHexColor(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        if (!value.startsWith("#")) {
            return null;
        }
        if (value.length() != 7 && value.length() != 9) {
            return null;
        }
        try {
            long rgba = Long.parseLong(value.substring(1), 16);
            if (value.length() == 9) {
                return new NvsColor(
                        (float) ((rgba >> 24) & 0xFF) / 255.0f,
                        (float) ((rgba >> 16) & 0xFF) / 255.0f,
                        (float) ((rgba >> 8) & 0xFF) / 255.0f,
                        (float) (rgba & 0xFF) / 255.0f);
            }
            return new NvsColor(
                    (float) ((rgba >> 16) & 0xFF) / 255.0f,
                    (float) ((rgba >> 8) & 0xFF) / 255.0f,
                    (float) (rgba & 0xFF) / 255.0f,
                    1.0f);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Numbers convert directly; any other value is parsed from its string form, and null or
     * unparsable input returns the default.
     */
    private float asFloat(Object value, float defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        if (value != null) {
            try {
                return Float.parseFloat(String.valueOf(value));
            } catch (Exception ignored) {
            }
        }
        return defaultValue;
    }

    /**
     * A string such as "12.5" fails Integer.parseInt and returns the default instead of being
     * truncated, while a Number 12.5 becomes 12.
     */
    private int asInt(Object value, int defaultValue) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value != null) {
            try {
                return Integer.parseInt(String.valueOf(value));
            } catch (Exception ignored) {
            }
        }
        return defaultValue;
    }

    /**
     * Numbers are true when their int value is non-zero, so 0.5 counts as false; among strings
     * only "true" and "false" in any case are recognised, and anything else gives the default.
     */
    private boolean asBoolean(Object value, boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        if (value != null) {
            String str = String.valueOf(value);
            if ("true".equalsIgnoreCase(str)) {
                return true;
            }
            if ("false".equalsIgnoreCase(str)) {
                return false;
            }
        }
        return defaultValue;
    }

    /**
     * Pushes each remaining option onto the effect as a typed parameter. Keys handled elsewhere,
     * namely path, Data File Path, both intensity spellings and the "__types" map, are skipped. A
     * type declared in "__types" wins; otherwise the value's JSON shape decides: an r/g/b object
     * or hex string becomes a colour, another string text, a Boolean a boolean, and a number a
     * float.
     */
    private void applyGenericLutParams(JSONObject lutParams, NvsFx fx) {
        if (lutParams == null || fx == null) {
            return;
        }

        JSONObject typeMap = lutParams.getJSONObject("__types");

        for (String key : lutParams.keySet()) {
            if (TextUtils.isEmpty(key)
                    || "path".equals(key)
                    || "Data File Path".equals(key)
                    || "intensity".equals(key)
                    || "Intensity".equals(key)
                    || "__types".equals(key)) {
                continue;
            }

            Object value = lutParams.get(key);
            if (value == null) {
                continue;
            }

            String type = null;
            // Declared types are lower-cased, so "Menu" and "MENU" both work; "menu" and "string"
            // also need a string value, otherwise the value falls through to the shape-based
            // handling below.
            if (typeMap != null && typeMap.containsKey(key)) {
                type = typeMap.getString(key);
                if (!TextUtils.isEmpty(type)) {
                    type = type.toLowerCase(Locale.US);
                }
            }

            if ("menu".equals(type) && value instanceof String) {
                fx.setMenuVal(key, (String) value);
                continue;
            }
            if ("int".equals(type)) {
                fx.setIntVal(key, asInt(value, 0));
                continue;
            }
            if ("string".equals(type) && value instanceof String) {
                fx.setStringVal(key, (String) value);
                continue;
            }
            if ("boolean".equals(type)) {
                fx.setBooleanVal(key, asBoolean(value, false));
                continue;
            }

            // A colour object without "a" is given full opacity.
            if (value instanceof JSONObject && ((JSONObject) value).containsKey("r")
                    && ((JSONObject) value).containsKey("g")
                    && ((JSONObject) value).containsKey("b")) {
                JSONObject color = (JSONObject) value;
                float r = color.getFloatValue("r");
                float g = color.getFloatValue("g");
                float b = color.getFloatValue("b");
                float a = color.containsKey("a") ? color.getFloatValue("a") : 1.0f;
                fx.setColorVal(key, new NvsColor(r, g, b, a));
                continue;
            }

            if (value instanceof String) {
                String stringValue = (String) value;
                NvsColor color = parseHexColor(stringValue);
                if (color != null) {
                    fx.setColorVal(key, color);
                } else {
                    fx.setStringVal(key, stringValue);
                }
                continue;
            }

            if (value instanceof Boolean) {
                fx.setBooleanVal(key, (Boolean) value);
                continue;
            }

            // Every number, whole ones included, is set as a float parameter unless "__types"
            // declares it "int".
            if (value instanceof Number) {
                fx.setFloatVal(key, ((Number) value).doubleValue());
            }
        }
    }

    /**
     * Maps the expression parameter type codes 0 to 3 tested in serializeExpressionParam to the
     * names sent to JavaScript; any other code becomes "unknown".
     */
    private String fxParamTypeName(int type) {
        if (type == 0) {
            return "int";
        }
        if (type == 1) {
            return "float";
        }
        if (type == 2) {
            return "boolean";
        }
        if (type == 3) {
            return "color";
        }
        return "unknown";
    }

    /**
     * Describes one package parameter for JavaScript with name, label, type and defaults. The
     * label comes from the translation map when it contains the name, else it is the name. Float
     * and int parameters also get min and max, booleans only a default, and colours a default
     * r/g/b/a object.
     */
    private JSONObject serializeExpressionParam(NvsExpressionParam param, Hashtable<String, String> typeMap) {
        if (param == null) {
            return null;
        }

        String key = param.getName() == null ? "" : param.getName();
        String label = typeMap != null && typeMap.containsKey(key) ? typeMap.get(key) : key;

        JSONObject item = new JSONObject();
        item.put("name", key);
        item.put("label", label);
        item.put("type", fxParamTypeName(param.getType()));

        // A float or int parameter whose range object is null falls through and is returned
        // without any default or range.
        if (param.getType() == 1 && param.getFloatParam() != null) {
            item.put("defaultValue", param.getFloatParam().getDefVal());
            item.put("min", param.getFloatParam().getMinVal());
            item.put("max", param.getFloatParam().getMaxVal());
            return item;
        }
        if (param.getType() == 0 && param.getIntParam() != null) {
            item.put("defaultValue", param.getIntParam().getDefVal());
            item.put("min", param.getIntParam().getMinVal());
            item.put("max", param.getIntParam().getMaxVal());
            return item;
        }
        if (param.getType() == 2) {
            item.put("defaultValue", param.isBoolean());
            return item;
        }
        if (param.getType() == 3 && param.getColor() != null) {
            JSONObject color = new JSONObject();
            color.put("r", param.getColor().r);
            color.put("g", param.getColor().g);
            color.put("b", param.getColor().b);
            color.put("a", param.getColor().a);
            item.put("defaultValue", color);
        }
        return item;
    }

    /**
     * Creates the shared streaming context once, or recreates it when forceReinit is set or the
     * licence path differs from the one used last. Recreation stops the engine, clears timeline,
     * capture and recording state, and closes the old context. Capture callbacks are registered
     * again on every successful call, so they report to the module that called last. The code is 0
     * even when the licence does not verify; licenseVerified tells the caller.
     */
    @UniJSMethod(uiThread = true)
    public void initSdk(JSONObject parmSource, UniJSCallback cb) {
        Log.d(TAG, "initSdk called");
        final Context context = getContext();
        if (context == null) {
            invokeCallback(cb, -1, "Context not available", false);
            return;
        }

        JSONObject parm = parmSource != null ? parmSource : new JSONObject();

        // forceReinit counts only when the key is present and asBoolean reads it as true, so
        // values such as 1 or "TRUE" work.
        boolean forceReinit = parm.containsKey("forceReinit") && asBoolean(parm.get("forceReinit"), false);
        // Default licence inside the app assets; a licensePath option that resolves to nothing
        // keeps this default.
        String licensePath = "assets:/meishesdk.lic";
        if (parm.containsKey("licensePath")) {
            String customLicensePath = resolvePath(parm.getString("licensePath"));
            if (!TextUtils.isEmpty(customLicensePath)) {
                licensePath = customLicensePath;
            }
        }

        boolean licenseChanged = !TextUtils.equals(licensePath, _sdkLicensePath);
        boolean shouldReinit = forceReinit || licenseChanged;

        if (_streamingContext != null && shouldReinit) {
            Log.d(TAG, "Re-initializing SDK force=" + forceReinit + " licensePathChanged=" + licenseChanged);
            _streamingContext.stop();
            resetTimelineState();
            resetCaptureState();
            mRecordFinishCallback = null;
            mRecordOutputPath = null;
            mRecordDurationUs = 0;
            mIsRecording = false;
            // The old context is closed and the static cleared, so the init below starts from
            // nothing.
            NvsStreamingContext.close();
            _streamingContext = null;
        }

        if (_streamingContext != null) {
            registerCaptureCallbacks();

            JSONObject data = new JSONObject();
            data.put("code", 0);
            data.put("msg", "Already initialized");
            data.put("licensePath", _sdkLicensePath != null ? _sdkLicensePath : "");
            data.put("licenseVerified", _sdkLicenseVerified);

            if (cb != null) {
                cb.invoke(data);
            }
            return;
        }

        // Combined streaming context flags
        _streamingContext = NvsStreamingContext.init(context, licensePath, 270337);
        if (_streamingContext == null) {
            invokeCallback(cb, -1, "Failed to initialize", false);
            return;
        }
        // Applied after each new context; the already-initialized branch above returns before
        // reaching it.
        NvsStreamingContext.setMaxReaderCount(8);

        registerCaptureCallbacks();

        // Recorded only after a successful init, so after a failed one the static context stays
        // null and the next call tries init again.
        _sdkLicensePath = licensePath;
        _sdkLicenseVerified = _streamingContext.isSdkAuthorised();

        JSONObject data = new JSONObject();
        data.put("code", 0);
        data.put("msg", _sdkLicenseVerified ? "Success" : "License verify failed, continue without license");
        data.put("licensePath", _sdkLicensePath != null ? _sdkLicensePath : "");
        data.put("licenseVerified", _sdkLicenseVerified);

        if (cb != null) {
            cb.invoke(data);
        }
    }

    /**
     * Opens the media picker activity for a result; only one pick may be open at a time, tracked
     * by mPickMediaCallback, which onActivityResult clears. maxCount defaults to 9 and is clamped
     * to 1..99, and validateByVeltatix defaults to true.
     */
    @UniJSMethod(uiThread = true)
    public void pickMedia(JSONObject parm, UniJSCallback cb) {
        Context context = getContext();
        if (!(context instanceof Activity)) {
            invokeCallback(cb, -1, "Activity context not available", false);
            return;
        }
        if (mPickMediaCallback != null) {
            invokeCallback(cb, -2, "Media picker is already open", false);
            return;
        }

        JSONObject payload = parm != null ? parm : new JSONObject();
        ArrayList<String> mediaTypes = normalizePickerMediaTypes(payload);
        int maxCount = asInt(payload.get("maxCount"), 9);
        maxCount = Math.max(1, Math.min(maxCount, 99));
        boolean validateByVeltatix = payload.containsKey("validateByVeltatix")
                ? asBoolean(payload.get("validateByVeltatix"), true)
                : true;

        Intent pickerIntent = new Intent(context, VeltatixMediaPickerActivity.class);
        pickerIntent.putStringArrayListExtra("mediaTypes", mediaTypes);
        pickerIntent.putExtra("maxCount", maxCount);
        pickerIntent.putExtra("validateByVeltatix", validateByVeltatix);

        // Stored before starting the activity so a result arriving at once finds it, and cleared
        // again if the start throws.
        mPickMediaCallback = cb;
        try {
            ((Activity) context).startActivityForResult(pickerIntent, REQUEST_PICK_MEDIA);
        } catch (Exception e) {
            mPickMediaCallback = null;
            JSONObject result = new JSONObject();
            result.put("code", -1);
            result.put("msg", e.getMessage() != null ? e.getMessage() : "Open media picker failed");
            invokeJsonCallback(cb, result, false);
        }
    }

    /**
     * Reads "mediaType", or "mediaTypes" when that is absent, as one value, a JSON array or any
     * Iterable; only "video" and "image" are kept, once each and in first-seen order. With nothing
     * valid both types are allowed. Example: ["Video", "gif"] gives ["video"].
     */
    private ArrayList<String> normalizePickerMediaTypes(JSONObject payload) {
        ArrayList<String> types = new ArrayList<>();
        Object mediaType = payload.get("mediaType");
        if (mediaType == null) {
            mediaType = payload.get("mediaTypes");
        }

        if (mediaType instanceof JSONArray) {
            JSONArray array = (JSONArray) mediaType;
            for (int i = 0; i < array.size(); i++) {
                addPickerMediaType(types, array.get(i));
            }
        } else if (mediaType instanceof Iterable) {
            for (Object item : (Iterable<?>) mediaType) {
                addPickerMediaType(types, item);
            }
        } else {
            addPickerMediaType(types, mediaType);
        }

        if (types.isEmpty()) {
            types.add("video");
            types.add("image");
        }
        return types;
    }

    private void addPickerMediaType(ArrayList<String> target, Object value) {
        if (value == null) {
            return;
        }
        String mediaType = String.valueOf(value).trim().toLowerCase(Locale.US);
        if ("video".equals(mediaType)
                || "image".equals(mediaType)) {
            if (!target.contains(mediaType)) {
                target.add(mediaType);
            }
        }
    }

    /**
     * Replaces any existing timeline: the engine is stopped and the old timeline removed before
     * the shared state is cleared. The size goes through normalizedTimelineSize, fps defaults to
     * 25 when absent or not positive, pixels are square, and audio is 48 kHz stereo. One video
     * track is appended and the timeline is passed to VeltatixEffectComponent.connectTimeline.
     */
    @UniJSMethod(uiThread = true)
    public void createTimeline(JSONObject parm, UniJSCallback cb) {
        if (_streamingContext == null) {
            invokeCallback(cb, -1, "Context not initialized", false);
            return;
        }
        if (parm == null) {
            parm = new JSONObject();
        }

        if (_timeline != null) {
            _streamingContext.stop();
            _streamingContext.removeTimeline(_timeline);
            resetTimelineState();
        }

        // A key present with a null value reads as 0 and is then replaced by the default in
        // normalizedTimelineSize.
        int width = parm.containsKey("width") ? parm.getIntValue("width") : DEFAULT_WIDTH;
        int height = parm.containsKey("height") ? parm.getIntValue("height") : DEFAULT_HEIGHT;
        int[] normalizedSize = normalizedTimelineSize(width, height);
        width = normalizedSize[0];
        height = normalizedSize[1];
        int fps = parm.containsKey("fps") ? parm.getIntValue("fps") : DEFAULT_FPS;
        if (fps <= 0) {
            fps = DEFAULT_FPS;
        }

        NvsVideoResolution videoEditResolution = new NvsVideoResolution();
        videoEditResolution.imageWidth = width;
        videoEditResolution.imageHeight = height;
        videoEditResolution.imagePAR = new NvsRational(1, 1);
        NvsRational videoFps = new NvsRational(fps, 1);

        NvsAudioResolution audioEditResolution = new NvsAudioResolution();
        audioEditResolution.sampleRate = 48000;
        audioEditResolution.channelCount = 2;

        _timeline = _streamingContext.createTimeline(videoEditResolution, videoFps, audioEditResolution);
        if (_timeline == null) {
            invokeCallback(cb, -1, "Create timeline failed", false);
            return;
        }
        // All later clip appends go to this single track.
        _videoTrack = _timeline.appendVideoTrack();

        VeltatixEffectComponent.connectTimeline(_timeline);
        invokeCallback(cb, 0, RESULT_SUCCESS, false);
    }


    /**
     * Reports the displayed size of a video. Each candidate path is probed off the main thread;
     * the first with a video stream and positive dimensions wins, and its width and height are
     * swapped for rotated streams. The answer is posted back to the main thread.
     */
    @UniJSMethod(uiThread = true)
    public void getVideoInfo(JSONObject options, final UniJSCallback callback) {
        // The context is read once into a local so the probing thread keeps using it even if
        // initSdk replaces the static field meanwhile.
        final NvsStreamingContext context = _streamingContext;
        if (context == null) {
            invokeCallback(callback, -1, "Context not initialized", false);
            return;
        }

        if (options == null) {
            options = new JSONObject();
        }

        final String path = options.getString("path");
        if (TextUtils.isEmpty(path)) {
            invokeCallback(callback, -1, "Path is required", false);
            return;
        }

        final String absPath = resolvePath(path);
        final List<String> candidates = buildMediaCandidatesForPath(path, absPath, false);
        if (candidates.isEmpty()) {
            JSONObject fail = new JSONObject();
            fail.put("code", -1);
            fail.put("msg", "No readable path candidate");
            fail.put("path", path);
            if (callback != null) callback.invoke(fail);
            return;
        }

        // Probe candidates on a background thread; results are delivered on the main thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String candidate : candidates) {
                    NvsAVFileInfo avFileInfo = context.getAVFileInfo(candidate);
                    if (avFileInfo == null || avFileInfo.getVideoStreamCount() < 1) {
                        continue;
                    }

                    NvsSize size = avFileInfo.getVideoStreamDimension(0);
                    int rotation = avFileInfo.getVideoStreamRotation(0);
                    int encodedWidth = Math.max(0, size != null ? size.width : 0);
                    int encodedHeight = Math.max(0, size != null ? size.height : 0);
                    // Rotation is accepted both in degrees and as quarter-turn codes 1 and 3; for
                    // example a 1920x1080 stream with rotation 90 is reported as 1080x1920.
                    boolean rotate90 = rotation == 90 || rotation == 270 || rotation == 1 || rotation == 3;
                    int width = rotate90 ? encodedHeight : encodedWidth;
                    int height = rotate90 ? encodedWidth : encodedHeight;
                    // A candidate without a usable size is skipped and the next one is tried.
                    if (width <= 0 || height <= 0) {
                        continue;
                    }

                    final JSONObject result = new JSONObject();
                    result.put("code", 0);
                    result.put("msg", "Success");
                    result.put("width", width);
                    result.put("height", height);
                    result.put("encodedWidth", encodedWidth);
                    result.put("encodedHeight", encodedHeight);
                    result.put("rotation", rotation);
                    result.put("rotate90", rotate90);
                    result.put("candidate", candidate);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) callback.invoke(result);
                        }
                    });
                    return;
                }

                final JSONObject fail = new JSONObject();
                fail.put("code", -1);
                fail.put("msg", "Get video info failed");
                fail.put("candidates", candidates);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) callback.invoke(fail);
                    }
                });
            }
        }).start();
    }

    /**
     * Shared by single and batch appends; it returns a JSON result instead of calling back. It
     * builds path candidates, probes each one for a diagnostic list, then tries to add the clip
     * from each candidate in order until one succeeds. On failure the result carries the
     * candidates, the probe data and the licence state.
     */
    private JSONObject appendClipInternal(JSONObject options, boolean allowOrderedInsert) {
        if (_videoTrack == null) {
            JSONObject fail = new JSONObject();
            fail.put("code", -1);
            fail.put("msg", "Track not created");
            return fail;
        }
        if (_streamingContext == null) {
            JSONObject fail = new JSONObject();
            fail.put("code", -1);
            fail.put("msg", "Context not initialized");
            return fail;
        }
        if (options == null) {
            options = new JSONObject();
        }

        final String path = options.getString("path");
        if (TextUtils.isEmpty(path)) {
            JSONObject fail = new JSONObject();
            fail.put("code", -1);
            fail.put("msg", "Path is required");
            return fail;
        }

        String absPath = resolvePath(path);
        final List<String> candidates = buildMediaCandidatesForPath(path, absPath, true);
        if (candidates.isEmpty()) {
            JSONObject fail = new JSONObject();
            fail.put("code", -1);
            fail.put("msg", "No readable path candidate");
            fail.put("path", path);
            return fail;
        }

        // exists only changes the failure message; it does not affect which candidates are tried.
        boolean exists = false;
        for (String p : candidates) {
            if (!TextUtils.isEmpty(p) && p.startsWith("/")) {
                File f = new File(p);
                if (f.exists()) {
                    exists = true;
                    break;
                }
            }
        }

        JSONArray probeList = new JSONArray();
        for (String p : candidates) {
            JSONObject item = new JSONObject();
            item.put("path", p != null ? p : "");
            if (!TextUtils.isEmpty(p) && p.startsWith("/")) {
                File f = new File(p);
                boolean fileExists = f.exists();
                item.put("exists", fileExists);
                if (fileExists) {
                    item.put("fileSize", f.length());
                }
            }

            StringBuilder probeErr = new StringBuilder();
            // The probe list is only returned on failure; a successful append discards it.
            NvsAVFileInfo avFileInfo = _streamingContext.getAVFileInfoWithError(p, 0, probeErr);
            if (avFileInfo != null) {
                int videoStreamCount = avFileInfo.getVideoStreamCount();
                int audioStreamCount = avFileInfo.getAudioStreamCount();
                item.put("videoStreamCount", videoStreamCount);
                item.put("audioStreamCount", audioStreamCount);
                if (videoStreamCount > 0) {
                    NvsSize size = avFileInfo.getVideoStreamDimension(0);
                    item.put("videoWidth", Math.max(0, size != null ? size.width : 0));
                    item.put("videoHeight", Math.max(0, size != null ? size.height : 0));
                    item.put("videoCodecType", avFileInfo.getVideoStreamCodecType(0));
                    item.put("videoCodecProfile", avFileInfo.getVideoCodecProfile(0));
                    item.put("videoCodecLevel", avFileInfo.getVideoCodecLevel(0));
                    item.put("videoComponentBitCount", avFileInfo.getVideoStreamComponentBitCount(0));
                }
                if (audioStreamCount > 0) {
                    item.put("audioCodecSupported", avFileInfo.getAudioStreamCodecSupport(0));
                }
            } else {
                item.put("error", probeErr.length() > 0 ? probeErr.toString() : "getAVFileInfo returned null");
            }
            probeList.add(item);
        }

        Long trimIn = options.containsKey("trimIn") ? options.getLong("trimIn") : null;
        Long trimOut = options.containsKey("trimOut") ? options.getLong("trimOut") : null;
        // Trimming is used only when both trimIn and trimOut are present and non-negative;
        // otherwise the whole file is added.
        boolean useTrim = trimIn != null && trimOut != null && trimIn >= 0 && trimOut >= 0;
        // "order" is honoured only when allowOrderedInsert is true; a position past the end is
        // clamped to the current clip count.
        int insertOrder = options.containsKey("order") ? asInt(options.get("order"), -1) : -1;
        boolean useOrderedInsert = allowOrderedInsert && insertOrder >= 0;

        NvsVideoClip newClip = null;
        String usedPath = absPath;
        for (String candidate : candidates) {
            if (useOrderedInsert) {
                int orderIndex = Math.min(insertOrder, _videoTrack.getClipCount());
                newClip = useTrim
                        ? _videoTrack.insertClip(candidate, trimIn, trimOut, orderIndex)
                        : _videoTrack.insertClip(candidate, orderIndex);
                // If inserting at the position fails, the same candidate is appended at the end
                // before moving to the next candidate.
                if (newClip == null) {
                    newClip = useTrim
                            ? _videoTrack.appendClip(candidate, trimIn, trimOut)
                            : _videoTrack.appendClip(candidate);
                }
            } else {
                newClip = useTrim
                        ? _videoTrack.appendClip(candidate, trimIn, trimOut)
                        : _videoTrack.appendClip(candidate);
            }
            // _videoClip is overwritten on each attempt, so when every candidate fails it ends up
            // null, which the check below relies on.
            _videoClip = newClip;
            if (_videoClip != null) {
                usedPath = candidate;
                break;
            }
        }

        if (_videoClip == null) {
            JSONObject fail = new JSONObject();
            fail.put("code", -1);
            fail.put("msg", exists ? "Append clip failed" : "Append clip failed (path not found by file system, may be unsupported identifier/path)");
            fail.put("path", usedPath != null ? usedPath : "");
            fail.put("exists", exists);
            fail.put("candidates", candidates);
            fail.put("probe", probeList);
            fail.put("licenseVerified", _sdkLicenseVerified);
            fail.put("licensePath", _sdkLicensePath != null ? _sdkLicensePath : "");
            return fail;
        }

        // Video type 1: image clip
        if (_videoClip.getVideoType() == 1) {
            // Image clips have motion animation turned off; a positive "duration" becomes the
            // clip's trim out point.
            _videoClip.setImageMotionAnimationEnabled(false);
            if (options.containsKey("duration")) {
                long duration = options.getLongValue("duration");
                if (duration > 0) {
                    _videoClip.changeTrimOutPoint(duration, false);
                }
            }
        }

        if (options.containsKey("volume")) {
            float vol = options.getFloatValue("volume");
            // The same gain is used for the left and right channels.
            _videoClip.setVolumeGain(vol, vol);
        }

        // Only clips that were actually added enter the shared list used by LUT and volume
        // updates.
        _videoClips.add(_videoClip);
        JSONObject result = new JSONObject();
        result.put("code", 0);
        result.put("msg", "Success");
        result.put("path", usedPath != null ? usedPath : "");
        return result;
    }

    /**
     * Single append that honours the "order" option.
     */
    @UniJSMethod(uiThread = true)
    public void appendVideoClip(JSONObject options, final UniJSCallback callback) {
        JSONObject result = appendClipInternal(options, true);
        if (callback != null) callback.invoke(result);
    }

    /**
     * Appends clips in list order and stops at the first failure; clips added before it stay on
     * the track. Each item is copied before "order" is removed, so the caller's objects are not
     * changed. The failure result lists the failing index and how many clips were appended.
     */
    @UniJSMethod(uiThread = true)
    public void appendVideoClips(JSONObject options, final UniJSCallback callback) {
        if (options == null) {
            options = new JSONObject();
        }
        JSONArray clips = options.getJSONArray("clips");
        if (clips == null || clips.isEmpty()) {
            invokeCallback(callback, -1, "clips is required", false);
            return;
        }

        JSONArray failed = new JSONArray();
        JSONArray appendedPaths = new JSONArray();
        for (int i = 0; i < clips.size(); i++) {
            Object item = clips.get(i);
            JSONObject clipOptions;
            if (item instanceof JSONObject) {
                clipOptions = new JSONObject();
                clipOptions.putAll((JSONObject) item);
            } else if (item instanceof Map) {
                clipOptions = new JSONObject();
                clipOptions.putAll((Map) item);
            } else {
                JSONObject fail = new JSONObject();
                fail.put("index", i);
                fail.put("msg", "clip must be object");
                failed.add(fail);
                // A non-object item also ends the batch, with its index in the failure list.
                break;
            }

            // Batch append ignores "order"; clips are appended in list order.
            clipOptions.remove("order");

            // allowOrderedInsert is false here as well, so even a copied "order" key would be
            // ignored.
            JSONObject appendResult = appendClipInternal(clipOptions, false);
            int code = asInt(appendResult.get("code"), -1);
            if (code != 0) {
                appendResult.put("index", i);
                failed.add(appendResult);
                break;
            }
            String appendedPath = appendResult.getString("path");
            if (!TextUtils.isEmpty(appendedPath)) {
                appendedPaths.add(appendedPath);
            }
        }

        if (!failed.isEmpty()) {
            JSONObject fail = new JSONObject();
            fail.put("code", -1);
            fail.put("msg", "Append clips failed");
            fail.put("failed", failed);
            fail.put("appendedCount", appendedPaths.size());
            fail.put("totalCount", clips.size());
            if (callback != null) callback.invoke(fail);
            return;
        }

        JSONObject success = new JSONObject();
        success.put("code", 0);
        success.put("msg", "Success");
        success.put("count", clips.size());
        if (callback != null) callback.invoke(success);
    }

    @UniJSMethod(uiThread = true)
    public void playTimeline(JSONObject options, final UniJSCallback callback) {
        if (_streamingContext == null || _timeline == null) {
            invokeCallback(callback, -1, "Context or Timeline not ready", false);
            return;
        }
        // Playback starts from the current playhead rather than from zero, so pause followed by
        // play resumes in place.
        long startPos = _streamingContext.getTimelineCurrentPosition(_timeline);
        _streamingContext.playbackTimeline(_timeline, startPos, -1, 1, true, 0);
        invokeCallback(callback, 0, "Playing", false);
    }

    @UniJSMethod(uiThread = true)
    public void pauseTimeline(JSONObject options, final UniJSCallback callback) {
        if (_streamingContext == null || _timeline == null) {
            invokeCallback(callback, -1, "Context or Timeline not ready", false);
            return;
        }
        // Pausing is a full engine stop; playTimeline later restarts from
        // getTimelineCurrentPosition.
        _streamingContext.stop();
        invokeCallback(callback, 0, "Paused", false);
    }

    @UniJSMethod(uiThread = true)
    public void seekTimeline(JSONObject options, final UniJSCallback callback) {
        if (_streamingContext == null || _timeline == null) {
            invokeCallback(callback, -1, "Context or Timeline not ready", false);
            return;
        }
        long position = 0;
        if (options != null && options.containsKey("position")) {
            position = options.getLongValue("position");
        }
        // Ensure engine is stopped if playing (engine state 3)
        if (_streamingContext.getStreamingEngineState() == NvsStreamingContext.STREAMING_ENGINE_STATE_PLAYBACK) {
            _streamingContext.stop();
        }
        // Position is in timeline microseconds and defaults to 0; playback is stopped first so the
        // seek shows a still frame, with the same seek arguments refreshPreview uses.
        _streamingContext.seekTimeline(_timeline, position, 1, 2);
        invokeCallback(callback, 0, "Seeked", false);
    }

    /**
     * Called off the UI thread; the seek itself is posted to the main thread.
     */
    @UniJSMethod(uiThread = false)
    public void seekTimelinePreview(JSONObject options, final UniJSCallback callback) {
        // Options are read on the calling thread; context and timeline are checked only inside the
        // posted task, since they may change before it runs.
        long position = 0;
        if (options != null && options.containsKey("position")) {
            position = options.getLongValue("position");
        }
        final long pos = position;
        mMainHandler.post(() -> {
            if (_streamingContext == null || _timeline == null) {
                invokeCallback(callback, -1, "Context or Timeline not ready", false);
                return;
            }
            if (_streamingContext.getStreamingEngineState() == NvsStreamingContext.STREAMING_ENGINE_STATE_PLAYBACK) {
                _streamingContext.stop();
            }
            _streamingContext.seekTimeline(_timeline, pos, 1, 2);
            invokeCallback(callback, 0, "Seeked", false);
        });
    }

    /**
     * Duration is in timeline microseconds; without a timeline the answer is code -1 with duration
     * 0.
     */
    @UniJSMethod(uiThread = true)
    public void getTimelineDuration(JSONObject options, final UniJSCallback callback) {
        JSONObject result = new JSONObject();
        if (_timeline == null) {
            result.put("code", -1);
            result.put("duration", 0);
        } else {
            result.put("code", 0);
            result.put("duration", _timeline.getDuration());
        }
        if (callback != null) callback.invoke(result);
    }

    @UniJSMethod(uiThread = true)
    public void getTimelinePosition(JSONObject options, final UniJSCallback callback) {
        JSONObject result = new JSONObject();
        if (_timeline == null || _streamingContext == null) {
            result.put("code", -1);
            result.put("position", 0);
        } else {
            result.put("code", 0);
            result.put("position", _streamingContext.getTimelineCurrentPosition(_timeline));
        }
        if (callback != null) callback.invoke(result);
    }

    /**
     * Answers success without doing anything; live window wiring goes through
     * VeltatixEffectComponent.
     */
    @UniJSMethod(uiThread = true)
    public void attachLiveWindow(JSONObject options, final UniJSCallback callback) {
        invokeCallback(callback, 0, "Handled by Component", false);
    }

    @UniJSMethod(uiThread = true)
    public void detachLiveWindow(JSONObject options, final UniJSCallback callback) {
        invokeCallback(callback, 0, "Handled by Component", false);
    }

    /**
     * Installs a package on a background thread and returns its id. For type 0, a fresh or already
     * installed result is cached under the same path and licence key that the LUT jobs look up, so
     * they skip a second install.
     */
    @UniJSMethod(uiThread = true)
    public void installAssetPackage(JSONObject options, final UniJSCallback callback) {
        if (options == null) options = new JSONObject();
        String path = options.getString("path");
        if (TextUtils.isEmpty(path)) {
            invokeCallback(callback, -1, "Path is required", false);
            return;
        }
        if (_streamingContext == null) {
            invokeCallback(callback, -1, "Context not initialized", false);
            return;
        }

        final String absPath = resolvePath(path);
        // The licence path is resolved as the LUT jobs resolve it (a missing file is dropped), so
        // the package id is cached under the key they look up.
        String absLicensePath = resolvePath(options.getString("licensePath"));
        // A licence path that does not exist on disk is dropped, giving the same null that
        // preparedCaptureLutEntryFromOptions produces.
        final String licensePath = !TextUtils.isEmpty(absLicensePath) && new File(absLicensePath).exists() ? absLicensePath : null;
        // The type option is passed straight through as the asset type.
        final int type = options.containsKey("type") ? options.getIntValue("type") : 0;
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder packageId = new StringBuilder();
                int error = _streamingContext.getAssetPackageManager().installAssetPackage(absPath, licensePath, type, true, packageId);
                final String finalPackageId = packageId.toString();
                // Only type 0 is cached, matching ensureVideoFxPackageId, which also installs with
                // type 0.
                if (type == 0 && (error == NvsAssetPackageManager.ASSET_PACKAGE_MANAGER_ERROR_NO_ERROR
                        || error == NvsAssetPackageManager.ASSET_PACKAGE_MANAGER_ERROR_ALREADY_INSTALLED)) {
                    cacheVideoFxPackageId(absPath, licensePath, finalPackageId);
                }

                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject result = new JSONObject();
                        if (error == NvsAssetPackageManager.ASSET_PACKAGE_MANAGER_ERROR_NO_ERROR
                                || error == NvsAssetPackageManager.ASSET_PACKAGE_MANAGER_ERROR_ALREADY_INSTALLED) {
                            result.put("code", 0);
                            result.put("packageId", finalPackageId);
                            result.put("msg", "Success");
                        } else {
                            result.put("code", -1);
                            result.put("msg", "Install failed: " + error);
                        }
                        if (callback != null) callback.invoke(result);
                    }
                });
            }
        }).start();
    }

    /**
     * Applies one or more LUTs to the edit timeline. On the main thread it first tries the fast
     * path that only changes intensities. Otherwise a background thread resolves and installs each
     * entry, and the main thread applies the prepared list unless a newer applyLut has started
     * meanwhile. An entry with neither a package id nor a usable builtin name is dropped.
     */
    @UniJSMethod(uiThread = true)
    public void applyLut(JSONObject options, final UniJSCallback callback) {
        if (options == null) options = new JSONObject();
        // The number is taken before the fast path, so even a fast update supersedes a slower
        // request still running.
        final int request = ++_lutRequest;
        if (updateTimelineLutIntensitiesFast(options)) {
            JSONObject result = new JSONObject();
            result.put("code", 0);
            result.put("msg", "Success");
            result.put("count", normalizedCaptureLutOptionList(options).size());
            result.put("reused", true);
            result.put("fast", true);
            if (callback != null) callback.invoke(result);
            return;
        }

        final JSONObject safeOptions = options;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (_streamingContext == null) {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            invokeCallback(callback, -1, "Context not initialized", false);
                        }
                    });
                    return;
                }

                final StringBuilder errMsg = new StringBuilder();
                final List<JSONObject> lutEntries = normalizedCaptureLutOptionList(safeOptions);
                final List<JSONObject> preparedLuts = new ArrayList<>();
                for (JSONObject lutOptions : lutEntries) {
                    StringBuilder localErr = new StringBuilder();
                    JSONObject prepared = preparedCaptureLutEntryFromOptions(lutOptions, localErr);
                    // The first entry error stops preparation, and the whole request then fails
                    // without touching the timeline.
                    if (localErr.length() > 0) {
                        errMsg.append(localErr);
                        break;
                    }
                    if (prepared == null) {
                        continue;
                    }
                    String packageId = prepared.getString("packageId");
                    String lutName = prepared.getString("name");
                    // A name counts as a builtin effect only for types other than 1; a type 1
                    // entry needs a package id.
                    boolean hasBuiltinName = !TextUtils.isEmpty(lutName) && asInt(prepared.get("type"), 0) != 1;
                    if (TextUtils.isEmpty(packageId) && !hasBuiltinName) {
                        continue;
                    }
                    preparedLuts.add(prepared);
                }

                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked on the main thread, where _lutRequest is also incremented, so
                        // the comparison sees the latest request.
                        if (request != _lutRequest) {
                            invokeCallback(callback, -1, "Superseded by a later LUT request", false);
                            return;
                        }
                        if (errMsg.length() > 0) {
                            invokeCallback(callback, -1, errMsg.toString(), false);
                            return;
                        }
                        applyPreparedTimelineLuts(preparedLuts, callback);
                    }
                });
            }
        }).start();
    }


    /**
     * Makes the timeline's LUT stack equal the prepared list. An empty list removes every LUT
     * effect from the timeline and each clip. If the existing stack matches in order and identity,
     * only intensities change. Otherwise everything is removed and rebuilt, and if any layer fails
     * to append, all LUT effects are removed again so a request does not leave a partial stack.
     */
    private void applyPreparedTimelineLuts(List<JSONObject> presets, UniJSCallback callback) {
        if (_timeline == null) {
            invokeCallback(callback, -1, "No timeline available", false);
            return;
        }

        if (presets == null || presets.isEmpty()) {
            removeTaggedLutFxFromTimeline();
            List<NvsVideoClip> videoClips = currentVideoClips();
            for (NvsVideoClip clip : videoClips) {
                removeTaggedLutFxFromClip(clip);
            }
            _lutFx = null;
            _lutPackageId = null;
            _lutName = null;

            invokeCallback(callback, 0, "LUT cleared", false);
            return;
        }

        if (updatePreparedTimelineLutsInPlace(presets)) {
            JSONObject data = new JSONObject();
            data.put("code", 0);
            data.put("msg", "Success");
            data.put("count", presets.size());
            data.put("reused", true);
            if (callback != null) {
                callback.invoke(data);
            }
            return;
        }

        removeTaggedLutFxFromTimeline();
        List<NvsVideoClip> videoClips = currentVideoClips();
        for (NvsVideoClip clip : videoClips) {
            removeTaggedLutFxFromClip(clip);
        }
        _lutFx = null;
        _lutPackageId = null;
        _lutName = null;

        // An empty timeline still gets effects with a 1,000,000 microsecond range instead of a
        // zero-length one.
        long timelineDuration = _timeline.getDuration();
        if (timelineDuration <= 0) {
            timelineDuration = 1000000L;
        }

        for (JSONObject preset : presets) {
            NvsFx fx = appendPreparedTimelineLutFx(preset, timelineDuration);
            if (fx == null) {
                removeTaggedLutFxFromTimeline();
                videoClips = currentVideoClips();
                for (NvsVideoClip clip : videoClips) {
                    removeTaggedLutFxFromClip(clip);
                }
                _lutFx = null;
                _lutPackageId = null;
                _lutName = null;
                invokeCallback(callback, -1, "Failed to append FX", false);
                return;
            }

            // The tag is what later removal, lookup and in-place updates search for.
            fx.setAttachment(LUT_FX_TAG_KEY, true);
            applyPreparedTimelineLutParams(fx, preset);
            // Called for every layer, so after the loop the current LUT is the last one appended.
            syncCurrentTimelineLutState(fx, preset);
        }

        JSONObject data = new JSONObject();
        data.put("code", 0);
        data.put("msg", "Success");
        data.put("count", presets.size());
        if (callback != null) {
            callback.invoke(data);
        }
    }

    /**
     * Single-LUT variant: removes all LUT effects, then adds one by package id, else by builtin
     * name, on the timeline, falling back to the current clip. With neither an id nor a name it
     * only clears and answers "LUT cleared".
     */
    private void applyLutInternal(String packageId, String name, float intensity, UniJSCallback callback) {
        if (_timeline == null) {
            invokeCallback(callback, -1, "No timeline available", false);
            return;
        }

        removeTaggedLutFxFromTimeline();
        List<NvsVideoClip> videoClips = currentVideoClips();
        for (NvsVideoClip clip : videoClips) {
            removeTaggedLutFxFromClip(clip);
        }
        _lutFx = null;
        _lutPackageId = null;
        _lutName = null;

        long timelineDuration = _timeline.getDuration();
        if (timelineDuration <= 0) {
            timelineDuration = 1000000L;
        }

        NvsFx fx = null;
        if (!TextUtils.isEmpty(packageId)) {
            fx = _timeline.addPackagedTimelineVideoFx(0, timelineDuration, packageId);
        }
        if (fx == null && !TextUtils.isEmpty(name)) {
            fx = _timeline.addBuiltinTimelineVideoFx(0, timelineDuration, name);
        }
        if (fx == null && _videoClip != null) {
            if (!TextUtils.isEmpty(packageId)) {
                fx = _videoClip.appendPackagedFx(packageId);
            } else if (!TextUtils.isEmpty(name)) {
                fx = _videoClip.appendBuiltinFx(name);
            }
        }

        if (fx != null) {
            fx.setAttachment(LUT_FX_TAG_KEY, true);
            _lutFx = fx;
            if (!TextUtils.isEmpty(packageId)) {
                _lutPackageId = packageId;
                _lutName = null;
            } else {
                _lutName = name;
                _lutPackageId = null;
            }
            // The filter intensity and the "Intensity" parameter both get the value clamped to 0..1.
            float clamped = clamp01(intensity);
            fx.setFilterIntensity(clamped);
            fx.setFloatVal("Intensity", clamped);
            invokeCallback(callback, 0, "Success", false);
            return;
        }

        if (!TextUtils.isEmpty(packageId) || !TextUtils.isEmpty(name)) {
            invokeCallback(callback, -1, "Failed to append FX", false);
            return;
        }
        invokeCallback(callback, 0, "LUT cleared", false);
    }

    /**
     * Edits the current LUT in place. The effect is found again with findCurrentLutFx, a timeline
     * effect is stretched to the current duration when clips were added after it, a new data file
     * is used only if it exists, and intensity is clamped to 0..1. Remaining keys go through
     * applyGenericLutParams before the preview is refreshed.
     */
    @UniJSMethod(uiThread = true)
    public void updateLutParams(JSONObject options, UniJSCallback callback) {
        if (_timeline == null) {
            invokeCallback(callback, -1, "No timeline", false);
            return;
        }
        if (options == null) options = new JSONObject();

        _lutFx = findCurrentLutFx();
        if (_lutFx == null) {
            invokeCallback(callback, -1, "No LUT applied", false);
            return;
        }

        if (_lutFx instanceof NvsTimelineVideoFx) {
            NvsTimelineVideoFx timelineVideoFx = (NvsTimelineVideoFx) _lutFx;
            if (_timeline.getDuration() > 0 && timelineVideoFx.getOutPoint() < _timeline.getDuration()) {
                timelineVideoFx.changeOutPoint(_timeline.getDuration());
            }
        }

        // "path" wins over "Data File Path" when both are given.
        String dataPath = options.getString("path");
        if (TextUtils.isEmpty(dataPath)) {
            dataPath = options.getString("Data File Path");
        }
        if (!TextUtils.isEmpty(dataPath)) {
            String resolved = resolvePath(dataPath);
            if (!TextUtils.isEmpty(resolved) && new File(resolved).exists()) {
                _lutFx.setStringVal("Data File Path", resolved);
            }
        }

        // Lower-case "intensity" wins when both spellings are present.
        if (options.containsKey("intensity") || options.containsKey("Intensity")) {
            float intensity = clamp01(options.containsKey("intensity")
                    ? options.getFloatValue("intensity")
                    : options.getFloatValue("Intensity"));
            _lutFx.setFilterIntensity(intensity);
            _lutFx.setFloatVal("Intensity", intensity);
        }
        if (options.containsKey("speed")) {
            _lutFx.setFloatVal("Speed", options.getFloatValue("speed"));
        }
        if (options.containsKey("size")) {
            _lutFx.setFloatVal("Size", options.getFloatValue("size"));
        }
        if (options.containsKey("Speed")) {
            _lutFx.setFloatVal("Speed", options.getFloatValue("Speed"));
        }
        if (options.containsKey("Size")) {
            _lutFx.setFloatVal("Size", options.getFloatValue("Size"));
        }

        applyGenericLutParams(options, _lutFx);
        refreshPreview();
        invokeCallback(callback, 0, "Success", false);
    }

    /**
     * Called off the UI thread; the work is posted to the main thread. Intensity defaults to 1
     * when absent, and only the current LUT, the last layer, changes.
     */
    @UniJSMethod(uiThread = false)
    public void updateLutIntensity(JSONObject options, UniJSCallback callback) {
        float intensity = 1.0f;
        if (options != null && options.containsKey("intensity")) {
            intensity = options.getFloatValue("intensity");
        }
        final float fIntensity = intensity;
        mMainHandler.post(() -> {
            if (_timeline == null) {
                invokeCallback(callback, -1, "No timeline", false);
                return;
            }
            NvsFx fx = _lutFx;
            if (fx == null) {
                fx = findCurrentLutFx();
                _lutFx = fx;
            }
            if (fx == null) {
                invokeCallback(callback, -1, "No LUT applied", false);
                return;
            }

            // Clamped to 0..1, so 1.3 becomes 1.
            float clamped = Math.max(0f, Math.min(fIntensity, 1f));
            fx.setFilterIntensity(clamped);
            fx.setFloatVal("Intensity", clamped);
            refreshPreview();
            invokeCallback(callback, 0, "Success", false);
        });
    }

    /**
     * Values are clamped on the calling thread, then applied in layer order on the main thread: to
     * the timeline LUTs when their count matches, otherwise to each clip's LUTs, whose counts must
     * all match. Example: [0.4, 1.2] sets layer one to 0.4 and layer two to 1.
     */
    @UniJSMethod(uiThread = false)
    public void updateLutIntensities(JSONObject options, UniJSCallback callback) {
        JSONArray intensitiesJson = options != null ? options.getJSONArray("intensities") : null;
        if (intensitiesJson == null || intensitiesJson.isEmpty()) {
            invokeCallback(callback, -1, "Missing intensities", false);
            return;
        }

        final float[] levels = new float[intensitiesJson.size()];
        for (int i = 0; i < intensitiesJson.size(); i++) {
            levels[i] = Math.max(0f, Math.min(intensitiesJson.getFloatValue(i), 1f));
        }

        mMainHandler.post(() -> {
            if (_timeline == null) {
                invokeCallback(callback, -1, "No timeline", false);
                return;
            }

            List<NvsTimelineVideoFx> timelineLuts = getTaggedTimelineLutFxList();
            if (timelineLuts.size() == levels.length) {
                for (int i = 0; i < levels.length; i++) {
                    timelineLuts.get(i).setFilterIntensity(levels[i]);
                    timelineLuts.get(i).setFloatVal("Intensity", levels[i]);
                }
                _lutFx = timelineLuts.get(timelineLuts.size() - 1);
            } else {
                List<NvsVideoClip> videoClips = currentVideoClips();
                if (videoClips.isEmpty()) {
                    invokeCallback(callback, -1, "No LUT applied", false);
                    return;
                }
                // Clips are updated one by one, so a count mismatch on a later clip is reported
                // after earlier clips have already changed.
                for (NvsVideoClip clip : videoClips) {
                    List<NvsVideoFx> clipLuts = getTaggedClipLutFxList(clip);
                    if (clipLuts.size() != levels.length) {
                        invokeCallback(callback, -1, "LUT count mismatch", false);
                        return;
                    }
                    for (int i = 0; i < levels.length; i++) {
                        clipLuts.get(i).setFilterIntensity(levels[i]);
                        clipLuts.get(i).setFloatVal("Intensity", levels[i]);
                    }
                    _lutFx = clipLuts.get(clipLuts.size() - 1);
                }
            }

            refreshPreview();
            invokeCallback(callback, 0, "Success", false);
        });
    }

    /**
     * Lists the adjustable parameters of a LUT package or builtin effect. "uuid" overrides
     * "packageId", which overrides "name", as the lookup id; with a path the package is installed
     * on a background thread and the installed id wins. The main thread then asks for the
     * package's expression parameters and translations; if none come back and a name was given,
     * the builtin effect description is used instead.
     */
    @UniJSMethod(uiThread = true)
    public void getLutAdjustableParams(JSONObject options, UniJSCallback callback) {
        if (_streamingContext == null) {
            invokeCallback(callback, -1, "Context not initialized", false);
            return;
        }
        if (options == null) options = new JSONObject();

        String name = options.getString("name");
        String path = options.getString("path");
        String uuid = options.getString("uuid");
        String packageId = TextUtils.isEmpty(uuid) ? options.getString("packageId") : uuid;
        int assetType = 0;
        // The same asset type is used for the install and for the parameter lookup; "resourceType"
        // takes priority over "assetType".
        if (options.containsKey("resourceType")) {
            assetType = options.getIntValue("resourceType");
        } else if (options.containsKey("assetType")) {
            assetType = options.getIntValue("assetType");
        }
        final int finalAssetType = assetType;

        new Thread(new Runnable() {
            @Override
            public void run() {
                String resolvedPackageId = !TextUtils.isEmpty(packageId) ? packageId : name;
                if (!TextUtils.isEmpty(path) && _streamingContext != null) {
                    String resolvedPath = resolvePath(path);
                    StringBuilder packageIdBuilder = new StringBuilder();
                    int result = _streamingContext.getAssetPackageManager().installAssetPackage(
                            resolvedPath, null, finalAssetType, true, packageIdBuilder);
                    if ((result == NvsAssetPackageManager.ASSET_PACKAGE_MANAGER_ERROR_NO_ERROR
                            || result == NvsAssetPackageManager.ASSET_PACKAGE_MANAGER_ERROR_ALREADY_INSTALLED)
                            && packageIdBuilder.length() > 0) {
                        resolvedPackageId = packageIdBuilder.toString();
                    }
                }

                String finalResolvedPackageId = resolvedPackageId;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (_streamingContext == null) {
                            invokeCallback(callback, -1, "Context not initialized", false);
                            return;
                        }

                        List<JSONObject> paramList = new ArrayList<>();
                        Hashtable<String, String> translationMap = new Hashtable<>();
                        if (!TextUtils.isEmpty(finalResolvedPackageId)) {
                            NvsAssetPackageManager fxPackageManager = _streamingContext.getAssetPackageManager();
                            List<NvsExpressionParam> params = fxPackageManager.getExpValueList(finalResolvedPackageId, finalAssetType);
                            Hashtable<String, String> translations = fxPackageManager.getTranslationMap(finalResolvedPackageId, finalAssetType);
                            if (translations != null) {
                                for (Object keyObj : translations.keySet()) {
                                    Object valueObj = translations.get(keyObj);
                                    if (keyObj != null && valueObj != null) {
                                        translationMap.put(String.valueOf(keyObj), String.valueOf(valueObj));
                                    }
                                }
                            }
                            if (params != null) {
                                for (NvsExpressionParam param : params) {
                                    JSONObject paramObj = serializeExpressionParam(param, translationMap);
                                    if (paramObj != null) paramList.add(paramObj);
                                }
                            }
                        }

                        if (paramList.isEmpty() && !TextUtils.isEmpty(name)) {
                            NvsFxDescription fxDesc = _streamingContext.getVideoFxDescription(name);
                            if (fxDesc != null) {
                                List<NvsFxDescription.ParamInfoObject> infoList = fxDesc.getAllParamsInfo();
                                // File and licence path parameters are never offered for editing.
                                Set<String> filtered = new HashSet<>(Arrays.asList("Data File Path", "Data File Path 2", "Resource Dir", "Lic Path"));
                                if (infoList != null) {
                                    for (NvsFxDescription.ParamInfoObject info : infoList) {
                                        String paramId = info.getString("paramName");
                                        String type = info.getString("paramType");
                                        if (TextUtils.isEmpty(paramId) || TextUtils.isEmpty(type) || filtered.contains(paramId)) continue;
                                        // For the builtin "Lut" effect only Intensity is offered.
                                        if ("Lut".equals(name) && !"Intensity".equals(paramId)) continue;

                                        JSONObject paramObj = new JSONObject();
                                        paramObj.put("name", paramId);
                                        paramObj.put("label", paramId);
                                        paramObj.put("type", type.toLowerCase(Locale.US));
                                        // Description types arrive as upper-case strings and are
                                        // lower-cased in the output; only FLOAT, INT, BOOL and
                                        // MENU get defaults, and only FLOAT and INT get ranges.
                                        if ("FLOAT".equals(type)) {
                                            paramObj.put("defaultValue", Double.valueOf(info.getFloat("floatDefVal")));
                                            paramObj.put("min", Double.valueOf(info.getFloat("floatMinVal")));
                                            paramObj.put("max", Double.valueOf(info.getFloat("floatMaxVal")));
                                        } else if ("INT".equals(type)) {
                                            paramObj.put("defaultValue", info.getInteger("intDefVal"));
                                            paramObj.put("min", info.getInteger("intMinVal"));
                                            paramObj.put("max", info.getInteger("intMaxVal"));
                                        } else if ("BOOL".equals(type)) {
                                            paramObj.put("defaultValue", info.getBoolean("boolDefVal"));
                                        } else if ("MENU".equals(type)) {
                                            paramObj.put("defaultValue", info.getInteger("menuDefVal"));
                                            paramObj.put("options", info.getObject("menuArray"));
                                        }
                                        paramList.add(paramObj);
                                    }
                                }
                            }
                        }

                        JSONObject data = new JSONObject();
                        data.put("code", 0);
                        data.put("params", paramList);
                        data.put("translations", translationMap);
                        data.put("packageId", finalResolvedPackageId != null ? finalResolvedPackageId : "");
                        if (callback != null) {
                            callback.invoke(data);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Maps a UI adjustment name to a builtin effect and parameter, finds or creates one
     * timeline-wide instance of that effect, sets the value and refreshes the preview. The seven
     * basic names go to BasicImageAdjust unchanged, and unknown names also go there under their
     * own id.
     */
    @UniJSMethod(uiThread = true)
    public void updateColorAdjustment(JSONObject options, UniJSCallback callback) {
        if (_timeline == null) {
            invokeCallback(callback, -1, "No timeline selected", false);
            return;
        }
        if (options == null) options = new JSONObject();

        String param = options.getString("paramName");
        if (TextUtils.isEmpty(param) || !options.containsKey("value")) {
            invokeCallback(callback, -1, "Missing params", false);
            return;
        }

        float value = options.getFloatValue("value");
        String fxName = "BasicImageAdjust";
        String paramId = param;

        if (!Arrays.asList("Brightness", "Contrast", "Saturation", "Exposure", "Highlight", "Shadow", "Vibrance").contains(param)) {
            if ("BlackPoint".equals(param)) {
                paramId = "Blackpoint";
            } else if ("Temperature".equals(param) || "Tint".equals(param)) {
                fxName = "Tint";
                paramId = param;
            } else if ("Fade".equals(param)) {
                fxName = "CC Basic";
                paramId = "Master Offset Master";
                // Fade is applied at half strength with negatives dropped, so 0.6 sets 0.3 and
                // -0.4 sets 0.
                if (value < 0f) value = 0f;
                value *= 0.5f;
            } else if ("Vignette".equals(param)) {
                fxName = "Vignette";
                paramId = "Degree";
            } else if ("Sharpen".equals(param)) {
                fxName = "Sharpen";
                paramId = "Amount";
            } else if ("Grain".equals(param) || "Grain Strength".equals(param)) {
                fxName = "Noise";
                paramId = "Intensity";
            } else if ("Grain Density".equals(param)) {
                fxName = "Noise";
                paramId = "Density";
            } else if ("Grain Mono".equals(param)) {
                fxName = "Noise";
                paramId = "Grayscale";
            } else if ("Definition".equals(param)) {
                fxName = "Definition";
                paramId = "Intensity";
            } else {
                paramId = param;
            }
        }

        NvsTimelineVideoFx targetFx = findOrCreateTimelineBuiltinFx(fxName);
        if (targetFx == null) {
            invokeCallback(callback, -1, "Failed to create FX: " + fxName, false);
            return;
        }
        // These switches are set on every call, not only when the effect is created.
        if ("BasicImageAdjust".equals(fxName)) {
            targetFx.setBooleanVal("Video Mode", true);
        } else if ("CC Basic".equals(fxName)) {
            targetFx.setBooleanVal("Is Process Other Tones", true);
        }

        // Grain Mono is a boolean parameter: values above 0.5 turn it on.
        if ("Grayscale".equals(paramId)) {
            targetFx.setBooleanVal(paramId, value > 0.5f);
        } else {
            targetFx.setFloatVal(paramId, value);
        }

        refreshPreview();
        invokeCallback(callback, 0, "Success", false);
    }

    /**
     * Stops the engine, removes the timeline and clears the shared timeline state, then answers
     * any compile in progress with "Canceled" before dropping its callback.
     */
    @UniJSMethod(uiThread = true)
    public void destroyTimeline(JSONObject options, UniJSCallback callback) {
        if (mIsCompiling) {
            Log.d(TAG, "destroyTimeline while compiling, mark compile canceled");
        }
        if (_streamingContext != null && _timeline != null) {
            _streamingContext.stop();
            _streamingContext.removeTimeline(_timeline);
        }
        resetTimelineState();

        synchronized (mCompileLock) {
            // The compile callback is answered here; once the fields are cleared,
            // postCompileResult finds no callback for that compile and only resets state.
            if (mIsCompiling && mCompileCallback != null) {
                JSONObject data = new JSONObject();
                data.put("code", -1);
                data.put("msg", "Canceled");
                mCompileCallback.invoke(data);
            }
            mCompileCallback = null;
            mCompileOutputPath = null;
            mIsCompiling = false;
        }
        invokeCallback(callback, 0, "Timeline destroyed", false);
    }

    /**
     * Applies one gain to both channels of every clip in the shared list, falling back to
     * _videoClip when the list is empty; it fails only when no clip exists at all.
     */
    @UniJSMethod(uiThread = true)
    public void setVolume(JSONObject options, UniJSCallback callback) {
        if (options == null) options = new JSONObject();
        if (!options.containsKey("volume")) {
            invokeCallback(callback, -1, "Volume param missing", false);
            return;
        }

        float volume = options.getFloatValue("volume");
        boolean applied = false;
        List<NvsVideoClip> videoClips = currentVideoClips();
        for (NvsVideoClip clip : videoClips) {
            if (clip != null) {
                clip.setVolumeGain(volume, volume);
                applied = true;
            }
        }
        if (!applied && _videoClip != null) {
            _videoClip.setVolumeGain(volume, volume);
            applied = true;
        }
        if (!applied) {
            invokeCallback(callback, -1, "No clip selected", false);
            return;
        }
        invokeCallback(callback, 0, "Success", false);
    }

    // ===== 美摄 JS API 封装（供 uni-app / DCloud 页面调用） =====
    // 通过 io.dcloud.feature.uniapp.annotation.UniJSMethod 导出方法供 js 调用。

    // 合成视频，参数：outputPath, resolutionGrade, bitrateGrade, targetResolution, targetBitrateMbps, targetBitrate, startTimeUs, endTimeUs, useBuddyFrame
    /*
       resolutionGrade: 用户传入的分辨率等级，默认 3
       bitrateGrade: 0-2，默认 2
     * targetResolution: optional target short edge in pixels; 0 / absent = no custom height
     * targetBitrateMbps: optional bitrate in Mbps; used only when >0 and targetBitrate is not >0
     * targetBitrate: optional target bitrate in bps; valid only when >0, takes priority over targetBitrateMbps
    */

    @UniJSMethod(uiThread = true)
    public void exportVideo(JSONObject params, UniJSCallback callback) {
        // Compiles the timeline to a file. One compile runs at a time per module instance;
        // progress goes out through keep-alive callbacks and the final result through a normal
        // one. Every early return after the compile fields are set resets them, so a failed start
        // does not block the next export.
        if (_streamingContext == null || _timeline == null) {
            invokeCallback(callback, -1, "Context or Timeline not ready", false);
            return;
        }

        synchronized (mCompileLock) {
            if (mIsCompiling) {
                invokeCallback(callback, -2, "Compile already in progress", false);
                return;
            }
        }

        if (params == null) {
            params = new JSONObject();
        }

        String outputPath = params.getString("outputPath");
        if (TextUtils.isEmpty(outputPath)) {
            invokeCallback(callback, -1, "Output path is required", false);
            return;
        }

        // Resolve the output path
        String resolvedPath = resolvePath(outputPath);

        synchronized (mCompileLock) {
            mCompileOutputPath = resolvedPath;
            mCompileCallback = callback;
            mIsCompiling = true;
            mLastCompileProgress = -1;
        }

        int resolutionGrade = resolutionGradeFromUserValue(
                params.containsKey("resolutionGrade") ? params.getIntValue("resolutionGrade") : 3);
        // The bitrate grade is folded into 0..2: zero or negative gives 0, 1 stays, and 2 or more
        // gives 2.
        int bitrateGrade = params.containsKey("bitrateGrade") ? params.getIntValue("bitrateGrade") : 2;
        if (bitrateGrade <= 0) {
            bitrateGrade = 0;
        } else if (bitrateGrade == 1) {
            bitrateGrade = 1;
        } else {
            bitrateGrade = 2;
        }
        int targetResolution = params.containsKey("targetResolution") ? params.getIntValue("targetResolution") : 0;
        int targetBitrateRaw = params.containsKey("targetBitrate") ? params.getIntValue("targetBitrate") : 0;
        double targetBitrateMbps = params.containsKey("targetBitrateMbps")
                ? params.getDoubleValue("targetBitrateMbps")
                : 0.0;
        // targetBitrate in bps wins; the Mbps value is converted only when targetBitrate is absent
        // or not positive, e.g. 8.5 Mbps becomes 8,500,000.
        int targetBitrate = targetBitrateRaw;
        if (targetBitrate <= 0 && targetBitrateMbps > 0) {
            targetBitrate = (int) Math.round(targetBitrateMbps * 1000d * 1000d);
        }

        NvsVideoResolution videoRes = _timeline.getVideoRes();
        int timelineWidth = videoRes != null ? Math.max(1, videoRes.imageWidth) : 1;
        int timelineHeight = videoRes != null ? Math.max(1, videoRes.imageHeight) : 1;

        int customCompileHeight = 0;
        if (targetResolution > 0) {
            // A positive target short edge always yields a height of at least 16, so the grade is
            // switched to the custom grade.
            customCompileHeight = customCompileHeightForTargetShortEdge(targetResolution, videoRes);
            if (customCompileHeight > 0) {
                // custom compile height grade
                resolutionGrade = NvsStreamingContext.COMPILE_VIDEO_RESOLUTION_GRADE_CUSTOM;
            }
        }

        int timelineLongEdge = Math.max(timelineWidth, timelineHeight);
        int expectedCompileHeight = customCompileHeight > 0
                ? customCompileHeight
                : defaultCompileHeightForResolutionGrade(resolutionGrade);
        // The ignore-size flag is set when the expected output height exceeds the timeline's long
        // edge, e.g. 2160 for grade 4 on a 1080x1920 timeline.
        boolean needIgnoreTimelineSize = expectedCompileHeight > timelineLongEdge;
        boolean useBuddyFrame = asBoolean(params.get("useBuddyFrame"), false);
        int compileFlags = 0;
        if (needIgnoreTimelineSize) {
            compileFlags |= NvsStreamingContext.COMPILE_FLAG_IGNORE_TIMELINE_VIDEO_SIZE;
        }
        if (useBuddyFrame) {
            compileFlags |= 0x2020;
        }

        // Configurations are created only when a bitrate is set; otherwise the compile call
        // without them is used.
        Hashtable<String, Object> configs = null;
        if (targetBitrate > 0) {
            // 目标码率（bps），通过 compileTimeline 的配置参数下发，只写键 bitrate
            configs = new Hashtable<>();
            configs.put("bitrate", targetBitrate);
        }

        Log.d(TAG, "Export config: timeline=" + timelineWidth + "x" + timelineHeight
                + " resGrade=" + resolutionGrade
                + " customHeight=" + customCompileHeight
                + " expectedHeight=" + expectedCompileHeight
                + " needIgnoreTimelineSize=" + needIgnoreTimelineSize
                + " useBuddyFrame=" + useBuddyFrame
                + " compileFlags=" + compileFlags
                + " bitrateGrade=" + bitrateGrade
                + " targetShortEdge=" + targetResolution
                + " targetBitrate=" + targetBitrate + "bps"
                + " duration=" + _timeline.getDuration()
                + " compileConfig=" + configs);

        // Compile range in timeline microseconds
        long startTime = 0;
        // The compile range defaults to the whole timeline; an endTimeUs past the end is capped to
        // the duration and a negative start becomes 0.
        long endTime = _timeline.getDuration();
        if (endTime <= 0) {
            invokeCallback(callback, -1, "Timeline duration is 0", false);
            synchronized (mCompileLock) {
                mCompileCallback = null;
                mCompileOutputPath = null;
                mIsCompiling = false;
            }
            return;
        }

        if (params.containsKey("startTimeUs")) {
            startTime = Math.max(0, params.getLongValue("startTimeUs"));
        }
        if (params.containsKey("endTimeUs")) {
            endTime = Math.min(endTime, params.getLongValue("endTimeUs"));
        }
        if (endTime <= startTime) {
            invokeCallback(callback, -1, "Invalid compile range", false);
            synchronized (mCompileLock) {
                mCompileCallback = null;
                mCompileOutputPath = null;
                mIsCompiling = false;
            }
            return;
        }

        // Ensure output directory exists
        File outputFile = new File(resolvedPath);
        // The parent folder is created and any existing output file deleted before compiling.
        File parentFile = outputFile.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs();
        }

        // Delete existing file
        if (outputFile.exists()) {
            outputFile.delete();
        }

        // Playback is stopped and earlier compile configurations and custom height are reset, so a
        // previous export's settings do not carry over.
        _streamingContext.stop();
        _streamingContext.setCompileConfigurations(null);
        if (customCompileHeight > 0) {
            _streamingContext.setCustomCompileVideoHeight(customCompileHeight);
        } else {
            _streamingContext.setCustomCompileVideoHeight(0);
        }

        // Setup compile callback
        _streamingContext.setCompileCallback(new NvsStreamingContext.CompileCallback() {
            // Three callback interfaces may each report the end of one compile; postCompileResult
            // clears the callback after answering, so later reports find none and only reset
            // state.
            @Override
            public void onCompileProgress(NvsTimeline timeline, int progress) {
                postCompileProgress(progress);
            }

            @Override
            public void onCompileFailed(NvsTimeline timeline) {
                postCompileResult(false, "Compile failed");
            }

            @Override
            public void onCompileFinished(NvsTimeline timeline) {
            }
        });
        _streamingContext.setCompileCallback2(new NvsStreamingContext.CompileCallback2() {
            @Override
            public void onCompileCompleted(NvsTimeline timeline, boolean canceled) {
                if (canceled) {
                    postCompileResult(false, "Canceled");
                } else {
                    postCompileResult(true, null);
                }
            }
        });

        _streamingContext.setCompileCallback3(new NvsStreamingContext.CompileCallback3() {
            @Override
            public void onCompileCompleted(NvsTimeline timeline, boolean isHardwareEncoding, int errorType, String errorMessage, int flags) {
                Log.d(TAG, "Compile completed(detail): hardware=" + isHardwareEncoding
                        + " errorType=" + errorType
                        + " error=" + errorMessage
                        + " flags=" + flags);
                // The detailed callback separates success, cancellation and errors, and passes the
                // SDK's error text on when there is one.
                if (errorType == NvsStreamingContext.COMPILE_ERROR_NONE) {
                    postCompileResult(true, null);
                } else if (errorType == NvsStreamingContext.COMPILE_ERROR_CANCELED) {
                    postCompileResult(false, "Canceled");
                } else {
                    String message = TextUtils.isEmpty(errorMessage)
                            ? ("Compile failed (" + errorType + ")")
                            : ("Compile failed (" + errorType + "): " + errorMessage);
                    postCompileResult(false, message);
                }
            }
        });

        // if target bitrate is provided, use the overload with compile configurations
        boolean started;
        if (configs != null && !configs.isEmpty()) {
            started = _streamingContext.compileTimeline(
                _timeline,
                startTime,
                endTime,
                resolvedPath,
                resolutionGrade,
                bitrateGrade,
                configs,
                compileFlags
            );
        } else {
            started = _streamingContext.compileTimeline(
                _timeline,
                startTime,
                endTime,
                resolvedPath,
                resolutionGrade,
                bitrateGrade,
                compileFlags
            );
        }

        // A compile that did not start is answered directly and its state cleared, so a new export
        // can begin.
        if (!started) {
            invokeCallback(callback, -1, "Failed to start compile", false);
            synchronized (mCompileLock) {
                mCompileCallback = null;
                mCompileOutputPath = null;
                mIsCompiling = false;
                mLastCompileProgress = -1;
            }
        }
    }

    // 导出时间点图片，参数：outputPath, proxyScale, format, quality
    @UniJSMethod(uiThread = true)
    public void exportImage(JSONObject params, UniJSCallback callback) {
        // Grabs the frame at the current playhead, scaled by 1/proxyScale, and writes it on a
        // background thread. A missing or non-positive proxyScale means full size; with no
        // outputPath a timestamped PNG in the cache directory is used.
        if (_streamingContext == null || _timeline == null) {
            invokeCallback(callback, -1, "Context or Timeline not ready", false);
            return;
        }

        if (params == null) {
            params = new JSONObject();
        }

        String outputPath = params.getString("outputPath");

        // Use current timeline playhead position
        long timestamp = _streamingContext.getTimelineCurrentPosition(_timeline);

        int proxyScale = Math.max(1, params.getIntValue("proxyScale"));
        NvsRational resizeRatio = new NvsRational(1, proxyScale);

        Bitmap bitmap = _streamingContext.grabImageFromTimeline(
            _timeline,
            timestamp,
            resizeRatio,
            256
        );
        // If the four-argument grab returns null, the three-argument overload is tried.
        if (bitmap == null) {
            bitmap = _streamingContext.grabImageFromTimeline(_timeline, timestamp, resizeRatio);
        }

        if (bitmap == null) {
            invokeCallback(callback, -1, "Failed to grab image", false);
            return;
        }

        // Prepare output file
        String finalOutputPath;
        if (TextUtils.isEmpty(outputPath)) {
            Context context = getContext();
            File outputDir = context != null ? context.getCacheDir() : new File("/sdcard");
            finalOutputPath = new File(outputDir, "export_" + System.currentTimeMillis() + ".png").getAbsolutePath();
        } else {
            finalOutputPath = resolvePath(outputPath);
        }

        File outputFile = new File(finalOutputPath);
        File parentFile = outputFile.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs();
        }

        // Determine format
        String formatStr = params.getString("format");
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        // Only "jpg" or "jpeg" choose JPEG; the file name is not inspected, so a ".jpg" path
        // without a format is still written as PNG.
        if ("jpg".equalsIgnoreCase(formatStr) || "jpeg".equalsIgnoreCase(formatStr)) {
            format = Bitmap.CompressFormat.JPEG;
        }

        // Quality
        int quality = params.getIntValue("quality");
        // Quality 0 or absent means 100, and values above 100 are capped; Android's PNG encoder
        // ignores quality.
        if (quality <= 0) {
            quality = 100;
        }
        quality = Math.min(100, quality);

        final Bitmap finalBitmap = bitmap;
        final Bitmap.CompressFormat finalFormat = format;
        final int finalQuality = quality;

        // The write happens off the main thread; invokeCallback and invokeJsonCallback post the
        // answer back to the main looper.
        new Thread(() -> {
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                boolean success = finalBitmap.compress(finalFormat, finalQuality, fos);
                fos.flush();

                if (!success) {
                    invokeCallback(callback, -1, "Failed to save image file", false);
                    return;
                }

                JSONObject result = new JSONObject();
                result.put("code", 0);
                result.put("msg", "Success");
                result.put("path", finalOutputPath);
                invokeJsonCallback(callback, result, false);
            } catch (IOException e) {
                invokeCallback(callback, -1, "Failed to save image file", false);
            }
        }, "VeltatixExportImage").start();
    }

    // ========== Streaming Capture (CaptureDevice / CaptureSession) ==========

    private void registerCaptureCallbacks() {
        // Installs the device, recording-started and duration callbacks on the shared context.
        // They call methods of this module instance, so recording results reach the module that
        // last called initSdk. Both caps-ready and preview-started re-sync the current device
        // index, reapply a requested stabilization mode and retry a pending zoom.
        if (_streamingContext == null) return;
        _streamingContext.setCaptureDeviceCallback(new NvsStreamingContext.CaptureDeviceCallback() {
            @Override
            public void onCaptureDeviceCapsReady(int device) {
                if (_streamingContext == null) return;
                if (device != _currentCaptureDeviceIndex) {
                    Log.d(TAG, "capture caps ready on actual device=" + device + ", previousCurrentDevice=" + _currentCaptureDeviceIndex);
                }
                // The device the SDK reports replaces the stored index, so later calls act on the
                // device actually running.
                _currentCaptureDeviceIndex = normalizeCaptureDeviceIndex(device);
                NvsStreamingContext.CaptureDeviceCapability cap = _streamingContext.getCaptureDeviceCapability(device);
                boolean supportStab = cap != null && cap.supportVideoStabilization;
                Log.d(TAG, "onCaptureDeviceCapsReady device=" + device
                        + ", type=" + stringFromCameraDeviceType(_streamingContext.getCaptureDeviceType(device))
                        + ", supportVideoStabilization=" + supportStab
                        + ", requestedStabilization=" + _requestedStabilization
                        + ", currentStabilization=" + _currentStabilization);
                // The comparison uses the raw device; if it was out of range and normalized to 0,
                // stabilization is not reapplied.
                if (device == _currentCaptureDeviceIndex && _requestedStabilization != 0) {
                    applyRequestedCaptureStabilization(_requestedStabilization, "caps ready");
                }
                applyPendingCaptureZoomIfNeeded(device, "caps ready");
            }

            @Override public void onCaptureDevicePreviewResolutionReady(int device) {}

            @Override
            public void onCaptureDevicePreviewStarted(int device) {
                if (_streamingContext == null) return;
                if (device != _currentCaptureDeviceIndex) {
                    Log.d(TAG, "capture preview started on actual device=" + device + ", previousCurrentDevice=" + _currentCaptureDeviceIndex);
                }
                _currentCaptureDeviceIndex = normalizeCaptureDeviceIndex(device);
                Log.d(TAG, "onCaptureDevicePreviewStarted device=" + device
                        + ", requestedStabilization=" + _requestedStabilization
                        + ", currentStabilization=" + _currentStabilization);
                if (device == _currentCaptureDeviceIndex && _requestedStabilization != 0) {
                    applyRequestedCaptureStabilization(_requestedStabilization, "preview started");
                }
                applyPendingCaptureZoomIfNeeded(device, "preview started");
            }

            @Override public void onCaptureDeviceStopped(int device) {}

            @Override
            public void onCaptureDeviceError(int device, int errorCode) {
                Log.e(TAG, "Capture device error: device=" + device + " err=" + errorCode);
            }

            @Override
            public void onCaptureDeviceAutoFocusComplete(int device, boolean success) {}

            @Override
            public void onCaptureRecordingFinished(int device) {
                Log.d(TAG, "Capture recording finished: device=" + device + " path=" + mRecordOutputPath);
                finishCaptureRecordingOnMain(0, "Success");
            }

            @Override
            public void onCaptureRecordingError(int device) {
                Log.e(TAG, "Capture recording error: device=" + device);
                finishCaptureRecordingOnMain(-1, "Recording error");
            }
        });

        _streamingContext.setCaptureRecordingStartedCallback(new NvsStreamingContext.CaptureRecordingStartedCallback() {
            @Override
            public void onCaptureRecordingStarted(int device) {
                Log.d(TAG, "Capture recording started: device=" + device);
            }
        });

        _streamingContext.setCaptureRecordingDurationCallback(new NvsStreamingContext.CaptureRecordingDurationCallback() {
            @Override
            public void onCaptureRecordingDuration(int device, long duration) {
                mRecordDurationUs = duration;
            }
        });
    }
    /**
     * Runs directly when already on the main thread and posts otherwise, so the recording callback
     * and fields are handled on the main looper.
     */
    private void finishCaptureRecordingOnMain(int errorType, String errorMessage) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            finishCaptureRecordingWithCode(errorType, errorMessage);
        } else {
            mMainHandler.post(() -> finishCaptureRecordingWithCode(errorType, errorMessage));
        }
    }

    /**
     * Copies the callback, path and duration, clears the recording state, then answers once.
     * Because the state is cleared first, a second finish event, such as the stop fallback timer,
     * finds no callback and sends nothing. Example: 1,234,567 microseconds gives durationMs 1235.
     */
    private void finishCaptureRecordingWithCode(int errorType, String errorMessage) {
        UniJSCallback callback = mRecordFinishCallback;
        String outputPath = mRecordOutputPath != null ? mRecordOutputPath : "";
        long durationMs = mRecordDurationUs > 0 ? Math.round(mRecordDurationUs / 1000.0) : 0;

        mIsRecording = false;
        mRecordFinishCallback = null;
        mRecordOutputPath = null;
        mRecordDurationUs = 0;

        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("code", errorType);
            result.put("msg", errorMessage != null ? errorMessage : (errorType == 0 ? "Success" : "Recording error"));
            result.put("path", outputPath);
            result.put("event", errorType == 0 ? "finished" : "error");
            result.put("nativeFinishedAtMs", System.currentTimeMillis());
            if (durationMs > 0) {
                result.put("durationMs", durationMs);
            }
            callback.invoke(result);
        }
    }

    /**
     * An exception from the device count query reads as zero devices, and a negative count is
     * raised to 0.
     */
    private int getCaptureDeviceCountSafe() {
        if (_streamingContext == null) return 0;
        try {
            return Math.max(0, _streamingContext.getCaptureDeviceCount());
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Out-of-range indices, -1 included, fall back to device 0; with no devices the answer is also
     * 0.
     */
    private int normalizeCaptureDeviceIndex(int requestedIndex) {
        int count = getCaptureDeviceCountSafe();
        if (count <= 0) {
            return 0;
        }
        if (requestedIndex >= 0 && requestedIndex < count) {
            return requestedIndex;
        }
        return 0;
    }

    /**
     * Defaults to back-facing when the SDK has no devices or the query throws.
     */
    private boolean isBackFacingDevice(int index) {
        int count = getCaptureDeviceCountSafe();
        if (_streamingContext == null || count <= 0) {
            // Default to back-facing when no capture device is available yet.
            return true;
        }
        int safeIndex = normalizeCaptureDeviceIndex(index);
        try {
            return _streamingContext.isCaptureDeviceBackFacing(safeIndex);
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Maps resolution names to grades 0 to 4, from 360p to 4K; a missing or unknown value gives 4
     * when the flag is true and 3 otherwise. startCapturePreview passes its 4K request as the
     * flag.
     */
    private int resolveCaptureResolutionGrade(String resolutionValue, boolean isBackDevice) {
        String normalized = resolutionValue == null ? "" : resolutionValue.trim().toLowerCase(Locale.US);
        if ("4k".equals(normalized) || "2160p".equals(normalized) || "uhd".equals(normalized)) {
            return 4;
        }
        if ("1080p".equals(normalized) || "fhd".equals(normalized)) {
            return 3;
        }
        if ("720p".equals(normalized) || "hd".equals(normalized)) {
            return 2;
        }
        if ("480p".equals(normalized) || "sd".equals(normalized)) {
            return 1;
        }
        if ("360p".equals(normalized)) {
            return 0;
        }
        return isBackDevice ? 4 : 3;
    }

    /**
     * Spaces are removed first, so "4 : 3" matches "4:3".
     */
    private NvsRational resolveCaptureAspectRatio(String aspectRatioValue) {
        String normalized = aspectRatioValue == null ? "" : aspectRatioValue.replace(" ", "");
        if ("3:4".equals(normalized)) {
            return new NvsRational(3, 4);
        }
        if ("4:3".equals(normalized)) {
            return new NvsRational(4, 3);
        }
        if ("1:1".equals(normalized)) {
            return new NvsRational(1, 1);
        }
        if ("16:9".equals(normalized)) {
            return new NvsRational(16, 9);
        }
        // "9:16" and any other unknown value fall back to portrait.
        return new NvsRational(9, 16);
    }

    /**
     * Names for the SDK device type codes, as sent to JavaScript and written to logs.
     */
    private String stringFromCameraDeviceType(int type) {
        switch (type) {
            case 1:
                return "wide";
            case 2:
                return "telephoto";
            case 3:
                return "truedepth";
            case 4:
                return "wide_tele";
            case 5:
                return "ultrawide";
            case 6:
                return "special";
            default:
                return "unknown";
        }
    }

    /**
     * With preferred types, they are tried in order and the first device with the wanted facing
     * and that type wins; if none matches the result is -1 with no fallback to other devices.
     * Without types the first device with the wanted facing is returned.
     */
    private int findCaptureDeviceIndexBackFacing(boolean wantBack, int[] preferredTypes) {
        if (_streamingContext == null) {
            return -1;
        }
        int count = getCaptureDeviceCountSafe();
        if (preferredTypes != null && preferredTypes.length > 0) {
            for (int preferredType : preferredTypes) {
                for (int i = 0; i < count; i++) {
                    if (_streamingContext.isCaptureDeviceBackFacing(i) == wantBack
                            && _streamingContext.getCaptureDeviceType(i) == preferredType) {
                        return i;
                    }
                }
            }
            return -1;
        }
        for (int i = 0; i < count; i++) {
            if (_streamingContext.isCaptureDeviceBackFacing(i) == wantBack) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scans Camera2 once per module instance and keeps the result, whether the scan succeeded or
     * not.
     */
    private NativeUltraWideInfo getNativeUltraWideInfo() {
        if (mNativeUltraWideInfo == null || !mNativeUltraWideInfo.scanned) {
            mNativeUltraWideInfo = detectNativeUltraWideInfo();
        }
        return mNativeUltraWideInfo;
    }

    /**
     * True only when the Camera2 scan found an ultra-wide signal.
     */
    private boolean hasNativeUltraWideBackCamera() {
        NativeUltraWideInfo info = getNativeUltraWideInfo();
        return info != null && info.detected;
    }

    /**
     * One Camera2 back camera, logical or physical, as measured for the ultra-wide choice; its
     * field-of-view values stay 0 when the sensor size is unknown.
     */
    private static class NativeBackCameraCandidate {
        String cameraId = "";
        String logicalCameraId = "";
        boolean physicalCamera;
        boolean logicalMultiCamera;
        float minFocalLength = 0f;
        float maxFocalLength = 0f;
        float horizontalFov = 0f;
        float verticalFov = 0f;
        float diagonalFov = 0f;
        float minZoomRatio = 1f;
        float maxZoomRatio = 1f;
        String focalLengths = "";
        String sensorSize = "";

        /**
         * A lower zoom bound under 0.99 counts, so a reported 0.995 is still treated as 1x.
         */
        boolean supportsBelowOneZoom() {
            return minZoomRatio > 0f && minZoomRatio < 0.99f;
        }
    }

    /**
     * Looks through Camera2 for a back lens wider than the main one, independently of the SDK's
     * device list. Back cameras and the physical cameras behind logical back cameras become
     * candidates; the best one is then tested three ways: a zoom ratio below 1, a wide field of
     * view with a focal ratio of at least 1.3, or a short focal length with a ratio of at least
     * 1.55. Errors are caught and written to reason, so a result is always returned.
     */
    private NativeUltraWideInfo detectNativeUltraWideInfo() {
        NativeUltraWideInfo info = new NativeUltraWideInfo();
        info.scanned = true;

        Context context = getContext();
        if (context == null) {
            info.reason = "context=null";
            return info;
        }
        Object serviceObj = context.getSystemService(Context.CAMERA_SERVICE);
        if (!(serviceObj instanceof CameraManager)) {
            info.reason = "cameraManager=null";
            return info;
        }

        CameraManager cameraManager = (CameraManager) serviceObj;
        ArrayList<NativeBackCameraCandidate> candidates = new ArrayList<>();
        Set<String> scannedKeys = new HashSet<>();
        StringBuilder inventory = new StringBuilder();
        try {
            String[] cameraIds = cameraManager.getCameraIdList();
            Log.d(TAG, "detectNativeUltraWideInfo: API=" + Build.VERSION.SDK_INT
                    + ", cameraIds=" + Arrays.toString(cameraIds));
            for (String cameraId : cameraIds) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                boolean isBack = lensFacing != null && lensFacing.intValue() == CameraCharacteristics.LENS_FACING_BACK;
                boolean isFront = lensFacing != null && lensFacing.intValue() == CameraCharacteristics.LENS_FACING_FRONT;
                float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
                // The zoom ratio range is only available from API 30; below that it is null and
                // the zoom test cannot pass.
                Range<Float> zoomRatioRange = getCamera2ZoomRatioRange(characteristics);
                int[] capabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                boolean logicalMultiCamera = hasCameraCapability(capabilities,
                        CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_LOGICAL_MULTI_CAMERA);
                // getPhysicalCameraIds may throw on older API levels, which leaves the set null
                // and skips the physical-camera step.
                Set<String> physicalCameraIds = null;
                // getPhysicalCameraIds is missing on older API levels
                try {
                    physicalCameraIds = characteristics.getPhysicalCameraIds();
                } catch (Throwable ignored) {
                }
                Log.d(TAG, "detectNativeUltraWideInfo camera[" + cameraId + "]: facing="
                        + (isBack ? "BACK" : (isFront ? "FRONT" : "OTHER(" + lensFacing + ")"))
                        + ", focalLengths=" + (focalLengths != null ? Arrays.toString(focalLengths) : "null")
                        + ", zoomRatioRange=" + (zoomRatioRange != null ? zoomRatioRange.toString() : "null(API<30 or unsupported)")
                        + ", logicalMultiCamera=" + logicalMultiCamera
                        + ", physicalCameraIds=" + (physicalCameraIds != null && !physicalCameraIds.isEmpty() ? physicalCameraIds.toString() : "empty")
                        + ", capabilities=" + (capabilities != null ? Arrays.toString(capabilities) : "null"));

                if (isBack) {
                    info.backCameraCount++;
                    addNativeBackCameraCandidate(cameraManager, cameraId, cameraId, false, false,
                            lensFacing, candidates, scannedKeys, inventory);
                } else if (!isFront && lensFacing != null) {
                    addNativeBackCameraCandidate(cameraManager, cameraId, cameraId, false, false,
                            CameraCharacteristics.LENS_FACING_BACK, candidates, scannedKeys, inventory);
                }

                // Physical sub-cameras are examined only for back-facing logical cameras, and a
                // logical camera is counted as multi-camera only when it also lists physical ids.
                if (physicalCameraIds != null && !physicalCameraIds.isEmpty() && isBack) {
                    if (logicalMultiCamera) {
                        info.logicalMultiCameraCount++;
                    }
                    for (String physicalCameraId : physicalCameraIds) {
                        addNativeBackCameraCandidate(cameraManager, physicalCameraId, cameraId,
                                true, logicalMultiCamera, lensFacing, candidates, scannedKeys, inventory);
                    }
                }
            }
        } catch (CameraAccessException e) {
            info.reason = "cameraAccess:" + e.getReason();
            Log.w(TAG, "detectNativeUltraWideInfo camera access failed", e);
        } catch (Throwable tr) {
            info.reason = "error:" + tr.getClass().getSimpleName();
            Log.w(TAG, "detectNativeUltraWideInfo failed", tr);
        }

        // The count covers only accepted candidates; rejected cameras appear in the inventory with
        // their reason.
        info.candidateCount = candidates.size();
        info.inventory = inventory.toString();
        if (candidates.isEmpty()) {
            if (TextUtils.isEmpty(info.reason)) {
                info.reason = "no-back-camera-candidates";
            }
            return info;
        }

        // Prefer candidates with a zoom ratio below 1, then the widest diagonal field of view
        NativeBackCameraCandidate best = null;
        for (NativeBackCameraCandidate candidate : candidates) {
            if (candidate.physicalCamera) {
                info.physicalCameraCount++;
            }
            // The reference is the longest focal length across all candidates, so the focal ratio
            // compares the chosen lens with the most zoomed-in lens seen.
            info.referenceFocalLength = Math.max(info.referenceFocalLength, candidate.maxFocalLength);
            if (candidate.supportsBelowOneZoom()) {
                // Once a below-1 candidate is held, only another below-1 candidate with a smaller
                // minimum zoom replaces it; the field of view no longer matters.
                if (best == null || !best.supportsBelowOneZoom()
                        || candidate.minZoomRatio < best.minZoomRatio) {
                    best = candidate;
                }
            } else if (best == null || !best.supportsBelowOneZoom()) {
                // Among candidates without below-1 zoom, the widest diagonal field of view wins,
                // and a tie goes to the shorter positive focal length.
                if (best == null
                        || candidate.diagonalFov > best.diagonalFov
                        || (candidate.diagonalFov == best.diagonalFov && candidate.minFocalLength > 0f && candidate.minFocalLength < best.minFocalLength)) {
                    best = candidate;
                }
            }
        }
        if (best == null) {
            info.reason = "no-best-candidate";
            return info;
        }

        if (info.referenceFocalLength <= 0f) {
            info.referenceFocalLength = best.maxFocalLength > 0f ? best.maxFocalLength : best.minFocalLength;
        }
        // Example: a reference of 6.8 mm and a best lens at 2.2 mm give a focal ratio of about
        // 3.09.
        info.focalRatio = best.minFocalLength > 0f ? info.referenceFocalLength / best.minFocalLength : 1f;
        // Some sign of a second lens is required: more than one candidate, a logical multi-camera,
        // or a focal range on the best lens spanning a factor of at least 1.3.
        boolean hasUltraWideSignal = candidates.size() > 1 || info.logicalMultiCameraCount > 0
                || (best.maxFocalLength > 0f && best.minFocalLength > 0f
                && best.maxFocalLength / best.minFocalLength >= 1.3f);
        boolean belowOneZoomSupport = best.supportsBelowOneZoom();
        boolean fovSupport = hasUltraWideSignal && info.focalRatio >= NATIVE_ULTRAWIDE_MIN_FOCAL_RATIO
                && (best.horizontalFov >= NATIVE_ULTRAWIDE_MIN_HORIZONTAL_FOV
                || best.diagonalFov >= NATIVE_ULTRAWIDE_MIN_DIAGONAL_FOV);
        // The focal fallback also rejects a best lens whose known diagonal field of view is below
        // 86 degrees; an unknown value of 0 passes.
        boolean shortFocalFallback = hasUltraWideSignal && info.focalRatio >= 1.55f
                && best.minFocalLength > 0f && best.minFocalLength <= NATIVE_ULTRAWIDE_MAX_SHORT_FOCAL_LENGTH
                && (best.diagonalFov <= 0f || best.diagonalFov >= 86f);

        info.detected = belowOneZoomSupport || fovSupport || shortFocalFallback;
        info.detectionReliable = belowOneZoomSupport || fovSupport;
        info.source = belowOneZoomSupport ? "camera2-zoom-ratio"
                : (fovSupport ? "camera2-fov" : (shortFocalFallback ? "camera2-focal" : "none"));
        info.reason = info.detected ? "detected" : "not-detected";
        info.cameraId = best.cameraId;
        info.logicalCameraId = best.logicalCameraId;
        info.shortestFocalLength = best.minFocalLength;
        info.horizontalFov = best.horizontalFov;
        info.verticalFov = best.verticalFov;
        info.diagonalFov = best.diagonalFov;
        info.minZoomRatio = best.minZoomRatio;
        info.maxZoomRatio = best.maxZoomRatio;

        Log.d(TAG, "native ultra-wide probe: detected=" + info.detected
                + ", source=" + info.source
                + ", cameraId=" + info.cameraId
                + ", logicalCameraId=" + info.logicalCameraId
                + ", ratio=" + info.focalRatio
                + ", hFov=" + info.horizontalFov
                + ", dFov=" + info.diagonalFov
                + ", minZoomRatio=" + info.minZoomRatio
                + ", inventory=" + info.inventory);
        return info;
    }

    /**
     * Reads one camera's characteristics and adds a candidate when it faces back and reports at
     * least one valid focal length. The key camera|logical|physical keeps a camera seen both on
     * its own and as a physical member as two entries but stops repeats of the same pair.
     * Rejections and errors are written to the inventory instead of being thrown.
     */
    private void addNativeBackCameraCandidate(CameraManager cameraManager,
                                              String cameraId,
                                              String logicalCameraId,
                                              boolean physicalCamera,
                                              boolean logicalMultiCamera,
                                              Integer fallbackLensFacing,
                                              ArrayList<NativeBackCameraCandidate> candidates,
                                              Set<String> scannedKeys,
                                              StringBuilder inventory) {
        if (TextUtils.isEmpty(cameraId)) {
            return;
        }
        String key = cameraId + "|" + logicalCameraId + "|" + physicalCamera;
        if (scannedKeys.contains(key)) {
            return;
        }
        scannedKeys.add(key);
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            // The fallback facing is used only when the camera itself reports no facing.
            if (lensFacing == null) {
                lensFacing = fallbackLensFacing;
            }
            if (lensFacing == null || lensFacing.intValue() != CameraCharacteristics.LENS_FACING_BACK) {
                return;
            }
            float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
            if (focalLengths == null || focalLengths.length == 0) {
                appendNativeCameraInventory(inventory, cameraId, logicalCameraId, physicalCamera,
                        logicalMultiCamera, "no-focal-lengths");
                return;
            }
            float min = Float.MAX_VALUE;
            float max = 0f;
            for (float focalLength : focalLengths) {
                // Zero, negative, NaN and infinite focal lengths are ignored when taking the
                // minimum and maximum.
                if (focalLength <= 0f || Float.isNaN(focalLength) || Float.isInfinite(focalLength)) {
                    continue;
                }
                min = Math.min(min, focalLength);
                max = Math.max(max, focalLength);
            }
            if (min == Float.MAX_VALUE || max <= 0f) {
                appendNativeCameraInventory(inventory, cameraId, logicalCameraId, physicalCamera,
                        logicalMultiCamera, "invalid-focal-lengths");
                return;
            }

            SizeF sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
            NativeBackCameraCandidate candidate = new NativeBackCameraCandidate();
            candidate.cameraId = cameraId;
            candidate.logicalCameraId = logicalCameraId != null ? logicalCameraId : cameraId;
            candidate.physicalCamera = physicalCamera;
            candidate.logicalMultiCamera = logicalMultiCamera;
            candidate.minFocalLength = min;
            candidate.maxFocalLength = max;
            candidate.focalLengths = Arrays.toString(focalLengths);
            if (sensorSize != null && sensorSize.getWidth() > 0f && sensorSize.getHeight() > 0f) {
                candidate.sensorSize = String.format(Locale.US, "%.2fx%.2f",
                        sensorSize.getWidth(), sensorSize.getHeight());
                // Fields of view use the shortest focal length, the widest setting of this lens.
                candidate.horizontalFov = fieldOfViewDegrees(sensorSize.getWidth(), min);
                candidate.verticalFov = fieldOfViewDegrees(sensorSize.getHeight(), min);
                candidate.diagonalFov = fieldOfViewDegrees((float) Math.sqrt(
                        sensorSize.getWidth() * sensorSize.getWidth()
                                + sensorSize.getHeight() * sensorSize.getHeight()), min);
            }
            Range<Float> zoomRatioRange = getCamera2ZoomRatioRange(characteristics);
            if (zoomRatioRange != null) {
                Float lower = zoomRatioRange.getLower();
                Float upper = zoomRatioRange.getUpper();
                // Only positive bounds replace the default 1, so a missing range keeps 1..1.
                if (lower != null && lower > 0f) {
                    candidate.minZoomRatio = lower;
                }
                if (upper != null && upper > 0f) {
                    candidate.maxZoomRatio = upper;
                }
            }
            candidates.add(candidate);
            appendNativeCameraInventory(inventory, candidate);
        } catch (Throwable throwable) {
            // Any failure reading this camera is logged in the inventory and the scan goes on with
            // the next one.
            appendNativeCameraInventory(inventory, cameraId, logicalCameraId, physicalCamera,
                    logicalMultiCamera, "error:" + throwable.getClass().getSimpleName());
        }
    }

    /**
     * A null capability array means no capability is present.
     */
    private static boolean hasCameraCapability(int[] capabilities, int target) {
        if (capabilities == null) {
            return false;
        }
        for (int capability : capabilities) {
            if (capability == target) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pinhole angle 2*atan(d/(2f)) in degrees; for example a sensor side of 6.4 mm at 2.2 mm gives
     * 2*atan(1.4545), about 111 degrees. Non-positive input gives 0.
     */
    private static float fieldOfViewDegrees(float sensorDimension, float focalLength) {
        if (sensorDimension <= 0f || focalLength <= 0f) {
            return 0f;
        }
        return (float) Math.toDegrees(2.0 * Math.atan(sensorDimension / (2.0 * focalLength)));
    }

    /**
     * Read only on API 30 and above; the key is fetched by field name so the class still loads
     * where the constant does not exist, and any failure gives null.
     */
    private static Range<Float> getCamera2ZoomRatioRange(CameraCharacteristics characteristics) {
        if (characteristics == null || Build.VERSION.SDK_INT < 30) {
            return null;
        }
        // CONTROL_ZOOM_RATIO_RANGE is looked up reflectively
        try {
            Object keyObj = CameraCharacteristics.class.getField("CONTROL_ZOOM_RATIO_RANGE").get(null);
            if (!(keyObj instanceof CameraCharacteristics.Key)) {
                return null;
            }
            CameraCharacteristics.Key<?> rawKey = (CameraCharacteristics.Key<?>) keyObj;
            Object value = characteristics.get(rawKey);
            if (value instanceof Range) {
                @SuppressWarnings("unchecked")
                Range<Float> range = (Range<Float>) value;
                return range;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Entries are separated by " | "; this overload records a measured candidate with its focal
     * lengths, sensor size, fields of view and zoom range.
     */
    private static void appendNativeCameraInventory(StringBuilder inventory,
                                                    NativeBackCameraCandidate candidate) {
        if (inventory == null || candidate == null) {
            return;
        }
        if (inventory.length() > 0) {
            inventory.append(" | ");
        }
        inventory.append("[id=").append(candidate.cameraId)
                .append(",logical=").append(candidate.logicalCameraId)
                .append(",physical=").append(candidate.physicalCamera)
                .append(",multi=").append(candidate.logicalMultiCamera)
                .append(",focal=").append(candidate.focalLengths)
                .append(",sensor=").append(candidate.sensorSize)
                .append(",hFov=").append(String.format(Locale.US, "%.1f", candidate.horizontalFov))
                .append(",dFov=").append(String.format(Locale.US, "%.1f", candidate.diagonalFov))
                .append(",zoomRange=").append(String.format(Locale.US, "%.2f-%.2f", candidate.minZoomRatio, candidate.maxZoomRatio))
                .append("]");
    }

    /**
     * This overload records a camera that was not accepted, with the reason instead of
     * measurements.
     */
    private static void appendNativeCameraInventory(StringBuilder inventory,
                                                    String cameraId,
                                                    String logicalCameraId,
                                                    boolean physicalCamera,
                                                    boolean logicalMultiCamera,
                                                    String reason) {
        if (inventory == null) {
            return;
        }
        if (inventory.length() > 0) {
            inventory.append(" | ");
        }
        inventory.append("[id=").append(cameraId)
                .append(",logical=").append(logicalCameraId)
                .append(",physical=").append(physicalCamera)
                .append(",multi=").append(logicalMultiCamera)
                .append(",reason=").append(reason)
                .append("]");
    }

    /**
     * One bracketed entry per SDK capture device with facing, type, zoom support, the derived
     * minimum and maximum zoom, and up to the first five zoom ratios; used in logs and in the
     * capability payload.
     */
    private String buildCaptureDeviceInventoryLog() {
        if (_streamingContext == null) {
            return "streamingContext=null";
        }
        int captureDeviceCount = getCaptureDeviceCountSafe();
        StringBuilder sb = new StringBuilder();
        sb.append("count=").append(captureDeviceCount);
        for (int i = 0; i < captureDeviceCount; i++) {
            NvsStreamingContext.CaptureDeviceCapability capability =
                    _streamingContext.getCaptureDeviceCapability(i);
            float minZoom = minZoomFactorFromCapability(capability);
            float maxZoom = maxZoomFactorFromCapability(capability);
            sb.append(i == 0 ? " [" : " | [")
                    .append("index=").append(i)
                    .append(",back=").append(isBackFacingDevice(i))
                    .append(",type=").append(stringFromCameraDeviceType(_streamingContext.getCaptureDeviceType(i)))
                    .append(",supportZoom=").append(capability != null && capability.supportZoom)
                    .append(",nativeMin=").append(minZoom)
                    .append(",nativeMax=").append(maxZoom)
                    .append(",maxZoomSteps=").append(capability != null ? capability.maxZoom : -1);
            if (capability != null && capability.zoomRatios != null && capability.zoomRatios.length > 0) {
                int previewCount = Math.min(5, capability.zoomRatios.length);
                sb.append(",zoomRatios(first").append(previewCount).append(")=[");
                for (int j = 0; j < previewCount; j++) {
                    if (j > 0) {
                        sb.append(",");
                    }
                    sb.append(capability.zoomRatios[j]);
                }
                sb.append("],totalRatios=").append(capability.zoomRatios.length);
            } else {
                sb.append(",zoomRatios=null");
            }
            sb.append("]");
        }
        return sb.toString();
    }

    /**
     * Reads the type of the normalized index, so an invalid index tests device 0; an exception
     * gives false.
     */
    private boolean isExplicitUltraWideDeviceType(int captureDeviceIndex) {
        if (_streamingContext == null) {
            return false;
        }
        int normalizedIndex = normalizeCaptureDeviceIndex(captureDeviceIndex);
        try {
            // device type 5: ultra-wide
            return _streamingContext.getCaptureDeviceType(normalizedIndex) == 5;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A back device counts as ultra-wide when the SDK types it ultra-wide or special, or when its
     * zoom ratio table reaches below 1.
     */
    private boolean isUltraWideDeviceIndex(int captureDeviceIndex) {
        if (_streamingContext == null) {
            return false;
        }
        int normalizedIndex = normalizeCaptureDeviceIndex(captureDeviceIndex);
        if (!isBackFacingDevice(normalizedIndex)) {
            return false;
        }
        if (isExplicitUltraWideDeviceType(normalizedIndex)) {
            return true;
        }
        if (isSpecialDeviceType(normalizedIndex)) {
            return true;
        }
        NvsStreamingContext.CaptureDeviceCapability capability =
                _streamingContext.getCaptureDeviceCapability(normalizedIndex);
        float minZoomFactor = minZoomFactorFromCapability(capability);
        return minZoomFactor > 0f && minZoomFactor < 1f;
    }

    /**
     * The type helpers share one pattern: normalize the index, compare the SDK type with one code,
     * and return false when the query throws.
     */
    private boolean isSpecialDeviceType(int captureDeviceIndex) {
        if (_streamingContext == null) {
            return false;
        }
        int normalizedIndex = normalizeCaptureDeviceIndex(captureDeviceIndex);
        try {
            // device type 6: special
            return _streamingContext.getCaptureDeviceType(normalizedIndex) == 6;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private boolean isTelephotoDeviceType(int captureDeviceIndex) {
        if (_streamingContext == null) {
            return false;
        }
        int normalizedIndex = normalizeCaptureDeviceIndex(captureDeviceIndex);
        try {
            // device type 2: telephoto
            return _streamingContext.getCaptureDeviceType(normalizedIndex) == 2;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * First front-facing device, or 0 when there is none.
     */
    private int resolveFrontCameraDeviceIndex() {
        int frontIndex = findCaptureDeviceIndexBackFacing(false, null);
        return frontIndex == -1 ? 0 : frontIndex;
    }

    /**
     * Picks the main back camera. Explicit ultra-wide devices are skipped, and the first back
     * device typed 1 or 4 returns at once. Otherwise the first back device that is neither special
     * nor telephoto is preferred, then the first telephoto, then the later fallbacks, ending with
     * the first back device of any kind, or 0 when there is none.
     */
    private int resolveBackCameraDeviceIndex() {
        if (_streamingContext == null) {
            return 0;
        }
        int captureDeviceCount = getCaptureDeviceCountSafe();
        int firstBack = -1;
        int firstNormalBack = -1;
        int firstTelephoto = -1;
        int firstSpecial = -1;
        for (int i = 0; i < captureDeviceCount; i++) {
            if (!_streamingContext.isCaptureDeviceBackFacing(i)) {
                continue;
            }
            if (firstBack == -1) {
                firstBack = i;
            }
            if (isExplicitUltraWideDeviceType(i)) {
                continue;
            }
            int type = _streamingContext.getCaptureDeviceType(i);
            if (type == 1 || type == 4) {
                return i;
            }
            if (!isSpecialDeviceType(i) && !isTelephotoDeviceType(i) && firstNormalBack == -1) {
                firstNormalBack = i;
            } else if (isTelephotoDeviceType(i) && firstTelephoto == -1) {
                firstTelephoto = i;
            } else if (isSpecialDeviceType(i) && !isUltraWideDeviceIndex(i) && firstSpecial == -1) {
                firstSpecial = i;
            }
        }
        if (firstNormalBack != -1) {
            return firstNormalBack;
        }
        if (firstTelephoto != -1) {
            return firstTelephoto;
        }
        if (firstSpecial != -1) {
            return firstSpecial;
        }
        return firstBack == -1 ? 0 : firstBack;
    }

    // Camera capture device selection, zoom range and zoom index resolution, pending zoom
    // reapplication, and video stabilization access.

    private int resolveUltraWideBackCameraDeviceIndex() {
        // Finds a back ultra-wide for the SDK: an explicitly typed one first. Otherwise, skipping
        // the main back device unless it is special and skipping telephotos, the first special
        // device wins, and failing that the back device with the lowest minimum zoom below 1.
        // Returns -1 when nothing qualifies.
        if (_streamingContext == null) return -1;

        int explicitUltraWide = findCaptureDeviceIndexBackFacing(
                true,
                new int[]{5}
        );
        if (explicitUltraWide != -1) {
            return explicitUltraWide;
        }

        int wideAngleDefault = resolveBackCameraDeviceIndex();
        int deviceCount = getCaptureDeviceCountSafe();
        int specialLowZoomDeviceIndex = -1;
        int fallbackLowZoomIndex = -1;
        float fallbackMinZoom = Float.MAX_VALUE;

        for (int i = 0; i < deviceCount; i++) {
            if (!_streamingContext.isCaptureDeviceBackFacing(i)) continue;
            // The main back camera is only considered here when it is typed special.
            if (i == wideAngleDefault && !isSpecialDeviceType(i)) continue;
            if (isTelephotoDeviceType(i)) continue;

            if (isSpecialDeviceType(i) && specialLowZoomDeviceIndex == -1) {
                specialLowZoomDeviceIndex = i;
            }

            NvsStreamingContext.CaptureDeviceCapability capability =
                    _streamingContext.getCaptureDeviceCapability(i);
            float minZoom = minZoomFactorFromCapability(capability);
            if (minZoom <= 0f || minZoom >= 1f) continue;

            if (isSpecialDeviceType(i)) {
                // Special devices compare 0.05 higher, so a plain device with the same minimum
                // zoom is preferred in this contest; 0.6 on a special device counts as 0.65.
                minZoom += 0.05f;
            }

            if (minZoom < fallbackMinZoom) {
                fallbackMinZoom = minZoom;
                fallbackLowZoomIndex = i;
            }
        }

        return specialLowZoomDeviceIndex != -1
                ? specialLowZoomDeviceIndex
                : fallbackLowZoomIndex;
    }

    /**
     * Accepts the explicit ultra-wide, or the fallback lens only when it is special or its own
     * zoom table reaches below 1; otherwise -1.
     */
    private int resolveReliableUltraWideBackCameraDeviceIndex() {
        int explicitUltraWide = resolveExplicitUltraWideBackCameraDeviceIndex();
        if (explicitUltraWide != -1) {
            return explicitUltraWide;
        }

        int fallbackUltraWide = resolveUltraWideBackCameraDeviceIndex();
        if (fallbackUltraWide == -1) {
            return -1;
        }

        if (isSpecialDeviceType(fallbackUltraWide)) {
            return fallbackUltraWide;
        }

        NvsStreamingContext.CaptureDeviceCapability capability =
                _streamingContext.getCaptureDeviceCapability(fallbackUltraWide);
        float minZoom = minZoomFactorFromCapability(capability);
        if (minZoom > 0f && minZoom < 1f) {
            return fallbackUltraWide;
        }

        return -1;
    }

    /**
     * Widest chain of the three lookups: a reliable ultra-wide, then a special fallback lens, then
     * the main back camera itself if its zoom table reaches below 1; -1 when none applies.
     */
    private int resolveVeltatixUltraWideBackCameraDeviceIndex() {
        int reliableUltraWide = resolveReliableUltraWideBackCameraDeviceIndex();
        if (reliableUltraWide != -1) {
            return reliableUltraWide;
        }

        int fallbackUltraWide = resolveUltraWideBackCameraDeviceIndex();
        if (fallbackUltraWide != -1 && isSpecialDeviceType(fallbackUltraWide)) {
            return fallbackUltraWide;
        }

        int wideCameraDeviceIndex = resolveBackCameraDeviceIndex();
        NvsStreamingContext context = _streamingContext;
        float wideMinZoom = minZoomFactorFromCapability(
                context == null ? null : context.getCaptureDeviceCapability(wideCameraDeviceIndex)
        );
        if (isBackFacingDevice(wideCameraDeviceIndex) && wideMinZoom > 0f && wideMinZoom < 1f) {
            return wideCameraDeviceIndex;
        }

        return -1;
    }

    private boolean hasReliableUltraWideBackCamera() {
        if (_streamingContext == null) return false;
        return resolveReliableUltraWideBackCameraDeviceIndex() != -1;
    }

    /**
     * Builds the capability object JavaScript uses for the camera UI, combining the SDK capability
     * of the normalized device, the ultra-wide lookups and the cached Camera2 scan. Ultra-wide
     * flags are forced off for front devices. An empty object means there is no context or no
     * capability.
     */
    private JSONObject captureCapabilityPayloadForDeviceIndex(int deviceIndex) {
        JSONObject result = new JSONObject();
        if (_streamingContext == null) return result;

        deviceIndex = normalizeCaptureDeviceIndex(deviceIndex);
        NvsStreamingContext.CaptureDeviceCapability capability =
                _streamingContext.getCaptureDeviceCapability(deviceIndex);
        if (capability == null) return result;

        int deviceType = _streamingContext.getCaptureDeviceType(deviceIndex);
        int wideDeviceIndex = resolveBackCameraDeviceIndex();
        int explicitUltraWideDeviceIndex = resolveExplicitUltraWideBackCameraDeviceIndex();
        int reliableUltraWideDeviceIndex = resolveReliableUltraWideBackCameraDeviceIndex();
        int veltatixUltraWideDeviceIndex = resolveVeltatixUltraWideBackCameraDeviceIndex();
        boolean backFacing = isBackFacingDevice(deviceIndex);
        NativeUltraWideInfo nativeUltraWideInfo = getNativeUltraWideInfo();
        boolean nativeUltraWideDetected = nativeUltraWideInfo != null && nativeUltraWideInfo.detected;
        float wideMinZoom = minZoomFactorFromCapability(
                _streamingContext.getCaptureDeviceCapability(wideDeviceIndex)
        );
        boolean wideSupportsBelowOne =
                isBackFacingDevice(wideDeviceIndex)
                        && wideMinZoom > 0f
                        && wideMinZoom < 1f;
        boolean hasVeltatixUltraWide = veltatixUltraWideDeviceIndex != -1;
        boolean hasUltraWide = hasVeltatixUltraWide || nativeUltraWideDetected;
        boolean hasExplicitUltraWide = explicitUltraWideDeviceIndex != -1;
        // The reported ultra-wide device is the SDK lens when one is usable; when only Camera2
        // found one, the main back camera is reported, matching setCaptureZoom, which zooms below
        // 1 on that camera in the Camera2 fallback.
        int ultraWideDeviceIndexForOutput =
                hasVeltatixUltraWide
                        ? veltatixUltraWideDeviceIndex
                        : nativeUltraWideDetected ? wideDeviceIndex : -1;
        NvsStreamingContext.CaptureDeviceCapability ultraWideCapability =
                ultraWideDeviceIndexForOutput != -1
                        ? _streamingContext.getCaptureDeviceCapability(ultraWideDeviceIndexForOutput)
                        : null;
        // A step of zero or less is treated as 1, so biases then equal the raw compensation
        // indices; with a range of -4..4 and step 0.5 the bias range is -2..2.
        float exposureCompensationStep = capability.exposureCompensationStep > 0
                ? capability.exposureCompensationStep
                : 1f;
        float minExposureBias =
                capability.minExposureCompensation * exposureCompensationStep;
        float maxExposureBias =
                capability.maxExposureCompensation * exposureCompensationStep;

        result.put("supportZoom", capability.supportZoom);
        result.put("minZoomFactor", preferredMinZoomFactorForDeviceIndex(deviceIndex));
        result.put("maxZoomFactor", preferredMaxZoomFactorForDeviceIndex(deviceIndex));
        result.put("supportVideoStabilization", capability.supportVideoStabilization);
        result.put("supportAutoFocus", capability.supportAutoFocus);
        result.put("supportContinuousFocus", capability.supportContinuousFocus);
        result.put("supportFlash", capability.supportFlash);
        result.put("supportExposureBias", capability.supportExposureCompensation);
        result.put("supportExposureCompensation", capability.supportExposureCompensation);
        result.put("minExposureBias", minExposureBias);
        result.put("maxExposureBias", maxExposureBias);
        result.put("minExposureCompensation", capability.minExposureCompensation);
        result.put("maxExposureCompensation", capability.maxExposureCompensation);
        result.put("exposureCompensationStep", exposureCompensationStep);
        result.put("deviceType", stringFromCameraDeviceType(deviceType));
        result.put("deviceTypeValue", deviceType);
        result.put("wideDeviceIndex", wideDeviceIndex);
        result.put("ultraWideDeviceIndex", backFacing && hasUltraWide ? ultraWideDeviceIndexForOutput : -1);
        result.put("veltatixUltraWideDeviceIndex", !hasVeltatixUltraWide ? -1 : veltatixUltraWideDeviceIndex);
        result.put("reliableUltraWideDeviceIndex", reliableUltraWideDeviceIndex);
        result.put("explicitUltraWideDeviceIndex", !hasExplicitUltraWide ? -1 : explicitUltraWideDeviceIndex);
        result.put(
                "ultraWideDeviceType",
                ultraWideDeviceIndexForOutput != -1
                        ? stringFromCameraDeviceType(_streamingContext.getCaptureDeviceType(ultraWideDeviceIndexForOutput))
                        : "none"
        );
        result.put("ultraWideNativeMinZoom", minZoomFactorFromCapability(ultraWideCapability));
        result.put("ultraWideNativeMaxZoom", maxZoomFactorFromCapability(ultraWideCapability));
        result.put("hasUltraWide", backFacing && hasUltraWide);
        result.put("hasExplicitUltraWide", backFacing && hasExplicitUltraWide);
        result.put("ultraWideUsableByVeltatix", backFacing && hasVeltatixUltraWide);
        result.put("nativeUltraWideDetected", backFacing && nativeUltraWideDetected);
        result.put("nativeUltraWideReliable", nativeUltraWideInfo != null && nativeUltraWideInfo.detectionReliable);
        result.put("nativeUltraWideSource", nativeUltraWideInfo != null ? nativeUltraWideInfo.source : "none");
        result.put("nativeUltraWideReason", nativeUltraWideInfo != null ? nativeUltraWideInfo.reason : "");
        result.put("nativeUltraWideCameraId", nativeUltraWideInfo != null ? nativeUltraWideInfo.cameraId : "");
        result.put("nativeUltraWideLogicalCameraId", nativeUltraWideInfo != null ? nativeUltraWideInfo.logicalCameraId : "");
        result.put("nativeBackCameraCount", nativeUltraWideInfo != null ? nativeUltraWideInfo.backCameraCount : 0);
        result.put("nativeBackCameraCandidateCount", nativeUltraWideInfo != null ? nativeUltraWideInfo.candidateCount : 0);
        result.put("nativePhysicalCameraCount", nativeUltraWideInfo != null ? nativeUltraWideInfo.physicalCameraCount : 0);
        result.put("nativeLogicalMultiCameraCount", nativeUltraWideInfo != null ? nativeUltraWideInfo.logicalMultiCameraCount : 0);
        result.put("nativeUltraWideFocalLength", nativeUltraWideInfo != null ? nativeUltraWideInfo.shortestFocalLength : 0f);
        result.put("nativeUltraWideReferenceFocalLength", nativeUltraWideInfo != null ? nativeUltraWideInfo.referenceFocalLength : 0f);
        result.put("nativeUltraWideFocalRatio", nativeUltraWideInfo != null ? nativeUltraWideInfo.focalRatio : 1f);
        result.put("nativeUltraWideHorizontalFov", nativeUltraWideInfo != null ? nativeUltraWideInfo.horizontalFov : 0f);
        result.put("nativeUltraWideVerticalFov", nativeUltraWideInfo != null ? nativeUltraWideInfo.verticalFov : 0f);
        result.put("nativeUltraWideDiagonalFov", nativeUltraWideInfo != null ? nativeUltraWideInfo.diagonalFov : 0f);
        result.put("nativeUltraWideMinZoomRatio", nativeUltraWideInfo != null ? nativeUltraWideInfo.minZoomRatio : 1f);
        result.put("nativeUltraWideMaxZoomRatio", nativeUltraWideInfo != null ? nativeUltraWideInfo.maxZoomRatio : 1f);
        result.put("nativeCameraInventory", nativeUltraWideInfo != null ? nativeUltraWideInfo.inventory : "");
        result.put("wideSupportsBelowOne", backFacing && wideSupportsBelowOne);
        result.put("veltatixDeviceInventory", buildCaptureDeviceInventoryLog());
        result.put("androidApiLevel", Build.VERSION.SDK_INT);
        return result;
    }

    /**
     * Only a back device typed ultra-wide counts; -1 otherwise.
     */
    private int resolveExplicitUltraWideBackCameraDeviceIndex() {
        return findCaptureDeviceIndexBackFacing(true, new int[]{5});
    }

    /**
     * NaN, infinite and non-positive ratios become 1x, so a broken table entry never yields a zero
     * or negative factor in the minimum and maximum scans.
     */
    private float normalizeZoomRatioValue(float zoomRatio) {
        if (Float.isNaN(zoomRatio) || Float.isInfinite(zoomRatio) || zoomRatio <= 0f) {
            return 1f;
        }
        // Values above 20 are treated as percentages (e.g. 150 -> 1.5x).
        if (zoomRatio > 20f) {
            return zoomRatio / 100f;
        }
        return zoomRatio;
    }

    /**
     * Converts an SDK zoom index into a factor: from the ratio table when there is one, with the
     * index clamped to it; otherwise linearly over 0..maxZoom. A null capability or a maxZoom of 1
     * or less gives 1. Example without a table: maxZoom 10 and index 5 give 1 + 0.5*9 = 5.5.
     */
    private float ratioFromZoomIndex(
            NvsStreamingContext.CaptureDeviceCapability capability,
            int zoomIndex
    ) {
        if (capability == null) return 1f;

        if (capability.zoomRatios != null && capability.zoomRatios.length > 0) {
            zoomIndex = Math.max(0, Math.min(zoomIndex, capability.zoomRatios.length - 1));
            return normalizeZoomRatioValue(capability.zoomRatios[zoomIndex]);
        }

        if (capability.maxZoom <= 0) return 1f;
        if (capability.maxZoom <= 1) return 1f;

        float maxZoomFactor = Math.max(1f, capability.maxZoom);
        // Index 0 is 1x and maxZoom is the max factor, as in the inverse mapping.
        float result = 1f + (zoomIndex / (float) capability.maxZoom) * (maxZoomFactor - 1f);
        return result > 0f ? result : 1f;
    }

    /**
     * Largest normalized table ratio, or maxZoom itself when there is no table; never below 1, and
     * 1 when zoom is unsupported.
     */
    private float maxZoomFactorFromCapability(NvsStreamingContext.CaptureDeviceCapability capability) {
        if (capability == null || !capability.supportZoom) return 1f;

        float max = 1f;
        if (capability.zoomRatios != null && capability.zoomRatios.length > 0) {
            for (float ratio : capability.zoomRatios) {
                float normalized = normalizeZoomRatioValue(ratio);
                if (normalized > max) {
                    max = normalized;
                }
            }
        } else if (capability.maxZoom > 0) {
            max = normalizeZoomRatioValue(capability.maxZoom);
        }
        return max >= 1f ? max : 1f;
    }

    /**
     * Smallest positive normalized table ratio below 1, else 1; without a table or zoom support
     * the result is 1.
     */
    private float minZoomFactorFromCapability(NvsStreamingContext.CaptureDeviceCapability capability) {
        if (capability == null || !capability.supportZoom) return 1f;

        float min = 1f;
        if (capability.zoomRatios != null && capability.zoomRatios.length > 0) {
            for (float ratio : capability.zoomRatios) {
                float normalized = normalizeZoomRatioValue(ratio);
                if (normalized > 0f && normalized < min) {
                    min = normalized;
                }
            }
        }
        return min;
    }

    /**
     * Inverse of ratioFromZoomIndex. With a table it picks the entry nearest the request, the
     * first one on ties. Without one it maps the factor linearly and rounds, so 3x with maxZoom 10
     * gives round((3-1)/(10-1)*10) = 2, clamped to 0..maxZoom.
     */
    private int zoomIndexForRequestedFactor(
            NvsStreamingContext.CaptureDeviceCapability capability,
            float requestedZoomFactor
    ) {
        if (capability == null || !capability.supportZoom) return 0;

        if (capability.zoomRatios != null && capability.zoomRatios.length > 0) {
            int bestIndex = 0;
            float bestDelta = Float.MAX_VALUE;
            for (int i = 0; i < capability.zoomRatios.length; i++) {
                float ratio = normalizeZoomRatioValue(capability.zoomRatios[i]);
                float delta = Math.abs(ratio - requestedZoomFactor);
                if (delta < bestDelta) {
                    bestDelta = delta;
                    bestIndex = i;
                }
            }
            return bestIndex;
        }

        if (capability.maxZoom <= 0) return 0;
        float maxZoomFactor = maxZoomFactorFromCapability(capability);
        if (maxZoomFactor <= 1f || capability.maxZoom <= 1) return 0;

        float normalized = (requestedZoomFactor - 1f) / (maxZoomFactor - 1f);
        int index = Math.round(normalized * capability.maxZoom);
        return Math.max(0, Math.min(capability.maxZoom, index));
    }

    /**
     * The lowest factor the UI may offer: front devices never go below 1; a back device whose zoom
     * table reaches below 1 uses its own minimum; otherwise 0.5 when a reliable SDK ultra-wide or
     * a Camera2 ultra-wide exists, else 1.
     */
    private float preferredMinZoomFactorForDeviceIndex(int deviceIndex) {
        if (_streamingContext == null) return 1f;
        deviceIndex = normalizeCaptureDeviceIndex(deviceIndex);

        float minZoomFactor = minZoomFactorFromCapability(
                _streamingContext.getCaptureDeviceCapability(deviceIndex)
        );
        if (!isBackFacingDevice(deviceIndex)) {
            return Math.max(1f, minZoomFactor);
        }

        if (minZoomFactor < 1f) {
            return minZoomFactor;
        }

        int reliableUltraWideDeviceIndex = resolveReliableUltraWideBackCameraDeviceIndex();
        if (deviceIndex == reliableUltraWideDeviceIndex && reliableUltraWideDeviceIndex != -1) {
            return 0.5f;
        }

        if (reliableUltraWideDeviceIndex != -1) {
            return 0.5f;
        }

        if (hasNativeUltraWideBackCamera()) {
            return 0.5f;
        }

        return 1f;
    }

    /**
     * For back devices the main back camera's maximum is used whatever lens is active, so the
     * reported maximum on any back lens is the main camera's.
     */
    private float preferredMaxZoomFactorForDeviceIndex(int deviceIndex) {
        if (_streamingContext == null) return 1f;

        if (isBackFacingDevice(deviceIndex)) {
            int backDeviceIndex = resolveBackCameraDeviceIndex();
            if (backDeviceIndex != -1) {
                deviceIndex = backDeviceIndex;
            }
        }
        return maxZoomFactorFromCapability(_streamingContext.getCaptureDeviceCapability(deviceIndex));
    }

    private void clearPendingCaptureZoom() {
        _pendingCaptureZoomDeviceIndex = INVALID_CAPTURE_DEVICE_INDEX;
        _pendingCaptureZoomIndex = INVALID_CAPTURE_DEVICE_INDEX;
    }

    /**
     * Reapplies the zoom that setCaptureZoom requested while switching lens. It acts only when the
     * event is for the pending device, and clears the pending pair once getZoom reports the
     * requested index, so later events try again until it holds.
     */
    private void applyPendingCaptureZoomIfNeeded(int deviceIndex, String reason) {
        if (_streamingContext == null) return;
        deviceIndex = normalizeCaptureDeviceIndex(deviceIndex);
        if (_pendingCaptureZoomDeviceIndex != deviceIndex || _pendingCaptureZoomIndex < 0) return;

        try {
            _streamingContext.setZoom(_pendingCaptureZoomIndex);
            int appliedZoomIndex = _streamingContext.getZoom();
            Log.d(TAG, "reapply pending zoom after " + reason
                    + ": device=" + deviceIndex
                    + ", requestedZoomIndex=" + _pendingCaptureZoomIndex
                    + ", appliedZoomIndex=" + appliedZoomIndex);
            if (appliedZoomIndex == _pendingCaptureZoomIndex) {
                clearPendingCaptureZoom();
            }
        } catch (Throwable err) {
            Log.w(TAG, "reapply pending zoom after " + reason + " failed: " + err.getMessage());
        }
    }

    /**
     * An exception from the SDK reads as mode 0.
     */
    private int getNativeCaptureStabilizationSafe() {
        if (_streamingContext == null) return 0;

        try {
            return _streamingContext.getVideoStabilization();
        } catch (Throwable err) {
            Log.w(TAG, "getVideoStabilization failed: " + err.getMessage());
            return 0;
        }
    }

    /**
     * Skips the set when the mode is already active and returns the mode read back afterwards; on
     * an exception the current mode is read again.
     */
    private int setNativeCaptureStabilizationSafe(int stabilizationMode) {
        if (_streamingContext == null) return 0;

        try {
            int current = _streamingContext.getVideoStabilization();
            if (current == stabilizationMode) return stabilizationMode;

            _streamingContext.setVideoStabilization(stabilizationMode);
            return _streamingContext.getVideoStabilization();
        } catch (Throwable err) {
            Log.w(TAG, "setVideoStabilization failed: mode=" + stabilizationMode + ", err=" + err.getMessage());
            return getNativeCaptureStabilizationSafe();
        }
    }


    /**
     * Stores the normalized request, then sets the SDK mode on the current device. A device whose
     * capability says no stabilization is set to 0 instead, while an unknown capability is tried
     * as if supported. The returned value is the native mode the SDK reports.
     */
    private int applyRequestedCaptureStabilization(int requestedMode, String reason) {
        int normalizedRequested = normalizeStabilizationMode(requestedMode);
        _requestedStabilization = normalizedRequested;
        int deviceIndex = normalizeCaptureDeviceIndex(_currentCaptureDeviceIndex);
        NvsStreamingContext.CaptureDeviceCapability cap =
                _streamingContext != null ? _streamingContext.getCaptureDeviceCapability(deviceIndex) : null;
        boolean supportStabilization = cap == null || cap.supportVideoStabilization;
        int resultCode;
        if (normalizedRequested != 0 && !supportStabilization) {
            resultCode = setNativeCaptureStabilizationSafe(0);
            _currentStabilization = 0;
        } else {
            resultCode = setNativeCaptureStabilizationSafe(normalizedRequested);
            _currentStabilization = resolveStabilizationModeForResult(normalizedRequested, resultCode, supportStabilization || resultCode != 0);
        }
        Log.d(TAG, "applyCaptureStabilization reason=" + reason
                + ", requested=" + normalizedRequested
                + ", actual=" + _currentStabilization
                + ", native=" + resultCode
                + ", support=" + (cap != null && cap.supportVideoStabilization)
                + ", capKnown=" + (cap != null)
                + ", deviceIndex=" + deviceIndex);
        return resultCode;
    }

    /**
     * Stops the engine unless it is idle or already capturing, then removes the edit timeline and
     * clears its shared state, so starting a camera preview discards any timeline being edited.
     */
    private void ensureTimelineReleasedForCapture() {
        if (_streamingContext != null) {
            int state = _streamingContext.getStreamingEngineState();
            if (state != NvsStreamingContext.STREAMING_ENGINE_STATE_STOPPED
                    && state != NvsStreamingContext.STREAMING_ENGINE_STATE_CAPTURE_PREVIEW
                    && state != NvsStreamingContext.STREAMING_ENGINE_STATE_CAPTURE_RECORDING) {
                _streamingContext.stop();
            }
        }
        if (_timeline != null && _streamingContext != null) {
            _streamingContext.removeTimeline(_timeline);
            resetTimelineState();
        }
    }

    /**
     * Lists the requested grade followed by each lower grade down to 0, without repeats; 3 gives
     * [3, 2, 1, 0], and a grade above 4 is followed by 3 to 0.
     */
    private int[] fallbackCaptureResolutionGrades(int requestedGrade) {
        int[] all;
        if (requestedGrade >= 4) {
            all = new int[] {requestedGrade, 3, 2, 1, 0};
        } else if (requestedGrade >= 3) {
            all = new int[] {requestedGrade, 2, 1, 0};
        } else if (requestedGrade >= 2) {
            all = new int[] {requestedGrade, 1, 0};
        } else if (requestedGrade >= 1) {
            all = new int[] {requestedGrade, 0};
        } else {
            all = new int[] {requestedGrade};
        }

        int[] unique = new int[all.length];
        int count = 0;
        for (int grade : all) {
            boolean exists = false;
            for (int i = 0; i < count; i++) {
                if (unique[i] == grade) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                unique[count++] = grade;
            }
        }
        return Arrays.copyOf(unique, count);
    }

    /**
     * An exception from the SDK counts as a failed start and is logged.
     */
    private boolean tryStartCapturePreview(int deviceIndex, int captureResolutionGrade, int captureMode, NvsRational aspectRatio) {
        try {
            return _streamingContext != null
                    && _streamingContext.startCapturePreview(
                            deviceIndex,
                            captureResolutionGrade,
                            captureMode,
                            aspectRatio);
        } catch (Throwable t) {
            Log.w(TAG, "startCapturePreview threw: grade=" + captureResolutionGrade
                    + ", flags=" + captureMode + ", device=" + deviceIndex, t);
            return false;
        }
    }

    /**
     * Starts the camera preview on the shared live window: it releases the edit timeline, connects
     * the window, stops a running preview, then tries the requested grade with the preferred and
     * then the reduced flags. When allowed it walks the lower grades with the preferred flags,
     * then again with the reduced ones. On success it records the actual grade, flags, preview
     * size, ratio and device, resets zoom to index 0 and reapplies the requested stabilization.
     */
    private boolean internalStartCapturePreviewWithDevice(int deviceIndex,
                                                           int captureResolutionGrade,
                                                           NvsRational aspectRatio,
                                                           boolean allowResolutionFallback,
                                                           StringBuilder failReason) {
        if (_streamingContext == null) {
            if (failReason != null) {
                failReason.append("美摄上下文未初始化");
            }
            return false;
        }
        NvsLiveWindow liveWindow = VeltatixEffectComponent.getSharedLiveWindow();
        if (liveWindow == null) {
            if (failReason != null) {
                failReason.append("预览窗口还未准备好");
            }
            return false;
        }
        final NvsRational ratio = (aspectRatio == null) ? new NvsRational(9, 16) : aspectRatio;

        VeltatixEffectComponent.setLiveWindowFillMode(1);
        ensureTimelineReleasedForCapture();
        if (!_streamingContext.connectCapturePreviewWithLiveWindow(liveWindow)) {
            if (failReason != null) {
                failReason.append("连接拍摄预览窗口失败");
            }
            return false;
        }
        deviceIndex = normalizeCaptureDeviceIndex(deviceIndex);
        // A running preview is stopped before restarting with the new device or grade.
        if (_streamingContext.getStreamingEngineState() == NvsStreamingContext.STREAMING_ENGINE_STATE_CAPTURE_PREVIEW) {
            _streamingContext.stop();
        }

        // Preferred flags first (4132), then the reduced set (36)
        int finalGrade = captureResolutionGrade;
        int finalFlags = 4132;
        boolean started = tryStartCapturePreview(deviceIndex, captureResolutionGrade, finalFlags, ratio);
        if (!started) {
            finalFlags = 36;
            started = tryStartCapturePreview(deviceIndex, captureResolutionGrade, finalFlags, ratio);
        }

        // Lower grades are tried only when the requested grade failed with both flag sets.
        if (!started && allowResolutionFallback) {
            int[] fallbackGrades = fallbackCaptureResolutionGrades(captureResolutionGrade);
            int primaryFlags = 4132;
            for (int i = 0; i < fallbackGrades.length; i++) {
                int fallbackGrade = fallbackGrades[i];
                if (fallbackGrade == captureResolutionGrade) {
                    continue;
                }
                if (tryStartCapturePreview(deviceIndex, fallbackGrade, primaryFlags, ratio)) {
                    started = true;
                    finalGrade = fallbackGrade;
                    finalFlags = primaryFlags;
                    break;
                }
            }
        }

        if (!started && allowResolutionFallback) {
            int fallbackFlags = 36;
            int[] fallbackGrades = fallbackCaptureResolutionGrades(captureResolutionGrade);

            for (int i = 0; i < fallbackGrades.length; i++) {
                int fallbackGrade = fallbackGrades[i];
                if (fallbackGrade == captureResolutionGrade) {
                    continue;
                }
                if (tryStartCapturePreview(deviceIndex, fallbackGrade, fallbackFlags, ratio)) {
                    started = true;
                    finalGrade = fallbackGrade;
                    finalFlags = fallbackFlags;
                    break;
                }
            }
        }

        if (!started) {
            if (failReason != null) {
                // Without resolution fallback the message contains the text
                // startCapturePreviewWithRetry looks for, so the caller tries again at the same
                // grade.
                if (!allowResolutionFallback) {
                    failReason.append("启动拍摄预览失败，等待原分辨率重试");
                } else {
                    failReason.append("启动拍摄预览失败")
                            .append(" (grade=")
                            .append(captureResolutionGrade)
                            .append(", flags=")
                            .append(4132)
                            .append(", device=")
                            .append(deviceIndex)
                            .append(")");
                }
            }
            return false;
        }

        if (finalGrade != captureResolutionGrade || finalFlags != 4132) {
            Log.w(TAG, "startCapturePreview fallback applied: requestedGrade=" + captureResolutionGrade
                    + ", actualGrade=" + finalGrade
                    + ", requestedFlags=4132"
                    + ", actualFlags=" + finalFlags);
        }
        _captureFlags = finalFlags;

        NvsSize previewSize = _streamingContext.getCapturePreviewVideoSize(deviceIndex);
        _capturePreviewSize = (previewSize != null) ? previewSize : new NvsSize(0, 0);

        _captureIs4K = (finalGrade == 4);
        _captureResGrade = finalGrade;
        _captureAspectRatio = new NvsRational(ratio.num, ratio.den);
        _currentCaptureDeviceIndex = deviceIndex;
        _captureInPreview = true;
        // The short edge follows the grade actually started; grade 2 gives 720.
        _captureTargetShortEdge = targetShortEdgeForCaptureResolutionGrade(finalGrade);

        NvsStreamingContext.CaptureDeviceCapability captureDeviceCapability =
                _streamingContext.getCaptureDeviceCapability(deviceIndex);
        // Zoom returns to index 0 on each start; after a lens switch, setCaptureZoom's pending
        // index is reapplied through the device callbacks.
        if (captureDeviceCapability != null && captureDeviceCapability.supportZoom) {
            _streamingContext.setZoom(0);
        }
        applyRequestedCaptureStabilization(_requestedStabilization, "start preview");
        return true;
    }

    /**
     * Answers a successful start with the device now running, which the SDK callbacks may have
     * updated, along with the grade, target short edge, preview size, aspect ratio, flags,
     * stabilization state and the full capability payload.
     */
    private void finishStartCapturePreviewSuccess(int deviceIndex,
                                                 int captureResolutionGrade,
                                                 NvsRational aspectRatio,
                                                 UniJSCallback successCallback) {
        int actualDeviceIndex = _currentCaptureDeviceIndex;
        NvsRational ratio = (_captureAspectRatio != null) ? _captureAspectRatio : aspectRatio;
        if (ratio == null) {
            ratio = new NvsRational(9, 16);
        }
        boolean isBackFacing = isBackFacingDevice(actualDeviceIndex);
        int nativeStabilization = _currentStabilization;
        if (_streamingContext != null) {
            try {
                nativeStabilization = _streamingContext.getVideoStabilization();
            } catch (Throwable getStabilizationException) {
                Log.w(TAG, "getVideoStabilization after startCapturePreview failed: " + getStabilizationException.getMessage());
            }
        }
        // The native mode is read back after start, and only a value in 0..3 is kept; anything
        // else is reported as 0.
        _currentStabilization = resolveStabilizationModeForResult(_requestedStabilization, nativeStabilization, true);

        JSONObject capability = captureCapabilityPayloadForDeviceIndex(actualDeviceIndex);
        JSONObject data = new JSONObject();
        data.put("code", 0);
        data.put("msg", "成功");
        data.put("deviceIndex", actualDeviceIndex);
        data.put("isBackFacing", isBackFacing);
        data.put("facing", isBackFacing ? "back" : "front");
        data.put("is4K", _captureIs4K);
        data.put("resolutionGrade", _captureResGrade);
        data.put("targetShortEdge", _captureTargetShortEdge);
        data.put("previewWidth", _capturePreviewSize.width);
        data.put("previewHeight", _capturePreviewSize.height);
        JSONObject aspectRatioJson = new JSONObject();
        aspectRatioJson.put("num", ratio.num);
        aspectRatioJson.put("den", ratio.den);
        data.put("aspectRatio", aspectRatioJson);
        data.put("captureFlags", _captureFlags);
        data.put("requestedStabilization", _requestedStabilization);
        data.put("stabilization", _currentStabilization);
        data.put("nativeStabilization", nativeStabilization);
        data.put("capability", capability);
        if (successCallback != null) {
            successCallback.invoke(data);
        }
    }

    /**
     * Retries every 140 ms while the window is not ready, connecting fails, or an attempt ran
     * without resolution fallback. retryCount counts down, and lower grades are allowed only once
     * it is 20 or less, so startCapturePreview's 24 gives four attempts at the requested grade
     * before lower grades are tried.
     */
    private void startCapturePreviewWithRetry(final int deviceIndex,
                                              final int captureResolutionGrade,
                                              final NvsRational aspectRatio,
                                              final int retryCount,
                                              final UniJSCallback callback) {
        boolean allowResolutionFallback = retryCount <= 20;
        StringBuilder failReasonBuilder = new StringBuilder();
        boolean started = internalStartCapturePreviewWithDevice(
                deviceIndex,
                captureResolutionGrade,
                aspectRatio,
                allowResolutionFallback,
                failReasonBuilder
        );
        String failReason = failReasonBuilder.toString();
        if (!started
                && retryCount > 0
                && (failReason.contains("预览窗口还未准备好")
                || failReason.contains("连接拍摄预览窗口失败")
                || failReason.contains("等待原分辨率重试"))) {
            final int nextRetry = retryCount - 1;
            Log.w(TAG, "startCapturePreview retry, remaining=" + nextRetry
                    + ", allowResolutionFallback=" + allowResolutionFallback
                    + ", reason=" + failReason);
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The ratio is copied for each attempt, so a failed start does not share the
                    // caller's instance. A null ratio stays null and the start uses 9:16.
                    startCapturePreviewWithRetry(deviceIndex, captureResolutionGrade,
                            aspectRatio == null ? null : new NvsRational(aspectRatio.num, aspectRatio.den), nextRetry, callback);
                }
            }, 140L);
            return;
        }
        if (started) {
            finishStartCapturePreviewSuccess(deviceIndex, captureResolutionGrade, aspectRatio, callback);
            return;
        }
        // After the last retry the last failure text is returned, or a generic message when there
        // is none.
        invokeCallback(callback, -1, failReason.length() > 0 ? failReason : "启动拍摄预览失败", false);
    }

    /**
     * The strings "on", "auto" and "torch" map to 2, 4 and 8; any other string, and any number
     * outside 1..8, give 1, which setCaptureFlashMode accepts on every device.
     */
    private int parseFlashMode(Object modeValue) {
        if (modeValue instanceof String) {
            String mode = ((String) modeValue).trim().toLowerCase(Locale.US);
            if ("on".equals(mode)) {
                return 2;
            }
            if ("auto".equals(mode)) {
                return 4;
            }
            if ("torch".equals(mode)) {
                return 8;
            }
            return 1;
        }

        int modeInt = asInt(modeValue, 1);
        if (modeInt < 1 || modeInt > 8) {
            return 1;
        }
        return modeInt;
    }

    /**
     * Turns a tap into a normalized focus square about 0.16 wide around the point, clamped to
     * 0..1. Coordinates well outside the live window are treated as screen coordinates and shifted
     * by the window's position on screen, then clamped to the view. With no window, or when
     * mapping fails, the centre 0.5, 0.5 is used. A point at 0.95, 0.5 gives x 0.87..1.0 and y
     * 0.42..0.58.
     */
    private RectF buildFocusRect(double x, double y) {
        float normalizedX = 0.5f;
        float normalizedY = 0.5f;

        NvsLiveWindow activeLiveWindow = VeltatixEffectComponent.getSharedLiveWindow();
        if (activeLiveWindow != null) {
            float viewX = (float) x;
            float viewY = (float) y;
            try {
                int width = activeLiveWindow.getWidth();
                int height = activeLiveWindow.getHeight();
                if (width > 0 && height > 0) {
                    // Coordinates outside the view are treated as screen coordinates
                    boolean likelyScreenCoord = viewX < -1f || viewY < -1f || viewX > width + 1f || viewY > height + 1f;
                    if (likelyScreenCoord) {
                        int[] location = new int[2];
                        activeLiveWindow.getLocationOnScreen(location);
                        viewX -= location[0];
                        viewY -= location[1];
                    }
                    if (viewX < 0) {
                        viewX = 0;
                    }
                    if (viewY < 0) {
                        viewY = 0;
                    }
                    if (viewX > width) {
                        viewX = width;
                    }
                    if (viewY > height) {
                        viewY = height;
                    }
                }

                PointF normalized = activeLiveWindow.mapViewToNormalized(new PointF(viewX, viewY));
                if (normalized != null) {
                    normalizedX = normalized.x;
                    normalizedY = normalized.y;
                }
            } catch (Throwable t) {
                Log.w(TAG, "mapViewToNormalized failed: " + t.getMessage());
            }
        }

        // Clamped again because the mapped point is used as is, before the square is built around
        // it.
        normalizedX = clamp01(normalizedX);
        normalizedY = clamp01(normalizedY);
        float delta = 0.08f;
        return new RectF(
                clamp01(normalizedX - delta),
                clamp01(normalizedY - delta),
                clamp01(normalizedX + delta),
                clamp01(normalizedY + delta)
        );
    }

    /**
     * First capture effect in chain order whose attachment under the key is Boolean true.
     */
    private NvsCaptureVideoFx findCaptureFxByTagKey(String tagKey) {
        if (_streamingContext == null || TextUtils.isEmpty(tagKey)) {
            return null;
        }
        int count = _streamingContext.getCaptureVideoFxCount();
        for (int i = 0; i < count; i++) {
            NvsCaptureVideoFx fx = _streamingContext.getCaptureVideoFxByIndex(i);
            if (fx == null) {
                continue;
            }
            Object obj = fx.getAttachment(tagKey);
            if (obj instanceof Boolean && ((Boolean) obj)) {
                return fx;
            }
        }
        return null;
    }

    /**
     * Every such effect in chain order; the capture LUT checks pair them with the requested layers
     * by position.
     */
    private List<NvsCaptureVideoFx> getCaptureFxListByTagKey(String tagKey) {
        List<NvsCaptureVideoFx> list = new ArrayList<>();
        if (_streamingContext == null || TextUtils.isEmpty(tagKey)) {
            return list;
        }
        int count = _streamingContext.getCaptureVideoFxCount();
        for (int i = 0; i < count; i++) {
            NvsCaptureVideoFx fx = _streamingContext.getCaptureVideoFxByIndex(i);
            if (fx == null) {
                continue;
            }
            Object obj = fx.getAttachment(tagKey);
            if (obj instanceof Boolean && ((Boolean) obj)) {
                list.add(fx);
            }
        }
        return list;
    }

    /**
     * Removes one match per pass and rescans from the start, since removing by index shifts the
     * rest of the chain; it ends when a full pass removes nothing.
     */
    private void removeCaptureFxWithTagKey(String tagKey) {
        if (_streamingContext == null || TextUtils.isEmpty(tagKey)) {
            return;
        }
        boolean removed;
        do {
            removed = false;
            int count = _streamingContext.getCaptureVideoFxCount();
            for (int i = 0; i < count; i++) {
                NvsCaptureVideoFx fx = _streamingContext.getCaptureVideoFxByIndex(i);
                if (fx == null) {
                    continue;
                }
                Object obj = fx.getAttachment(tagKey);
                if (obj instanceof Boolean && ((Boolean) obj)) {
                    _streamingContext.removeCaptureVideoFx(i);
                    removed = true;
                    break;
                }
            }
        } while (removed);
    }

    /**
     * Reuses the tagged instance of a builtin colour effect or appends a new one at the end of the
     * capture chain. Names without a tag key in CAPTURE_COLOR_FX_TAG_KEYS return null. New
     * BasicImageAdjust and CC Basic instances get the same switches the timeline side sets.
     */
    private NvsCaptureVideoFx findOrCreateCaptureColorFxWithName(String builtinName) {
        if (_streamingContext == null || TextUtils.isEmpty(builtinName)) {
            return null;
        }

        String tagKey = CAPTURE_COLOR_FX_TAG_KEYS.get(builtinName);
        if (TextUtils.isEmpty(tagKey)) {
            return null;
        }

        NvsCaptureVideoFx fx = findCaptureFxByTagKey(tagKey);
        if (fx == null) {
            fx = _streamingContext.appendBuiltinCaptureVideoFx(builtinName);
            if (fx != null) {
                fx.setAttachment(tagKey, true);
                if ("BasicImageAdjust".equals(builtinName)) {
                    fx.setBooleanVal("Video Mode", true);
                } else if ("CC Basic".equals(builtinName)) {
                    fx.setBooleanVal("Is Process Other Tones", true);
                }
            }
        }

        return fx;
    }

    /**
     * Without "luts" the options themselves are one LUT entry. With a "luts" array each object or
     * map is one entry and other items are dropped; "luts" of any other type, or an empty array,
     * gives an empty list, which makes applyLut and applyCaptureLut clear all LUTs.
     */
    private List<JSONObject> normalizedCaptureLutOptionList(JSONObject options) {
        List<JSONObject> result = new ArrayList<>();
        if (options == null) {
            return result;
        }
        Object lutsValue = options.get("luts");
        if (lutsValue == null) {
            result.add(options);
            return result;
        }
        if (lutsValue instanceof JSONArray) {
            JSONArray lutArray = (JSONArray) lutsValue;
            for (int i = 0; i < lutArray.size(); i++) {
                Object item = lutArray.get(i);
                if (item instanceof JSONObject) {
                    result.add((JSONObject) item);
                } else if (item instanceof Map) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.putAll((Map) item);
                    result.add(jsonObject);
                }
            }
        }
        return result;
    }

    /**
     * Turns one raw LUT option into a prepared entry: it resolves the path and licence path, drops
     * a licence file that does not exist, and for type 1 gets a package id through
     * ensureVideoFxPackageId, which may install. Intensity defaults to 1 and type to 0. It returns
     * null with a reason only when a type 1 entry without a package id has a path but no context
     * exists.
     */
    private JSONObject preparedCaptureLutEntryFromOptions(JSONObject option, StringBuilder reason) {
        if (option == null) {
            option = new JSONObject();
        }

        String name = option.getString("name");
        String relativePath = option.getString("path");
        String relativeLicensePath = option.getString("licensePath");
        String packageId = option.getString("packageId");
        float intensity = asFloat(option.get("intensity"), 1f);
        int type = asInt(option.get("type"), 0);

        if (TextUtils.isEmpty(packageId)) {
            packageId = "";
        }

        String absPath = null;
        String absLicensePath = null;
        if (!TextUtils.isEmpty(relativePath)) {
            absPath = resolvePath(relativePath);
            if (!TextUtils.isEmpty(relativeLicensePath)) {
                absLicensePath = resolvePath(relativeLicensePath);
                if (TextUtils.isEmpty(absLicensePath) || !new File(absLicensePath).exists()) {
                    absLicensePath = null;
                }
            }
            if (type == 1 && _streamingContext == null && TextUtils.isEmpty(packageId) && reason != null) {
                reason.append("Context not initialized");
                return null;
            }
            if (type == 1) {
                packageId = ensureVideoFxPackageId(absPath, absLicensePath, packageId);
            }
        }

        // Last resort for type 1: a UUID found in the resolved path.
        if (type == 1 && TextUtils.isEmpty(packageId) && !TextUtils.isEmpty(absPath)) {
            packageId = extractUuidFromPath(absPath);
        }

        JSONObject dict = new JSONObject();
        if (!TextUtils.isEmpty(name)) dict.put("name", name);
        if (!TextUtils.isEmpty(packageId)) dict.put("packageId", packageId);
        if (!TextUtils.isEmpty(absPath)) dict.put("absPath", absPath);
        if (!TextUtils.isEmpty(absLicensePath)) dict.put("absLicensePath", absLicensePath);
        dict.put("type", type);
        dict.put("intensity", intensity);

        return dict;
    }

    /**
     * Identity string that decides whether an existing effect is the same LUT. Type 1 with a path
     * uses the path, so a reinstall under a new id still matches; otherwise the package id;
     * otherwise the builtin name, plus the path when there is one. Examples:
     * "pkgpath:/d/a.videofx" and "builtin:Lut|/d/a.cube".
     */
    private String buildCaptureLutIdentity(JSONObject dict) {
        if (dict == null) {
            return "";
        }

        int type = asInt(dict.get("type"), 0);
        String absPath = dict.getString("absPath");
        if (type == 1 && !TextUtils.isEmpty(absPath)) {
            return "pkgpath:" + absPath;
        }

        String packageId = dict.getString("packageId");
        if (!TextUtils.isEmpty(packageId)) {
            return "pkg:" + packageId;
        }

        String name = dict.getString("name");
        if (!TextUtils.isEmpty(absPath)) {
            return "builtin:" + (name != null ? name : "") + "|" + absPath;
        }
        return "builtin:" + (name != null ? name : "");
    }

    /*
     * 美摄拍摄同款特效模块。
     */

    private static final String KEY_CAPTURE_CAPABILITY = "capability";
    /**
     * Result keys of setCaptureZoom: "factor" is the value the UI should show, "reportedFactor"
     * the factor derived from the applied index, and "nativeFactor" the SDK factor of that index.
     */
    private static final String KEY_ZOOM_RATIO = "factor";
    private static final String KEY_REPORTED_ZOOM_RATIO = "reportedFactor";
    private static final String KEY_NATIVE_ZOOM_RATIO = "nativeFactor";
    private static final String KEY_ZOOM_SWITCHED_DEVICE = "switchedDevice";
    private static final String KEY_ZOOM_NATIVE_ULTRA_WIDE_FALLBACK = "nativeUltraWideFallback";
    private static final String KEY_ZOOM_WIDE_SUPPORTS_BELOW_ONE = "wideSupportsBelowOne";
    private static final String KEY_ZOOM_MIN_FACTOR = "minZoomFactor";
    private static final String KEY_ZOOM_MAX_FACTOR = "maxZoomFactor";
    private static final String KEY_CAMERA_INDEX = "deviceIndex";
    /**
     * The UI's lowest zoom of 0.5x is mapped onto the ultra-wide lens's own 1x; the SDK's factors
     * start at 1.
     */
    private static final float CAPTURE_ZOOM_UI_MIN_RATIO = 0.5f;
    private static final float CAPTURE_ZOOM_SDK_MIN_RATIO = 1.0f;

    /**
     * Capture-chain counterpart of applyPreparedTimelineLutParams, writing the capture identity
     * and path keys.
     */
    private void applyPreparedCaptureLutParams(NvsCaptureVideoFx captureFx, JSONObject option) {
        if (captureFx == null || option == null) {
            return;
        }

        applyPreparedCaptureLutIntensity(captureFx, option);
        String lutPath = option.getString("absPath");
        String lutName = option.getString("name");
        if (!TextUtils.isEmpty(lutPath) && !TextUtils.isEmpty(lutName)) {
            captureFx.setStringVal("Data File Path", lutPath);
        }
        captureFx.setAttachment(CAPTURE_LUT_IDENTITY_KEY, buildCaptureLutIdentity(option));
        captureFx.setAttachment(CAPTURE_LUT_PATH_KEY, TextUtils.isEmpty(lutPath) ? "" : lutPath);
    }

    private void applyPreparedCaptureLutIntensity(NvsCaptureVideoFx captureFx, JSONObject option) {
        if (captureFx == null || option == null) {
            return;
        }

        // A missing intensity defaults to 1.0. setFilterIntensity and the "Intensity" parameter get
        // the value clamped to 0..1, so 1.4 becomes 1.0 and -0.2 becomes 0.
        float strength = clamp01(asFloat(option.get("intensity"), 1.0f));
        captureFx.setFilterIntensity(strength);
        captureFx.setFloatVal("Intensity", strength);
    }

    /**
     * Rebuilds the identity from raw options without installing anything, resolving the path as
     * preparation does, so a type 1 entry with a path matches on "pkgpath:" before it has a
     * package id.
     */
    private String buildCaptureLutIdentityFromOptions(JSONObject option) {
        if (option == null) {
            return "";
        }
        JSONObject identity = new JSONObject();
        String name = option.getString("name");
        String packageId = option.getString("packageId");
        String path = resolvePath(option.getString("path"));
        if (!TextUtils.isEmpty(name)) {
            identity.put("name", name);
        }
        if (!TextUtils.isEmpty(packageId)) {
            identity.put("packageId", packageId);
        }
        if (!TextUtils.isEmpty(path)) {
            identity.put("absPath", path);
        }
        identity.put("type", asInt(option.get("type"), 0));
        return buildCaptureLutIdentity(identity);
    }

    /**
     * 单 LUT 强度调节优先走快路径：只要当前文档里的多层 LUT 仍然和已存在的 capture fx 一一对应，
     * 就只改每层强度，不做结构回放。
     */
    private boolean updateCaptureLutIntensitiesFast(JSONObject payload) {
        // Entries are compared by position, so the same LUTs in a new order fail this check and
        // the chain is rebuilt.
        List<JSONObject> desiredOptions = normalizedCaptureLutOptionList(payload);
        List<NvsCaptureVideoFx> currentFxList = getCaptureFxListByTagKey(CAPTURE_LUT_FX_TAG_KEY);
        if (currentFxList.isEmpty() || currentFxList.size() != desiredOptions.size()) {
            return false;
        }
        for (int index = 0; index < desiredOptions.size(); index++) {
            NvsCaptureVideoFx captureFx = currentFxList.get(index);
            Object identity = captureFx != null ? captureFx.getAttachment(CAPTURE_LUT_IDENTITY_KEY) : null;
            if (!(identity instanceof String) || !buildCaptureLutIdentityFromOptions(desiredOptions.get(index)).equals(identity)) {
                return false;
            }
        }

        for (int index = 0; index < desiredOptions.size(); index++) {
            applyPreparedCaptureLutIntensity(currentFxList.get(index), desiredOptions.get(index));
        }

        _captureLutFx = currentFxList.get(currentFxList.size() - 1);
        return true;
    }

    /**
     * 结构不变时原地复用已有的 capture LUT fx：
     * - 层数不变
     * - 层序不变
     * - identity 不变
     * 则只更新强度，不重建整串 capture 特效链。
     */
    private boolean updateCaptureLutsInPlace(List<JSONObject> lutList) {
        // Compares prepared entries, which may now carry package ids, with the stored identities;
        // any difference in count or identity returns false so the caller rebuilds.
        List<NvsCaptureVideoFx> currentFxList = getCaptureFxListByTagKey(CAPTURE_LUT_FX_TAG_KEY);
        if (currentFxList.size() != lutList.size() || currentFxList.isEmpty()) {
            return false;
        }
        for (int i = 0; i < lutList.size(); i++) {
            NvsCaptureVideoFx captureFx = currentFxList.get(i);
            Object identity = captureFx != null ? captureFx.getAttachment(CAPTURE_LUT_IDENTITY_KEY) : null;
            if (!(identity instanceof String) || !buildCaptureLutIdentity(lutList.get(i)).equals(identity)) {
                return false;
            }
        }

        for (int i = 0; i < lutList.size(); i++) {
            applyPreparedCaptureLutIntensity(currentFxList.get(i), lutList.get(i));
        }
        _captureLutFx = currentFxList.get(currentFxList.size() - 1);
        return true;
    }

    /**
     * Entry point for the camera: picks the grade, aspect ratio and device, optionally stores a
     * requested stabilization mode, and starts the preview with up to 24 retries. Without
     * deviceIndex the main back camera is used. use4K or is4K only decides the grade when
     * "resolution" is missing or unknown.
     */
    @UniJSMethod(uiThread = true)
    public void startCapturePreview(JSONObject payload, UniJSCallback callback) {
        if (_streamingContext == null) {
            invokeCallback(callback, -1, "美摄上下文未初始化", false);
            return;
        }
        if (payload == null) payload = new JSONObject();

        boolean is4K = asBoolean(payload.get("use4K"), false) || asBoolean(payload.get("is4K"), false);
        int resGrade = resolveCaptureResolutionGrade(payload.getString("resolution"), is4K);
        NvsRational ratio = resolveCaptureAspectRatio(payload.getString("aspectRatio"));
        int targetDeviceIndex = asInt(payload.get("deviceIndex"), -1);
        if (targetDeviceIndex < 0) {
            targetDeviceIndex = resolveBackCameraDeviceIndex();
        }
        if (payload.containsKey("stabilization")) {
            // An unparsable value keeps the current mode; the result is clamped to 0..3 and
            // applied once the preview has started.
            _requestedStabilization = normalizeStabilizationMode(asInt(payload.get("stabilization"), _currentStabilization));
        }

        startCapturePreviewWithRetry(targetDeviceIndex, resGrade, ratio, 24, callback);
    }

    /** 停止拍摄预览 */
    @UniJSMethod(uiThread = true)
    public void stopCapturePreview(JSONObject payload, UniJSCallback callback) {
        // Stops an active recording first and answers its callback with an interrupted error, then
        // removes every capture effect, stops the engine and clears capture state, so colour and
        // LUT effects are gone when a preview starts again. It answers success even without a
        // context.
        if (_streamingContext != null) {
            if (mIsRecording) {
                _streamingContext.stopRecording();
                finishCaptureRecordingWithCode(-1, "录制已中断");
            }
            _streamingContext.removeAllCaptureVideoFx();
            _streamingContext.stop();
        }
        resetCaptureState();

        if (callback != null) {
            JSONObject result = new JSONObject();
            result.put("code", 0);
            result.put("msg", "已停止");
            callback.invoke(result);
        }
    }

    @UniJSMethod(uiThread = true)
    public void switchCaptureDevice(JSONObject payload, UniJSCallback callback) {
        if (_streamingContext == null) {
            invokeCallback(callback, -1, "美摄上下文未初始化", false);
            return;
        }

        payload = payload != null ? payload : new JSONObject();
        // Without deviceIndex the facing of the current device decides: back switches to the first
        // front device, front to the main back camera.
        int targetDeviceIndex = asInt(payload.get("deviceIndex"), -1);
        if (targetDeviceIndex >= 0) {
            targetDeviceIndex = normalizeCaptureDeviceIndex(targetDeviceIndex);
        } else if (isBackFacingDevice(_currentCaptureDeviceIndex)) {
            targetDeviceIndex = resolveFrontCameraDeviceIndex();
        } else {
            targetDeviceIndex = resolveBackCameraDeviceIndex();
        }

        StringBuilder errorHolder = new StringBuilder();
        // The preview restarts with the current grade and ratio, with lower grades allowed but
        // without the retry loop used by startCapturePreview.
        boolean ok = internalStartCapturePreviewWithDevice(
                targetDeviceIndex,
                _captureResGrade,
                _captureAspectRatio,
                true,
                errorHolder);
        if (!ok) {
            invokeCallback(callback, -1, errorHolder.length() > 0 ? errorHolder.toString() : "切换摄像头失败", false);
            return;
        }

        JSONObject result = new JSONObject();
        boolean isBackFacing = isBackFacingDevice(targetDeviceIndex);
        result.put("code", 0);
        result.put("msg", "成功");
        result.put(KEY_CAMERA_INDEX, targetDeviceIndex);
        result.put("isBackFacing", isBackFacing);
        result.put("facing", isBackFacing ? "back" : "front");
        result.put(KEY_CAPTURE_CAPABILITY, captureCapabilityPayloadForDeviceIndex(targetDeviceIndex));
        if (callback != null) {
            callback.invoke(result);
        }
    }

    @UniJSMethod(uiThread = true)
    public void getCaptureCapability(JSONObject payload, UniJSCallback callback) {
        if (_streamingContext == null) {
            invokeCallback(callback, -1, "美摄上下文未初始化", false);
            return;
        }

        payload = payload != null ? payload : new JSONObject();
        // Defaults to the current device; an empty capability object, meaning the SDK returned
        // none, becomes an error.
        int targetDeviceIndex = normalizeCaptureDeviceIndex(asInt(payload.get("deviceIndex"), _currentCaptureDeviceIndex));
        JSONObject capability = captureCapabilityPayloadForDeviceIndex(targetDeviceIndex);
        if (capability.isEmpty()) {
            invokeCallback(callback, -1, "当前设备能力不可用", false);
            return;
        }

        JSONObject result = new JSONObject();
        boolean isBackFacing = isBackFacingDevice(targetDeviceIndex);
        result.put("code", 0);
        result.put(KEY_CAMERA_INDEX, targetDeviceIndex);
        result.put("isBackFacing", isBackFacing);
        result.put("facing", isBackFacing ? "back" : "front");
        result.put(KEY_CAPTURE_CAPABILITY, capability);
        if (callback != null) {
            callback.invoke(result);
        }
    }

    /**
     * Applies a UI zoom factor, switching lens when needed. The request is first clamped to the
     * preferred range of the current device. On the back camera a factor below 1 selects, in
     * order, a separate SDK ultra-wide, the main lens when its own table goes below 1, or the main
     * lens with the Camera2 fallback; otherwise the factor is raised to 1. Factors of 1 and above
     * use the main back lens. A lens switch is refused while recording.
     */
    @UniJSMethod(uiThread = true)
    public void setCaptureZoom(JSONObject payload, UniJSCallback callback) {
        if (_streamingContext == null) {
            invokeCallback(callback, -1, "美摄上下文未初始化", false);
            return;
        }

        payload = payload != null ? payload : new JSONObject();
        float requestedFactor = asFloat(payload.get("factor"), 1.0f);
        int currentDeviceIndex = normalizeCaptureDeviceIndex(_currentCaptureDeviceIndex);
        boolean isBackFacing = isBackFacingDevice(currentDeviceIndex);
        int wideDeviceIndex = resolveBackCameraDeviceIndex();
        int ultraWideDeviceIndex = resolveVeltatixUltraWideBackCameraDeviceIndex();
        float wideMinZoomFactor = minZoomFactorFromCapability(_streamingContext.getCaptureDeviceCapability(wideDeviceIndex));
        boolean wideSupportsBelowOne = wideMinZoomFactor > 0.0f
                && wideMinZoomFactor < CAPTURE_ZOOM_SDK_MIN_RATIO;
        NativeUltraWideInfo nativeUltraWideInfo = getNativeUltraWideInfo();
        float minFactor = preferredMinZoomFactorForDeviceIndex(currentDeviceIndex);
        float maxFactor = preferredMaxZoomFactorForDeviceIndex(currentDeviceIndex);

        // Example: 0.3 on a back device with a 0.5 minimum becomes 0.5; front devices have a
        // minimum of at least 1.
        if (requestedFactor < minFactor) requestedFactor = minFactor;
        if (requestedFactor > maxFactor) requestedFactor = maxFactor;

        int targetDeviceIndex = currentDeviceIndex;
        if (isBackFacing) {
            if (requestedFactor < CAPTURE_ZOOM_SDK_MIN_RATIO) {
                Log.d(TAG, "setCaptureZoom ultra-wide request: currentIndex=" + currentDeviceIndex
                        + ", wideIndex=" + wideDeviceIndex
                        + ", ultraWideIndex=" + ultraWideDeviceIndex
                        + ", wideSupportsBelowOne=" + wideSupportsBelowOne
                        + ", nativeDetected=" + (nativeUltraWideInfo != null && nativeUltraWideInfo.detected)
                        + ", nativeSource=" + (nativeUltraWideInfo != null ? nativeUltraWideInfo.source : "none")
                        + ", inventory=" + buildCaptureDeviceInventoryLog()
                        + ", nativeInventory=" + (nativeUltraWideInfo != null ? nativeUltraWideInfo.inventory : ""));
            }
            // Covers an ultra-wide that is the main back device itself and typed special; it is
            // then used even though it equals wideDeviceIndex.
            boolean currentIsUltraWideSpecialLens = requestedFactor < CAPTURE_ZOOM_SDK_MIN_RATIO
                    && ultraWideDeviceIndex == wideDeviceIndex
                    && ultraWideDeviceIndex != -1
                    && isSpecialDeviceType(ultraWideDeviceIndex);
            // The Camera2 fallback is chosen only when the main lens offers no below-1 zoom, the
            // SDK has no separate ultra-wide, and Camera2 detected one.
            boolean shouldUseNativeUltraWideFallback = requestedFactor < CAPTURE_ZOOM_SDK_MIN_RATIO
                    && !wideSupportsBelowOne
                    && (ultraWideDeviceIndex == -1 || ultraWideDeviceIndex == wideDeviceIndex)
                    && !currentIsUltraWideSpecialLens
                    && nativeUltraWideInfo != null
                    && nativeUltraWideInfo.detected;
            // Java groups the three && conditions first, then ORs the result with the special-lens
            // case.
            if (requestedFactor < CAPTURE_ZOOM_SDK_MIN_RATIO
                    && ultraWideDeviceIndex != -1
                    && ultraWideDeviceIndex != wideDeviceIndex
                    || currentIsUltraWideSpecialLens) {
                targetDeviceIndex = ultraWideDeviceIndex;
            } else if (requestedFactor < CAPTURE_ZOOM_SDK_MIN_RATIO && wideSupportsBelowOne) {
                targetDeviceIndex = wideDeviceIndex;
            } else if (shouldUseNativeUltraWideFallback) {
                targetDeviceIndex = wideDeviceIndex;
                Log.d(TAG, "setCaptureZoom: using Camera2 native ultra-wide fallback on wide camera, nativeCameraId="
                        + nativeUltraWideInfo.cameraId
                        + ", nativeSource=" + nativeUltraWideInfo.source
                        + ", nativeMinZoomRatio=" + nativeUltraWideInfo.minZoomRatio
                        + ", veltatixInventory=" + buildCaptureDeviceInventoryLog());
            } else if (requestedFactor < CAPTURE_ZOOM_SDK_MIN_RATIO) {
                requestedFactor = CAPTURE_ZOOM_SDK_MIN_RATIO;
                targetDeviceIndex = wideDeviceIndex;
            } else {
                targetDeviceIndex = wideDeviceIndex;
            }
        } else if (requestedFactor < CAPTURE_ZOOM_SDK_MIN_RATIO) {
            requestedFactor = CAPTURE_ZOOM_SDK_MIN_RATIO;
        }

        // Code -2 tells the page the lens switch was refused while recording; the zoom is not
        // changed.
        if (mIsRecording && targetDeviceIndex != currentDeviceIndex) {
            JSONObject result = new JSONObject();
            result.put("code", -2);
            result.put("msg", "录制中暂不支持切换到其他镜头");
            if (callback != null) {
                callback.invoke(result);
            }
            return;
        }

        boolean switchedDevice = targetDeviceIndex != currentDeviceIndex;
        if (switchedDevice) {
            StringBuilder errorHolder = new StringBuilder();
            // Switching restarts the preview, which resets zoom to index 0, so the target index is
            // also stored as pending for the device callbacks below.
            boolean switched = internalStartCapturePreviewWithDevice(
                    targetDeviceIndex,
                    _captureResGrade,
                    _captureAspectRatio,
                    true,
                    errorHolder);
            if (!switched) {
                JSONObject result = new JSONObject();
                result.put("code", -1);
                result.put("msg", errorHolder.length() > 0 ? errorHolder.toString() : "切换变焦镜头失败");
                if (callback != null) {
                    callback.invoke(result);
                }
                return;
            }
            // The range limits are recomputed for the new lens before the shown factor is clamped
            // to them.
            minFactor = preferredMinZoomFactorForDeviceIndex(targetDeviceIndex);
            maxFactor = preferredMaxZoomFactorForDeviceIndex(targetDeviceIndex);
            currentDeviceIndex = targetDeviceIndex;
        }

        NvsStreamingContext.CaptureDeviceCapability capability = _streamingContext.getCaptureDeviceCapability(currentDeviceIndex);
        float minZoomFactor = minZoomFactorFromCapability(capability);
        float sdkMaxFactor = maxZoomFactorFromCapability(capability);
        // Ultra-wide scaling applies only when the SDK lens itself has no ratios below 1: UI
        // factor f is sent as f/0.5, so 0.7 becomes 1.4 on the ultra-wide's own scale.
        boolean useUltraWideRepresentation = isBackFacingDevice(currentDeviceIndex)
                && currentDeviceIndex == ultraWideDeviceIndex
                && ultraWideDeviceIndex != -1
                && (ultraWideDeviceIndex != wideDeviceIndex || isSpecialDeviceType(currentDeviceIndex))
                && requestedFactor < CAPTURE_ZOOM_SDK_MIN_RATIO
                && minZoomFactor >= CAPTURE_ZOOM_SDK_MIN_RATIO;
        boolean useNativeUltraWideFallback = !useUltraWideRepresentation
                && isBackFacingDevice(currentDeviceIndex)
                && requestedFactor < CAPTURE_ZOOM_SDK_MIN_RATIO
                && minZoomFactor >= CAPTURE_ZOOM_SDK_MIN_RATIO
                && nativeUltraWideInfo != null
                && nativeUltraWideInfo.detected
                && currentDeviceIndex == wideDeviceIndex;
        // In the Camera2 fallback the zoom index is forced to 0 and the display factor is computed
        // separately below.
        float sdkTargetIntent = useUltraWideRepresentation
                ? requestedFactor / CAPTURE_ZOOM_UI_MIN_RATIO
                : (useNativeUltraWideFallback
                ? 0.0f
                : requestedFactor);
        if (!useNativeUltraWideFallback && sdkTargetIntent < minZoomFactor) {
            sdkTargetIntent = minZoomFactor;
        }
        if (sdkTargetIntent > sdkMaxFactor) {
            sdkTargetIntent = sdkMaxFactor;
        }

        int zoomIndex = useNativeUltraWideFallback
                ? 0
                : zoomIndexForRequestedFactor(capability, sdkTargetIntent);

        // After a switch the pending pair stays set even if setZoom works now, so a later device
        // event reapplies it; without a switch it is cleared.
        if (switchedDevice) {
            _pendingCaptureZoomDeviceIndex = currentDeviceIndex;
            _pendingCaptureZoomIndex = zoomIndex;
        } else {
            clearPendingCaptureZoom();
        }

        _streamingContext.setZoom(zoomIndex);
        int appliedZoomIndex = _streamingContext.getZoom();
        if (!switchedDevice && appliedZoomIndex == zoomIndex) {
            clearPendingCaptureZoom();
        }

        float nativeAppliedFactor = ratioFromZoomIndex(capability, appliedZoomIndex);
        float reportedFactor;
        if (useUltraWideRepresentation) {
            // 超广角镜头的 native 倍率按 0.5 基准折算为展示倍率。
            reportedFactor = nativeAppliedFactor * CAPTURE_ZOOM_UI_MIN_RATIO;
        } else if (useNativeUltraWideFallback) {
            // Camera2 兜底时，按请求值在 0.5~1.0 区间线性映射展示倍率。
            float fallbackEdgeRatio = nativeUltraWideInfo != null
                    ? nativeUltraWideInfo.minZoomRatio
                    : 0.0f;
            if (fallbackEdgeRatio > 0.0f && fallbackEdgeRatio < CAPTURE_ZOOM_SDK_MIN_RATIO) {
                float span = CAPTURE_ZOOM_SDK_MIN_RATIO - CAPTURE_ZOOM_UI_MIN_RATIO;
                // This reduces to the requested factor clamped to 0.5..1, so 0.75 reports 0.75;
                // when Camera2 has no usable minimum ratio, 0.5 is reported.
                float progress = Math.max(0.0f, Math.min(1.0f, (requestedFactor - CAPTURE_ZOOM_UI_MIN_RATIO) / span));
                reportedFactor = CAPTURE_ZOOM_UI_MIN_RATIO + progress * CAPTURE_ZOOM_UI_MIN_RATIO;
            } else {
                reportedFactor = CAPTURE_ZOOM_UI_MIN_RATIO;
            }
            Log.d(TAG, "setCaptureZoom nativeUltraWideFallback: appliedIndex=" + appliedZoomIndex
                    + ", appliedNative=" + nativeAppliedFactor
                    + ", reportedDisplay=" + reportedFactor
                    + ", nativeMinRatio=" + fallbackEdgeRatio);
        } else {
            reportedFactor = nativeAppliedFactor;
        }
        // For factors of 1 and above the requested value is shown unless the applied one lies
        // within max(0.2, 25% of the request); asking 2.0 and getting 2.3 shows 2.3, getting 2.6
        // shows 2.0.
        float stableFactor;
        if (useUltraWideRepresentation || useNativeUltraWideFallback || !(requestedFactor >= CAPTURE_ZOOM_SDK_MIN_RATIO)) {
            stableFactor = reportedFactor;
        } else {
            float tolerance = Math.max(0.2f, requestedFactor * 0.25f);
            stableFactor = (reportedFactor <= 0.0f || Math.abs(reportedFactor - requestedFactor) > tolerance)
                    ? requestedFactor
                    : reportedFactor;
        }
        // The final value is kept inside the preferred range of the lens now in use.
        stableFactor = Math.max(minFactor, Math.min(maxFactor, stableFactor));
        Log.d(TAG, "setCaptureZoom requested=" + requestedFactor
                + ", reported=" + reportedFactor
                + ", stable=" + stableFactor
                + ", native=" + nativeAppliedFactor
                + ", targetIndex=" + currentDeviceIndex
                + ", zoomIndex=" + zoomIndex
                + ", appliedZoomIndex=" + appliedZoomIndex
                + ", ultraScale=" + useUltraWideRepresentation
                + ", nativeUltraWideFallback=" + useNativeUltraWideFallback);

        JSONObject result = new JSONObject();
        result.put("code", 0);
        result.put(KEY_ZOOM_RATIO, stableFactor);
        result.put(KEY_REPORTED_ZOOM_RATIO, reportedFactor);
        result.put(KEY_NATIVE_ZOOM_RATIO, nativeAppliedFactor);
        result.put(KEY_CAMERA_INDEX, currentDeviceIndex);
        result.put("isBackFacing", isBackFacingDevice(currentDeviceIndex));
        result.put("facing", isBackFacingDevice(currentDeviceIndex) ? "back" : "front");
        result.put("deviceType", stringFromCameraDeviceType(_streamingContext.getCaptureDeviceType(currentDeviceIndex)));
        result.put(KEY_ZOOM_SWITCHED_DEVICE, switchedDevice);
        result.put(KEY_ZOOM_WIDE_SUPPORTS_BELOW_ONE, wideSupportsBelowOne);
        result.put(KEY_ZOOM_NATIVE_ULTRA_WIDE_FALLBACK, useNativeUltraWideFallback);
        result.put(KEY_ZOOM_MIN_FACTOR, minFactor);
        result.put(KEY_ZOOM_MAX_FACTOR, maxFactor);
        result.put(KEY_CAPTURE_CAPABILITY, captureCapabilityPayloadForDeviceIndex(currentDeviceIndex));
        if (callback != null) {
            callback.invoke(result);
        }
    }

    @UniJSMethod(uiThread = true)
    public void setCaptureStabilization(JSONObject options, UniJSCallback result) {
        JSONObject safeOptions = options == null ? new JSONObject() : options;
        if (_streamingContext == null) {
            invokeCallback(result, -1, "美摄上下文未初始化", false);
            return;
        }
        // Mode defaults to 0 and is clamped to 0..3, then applied through
        // applyRequestedCaptureStabilization, which also stores it for later preview starts and
        // recordings.
        int stabilization = asInt(safeOptions.get("mode"), 0);
        int mode = normalizeStabilizationMode(stabilization);
        int safeIndex = normalizeCaptureDeviceIndex(_currentCaptureDeviceIndex);
        NvsStreamingContext.CaptureDeviceCapability cap =
                _streamingContext.getCaptureDeviceCapability(safeIndex);
        boolean supported = cap != null && cap.supportVideoStabilization;
        int beforeNative = getNativeCaptureStabilizationSafe();
        int nativeMode = applyRequestedCaptureStabilization(mode, "setCaptureStabilization");
        // 设备未声明支持时，若请求与底层实际模式均非关闭，仍视为支持
        boolean videoStabilization = supported || (mode != 0 && nativeMode != 0);
        JSONObject data = new JSONObject();
        data.put("code", 0);
        data.put("msg", "成功");
        data.put("requestedMode", mode);
        data.put("mode", _currentStabilization);
        data.put("beforeNativeMode", beforeNative);
        data.put("nativeMode", nativeMode);
        data.put("supportVideoStabilization", videoStabilization);
        data.put("deviceIndex", safeIndex);
        data.put("isBackFacing", isBackFacingDevice(safeIndex));
        data.put("deviceType", stringFromCameraDeviceType(_streamingContext.getCaptureDeviceType(safeIndex)));
        data.put("captureResolutionGrade", _captureResGrade);
        data.put("captureFlags", _captureFlags);
        Log.d(TAG, "setCaptureStabilization requested=" + mode
                + ", beforeNative=" + beforeNative
                + ", native=" + nativeMode
                + ", actual=" + _currentStabilization
                + ", support=" + videoStabilization
                + ", deviceIndex=" + safeIndex
                + ", deviceType=" + stringFromCameraDeviceType(_streamingContext.getCaptureDeviceType(safeIndex))
                + ", isBackFacing=" + isBackFacingDevice(safeIndex)
                + ", resGrade=" + _captureResGrade
                + ", captureFlags=" + _captureFlags);
        if (result != null) {
            result.invoke(data);
        }
    }

    @UniJSMethod(uiThread = true)
    public void setCaptureFlashMode(JSONObject options, UniJSCallback result) {
        JSONObject safeOptions = options == null ? new JSONObject() : options;
        if (_streamingContext == null) {
            invokeCallback(result, -1, "美摄上下文未初始化", false);
            return;
        }
        int mode = parseFlashMode(safeOptions.get("mode"));
        NvsStreamingContext.CaptureDeviceCapability cap =
                _streamingContext.getCaptureDeviceCapability(_currentCaptureDeviceIndex);
        // Mode 1, the default from parseFlashMode, is accepted on any device; other modes need a
        // device that reports flash support, else code -2.
        boolean supported = (cap != null && cap.supportFlash) || mode == 1;
        if (!supported) {
            invokeCallback(result, -2, "当前镜头不支持闪光灯", false);
            return;
        }
        _streamingContext.toggleFlashMode(mode);
        JSONObject data = new JSONObject();
        data.put("code", 0);
        data.put("mode", mode);
        if (result != null) {
            result.invoke(data);
        }
    }

    @UniJSMethod(uiThread = true)
    public void setPhysicalTorch(JSONObject options, UniJSCallback result) {
        if (_streamingContext == null) {
            invokeCallback(result, -1, "美摄上下文未初始化", false);
            return;
        }

        JSONObject safeOptions = options == null ? new JSONObject() : options;
        // "enabled" wins over "on"; when neither is present the torch is turned off.
        boolean enabled = asBoolean(safeOptions.get("enabled"),
                asBoolean(safeOptions.get("on"), false));
        boolean isBackFacing = isBackFacingDevice(_currentCaptureDeviceIndex);
        // Turning on is refused for front devices, and either direction needs flash support on the
        // current device.
        if (enabled && !isBackFacing) {
            JSONObject data = new JSONObject();
            data.put("code", -2);
            data.put("msg", "前置镜头不支持物理补光灯");
            data.put("isBackFacing", false);
            if (result != null) {
                result.invoke(data);
            }
            return;
        }

        NvsStreamingContext.CaptureDeviceCapability cap =
                _streamingContext.getCaptureDeviceCapability(_currentCaptureDeviceIndex);
        if (cap == null || !cap.supportFlash) {
            JSONObject data = new JSONObject();
            data.put("code", -2);
            data.put("msg", "当前镜头没有可用的物理补光灯");
            data.put("isBackFacing", isBackFacing);
            if (result != null) {
                result.invoke(data);
            }
            return;
        }

        // The torch uses mode 8 and off uses 1, the values parseFlashMode gives for "torch" and
        // for unknown strings.
        int flashMode = enabled ? 8 : 1;
        _streamingContext.toggleFlashMode(flashMode);
        JSONObject data = new JSONObject();
        data.put("code", 0);
        data.put("enabled", enabled);
        data.put("deviceIndex", _currentCaptureDeviceIndex);
        data.put("isBackFacing", isBackFacing);
        data.put("source", "veltatix");
        if (result != null) {
            result.invoke(data);
        }
    }

    @UniJSMethod(uiThread = true)
    public void setCaptureFocusPoint(JSONObject options, UniJSCallback result) {
        if (_streamingContext == null) {
            invokeCallback(result, -1, "美摄上下文未初始化", false);
            return;
        }

        JSONObject safeOptions = options == null ? new JSONObject() : options;
        double x = asFloat(safeOptions.get("x"), 0f);
        double y = asFloat(safeOptions.get("y"), 0f);
        // Focus and auto exposure use the same rectangle; the answer echoes the raw x and y, not
        // the normalized point.
        RectF rect = buildFocusRect(x, y);

        _streamingContext.startAutoFocus(rect);
        _streamingContext.setAutoExposureRect(rect);

        JSONObject data = new JSONObject();
        data.put("code", 0);
        data.put("x", x);
        data.put("y", y);
        if (result != null) {
            result.invoke(data);
        }
    }

    @UniJSMethod(uiThread = true)
    public void setCaptureContinuousFocus(JSONObject options, UniJSCallback result) {
        if (_streamingContext == null) {
            invokeCallback(result, -1, "美摄上下文未初始化", false);
            return;
        }
        // A tap focus in progress is cancelled before continuous focus starts.
        _streamingContext.cancelAutoFocus();
        _streamingContext.StartContinuousFocus();
        invokeCallback(result, 0, "成功", false);
    }

    /**
     * Takes a bias value, clamps it to the device range, converts it to the nearest whole
     * compensation step and reports the bias actually applied. With step 0.5, a bias of 0.8 rounds
     * to index 2 and is reported as 1.0.
     */
    @UniJSMethod(uiThread = true)
    public void setCaptureExposureBias(JSONObject options, UniJSCallback result) {
        if (_streamingContext == null) {
            invokeCallback(result, -1, "美摄上下文未初始化", false);
            return;
        }

        NvsStreamingContext.CaptureDeviceCapability cap =
                _streamingContext.getCaptureDeviceCapability(_currentCaptureDeviceIndex);
        if (cap == null || !cap.supportExposureCompensation) {
            invokeCallback(result, -2, "当前镜头不支持曝光补偿", false);
            return;
        }

        JSONObject safeOptions = options == null ? new JSONObject() : options;
        double bias = asFloat(safeOptions.get("bias"), 0f);
        float step = cap.exposureCompensationStep > 0 ? cap.exposureCompensationStep : 1f;
        float min = cap.minExposureCompensation * step;
        float max = cap.maxExposureCompensation * step;
        if (bias < min) bias = min;
        if (bias > max) bias = max;

        int compensation = Math.round((float) (bias / step));
        if (compensation < cap.minExposureCompensation) compensation = cap.minExposureCompensation;
        if (compensation > cap.maxExposureCompensation) compensation = cap.maxExposureCompensation;

        _streamingContext.setExposureCompensation(compensation);
        int actual = _streamingContext.getExposureCompensation();

        JSONObject data = new JSONObject();
        data.put("code", 0);
        data.put("bias", actual * step);
        data.put("min", min);
        data.put("max", max);
        data.put("compensation", actual);
        data.put("step", step);
        if (result != null) {
            result.invoke(data);
        }
    }

    /**
     * Capture-preview counterpart of applyLut, with the same fast path, background preparation and
     * supersede check. On the main thread it clears all capture LUTs for an empty list, updates
     * intensities when the stack still matches, or removes and re-appends each layer at the end of
     * the capture chain, removing them all again if one fails.
     */
    @UniJSMethod(uiThread = true)
    public void applyCaptureLut(JSONObject options, UniJSCallback result) {
        JSONObject safeOptions = options == null ? new JSONObject() : options;
        // Taken before the fast path, so a fast update also supersedes slower requests still
        // preparing.
        final int request = ++_captureLutRequest;
        if (updateCaptureLutIntensitiesFast(safeOptions)) {
            JSONObject data = new JSONObject();
            data.put("code", 0);
            data.put("msg", "Success");
            data.put("count", normalizedCaptureLutOptionList(safeOptions).size());
            data.put("reused", true);
            data.put("fast", true);
            if (result != null) {
                result.invoke(data);
            }
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder errMsg = new StringBuilder();
                List<JSONObject> lutOptions = normalizedCaptureLutOptionList(safeOptions);
                final List<JSONObject> preparedOptions = new ArrayList<>();
                for (JSONObject optionItem : lutOptions) {
                    StringBuilder itemErr = new StringBuilder();
                    JSONObject prepared = preparedCaptureLutEntryFromOptions(optionItem, itemErr);
                    if (itemErr.length() > 0) {
                        errMsg.append(itemErr);
                        break;
                    }
                    if (prepared == null) {
                        continue;
                    }
                    boolean hasPackage = !TextUtils.isEmpty(prepared.getString("packageId"));
                    boolean hasEffect = !TextUtils.isEmpty(prepared.getString("name"))
                            && asInt(prepared.get("type"), 0) != 1;
                    if (hasPackage || hasEffect) {
                        preparedOptions.add(prepared);
                    }
                }

                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (request != _captureLutRequest) {
                            invokeCallback(result, -1, "Superseded by a later LUT request", false);
                            return;
                        }
                        if (errMsg.length() > 0) {
                            invokeCallback(result, -1, errMsg.toString(), false);
                            return;
                        }
                        // Checked again here because initSdk can replace or clear the context
                        // while preparation runs.
                        if (_streamingContext == null) {
                            invokeCallback(result, -1, "Context not initialized", false);
                            return;
                        }
                        if (preparedOptions.isEmpty()) {
                            removeCaptureFxWithTagKey(CAPTURE_LUT_FX_TAG_KEY);
                            _captureLutFx = null;
                            JSONObject data = new JSONObject();
                            data.put("code", 0);
                            data.put("msg", "Capture LUT cleared");
                            if (result != null) {
                                result.invoke(data);
                            }
                            return;
                        }

                        if (updateCaptureLutsInPlace(preparedOptions)) {
                            JSONObject data = new JSONObject();
                            data.put("code", 0);
                            data.put("msg", "Success");
                            data.put("count", preparedOptions.size());
                            data.put("reused", true);
                            if (result != null) {
                                result.invoke(data);
                            }
                            return;
                        }

                        removeCaptureFxWithTagKey(CAPTURE_LUT_FX_TAG_KEY);
                        _captureLutFx = null;
                        for (JSONObject optionItem : preparedOptions) {
                            NvsCaptureVideoFx fx = appendPreparedCaptureLutFx(optionItem);
                            if (fx == null) {
                                removeCaptureFxWithTagKey(CAPTURE_LUT_FX_TAG_KEY);
                                _captureLutFx = null;
                                invokeCallback(result, -1, "appendCaptureVideoFx failed", false);
                                return;
                            }
                            // Each new layer becomes _captureLutFx, so after the loop it holds the
                            // last one.
                            fx.setAttachment(CAPTURE_LUT_FX_TAG_KEY, true);
                            _captureLutFx = fx;
                            applyPreparedCaptureLutParams(fx, optionItem);
                        }
                        JSONObject data = new JSONObject();
                        data.put("code", 0);
                        data.put("msg", "Success");
                        data.put("count", preparedOptions.size());
                        if (result != null) {
                            result.invoke(data);
                        }
                    }
                });
            }
        }).start();
    }

    @UniJSMethod(uiThread = true)
    public void clearCaptureLut(JSONObject options, UniJSCallback result) {
        // Removes all tagged capture LUTs at once and answers success even without a context.
        _captureLutRequest++;
        removeCaptureFxWithTagKey(CAPTURE_LUT_FX_TAG_KEY);
        _captureLutFx = null;
        invokeCallback(result, 0, "Cleared", false);
    }

    /**
     * Same name-to-effect mapping as updateColorAdjustment, applied to one instance per effect in
     * the capture chain. Unknown names go to BasicImageAdjust under their own id; the value is
     * read with asFloat, so a non-numeric value sets 0.
     */
    @UniJSMethod(uiThread = true)
    public void updateCaptureColorAdjustment(JSONObject options, UniJSCallback result) {
        if (_streamingContext == null) {
            invokeCallback(result, -1, "Context not initialized", false);
            return;
        }
        JSONObject safeOptions = options == null ? new JSONObject() : options;

        String rawParamName = safeOptions.getString("paramName");
        if (TextUtils.isEmpty(rawParamName) || !safeOptions.containsKey("value")) {
            invokeCallback(result, -1, "Missing params", false);
            return;
        }

        float value = asFloat(safeOptions.get("value"), 0f);

        String fxName = "BasicImageAdjust";
        String paramName = rawParamName;
        boolean isBasicAdjust = Arrays.asList("Brightness", "Contrast", "Saturation", "Exposure", "Highlight", "Shadow", "Vibrance").contains(rawParamName);
        if (!isBasicAdjust) {
            if ("BlackPoint".equals(rawParamName)) {
                paramName = "Blackpoint";
            } else if ("Temperature".equals(rawParamName) || "Tint".equals(rawParamName)) {
                fxName = "Tint";
            } else if ("Fade".equals(rawParamName)) {
                paramName = "Master Offset Master";
                fxName = "CC Basic";
                if (value < 0) {
                    value = 0;
                }
                value = value * 0.5f;
            } else if ("Vignette".equals(rawParamName)) {
                fxName = "Vignette";
                paramName = "Degree";
            } else if ("Sharpen".equals(rawParamName)) {
                paramName = "Amount";
                fxName = "Sharpen";
            } else if ("Grain".equals(rawParamName) || "Grain Strength".equals(rawParamName)) {
                paramName = "Intensity";
                fxName = "Noise";
            } else if ("Grain Density".equals(rawParamName)) {
                paramName = "Density";
                fxName = "Noise";
            } else if ("Grain Mono".equals(rawParamName)) {
                paramName = "Grayscale";
                fxName = "Noise";
            } else if ("Definition".equals(rawParamName)) {
                fxName = "Definition";
                paramName = "Intensity";
            }
        }

        NvsCaptureVideoFx fx = findOrCreateCaptureColorFxWithName(fxName);
        if (fx == null) {
            invokeCallback(result, -1, "Create " + fxName + " failed", false);
            return;
        }

        if ("Grayscale".equals(paramName)) {
            fx.setBooleanVal(paramName, value > 0.5f);
        } else {
            fx.setFloatVal(paramName, value);
        }

        _captureColorFx = fx;
        invokeCallback(result, 0, "Success", false);
    }

    @UniJSMethod(uiThread = true)
    public void resetCaptureColorAdjustment(JSONObject options, UniJSCallback result) {
        // Removes every tagged colour effect, the generic CAPTURE_COLOR_FX_TAG_KEY tag included,
        // and leaves capture LUTs in place.
        for (String key : CAPTURE_COLOR_FX_TAG_KEYS.values()) {
            removeCaptureFxWithTagKey(key);
        }
        removeCaptureFxWithTagKey(CAPTURE_COLOR_FX_TAG_KEY);
        _captureColorFx = null;
        invokeCallback(result, 0, "Reset", false);
    }

    /**
     * Starts recording the live preview to a file and keeps the callback alive: it first receives
     * a "started" event and later one "finished" or "error" event from
     * finishCaptureRecordingWithCode. Bitrate and GOP size are remembered for the next recording;
     * a bitrate of 0 leaves the key out and the GOP size defaults to 30.
     */
    @UniJSMethod(uiThread = true)
    public void startCaptureRecording(JSONObject options, UniJSCallback result) {
        if (_streamingContext == null) {
            invokeCallback(result, -1, "Context not initialized", false);
            return;
        }
        if (mIsRecording) {
            invokeCallback(result, -2, "Already recording", false);
            return;
        }

        JSONObject safeOptions = options == null ? new JSONObject() : options;
        String outputPath = safeOptions.getString("outputPath");
        if (TextUtils.isEmpty(outputPath)) {
            invokeCallback(result, -1, "outputPath is required", false);
            return;
        }

        String resolved = resolvePath(outputPath);
        if (TextUtils.isEmpty(resolved)) {
            invokeCallback(result, -1, "outputPath is invalid", false);
            return;
        }

        File outFile = new File(resolved);
        File parentFile = outFile.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs();
        }
        if (outFile.exists()) {
            outFile.delete();
        }

        int bitrate = asInt(safeOptions.get("bitrate"), _captureRecordBitrate);
        int gopSize = asInt(safeOptions.get("gopSize"), _captureRecordGopSize);
        if (bitrate < 0) bitrate = 0;
        if (gopSize <= 0) gopSize = 30;
        _captureRecordBitrate = bitrate;
        _captureRecordGopSize = gopSize;

        Hashtable<String, Object> attr = new Hashtable<>();
        if (bitrate > 0) {
            attr.put("bitrate", bitrate);
        }
        attr.put("gopsize", gopSize);
        // A stabilization mode given here is applied and stored before recording starts.
        if (safeOptions.containsKey("stabilization")) {
            int mode = asInt(safeOptions.get("stabilization"), _requestedStabilization);
            applyRequestedCaptureStabilization(mode, "start recording");
        }

        // Recording state is set before the call so a finish event raised during startRecording
        // can find the callback and path.
        mIsRecording = true;
        mRecordOutputPath = resolved;
        mRecordDurationUs = 0;
        mRecordFinishCallback = result;
        long startRecordingElapsedMs = SystemClock.elapsedRealtime();
        boolean ok;
        try {
            ok = _streamingContext.startRecording(resolved, 0, attr);
        } catch (RuntimeException e) {
            Log.e(TAG, "startCaptureRecording failed", e);
            // A throw is answered through the finish path, which also clears the state set above.
            finishCaptureRecordingWithCode(-1, "startRecording failed");
            return;
        }
        long startRecordingElapsedFinishMs = SystemClock.elapsedRealtime();
        Log.d(TAG, "startCaptureRecording returned: ok=" + ok
                + " elapsedMs=" + (startRecordingElapsedFinishMs - startRecordingElapsedMs)
                + " requestElapsedMs=" + (System.currentTimeMillis()
                - safeOptions.getLongValue("requestTimeMs")));
        // 录制期间回调可能已被结束流程替换，此时不再继续处理
        if (mRecordFinishCallback != result) {
            return;
        }
        if (!ok) {
            Log.e(TAG, "startCaptureRecording failed: path=" + resolved);
            finishCaptureRecordingWithCode(-1, "startRecording failed");
            return;
        }

        if (result != null) {
            JSONObject data = new JSONObject();
            data.put("code", 0);
            data.put("msg", "Recording started");
            data.put("event", "started");
            data.put("recording", true);
            data.put("mode", _currentStabilization);
            // Kept alive so the same callback can later deliver the finish event.
            result.invokeAndKeepAlive(data);
        }
    }

    /**
     * Asks the SDK to stop and answers this call with "Stopping" at once; the final result goes to
     * the recording's own callback when the SDK reports the end, or through the timer below after
     * 2.2 seconds.
     */
    @UniJSMethod(uiThread = true)
    public void stopCaptureRecording(JSONObject options, UniJSCallback callback) {
        if (_streamingContext == null || !mIsRecording) {
            invokeCallback(callback, -1, "Not recording", false);
            return;
        }
        final UniJSCallback finishCallback = mRecordFinishCallback;
        final String recordPath = mRecordOutputPath;
        final long stopTs = SystemClock.elapsedRealtime();
        // "synchronous" is read with getBooleanValue and defaults to false.
        boolean synchronous = options != null && options.getBooleanValue("synchronous");
        _streamingContext.stopRecording(synchronous);
        Log.d(TAG, "stopCaptureRecording returned: elapsedMs=" + (SystemClock.elapsedRealtime() - stopTs));
        invokeCallback(callback, 0, "Stopping", false);

        // 兜底：延时后若仍是同一次录制、引擎已不在状态 2 且输出文件已存在，则直接按成功结束录制
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mRecordFinishCallback == null || mRecordFinishCallback != finishCallback
                        || !TextUtils.equals(mRecordOutputPath, recordPath)) {
                    return;
                }
                String outputPath = mRecordOutputPath != null ? mRecordOutputPath : "";
                int engineState = _streamingContext != null
                        ? _streamingContext.getStreamingEngineState()
                        : NvsStreamingContext.STREAMING_ENGINE_STATE_STOPPED;
                boolean outputReady = !TextUtils.isEmpty(outputPath) && new File(outputPath).exists();
                if (engineState == NvsStreamingContext.STREAMING_ENGINE_STATE_CAPTURE_RECORDING || !outputReady) {
                    return;
                }
                Log.d(TAG, "stopCaptureRecording fallback finished: " + outputPath);
                finishCaptureRecordingWithCode(0, "Success");
            }
        }, 2200);
    }

    /**
     * Saves a screenshot of the shared live window. PNG is used only when the path ends with
     * ".png", otherwise JPEG at quality 95; the default path is a timestamped ".jpg" file in the
     * cache directory.
     */
    @UniJSMethod(uiThread = true)
    public void takeCapturePicture(JSONObject options, UniJSCallback callback) {
        if (_streamingContext == null) {
            invokeCallback(callback, -1, "Context not initialized", false);
            return;
        }
        NvsLiveWindow liveWindow = VeltatixEffectComponent.getSharedLiveWindow();
        if (liveWindow == null) {
            invokeCallback(callback, -1, "LiveWindow not ready", false);
            return;
        }
	        if (options == null) options = new JSONObject();
	        String path = options.getString("outputPath");
	        String format = "jpg";
	        if (TextUtils.isEmpty(path)) {
	            Context ctx = getContext();
	            File dir = ctx != null ? ctx.getCacheDir() : new File("/sdcard");
	            path = new File(dir, "capture_" + System.currentTimeMillis() + "." + format).getAbsolutePath();
	        } else {
	            path = resolvePath(path);
	        }

        Bitmap bitmap = liveWindow.takeScreenshot();
        if (bitmap == null) {
            invokeCallback(callback, -1, "takeScreenshot returned null", false);
            return;
        }

        File outFile = new File(path);
        File parentDir = outFile.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
        if (outFile.exists()) {
            outFile.delete();
        }

        final boolean isPng = path.toLowerCase(Locale.US).endsWith(".png");
        final String outPath = path;
        new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(outFile)) {
                boolean ok = bitmap.compress(isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
                out.flush();
                if (!ok) {
                    invokeCallback(callback, -1, "Save image failed", false);
                    return;
                }
                JSONObject ret = new JSONObject();
                ret.put("code", 0);
                ret.put("msg", "Success");
	                ret.put("path", outPath);
                ret.put("width", bitmap.getWidth());
                ret.put("height", bitmap.getHeight());
                invokeJsonCallback(callback, ret, false);
            } catch (IOException e) {
                invokeCallback(callback, -1, "Save image failed", false);
            }
        }, "VeltatixCapturePicture").start();
    }

    /**
     * Runs on the main thread under mCompileLock. With no callback, because the compile was
     * already answered, canceled or the page is gone, it only resets state; otherwise it answers
     * once and clears everything, so later completion reports for the same compile are ignored.
     */
    private void postCompileResult(final boolean success, final String errorMsg) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mCompileLock) {
                    UniJSCallback cb = mCompileCallback;
                    if (cb == null) {
                        mIsCompiling = false;
                        mCompileOutputPath = null;
                        mLastCompileProgress = -1;
                        return;
                    }

                    JSONObject ret = new JSONObject();
                    if (success) {
                        ret.put("code", 0);
                        ret.put("msg", "Success");
	                        ret.put("path", mCompileOutputPath);
                    } else {
                        ret.put("code", -1);
                        ret.put("msg", errorMsg == null ? "Failed" : errorMsg);
                    }

                    cb.invoke(ret);

                    mCompileCallback = null;
                    mCompileOutputPath = null;
                    mIsCompiling = false;
                    mLastCompileProgress = -1;
                }
            }
        });
    }

    /**
     * Clamps to 0..100 and drops repeats, so 37, 37, 38 sends 37 and then 38; nothing is sent once
     * the compile has ended.
     */
    private void postCompileProgress(final int progress) {
        mMainHandler.post(() -> {
            synchronized (mCompileLock) {
                int clamped = Math.max(0, Math.min(100, progress));
                if (!mIsCompiling || mCompileCallback == null) {
                    return;
                }
                if (clamped == mLastCompileProgress) {
                    return;
                }
                mLastCompileProgress = clamped;
                JSONObject ret = new JSONObject();
                ret.put("progress", clamped);
                mCompileCallback.invokeAndKeepAlive(ret);
            }
        });
    }

    /** 刷新预览画面：引擎不处于状态 3 时，重新定位到时间线当前位置 */
    private void refreshPreview() {
        // The statics are read once into locals so the checks and the seek use the same objects.
        NvsStreamingContext ctx = _streamingContext;
        NvsTimeline tl = _timeline;
        if (ctx != null && tl != null && ctx.getStreamingEngineState() != NvsStreamingContext.STREAMING_ENGINE_STATE_PLAYBACK) {
            ctx.seekTimeline(tl, ctx.getTimelineCurrentPosition(tl), 1, 2);
        }
    }

    /**
     * Delivers on the main thread: directly when already there, otherwise posted. keepAlive keeps
     * the callback usable for further events.
     */
    private void invokeJsonCallback(UniJSCallback callback, JSONObject data, boolean keepAlive) {
        if (callback == null) return;
        Runnable invokeTask = () -> {
            if (keepAlive) {
                callback.invokeAndKeepAlive(data);
            } else {
                callback.invoke(data);
            }
        };

        if (Looper.myLooper() == Looper.getMainLooper()) {
            invokeTask.run();
        } else {
            mMainHandler.post(invokeTask);
        }
    }

    private void invokeCallback(UniJSCallback callback, int code, String msg, boolean keepAlive) {
        JSONObject ret = new JSONObject();
        ret.put("code", code);
        ret.put("msg", msg);
        invokeJsonCallback(callback, ret, keepAlive);
    }

    private String resolvePath(String path) {
        if (TextUtils.isEmpty(path)) return null;
        if (path.startsWith("ph://")) {
            path = path.substring(5);
        }
        if (path.startsWith("file://")) {
            path = path.substring(7);
        }
        // Without a context the "_doc/" and "_www/" prefixes are left as they are.
        if (path.startsWith("_doc/")) {
            Context ctx = getContext();
            if (ctx != null) {
                File docDir = new File(ctx.getFilesDir(), "documents");
                path = new File(docDir, path.substring(5)).getAbsolutePath();
            }
        } else if (path.startsWith("_www/")) {
            Context ctx = getContext();
            if (ctx != null) {
                String appId = getAppId();
                path = "assets:/apps/" + appId + "/www/" + path.substring(5);
            }
        }
        if (path.contains("%")) {
            try {
                path = URLDecoder.decode(path, "UTF-8");
            } catch (Exception ignored) {}
        }
        return path;
    }

    /**
     * Takes the segment after "apps/" in the bundle URL up to the next "/", so
     * ".../apps/X1/www/index.js" gives "X1"; otherwise the result is empty.
     */
    private String getAppId() {
        if (mUniSDKInstance != null) {
            String bundleUrl = mUniSDKInstance.getBundleUrl();
            if (!TextUtils.isEmpty(bundleUrl) && bundleUrl.contains("apps/")) {
                int start = bundleUrl.indexOf("apps/") + 5;
                int end = bundleUrl.indexOf("/", start);
                if (end > start) {
                    return bundleUrl.substring(start, end);
                }
            }
        }
        return "";
    }

    /**
     * Used for intensities and focus rectangles; NaN passes through unchanged because both
     * comparisons are false.
     */
    private float clamp01(float value) {
        return value < 0 ? 0 : (value > 1 ? 1 : value);
    }

    /**
     * Expected output height per grade, used only to decide whether export may exceed the timeline
     * size; unknown grades, the custom one included, give 0.
     */
    private int defaultCompileHeightForResolutionGrade(int grade) {
        switch (grade) {
        case 0:
            return 360;
        case 1:
            return 480;
        case 2:
            return 720;
        case 3:
            return 1080;
        case 4:
            return 2160;
        default:
            return 0;
        }
    }

    /**
     * Clamps instead of rejecting, so 7 becomes 3 and -1 becomes 0.
     */
    private int normalizeStabilizationMode(int mode) {
        if (mode < 0) {
            return 0;
        }
        if (mode > 3) {
            return 3;
        }
        return mode;
    }

    /** 0、1、2、4 原样返回，其他值按 3 处理 */
    private int resolutionGradeFromUserValue(int value) {
        // exportVideo still swaps the result for the custom grade when a target short edge is
        // given.
        switch (value) {
        case 0:
            return 0;
        case 1:
            return 1;
        case 2:
            return 2;
        case 4:
            return 4;
        default:
            return 3;
        }
    }

    /**
     * Only the native mode's range matters: 0..3 is reported as is and anything else as 0.
     */
    private int resolveStabilizationModeForResult(int requestedMode, int mode, boolean applied) {
        if (mode >= 0 && mode <= 3) {
            return mode;
        }
        return 0;
    }

    /**
     * Same heights as the compile table, reported to JavaScript as the capture's targetShortEdge.
     */
    private int targetShortEdgeForCaptureResolutionGrade(int grade) {
        switch (grade) {
        case 0:
            return 360;
        case 1:
            return 480;
        case 2:
            return 720;
        case 3:
            return 1080;
        case 4:
            return 2160;
        default:
            return 0;
        }
    }
}
