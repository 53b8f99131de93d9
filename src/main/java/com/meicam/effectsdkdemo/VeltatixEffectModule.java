package com.meicam.effectsdkdemo;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import com.alibaba.fastjson.JSONObject;
import com.meicam.sdk.NvsCaptureVideoFx;
import com.meicam.sdk.NvsFx;
import com.meicam.sdk.NvsRational;
import com.meicam.sdk.NvsSize;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;
import com.meicam.sdk.NvsTimelineVideoFx;
import com.meicam.sdk.NvsVideoClip;
import com.meicam.sdk.NvsVideoFx;
import com.meicam.sdk.NvsVideoResolution;
import com.meicam.sdk.NvsVideoTrack;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Veltatix SDK UniApp 模块
 * 提供美摄编辑功能给UniApp调用
 */
public class VeltatixEffectModule extends UniModule {
    private static final String TAG = "VeltatixEffectModule";
    private static final int INVALID_CAPTURE_DEVICE_INDEX = -1;
    // 选择媒体的请求码
    private static final int REQUEST_PICK_MEDIA = 62017;
    // 原生超广角识别阈值
    private static final float NATIVE_ULTRAWIDE_MAX_SHORT_FOCAL_LENGTH = 3.2F;
    private static final float NATIVE_ULTRAWIDE_MIN_DIAGONAL_FOV = 92.0F;
    private static final float NATIVE_ULTRAWIDE_MIN_FOCAL_RATIO = 1.3F;
    private static final float NATIVE_ULTRAWIDE_MIN_HORIZONTAL_FOV = 82.0F;

    /**
     * These fields are static, so the timeline and capture state are shared by every module
     * instance and outlive any single one.
     */
    private static NvsStreamingContext _streamingContext;
    private static String _sdkLicensePath;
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
    private static int _currentCaptureDeviceIndex = 0;
    // 请求防抖
    private static int _requestedStabilization = 0;
    // 当前防抖
    private static int _currentStabilization = 0;
    // 是否是 4K 相机
    private static boolean _captureIs4K = false;
    // 是否处于预览中
    private static boolean _captureInPreview = false;
    // 录制分辨率档位
    private static int _captureResGrade = 2;
    // 录制预览 分辨率
    private static NvsSize _capturePreviewSize = new NvsSize(0, 0);
    // 录制预览 宽高比
    private static NvsRational _captureAspectRatio = new NvsRational(9, 16);

    // 当前录制 相机能力
    private static int _captureFlags = 0;
    // android 录制码率
    private static int _captureRecordBitrate = 0;
    // android 录制GOP 大小
    private static int _captureRecordGopSize = 30;
    // 录制目标短边
    private static int _captureTargetShortEdge = 0;
    /**
     * INVALID_CAPTURE_DEVICE_INDEX here means no zoom is pending.
     */
    private static int _pendingCaptureZoomDeviceIndex = INVALID_CAPTURE_DEVICE_INDEX;
    private static int _pendingCaptureZoomIndex = INVALID_CAPTURE_DEVICE_INDEX;

    // 录制界面 LUT信息
    static private NvsCaptureVideoFx _captureLutFx;
    static private NvsCaptureVideoFx _captureColorFx;
    /**
     * Attachment keys mark effects this module added. Removal and lookup rely on these tags rather
     * than on effect order.
     */
    private static final String CAPTURE_LUT_FX_TAG_KEY = "ms_capture_lut_fx_tag";
    private static final String CAPTURE_COLOR_FX_TAG_KEY = "ms_capture_color_fx_tag";
    private static final String LUT_FX_TAG_KEY = "ms_lut_fx_tag";
    private static final String CAPTURE_LUT_PATH_KEY = "ms_capture_lut_path";
    private static final String CAPTURE_LUT_IDENTITY_KEY = "ms_capture_lut_identity";
    private static final String LUT_PATH_KEY = "ms_lut_path";
    private static final String LUT_IDENTITY_KEY = "ms_lut_identity";

    // 录制调色特效名 -> 附件标记 key
    private static final Map<String, String> CAPTURE_COLOR_FX_TAG_KEYS = new HashMap<String, String>() {
        {
            put("BasicImageAdjust", "ms_cap_fx_basic");
            put("Tint", "ms_cap_fx_tint");
            put("CC Basic", "ms_cap_fx_ccbasic");
            put("Vignette", "ms_cap_fx_vignette");
            put("Sharpen", "ms_cap_fx_sharpen");
            put("Noise", "ms_cap_fx_noise");
            put("Definition", "ms_cap_fx_definition");
        }
    };

    public static NvsTimeline getTimeline() {
        return _timeline;
    }

    /**
     * 获取当前Activity Context
     */
    private Context getContext() {
        // This returns null once no instance is attached, so callers must check it.
        if (mUniSDKInstance != null) {
            return mUniSDKInstance.getContext();
        }
        return null;
    }

    // ==================== 导出相关 ====================
    private volatile UniJSCallback mCompileCallback;  // 导出回调
    private String mCompileOutputPath;
    // 当前文件导出进度
    private volatile boolean mIsCompiling = false;
    private int mLastCompileProgress = -1;

    // ==================== 录制相关 ====================
    private volatile UniJSCallback mRecordFinishCallback;  // 录制完成回调
    private volatile String mRecordOutputPath;
    private volatile boolean mIsRecording = false;
    private volatile long mRecordDurationUs = 0;

    // ==================== 选择媒体相关 ====================
    private volatile UniJSCallback mPickMediaCallback;  // 选择媒体回调

    // 原生超广角检测结果
    private NativeUltraWideInfo mNativeUltraWideInfo;

    // 同步锁
    private final Object mCompileLock = new Object();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    // ==================== Activity 生命周期 ====================

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        // Compile state is reset under mCompileLock so it cannot interleave with other code
        // holding the lock. Record and pick state are volatile fields cleared without the lock.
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
        if (requestCode == REQUEST_PICK_MEDIA) {
            // The callback is cleared before it is invoked, so a later result for the same request
            // code cannot fire it twice.
            UniJSCallback callback = mPickMediaCallback;
            mPickMediaCallback = null;
            JSONObject result = null;
            if (data != null) {
                String resultJson = data.getStringExtra("resultJson");
                if (!TextUtils.isEmpty(resultJson)) {
                    try {
                        result = JSONObject.parseObject(resultJson);
                    } catch (Exception ignored) {
                    }
                }
            }
            // Without a parsable resultJson, RESULT_OK (-1) maps to code -1 "Pick media failed".
            // Any other result code maps to code 1 "Canceled".
            if (result == null) {
                result = new JSONObject();
                boolean ok = resultCode == -1;
                result.put("code", ok ? -1 : 1);
                result.put("msg", ok ? "Pick media failed" : "Canceled");
            }
            invokeJsonCallback(callback, result, false);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * _videoClips is cleared in place because the list is final and shared by every module
     * instance.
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

    private List<NvsVideoClip> currentVideoClips() {
        return _videoClips;
    }

    /**
     * The device index, resolution grade, aspect ratio, requested stabilization, bitrate, GOP size
     * and target short edge survive this reset. Only preview and effect state is cleared.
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

    private void removeTaggedLutFxFromClip(NvsVideoClip clip) {
        if (clip == null) {
            return;
        }
        // This walks from the highest index down, because removing index i shifts the later
        // effects, and those have already been visited.
        for (int i = clip.getFxCount() - 1; i >= 0; i--) {
            NvsVideoFx fx = clip.getFxByIndex(i);
            if (fx == null) {
                continue;
            }
            Object isLutTag = fx.getAttachment(LUT_FX_TAG_KEY);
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

    private void removeTaggedLutFxFromTimeline() {
        if (_timeline == null) {
            return;
        }
        NvsTimelineVideoFx fx = _timeline.getLastTimelineVideoFx();
        while (fx != null) {
            // The previous effect is fetched before anything is removed, so the walk can go on
            // after the current effect leaves the timeline. Walking from the last effect to the
            // first removes every match in one pass.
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
     * The cached _lutFx wins. Otherwise the search goes from the newest timeline effect backwards,
     * then through each clip from its last effect. The first hit is a tagged effect, or one
     * matching the current package id or builtin name.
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

    private NvsTimelineVideoFx findOrCreateTimelineBuiltinFx(String fxName) {
        if (_timeline == null || TextUtils.isEmpty(fxName)) {
            return null;
        }
        NvsTimelineVideoFx fx = findTimelineBuiltinFxByName(fxName);
        long duration = _timeline.getDuration();
        // An empty timeline still gets a 1,000,000 µs (1 s) effect, because an out point of 0
        // would give a zero-length effect.
        long outPoint = duration > 0 ? duration : 1000000;
        if (fx == null) {
            fx = _timeline.addBuiltinTimelineVideoFx(0, outPoint, fxName);
        } else {
            // An existing effect is only ever lengthened to the timeline duration, never
            // shortened.
            if (fx.getOutPoint() < _timeline.getDuration()) {
                fx.changeOutPoint(_timeline.getDuration());
            }
        }
        return fx;
    }

    private void applyPreparedTimelineLutParams(NvsFx fx, JSONObject json) {
        if (fx == null || json == null) {
            return;
        }
        applyPreparedTimelineLutIntensity(fx, json);
        String lutAbsPath = json.getString("absPath");
        String lutName = json.getString("name");
        // The data file path is set only when both absPath and name are present. The path
        // attachment is stored as "" instead of null, so it is always a String.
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
        // A missing intensity defaults to 1. The filter intensity is clamped to 0..1, while the
        // "Intensity" parameter gets the unclamped value.
        float intensity = asFloat(json.get("intensity"), 1f);
        fx.setFilterIntensity(Math.max(0f, Math.min(intensity, 1f)));
        fx.setFloatVal("Intensity", intensity);
    }

    private boolean timelineLutMatchesOptions(NvsFx fx, JSONObject json) {
        if (fx == null || json == null) {
            return false;
        }
        // A match on the resolved path wins first. Otherwise the identity built from the options
        // must equal the stored identity tag.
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
     * Every effect is checked before any intensity is set. A false result therefore leaves every
     * effect untouched. Timeline effects take precedence; otherwise each clip must carry exactly
     * one tagged effect per option, in the same order as the options.
     */
    private boolean updateTimelineLutIntensitiesFast(JSONObject lutJson) {
        List<JSONObject> lutList = normalizedCaptureLutOptionList(lutJson);
        if (lutList.isEmpty()) {
            return false;
        }

        List<NvsTimelineVideoFx> timelineLutFxList = getTaggedTimelineLutFxList();
        if (timelineLutFxList.size() == lutList.size() && !timelineLutFxList.isEmpty()) {
            for (int i = 0; i < lutList.size(); i++) {
                if (!timelineLutMatchesOptions(timelineLutFxList.get(i), lutList.get(i))) {
                    return false;
                }
            }
            for (int i = 0; i < lutList.size(); i++) {
                applyPreparedTimelineLutIntensity(timelineLutFxList.get(i), lutList.get(i));
            }
            _lutFx = timelineLutFxList.get(timelineLutFxList.size() - 1);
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

    private void syncCurrentTimelineLutState(NvsFx fx, JSONObject lutJson) {
        _lutFx = fx;
        String packageId = lutJson != null ? lutJson.getString("packageId") : "";
        String name = lutJson != null ? lutJson.getString("name") : "";
        // A package id and a builtin name are kept mutually exclusive. A non-empty packageId
        // clears _lutName, and otherwise the name replaces any package id.
        if (!TextUtils.isEmpty(packageId)) {
            _lutPackageId = packageId;
            _lutName = null;
        } else {
            _lutName = name;
            _lutPackageId = null;
        }
    }

    /**
     * Like the fast update, but a match is by identity tag only, never by path. It also moves the
     * current package id or name to the last option.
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

    private int[] normalizedTimelineSize(int width, int height) {
        int safeWidth = width > 0 ? width : 1080;
        int safeHeight = height > 0 ? height : 1920;
        // Width is rounded down to a multiple of 4 and height to a multiple of 2, each at least
        // 16. Example: 1082x1921 becomes 1080x1920. Zero or negative sizes fall back to 1080x1920.
        int alignedWidth = Math.max(16, (safeWidth / 4) * 4);
        int alignedHeight = Math.max(16, (safeHeight / 2) * 2);
        if (alignedWidth != safeWidth || alignedHeight != safeHeight) {
            Log.d(TAG, "Timeline size aligned to SDK requirement: "
                    + safeWidth + "x" + safeHeight + " -> " + alignedWidth + "x" + alignedHeight);
        }
        return new int[]{alignedWidth, alignedHeight};
    }

    private int customCompileHeightForTargetShortEdge(int targetShortEdge, NvsVideoResolution resolution) {
        int safeTargetShortEdge = Math.max(16, targetShortEdge);
        int referenceWidth = resolution != null ? Math.max(1, resolution.imageWidth) : 1;
        int referenceHeight = resolution != null ? Math.max(1, resolution.imageHeight) : 1;
        long targetHeight = safeTargetShortEdge;
        if (referenceWidth < referenceHeight) {
            targetHeight = Math.round((double) safeTargetShortEdge * referenceHeight / referenceWidth);
        }
        // This rounds up to an even height of at least 16. Example: target 720 with a 1080x1920
        // reference gives 720*1920/1080 = 1280, which stays 1280. A landscape reference keeps
        // height = 721, which becomes 722.
        long alignedHeight = Math.max(16L, ((targetHeight + 1L) / 2L) * 2L);
        // The clamp keeps the cast to int from overflowing. Integer.MAX_VALUE - 1 is itself even.
        if (alignedHeight > Integer.MAX_VALUE - 1) {
            return Integer.MAX_VALUE - 1;
        }
        return (int) alignedHeight;
    }

    private String extractUuidFromPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }

        // 用正则表达式提取UUID
        Matcher matcher = UUID_PATTERN.matcher(path);
        // This returns the first 8-4-4-4-12 hex group in either case, or null when the path has
        // none.
        if (matcher.find()) {
            return matcher.group();
        }

        return null;
    }

    private static final Pattern UUID_PATTERN = Pattern.compile(
            "[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}"
    );

    /**
     * 视频特效包 -> 包ID 缓存，key= path + "|" + name
     */
    private static final Map<String, String> VIDEO_FX_PACKAGE_ID_CACHE = new HashMap<>();

    /**
     * An empty path gives "", which the lookup treats as a miss. With an empty name the key is the
     * path alone; otherwise it is path + "|" + name.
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
     * The first argument is used as the path half of the cache key. The lookup returns "" on a
     * miss or an empty cached value, never null.
     */
    private String getCachedVideoFxPackageId(String packageId, String name) {
        String key = buildVideoFxPackageCacheKey(packageId, name);
        if (TextUtils.isEmpty(key)) {
            return "";
        }
        // The lock is the map itself, because the cache is static and shared.
        synchronized (VIDEO_FX_PACKAGE_ID_CACHE) {
            String cache = VIDEO_FX_PACKAGE_ID_CACHE.get(key);
            return !TextUtils.isEmpty(cache) ? cache : "";
        }
    }

    /**
     * The defaults describe a camera that was not scanned: focal ratio and zoom range at 1, and
     * source "none".
     */
    private static class NativeUltraWideInfo {
        boolean scanned;
        boolean detected;
        boolean detectionReliable;
        String source = "none";
        String reason = "";
        String cameraId = "";
        String logicalCameraId = "";
        int backCameraCount = 0;
        int candidateCount = 0;
        int logicalMultiCameraCount = 0;
        int physicalCameraCount = 0;
        float shortestFocalLength = 0;
        float referenceFocalLength = 0;
        float focalRatio = 1f;
        float horizontalFov = 0;
        float verticalFov = 0;
        float diagonalFov = 0;
        float minZoomRatio = 1f;
        float maxZoomRatio = 1f;
        String inventory = "";
    }

}
