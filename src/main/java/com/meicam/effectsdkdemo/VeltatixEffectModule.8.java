package com.meicam.effectsdkdemo;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.meicam.sdk.NvsCaptureVideoFx;
import com.meicam.sdk.NvsLiveWindow;
import com.meicam.sdk.NvsRational;
import com.meicam.sdk.NvsSize;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Uni-app module that drives capture preview, stabilization, focus and capture effects. State is
 * static, so every module instance shares one streaming context, timeline and capture setup.
 */
public class VeltatixEffectModule extends UniModule {

    private static NvsStreamingContext _streamingContext;
    private static NvsTimeline _timeline;

    private static int _currentCaptureDeviceIndex = 0;
    private static int _requestedStabilization = 0;
    private static int _currentStabilization = 0;

    private static boolean _captureIs4K = false;
    private static boolean _captureInPreview = false;
    private static int _captureResGrade = 2;
    private static NvsSize _capturePreviewSize = new NvsSize(0, 0);
    private static NvsRational _captureAspectRatio = new NvsRational(9, 16);
    private static int _captureFlags = 0;
    private static int _captureTargetShortEdge = 0;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Stores the normalized request before applying it, so later preview starts can apply it
     * again. An unknown capability (null) counts as supported. A non-zero request on a device that
     * reports no support is forced to 0. Returns the native result code.
     */
    private int applyRequestedCaptureStabilization(int requestedMode, String reason) {
        int normalizedRequested = normalizeStabilizationMode(requestedMode);
        _requestedStabilization = normalizedRequested;
        int deviceIndex = normalizeCaptureDeviceIndex(_currentCaptureDeviceIndex);
        NvsStreamingContext.CaptureDeviceCapability cap =
                _streamingContext != null ? _streamingContext.getCaptureDeviceCapability(deviceIndex) : null;
        // Unknown capability is assumed supported, but the log's "support" field prints false in
        // that case; capKnown tells the two apart.
        boolean supportStabilization = cap == null || cap.supportVideoStabilization;
        int resultCode;
        if (normalizedRequested != 0 && !supportStabilization) {
            resultCode = setNativeCaptureStabilizationSafe(0);
            _currentStabilization = 0;
        } else {
            resultCode = setNativeCaptureStabilizationSafe(normalizedRequested);
            _currentStabilization = resolveStabilizationModeForResult(normalizedRequested, resultCode, supportStabilization || resultCode != 0);
        }
        Log.d("VeltatixEffectModule", "applyCaptureStabilization reason=" + reason
                + ", requested=" + normalizedRequested
                + ", actual=" + _currentStabilization
                + ", native=" + resultCode
                + ", support=" + (cap != null && cap.supportVideoStabilization)
                + ", capKnown=" + (cap != null)
                + ", deviceIndex=" + deviceIndex);
        return resultCode;
    }

    /**
     * Stops the engine unless its state is 0, 1 or 2, then detaches any timeline so the live
     * window can be used for capture.
     */
    private void ensureTimelineReleasedForCapture() {
        if (_streamingContext != null) {
            int state = _streamingContext.getStreamingEngineState();
            if (state != 0 && state != 1 && state != 2) {
                _streamingContext.stop();
            }
        }
        if (_timeline != null && _streamingContext != null) {
            _streamingContext.removeTimeline(_timeline);
            resetTimelineState();
        }
    }

    /**
     * Builds the grades to try, starting with the requested one and stepping down. For example 3
     * gives {3, 2, 1, 0}, 6 gives {6, 3, 2, 1, 0}, and 0 or any negative value gives only itself.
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

        // Drops repeated grades and keeps the first occurrence, so the order of attempts is
        // preserved.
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
     * Treats a thrown exception like a false return, so the fallback chain keeps going instead of
     * aborting.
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
            Log.w("VeltatixEffectModule", "startCapturePreview threw: grade=" + captureResolutionGrade
                    + ", flags=" + captureMode + ", device=" + deviceIndex, t);
            return false;
        }
    }

    /**
     * Order matters: set the fill mode, release the timeline, connect the live window, stop a
     * state-1 engine, then start. On failure, failReason gets text that
     * startCapturePreviewWithRetry matches when deciding whether to retry. Only after a successful
     * start is the shared capture state updated.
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
        if (_streamingContext.getStreamingEngineState() == 1) {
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

        // Lower grades are tried only when fallback is allowed. Every lower grade is tried with
        // 4132 before any is tried with 36. The requested grade is skipped because both flag sets
        // already failed on it.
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
                if (!allowResolutionFallback) {
                    // This text contains the marker the retry loop looks for, so a failure without
                    // fallback is retried and the original resolution is kept.
                    failReason.append("启动拍摄预览失败，等待原分辨率重试");
                } else {
                    // Reports the requested grade and the 4132 flags, not the last combination
                    // tried.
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

        // Fires when either the grade or the flags differ from the first choice.
        if (finalGrade != captureResolutionGrade || finalFlags != 4132) {
            Log.w("VeltatixEffectModule", "startCapturePreview fallback applied: requestedGrade=" + captureResolutionGrade
                    + ", actualGrade=" + finalGrade
                    + ", requestedFlags=4132"
                    + ", actualFlags=" + finalFlags);
        }
        _captureFlags = finalFlags;

        NvsSize previewSize = _streamingContext.getCapturePreviewVideoSize(deviceIndex);
        _capturePreviewSize = (previewSize != null) ? previewSize : new NvsSize(0, 0);

        // Only grade 4 is reported as 4K, whether it was requested or reached by fallback.
        _captureIs4K = (finalGrade == 4);
        _captureResGrade = finalGrade;
        _captureAspectRatio = new NvsRational(ratio.num, ratio.den);
        _currentCaptureDeviceIndex = deviceIndex;
        _captureInPreview = true;
        _captureTargetShortEdge = targetShortEdgeForCaptureResolutionGrade(finalGrade);

        NvsStreamingContext.CaptureDeviceCapability captureDeviceCapability =
                _streamingContext.getCaptureDeviceCapability(deviceIndex);
        if (captureDeviceCapability != null && captureDeviceCapability.supportZoom) {
            // Zoom is reset only when the device reports zoom support.
            _streamingContext.setZoom(0);
        }
        // Applied again after each start so the stored request also covers a newly selected
        // device.
        applyRequestedCaptureStabilization(_requestedStabilization, "start preview");
        return true;
    }

    /**
     * Reports the device index that was actually used (normalized), not the argument. The stored
     * ratio takes priority, then the argument, then 9:16. Native stabilization is read back; if
     * that read throws, the current value is kept.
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
                Log.w("VeltatixEffectModule", "getVideoStabilization after startCapturePreview failed: " + getStabilizationException.getMessage());
            }
        }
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
     * Retries every 140 ms on the main thread, but only while retryCount > 0 and only for three
     * failures: no live window, live window connection failed, or start failed without fallback. A
     * missing context fails at once. Fallback is held back until retryCount is 20 or less. For
     * example, starting at 25, the attempts at 25 through 21 try only the requested grade.
     */
    private void startCapturePreviewWithRetry(final int deviceIndex,
                                              final int captureResolutionGrade,
                                              final NvsRational aspectRatio,
                                              final int retryCount,
                                              final UniJSCallback successCallback) {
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
            Log.w("VeltatixEffectModule", "startCapturePreview retry, remaining=" + nextRetry
                    + ", allowResolutionFallback=" + allowResolutionFallback
                    + ", reason=" + failReason);
            mMainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The ratio is copied for each attempt, so a failed start does not share the
                    // caller's instance.
                    startCapturePreviewWithRetry(deviceIndex, captureResolutionGrade, new NvsRational(aspectRatio.num, aspectRatio.den), nextRetry, successCallback);
                }
            }, 140L);
            return;
        }
        if (started) {
            finishStartCapturePreviewSuccess(deviceIndex, captureResolutionGrade, aspectRatio, successCallback);
            return;
        }
        invokeCallback(successCallback, -1, failReason.length() > 0 ? failReason : "启动拍摄预览失败", false);
    }

    /**
     * The strings on, auto and torch map to 2, 4 and 8. Any other string, and any number outside
     * 1..8, gives 1. A number from 1 to 8 is passed through unchanged, including values no string
     * maps to.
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
     * Falls back to the view center (0.5, 0.5) when there is no live window or mapping throws.
     * Returns a box 0.16 wide around the point. For example, a point at the center gives
     * 0.42..0.58 on both axes.
     */
    private android.graphics.RectF buildFocusRect(double x, double y) {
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
                    // Converts to view coordinates by subtracting the view's position on screen.
                    // The result is then clamped to the view bounds.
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
                Log.w("VeltatixEffectModule", "mapViewToNormalized failed: " + t.getMessage());
            }
        }

        normalizedX = clamp01(normalizedX);
        normalizedY = clamp01(normalizedY);
        float delta = 0.08f;
        return new android.graphics.RectF(
                clamp01(normalizedX - delta),
                clamp01(normalizedY - delta),
                clamp01(normalizedX + delta),
                clamp01(normalizedY + delta)
        );
    }

    /**
     * A capture effect counts as tagged only when its attachment under tagKey is Boolean true.
     * Returns the first match in effect order.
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
     * The scan restarts after each removal because removing by index shifts the later indices. It
     * ends after a full pass finds no tagged effect.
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
     * Returns null for names missing from CAPTURE_COLOR_FX_TAG_KEYS. A new effect is tagged so
     * later calls reuse it instead of appending a duplicate. The per-name boolean defaults are set
     * only when the effect is created.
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
     * Without a "luts" key, the options object itself is the single entry. A "luts" value that is
     * not an array gives an empty list. Array items that are neither JSONObject nor Map are
     * skipped, and a Map is copied into a JSONObject.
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
     * The result omits empty name, packageId and paths, but always holds type (default 0) and
     * intensity (default 1). A license path whose file does not exist is dropped.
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
            // Only when a reason builder is supplied does a type 1 entry with no context and no
            // packageId fail here with null.
            if (type == 1 && _streamingContext == null && TextUtils.isEmpty(packageId) && reason != null) {
                reason.append("Context not initialized");
                return null;
            }
            if (type == 1) {
                packageId = ensureVideoFxPackageId(absPath, absLicensePath, packageId);
            }
        }

        // Last resort for a type 1 entry: take the id from the package path.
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
     * Priority order: type 1 with a path uses the path, then packageId, then name plus path, then
     * name alone. For example, type 0 with name "A", path "/x" and no packageId gives
     * "builtin:A|/x". Two type 1 entries with the same path get the same identity even if their
     * package ids differ.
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

}
