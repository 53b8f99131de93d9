package com.meicam.effectsdkdemo;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import com.alibaba.fastjson.JSONObject;
import com.meicam.sdk.NvsRational;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;
import com.meicam.sdk.NvsVideoResolution;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;

// ===== 美摄 JS API 封装（供 uni-app / DCloud 页面调用） =====
// 通过 io.dcloud.feature.uniapp.annotation.UniJSMethod 导出方法供 js 调用。

public class VeltatixEffectModule extends UniModule {

    private static NvsStreamingContext _streamingContext = null;
    private static NvsTimeline _timeline = null;

    private volatile boolean mIsCompiling = false;
    private volatile UniJSCallback mCompileCallback = null;
    private String mCompileOutputPath = null;
    private int mLastCompileProgress = -1;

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
        if (_streamingContext == null || _timeline == null) {
            invokeCallback(callback, -1, "Context or Timeline not ready", false);
            return;
        }

        // Rejects a second export while one is in flight, reporting code -2. This check and the
        // assignment of the state further down sit in separate synchronized blocks.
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

        // Export state is set before the remaining checks run. Every later early return must clear
        // mCompileCallback, mCompileOutputPath and mIsCompiling, or all further exports are
        // rejected as already in progress.
        synchronized (mCompileLock) {
            mCompileOutputPath = resolvedPath;
            mCompileCallback = callback;
            mIsCompiling = true;
            mLastCompileProgress = -1;
        }

        int resolutionGrade = resolutionGradeFromUserValue(
                params.containsKey("resolutionGrade") ? params.getIntValue("resolutionGrade") : 3);
        int bitrateGrade = params.containsKey("bitrateGrade") ? params.getIntValue("bitrateGrade") : 2;
        // Clamps bitrateGrade to 0..2. For example, -1 becomes 0 and 5 becomes 2.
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
        // An explicit targetBitrate above 0 wins. Otherwise Mbps is converted: 2.5 becomes
        // 2,500,000 bps. The long from Math.round is narrowed to int, so only values up to
        // Integer.MAX_VALUE bps pass through unchanged.
        int targetBitrate = targetBitrateRaw;
        if (targetBitrate <= 0 && targetBitrateMbps > 0) {
            targetBitrate = (int) Math.round(targetBitrateMbps * 1000d * 1000d);
        }

        NvsVideoResolution videoRes = _timeline.getVideoRes();
        // A missing or zero-sized resolution is treated as 1x1, so the long edge used below is
        // always at least 1.
        int timelineWidth = videoRes != null ? Math.max(1, videoRes.imageWidth) : 1;
        int timelineHeight = videoRes != null ? Math.max(1, videoRes.imageHeight) : 1;

        int customCompileHeight = 0;
        if (targetResolution > 0) {
            customCompileHeight = customCompileHeightForTargetShortEdge(targetResolution, videoRes);
            // A result of 0 leaves the user's resolution grade in place.
            if (customCompileHeight > 0) {
                // custom compile height grade
                resolutionGrade = 256;
            }
        }

        int timelineLongEdge = Math.max(timelineWidth, timelineHeight);
        int expectedCompileHeight = customCompileHeight > 0
                ? customCompileHeight
                : defaultCompileHeightForResolutionGrade(resolutionGrade);
        // The 2048 flag is added only when the expected height exceeds the timeline's long edge.
        // For example, a 1280x720 timeline with an expected height of 2160 sets it.
        boolean needIgnoreTimelineSize = expectedCompileHeight > timelineLongEdge;
        boolean useBuddyFrame = asBoolean(params.get("useBuddyFrame"), false);
        int compileFlags = 0;
        if (needIgnoreTimelineSize) {
            compileFlags |= 2048;
        }
        if (useBuddyFrame) {
            // This is ORed with the earlier flag. With both set, compileFlags is 0x2820 (10272).
            compileFlags |= 0x2020;
        }

        Hashtable<String, Object> configs = null;
        // configs stays null unless a positive bitrate was resolved, and that choice decides which
        // compileTimeline overload runs below.
        if (targetBitrate > 0) {
            // 目标码率（bps），通过 compileTimeline 的配置参数下发，只写键 bitrate
            configs = new Hashtable<>();
            configs.put("bitrate", targetBitrate);
        }

        Log.d("VeltatixEffectModule", "Export config: timeline=" + timelineWidth + "x" + timelineHeight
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
        // The range defaults to the full timeline. A zero duration is rejected before any
        // requested range is read.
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

        // A negative start is raised to 0.
        if (params.containsKey("startTimeUs")) {
            startTime = Math.max(0, params.getLongValue("startTimeUs"));
        }
        if (params.containsKey("endTimeUs")) {
            // The end is capped at the timeline duration. With a 10 s timeline, endTimeUs
            // 15,000,000 becomes 10,000,000. An end at or before the start is rejected next.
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
        final String finalPath = resolvedPath;
        File outputFile = new File(finalPath);
        File parentFile = outputFile.getParentFile();
        // The mkdirs result is not checked, so a directory that cannot be created shows up only as
        // a compile failure.
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs();
        }

        // Delete existing file
        if (outputFile.exists()) {
            outputFile.delete();
        }

        // Stops playback and clears compile configurations left over from an earlier export before
        // this compile is set up.
        _streamingContext.stop();
        _streamingContext.setCompileConfigurations(null);
        if (customCompileHeight > 0) {
            _streamingContext.setCustomCompileVideoHeight(customCompileHeight);
        } else {
            // Resets the custom height to 0 so a previous export's custom height does not carry
            // into a graded export.
            _streamingContext.setCustomCompileVideoHeight(0);
        }

        // Setup compile callback
        _streamingContext.setCompileCallback(new NvsStreamingContext.CompileCallback() {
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

        NvsStreamingContext.CompileCallback3 compileCallback3 = new NvsStreamingContext.CompileCallback3() {
            @Override
            public void onCompileCompleted(NvsTimeline timeline, boolean isHardwareEncoding, int errorType, String errorMessage, int flags) {
                Log.d("VeltatixEffectModule", "Compile completed(detail): hardware=" + isHardwareEncoding
                        + " errorType=" + errorType
                        + " error=" + errorMessage
                        + " flags=" + flags);
                // errorType 0 is success and 1 is cancellation. Any other value is a failure, and
                // the SDK message is appended when it is present.
                if (errorType == 0) {
                    postCompileResult(true, null);
                } else if (errorType == 1) {
                    postCompileResult(false, "Canceled");
                } else {
                    String message = TextUtils.isEmpty(errorMessage)
                            ? ("Compile failed (" + errorType + ")")
                            : ("Compile failed (" + errorType + "): " + errorMessage);
                    postCompileResult(false, message);
                }
            }
        };
        _streamingContext.setCompileCallback3(compileCallback3);

        // if target bitrate is provided, use the overload with compile configurations
        boolean started;
        if (configs != null && !configs.isEmpty()) {
            started = _streamingContext.compileTimeline(
                _timeline,
                startTime,
                endTime,
                finalPath,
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
                finalPath,
                resolutionGrade,
                bitrateGrade,
                compileFlags
            );
        }

        // A compile that does not start is reported immediately, and all export state, including
        // the progress marker, is cleared.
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

        // A missing or non-positive proxyScale reads as 1. The ratio is 1/proxyScale, so 4 grabs
        // the image at a quarter of its size.
        int proxyScale = Math.max(1, params.getIntValue("proxyScale"));
        NvsRational resizeRatio;
        resizeRatio = new NvsRational(1, proxyScale);

        // The call with flag 256 is tried first, and the three-argument call is used as a fallback
        // when it returns null.
        Bitmap bitmap = _streamingContext.grabImageFromTimeline(
            _timeline,
            timestamp,
            resizeRatio,
            256
        );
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
            // Without an output path, the image goes to the app cache dir with a millisecond
            // timestamp name. "/sdcard" is used only when no context is available.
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
        // Only "jpg" or "jpeg", in any case, select JPEG. Any other value, or none, gives PNG.
        if ("jpg".equalsIgnoreCase(formatStr) || "jpeg".equalsIgnoreCase(formatStr)) {
            format = Bitmap.CompressFormat.JPEG;
        }

        // Quality
        int quality = params.getIntValue("quality");
        // A missing or non-positive quality means 100, and values above 100 are clamped. PNG
        // ignores quality because it is lossless.
        if (quality <= 0) {
            quality = 100;
        }
        quality = Math.min(100, quality);

        final Bitmap finalBitmap = bitmap;
        final Bitmap.CompressFormat finalFormat = format;
        final int finalQuality = quality;
        final String resultPath = finalOutputPath;

        // Compression and the file write run off the UI thread because this method is dispatched
        // on it. The callback is invoked from this worker thread.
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
                result.put("path", resultPath);
                invokeJsonCallback(callback, result, false);
            } catch (IOException e) {
                invokeCallback(callback, -1, "Failed to save image file", false);
            }
        }, "VeltatixExportImage").start();
    }

    // ========== Streaming Capture (CaptureDevice / CaptureSession) ==========

    private final Object mCompileLock = new Object();
    /**
     * These are static, so the device index and stabilization request are shared by all module
     * instances.
     */
    private static int _currentCaptureDeviceIndex = 0;
    private static int _requestedStabilization = 0;
    private static int _currentStabilization = 0;

    /**
     * Holds the result of one ultra-wide scan. The scanned flag controls whether the result is
     * reused.
     */
    private static class NativeUltraWideInfo {
        boolean scanned;
        boolean detected;
        boolean detectionReliable;
        String source = "none";
        String reason = "";
        String cameraId = "";
        String logicalCameraId = "";
        int backCameraCount;
        int candidateCount;
        int logicalMultiCameraCount;
        int physicalCameraCount;
        float shortestFocalLength;
        float referenceFocalLength;
        float focalRatio = 1f;
        float horizontalFov;
        float verticalFov;
        float diagonalFov;
        float minZoomRatio = 1f;
        float maxZoomRatio = 1f;
        String inventory = "";
    }

    /**
     * These are volatile because SDK capture callbacks may arrive off the main thread. Completion
     * is handed to the main looper.
     */
    private volatile boolean mIsRecording = false;
    private volatile UniJSCallback mRecordFinishCallback = null;
    private volatile String mRecordOutputPath = null;
    private volatile long mRecordDurationUs = 0;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private NativeUltraWideInfo mNativeUltraWideInfo;

    private void registerCaptureCallbacks() {
        if (_streamingContext == null) return;
        _streamingContext.setCaptureDeviceCallback(new NvsStreamingContext.CaptureDeviceCallback() {
            @Override
            public void onCaptureDeviceCapsReady(int device) {
                if (_streamingContext == null) return;
                if (device != _currentCaptureDeviceIndex) {
                    Log.d("VeltatixEffectModule", "capture caps ready on actual device=" + device + ", previousCurrentDevice=" + _currentCaptureDeviceIndex);
                }
                // An out-of-range device index from the SDK is stored as 0.
                _currentCaptureDeviceIndex = normalizeCaptureDeviceIndex(device);
                NvsStreamingContext.CaptureDeviceCapability cap = _streamingContext.getCaptureDeviceCapability(device);
                boolean supportStab = cap != null && cap.supportVideoStabilization;
                Log.d("VeltatixEffectModule", "onCaptureDeviceCapsReady device=" + device
                        + ", type=" + stringFromCameraDeviceType(_streamingContext.getCaptureDeviceType(device))
                        + ", supportVideoStabilization=" + supportStab
                        + ", requestedStabilization=" + _requestedStabilization
                        + ", currentStabilization=" + _currentStabilization);
                // Stabilization is reapplied only when one was requested. The same happens on
                // preview start, since both events can follow a device switch.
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
                    Log.d("VeltatixEffectModule", "capture preview started on actual device=" + device + ", previousCurrentDevice=" + _currentCaptureDeviceIndex);
                }
                _currentCaptureDeviceIndex = normalizeCaptureDeviceIndex(device);
                Log.d("VeltatixEffectModule", "onCaptureDevicePreviewStarted device=" + device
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
                Log.e("VeltatixEffectModule", "Capture device error: device=" + device + " err=" + errorCode);
            }

            @Override
            public void onCaptureDeviceAutoFocusComplete(int device, boolean success) {}

            @Override
            public void onCaptureRecordingFinished(int device) {
                Log.d("VeltatixEffectModule", "Capture recording finished: device=" + device + " path=" + mRecordOutputPath);
                finishCaptureRecordingOnMain(0, "Success");
            }

            @Override
            public void onCaptureRecordingError(int device) {
                Log.e("VeltatixEffectModule", "Capture recording error: device=" + device);
                finishCaptureRecordingOnMain(-1, "Recording error");
            }
        });

        _streamingContext.setCaptureRecordingStartedCallback(new NvsStreamingContext.CaptureRecordingStartedCallback() {
            @Override
            public void onCaptureRecordingStarted(int device) {
                Log.d("VeltatixEffectModule", "Capture recording started: device=" + device);
            }
        });

        _streamingContext.setCaptureRecordingDurationCallback(new NvsStreamingContext.CaptureRecordingDurationCallback() {
            @Override
            public void onCaptureRecordingDuration(int device, long duration) {
                // The duration is kept in microseconds and converted to milliseconds only when
                // recording finishes.
                mRecordDurationUs = duration;
            }
        });
    }
    /**
     * Runs completion on the main looper: directly if already there, otherwise posted.
     */
    private void finishCaptureRecordingOnMain(int errorType, String errorMessage) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            finishCaptureRecordingWithCode(errorType, errorMessage);
        } else {
            mMainHandler.post(() -> finishCaptureRecordingWithCode(errorType, errorMessage));
        }
    }

    /**
     * State is read and then cleared before the callback runs. A second finish or error event
     * therefore finds no callback and invokes nothing.
     */
    private void finishCaptureRecordingWithCode(int errorType, String errorMessage) {
        UniJSCallback callback = mRecordFinishCallback;
        String outputPath = mRecordOutputPath != null ? mRecordOutputPath : "";
        // 1,234,567 µs rounds to 1235 ms. A zero duration leaves durationMs out of the result.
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
     * A negative count or any Throwable from the SDK is reported as 0 devices.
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
     * Any index outside 0..count-1, or any index when there are no devices, maps to 0.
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
     * Falls back to back-facing when no devices are known or the query throws.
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
     * Input is trimmed and compared case-insensitively. Unknown or absent values give 4 for back
     * cameras and 3 for front cameras.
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

    private NvsRational resolveCaptureAspectRatio(String aspectRatioValue) {
        // Only spaces are removed, so "16 : 9" matches but other spacing characters do not.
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
     * This is used only for log text, and unlisted types give "unknown".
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
     * Type order takes precedence over device order: every device is checked for the first
     * preferred type before the next type is tried. With no preferred types, the first device
     * facing the wanted way is returned. The result is -1 if none match.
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

    private NativeUltraWideInfo getNativeUltraWideInfo() {
        // A cached result is reused only once its scanned flag is true. Otherwise every call scans
        // again.
        if (mNativeUltraWideInfo == null || !mNativeUltraWideInfo.scanned) {
            mNativeUltraWideInfo = detectNativeUltraWideInfo();
        }
        return mNativeUltraWideInfo;
    }

    private boolean hasNativeUltraWideBackCamera() {
        NativeUltraWideInfo info = getNativeUltraWideInfo();
        // A null scan result counts as no ultra-wide camera.
        return info != null && info.detected;
    }

}
