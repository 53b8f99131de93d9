package com.meicam.effectsdkdemo;
import android.text.TextUtils;
import android.util.Log;
import com.alibaba.fastjson.JSONObject;
import com.meicam.sdk.NvsCaptureVideoFx;
import com.meicam.sdk.NvsRational;
import com.meicam.sdk.NvsStreamingContext;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import java.util.List;

/**
 * 美摄拍摄同款特效模块。
 */
public class VeltatixEffectModule extends UniModule {
    private static final String TAG = "VeltatixEffectModule";

    private static final String KEY_CAPTURE_CAPABILITY = "capability";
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
     * The UI allows 0.5, while the SDK zoom range starts at 1.0. Values between the two need the
     * ultra-wide lens or a fallback.
     */
    private static final float CAPTURE_ZOOM_UI_MIN_RATIO = 0.5f;
    private static final float CAPTURE_ZOOM_SDK_MIN_RATIO = 1.0f;
    private static final String CAPTURE_FX_TAG_LUT = "ms_capture_lut_fx_tag";

    private static NvsCaptureVideoFx _captureLutFx;
    private static NvsStreamingContext _streamingContext;

    // ── 拍摄模块状态 ──
    private static int _currentCaptureDeviceIndex = 0;
    private static int _requestedStabilization = 0;
    private static int _currentStabilization = 0;
    private static int _captureResGrade = 2;
    private static NvsRational _captureAspectRatio = new NvsRational(9, 16);
    /**
     * -1 means no pending zoom, for both the device and the index.
     */
    private static int _pendingCaptureZoomDeviceIndex = -1;
    private static int _pendingCaptureZoomIndex = -1;
    /**
     * Read from bridge callbacks, so it is kept volatile.
     */
    private volatile boolean mIsRecording = false;

    /** Camera2 侧探测到的超广角镜头信息。 */
    private static class NativeUltraWideInfo {
        boolean detected;
        boolean detectionReliable;
        boolean scanned;
        String source = "none";
        String reason = "";
        String cameraId = "";
        String logicalCameraId = "";
        int backCameraCount = 0;
        int candidateCount = 0;
        int logicalMultiCameraCount = 0;
        int physicalCameraCount = 0;
        float shortestFocalLength = 0.0f;
        float referenceFocalLength = 0.0f;
        float focalRatio = 1.0f;
        float horizontalFov = 0.0f;
        float verticalFov = 0.0f;
        float diagonalFov = 0.0f;
        float minZoomRatio = 1.0f;
        float maxZoomRatio = 1.0f;
        String inventory = "";
    }

    private void applyPreparedCaptureLutParams(NvsCaptureVideoFx captureFx, JSONObject option) {
        if (captureFx == null || option == null) {
            return;
        }

        applyPreparedCaptureLutIntensity(captureFx, option);
        String lutPath = option.getString("absPath");
        String lutName = option.getString("name");
        // The data file path is set only when both path and name are present. Both attachments are
        // always written, and the path attachment is empty when no path is given.
        if (!TextUtils.isEmpty(lutPath) && !TextUtils.isEmpty(lutName)) {
            captureFx.setStringVal("Data File Path", lutPath);
        }
        // The identity attachment is what both in-place update paths compare against, so it must
        // be built the same way there.
        captureFx.setAttachment("ms_capture_lut_identity", buildCaptureLutIdentity(option));
        captureFx.setAttachment("ms_capture_lut_path", TextUtils.isEmpty(lutPath) ? "" : lutPath);
    }

    private void applyPreparedCaptureLutIntensity(NvsCaptureVideoFx captureFx, JSONObject option) {
        if (captureFx == null || option == null) {
            return;
        }

        // A missing intensity defaults to 1.0. setFilterIntensity gets the value clamped to 0..1,
        // so 1.4 becomes 1.0 and -0.2 becomes 0.
        float strength = asFloat(option.get("intensity"), 1.0f);
        captureFx.setFilterIntensity(Math.max(0.0f, Math.min(strength, 1.0f)));
        captureFx.setFloatVal("Intensity", strength);
    }

    /**
     * Builds the identity from raw options, storing the resolved path under absPath, so that it
     * matches identities built from prepared options. A missing type counts as 0.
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
        List<JSONObject> desiredOptions = normalizedCaptureLutOptionList(payload);
        List<NvsCaptureVideoFx> currentFxList = getCaptureFxListByTagKey(CAPTURE_FX_TAG_LUT);
        // An empty chain or a different layer count means the chain must be rebuilt by the caller.
        if (currentFxList.isEmpty() || currentFxList.size() != desiredOptions.size()) {
            return false;
        }
        for (int index = 0; index < desiredOptions.size(); index++) {
            NvsCaptureVideoFx captureFx = currentFxList.get(index);
            Object identity = captureFx != null ? captureFx.getAttachment("ms_capture_lut_identity") : null;
            // Identities are compared by position, so reordered layers fail the fast path.
            if (!(identity instanceof String) || !buildCaptureLutIdentityFromOptions(desiredOptions.get(index)).equals(identity)) {
                return false;
            }
        }

        // Intensities are written only after every layer has matched, so a mismatch never leaves a
        // partial update.
        for (int index = 0; index < desiredOptions.size(); index++) {
            applyPreparedCaptureLutIntensity(currentFxList.get(index), desiredOptions.get(index));
        }

        // The last layer in the chain becomes the current LUT fx.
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
        List<NvsCaptureVideoFx> currentFxList = getCaptureFxListByTagKey(CAPTURE_FX_TAG_LUT);
        // Same rule as the fast path, except the list is already prepared, so its identity is
        // built directly.
        if (currentFxList.size() != lutList.size() || currentFxList.isEmpty()) {
            return false;
        }
        for (int i = 0; i < lutList.size(); i++) {
            NvsCaptureVideoFx captureFx = currentFxList.get(i);
            Object identity = captureFx != null ? captureFx.getAttachment("ms_capture_lut_identity") : null;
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

    @UniJSMethod(uiThread = true)
    public void startCapturePreview(JSONObject payload, UniJSCallback callback) {
        if (_streamingContext == null) {
            invokeCallback(callback, -1, "美摄上下文未初始化", false);
            return;
        }
        if (payload == null) payload = new JSONObject();

        // Either key turns on 4K.
        boolean is4K = asBoolean(payload.get("use4K"), false) || asBoolean(payload.get("is4K"), false);
        int resGrade = resolveCaptureResolutionGrade(payload.getString("resolution"), is4K);
        NvsRational ratio = resolveCaptureAspectRatio(payload.getString("aspectRatio"));
        int targetDeviceIndex = asInt(payload.get("deviceIndex"), -1);
        // A missing or negative deviceIndex falls back to the back camera.
        if (targetDeviceIndex < 0) {
            targetDeviceIndex = resolveBackCameraDeviceIndex();
        }
        // Stabilization changes only when the key is present. An unreadable value keeps the
        // current mode.
        if (payload.containsKey("stabilization")) {
            _requestedStabilization = normalizeStabilizationMode(asInt(payload.get("stabilization"), _currentStabilization));
        }

        startCapturePreviewWithRetry(targetDeviceIndex, resGrade, ratio, 24, callback);
    }

    /** 停止拍摄预览 */
    @UniJSMethod(uiThread = true)
    public void stopCapturePreview(JSONObject payload, UniJSCallback callback) {
        if (_streamingContext != null) {
            // Recording is stopped and reported as interrupted (code -1) before the effects are
            // removed and the context is stopped.
            if (mIsRecording) {
                _streamingContext.stopRecording();
                finishCaptureRecordingWithCode(-1, "录制已中断");
            }
            _streamingContext.removeAllCaptureVideoFx();
            _streamingContext.stop();
        }
        // State is reset even when there is no context.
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
        int targetDeviceIndex = asInt(payload.get("deviceIndex"), -1);
        // An explicit index is normalized first. Without one, the facing side is toggled.
        if (targetDeviceIndex >= 0) {
            targetDeviceIndex = normalizeCaptureDeviceIndex(targetDeviceIndex);
        } else if (isBackFacingDevice(_currentCaptureDeviceIndex)) {
            targetDeviceIndex = resolveFrontCameraDeviceIndex();
        } else {
            targetDeviceIndex = resolveBackCameraDeviceIndex();
        }

        StringBuilder errorHolder = new StringBuilder();
        boolean ok = internalStartCapturePreviewWithDevice(
                targetDeviceIndex,
                _captureResGrade,
                _captureAspectRatio,
                true,
                errorHolder);
        if (!ok) {
            // The error text from the restart is preferred when it was filled in.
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
        int targetDeviceIndex = normalizeCaptureDeviceIndex(asInt(payload.get("deviceIndex"), _currentCaptureDeviceIndex));
        JSONObject capability = captureCapabilityPayloadForDeviceIndex(targetDeviceIndex);
        // An empty capability object is reported as an error rather than returned.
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
        // A minimum above 0 and below 1.0 means the wide lens itself can zoom out, so no lens
        // switch is needed.
        boolean wideSupportsBelowOne = wideMinZoomFactor > 0.0f
                && wideMinZoomFactor < CAPTURE_ZOOM_SDK_MIN_RATIO;
        NativeUltraWideInfo nativeUltraWideInfo = getNativeUltraWideInfo();
        float minFactor = preferredMinZoomFactorForDeviceIndex(currentDeviceIndex);
        float maxFactor = preferredMaxZoomFactorForDeviceIndex(currentDeviceIndex);

        // The request is clamped to the current device's preferred range before the target lens is
        // chosen, so the floor may be 0.5 on the back side.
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
            // The ultra-wide lens may be reported at the same index as the wide lens. The special
            // device type is what tells the two cases apart.
            boolean currentIsUltraWideSpecialLens = requestedFactor < CAPTURE_ZOOM_SDK_MIN_RATIO
                    && ultraWideDeviceIndex == wideDeviceIndex
                    && ultraWideDeviceIndex != -1
                    && isSpecialDeviceType(ultraWideDeviceIndex);
            // The Camera2 fallback is used only when no separate ultra-wide index exists, the wide
            // lens cannot go below 1.0, and Camera2 detected an ultra-wide lens.
            boolean shouldUseNativeUltraWideFallback = requestedFactor < CAPTURE_ZOOM_SDK_MIN_RATIO
                    && !wideSupportsBelowOne
                    && (ultraWideDeviceIndex == -1 || ultraWideDeviceIndex == wideDeviceIndex)
                    && !currentIsUltraWideSpecialLens
                    && nativeUltraWideInfo != null
                    && nativeUltraWideInfo.detected;
            // && binds tighter than ||, so this reads as (below 1.0 and a separate ultra-wide
            // index) or the special-lens case.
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
                // There is no way to go below 1.0 here, so the request is raised to 1.0 on the
                // wide lens.
                requestedFactor = CAPTURE_ZOOM_SDK_MIN_RATIO;
                targetDeviceIndex = wideDeviceIndex;
            } else {
                // On the back side, any factor of 1.0 or more always targets the wide lens, which
                // moves off the ultra-wide.
                targetDeviceIndex = wideDeviceIndex;
            }
        } else if (requestedFactor < CAPTURE_ZOOM_SDK_MIN_RATIO) {
            requestedFactor = CAPTURE_ZOOM_SDK_MIN_RATIO;
        }

        // Switching lenses is refused while recording (code -2). This check runs before any
        // restart, so the recording continues untouched on the current lens.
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
            minFactor = preferredMinZoomFactorForDeviceIndex(targetDeviceIndex);
            maxFactor = preferredMaxZoomFactorForDeviceIndex(targetDeviceIndex);
            currentDeviceIndex = targetDeviceIndex;
        }

        NvsStreamingContext.CaptureDeviceCapability capability = _streamingContext.getCaptureDeviceCapability(currentDeviceIndex);
        float minZoomFactor = minZoomFactorFromCapability(capability);
        float sdkMaxFactor = maxZoomFactorFromCapability(capability);
        // The ultra-wide representation applies only when the lens's own minimum is at least 1.0,
        // meaning the SDK counts its widest view as 1.0.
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
        // On the ultra-wide lens the UI factor is divided by 0.5 to get the lens's own factor: UI
        // 0.6 asks for native 1.2, and UI 0.5 asks for native 1.0. In the Camera2 fallback the
        // intent is 0, which always selects zoom index 0.
        float sdkTargetIntent = useUltraWideRepresentation
                ? requestedFactor / CAPTURE_ZOOM_UI_MIN_RATIO
                : (useNativeUltraWideFallback
                ? 0.0f
                : requestedFactor);
        // The fallback skips the minimum clamp so that its intent of 0 survives.
        if (!useNativeUltraWideFallback && sdkTargetIntent < minZoomFactor) {
            sdkTargetIntent = minZoomFactor;
        }
        if (sdkTargetIntent > sdkMaxFactor) {
            sdkTargetIntent = sdkMaxFactor;
        }

        int zoomIndex = useNativeUltraWideFallback
                ? 0
                : zoomIndexForRequestedFactor(capability, sdkTargetIntent);

        // After a switch, the index is recorded as pending for the new device and is also applied
        // right away. Without a switch, any earlier pending value is dropped.
        if (switchedDevice) {
            _pendingCaptureZoomDeviceIndex = currentDeviceIndex;
            _pendingCaptureZoomIndex = zoomIndex;
        } else {
            clearPendingCaptureZoom();
        }

        _streamingContext.setZoom(zoomIndex);
        // The applied index is read back because the value that was set may not stick. Reported
        // factors come from the applied index, not the requested one.
        int appliedZoomIndex = _streamingContext.getZoom();
        // A pending zoom survives a switch even if the index applied cleanly.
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
                float progress = Math.max(0.0f, Math.min(1.0f, (requestedFactor - CAPTURE_ZOOM_UI_MIN_RATIO) / span));
                // Because the span (1.0 - 0.5) equals 0.5, this maps the request onto itself
                // within 0.5..1.0. For example, 0.7 gives progress 0.4 and is reported as 0.7.
                // Values outside the range are pinned to 0.5 or 1.0.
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
        float stableFactor;
        // The negated comparison also routes a NaN request here, so NaN never reaches the
        // tolerance check and the reported value is used instead.
        if (useUltraWideRepresentation || useNativeUltraWideFallback || !(requestedFactor >= CAPTURE_ZOOM_SDK_MIN_RATIO)) {
            stableFactor = reportedFactor;
        } else {
            // A reported value that drifts too far from the request is replaced by the request.
            // For a request of 2.0 the tolerance is 0.5, so 2.6 reports 2.0 and 1.8 stays 1.8. For
            // a request of 1.0 the tolerance is 0.25.
            float tolerance = Math.max(0.2f, requestedFactor * 0.25f);
            stableFactor = (reportedFactor <= 0.0f || Math.abs(reportedFactor - requestedFactor) > tolerance)
                    ? requestedFactor
                    : reportedFactor;
        }
        // minFactor and maxFactor belong to the device now in use, because they are recomputed
        // after a switch.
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
}
