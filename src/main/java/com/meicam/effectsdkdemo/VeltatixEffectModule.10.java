package com.meicam.effectsdkdemo;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.meicam.sdk.NvsCaptureVideoFx;
import com.meicam.sdk.NvsStreamingContext;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class VeltatixEffectModule extends UniModule {
    private static NvsCaptureVideoFx _captureLutFx = null; // 相机画面 LUT 插件实例
    private static NvsStreamingContext _streamingContext; // 美摄上下文

    private static int _currentCaptureDeviceIndex = 0; // 当前相机设备索引
    private static int _requestedStabilization = 0; // 最近一次请求的防抖模式
    private static int _currentStabilization = 0; // 当前实际防抖模式
    private static int _captureResGrade = 2; // 当前相机采集分辨率档位
    private static int _captureFlags = 0; // 相机采集标志位
    private static int _captureRecordBitrate = 0; // 相机录制码率
    private static int _captureRecordGopSize = 30; // 相机录制 GOP 间隔
    private volatile boolean mIsRecording = false; // 是否正在录制
    private volatile String mRecordOutputPath; // 当前录制输出路径
    private volatile long mRecordDurationUs = 0; // 录制时长（微秒）
    private volatile UniJSCallback mRecordFinishCallback; // 录制结束回调
    private final Handler mMainHandler = new Handler(Looper.getMainLooper()); // 主线程调度
    private static NvsCaptureVideoFx _captureColorFx = null; // 相机调色插件

    @UniJSMethod(uiThread = true)
    public void setCaptureStabilization(JSONObject options, UniJSCallback result) {
        JSONObject safeOptions = options == null ? new JSONObject() : options;
        if (_streamingContext == null) {
            invokeCallback(result, -1, "美摄上下文未初始化", false);
            return;
        }
        Integer stabilization = asInt(safeOptions.get("mode"), 0);
        int mode = normalizeStabilizationMode(stabilization);
        int safeIndex = normalizeCaptureDeviceIndex(_currentCaptureDeviceIndex);
        NvsStreamingContext.CaptureDeviceCapability cap =
                _streamingContext.getCaptureDeviceCapability(safeIndex);
        boolean supported = cap != null && cap.supportVideoStabilization;
        // The native mode is read before applying so the response can show both the before and
        // after values.
        int beforeNative = getNativeCaptureStabilizationSafe();
        int nativeMode = applyRequestedCaptureStabilization(mode, "setCaptureStabilization");
        // 设备未声明支持时，若请求与底层实际模式均非关闭，仍视为支持
        boolean videoStabilization = supported || (mode != 0 && nativeMode != 0);
        JSONObject data = new JSONObject();
        data.put("code", 0);
        data.put("msg", "成功");
        data.put("requestedMode", mode);
        // mode reports _currentStabilization as it stands after the apply call, which can differ
        // from requestedMode.
        data.put("mode", _currentStabilization);
        data.put("beforeNativeMode", beforeNative);
        data.put("nativeMode", nativeMode);
        data.put("supportVideoStabilization", videoStabilization);
        data.put("deviceIndex", safeIndex);
        data.put("isBackFacing", isBackFacingDevice(safeIndex));
        data.put("deviceType", stringFromCameraDeviceType(_streamingContext.getCaptureDeviceType(safeIndex)));
        data.put("captureResolutionGrade", _captureResGrade);
        data.put("captureFlags", _captureFlags);
        Log.d("VeltatixEffectModule", "setCaptureStabilization requested=" + mode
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
        Object rawMode = safeOptions.get("mode");
        int mode = parseFlashMode(rawMode);
        NvsStreamingContext.CaptureDeviceCapability cap =
                _streamingContext.getCaptureDeviceCapability(_currentCaptureDeviceIndex);
        // Mode 1 is passed through even without flash capability; it is the same value
        // setPhysicalTorch sends when turning off.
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
        // "enabled" takes precedence, "on" is the fallback, and false is used when neither is
        // given.
        boolean enabled = asBoolean(safeOptions.get("enabled"),
                asBoolean(safeOptions.get("on"), false));
        boolean isBackFacing = isBackFacingDevice(_currentCaptureDeviceIndex);
        // Only enabling is rejected on a front lens; a request to turn off continues to the
        // capability check.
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
        // The same rectangle is used for both focus and auto exposure, so one tap sets both.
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
        // Any pending tap focus is cancelled before continuous focus starts.
        _streamingContext.cancelAutoFocus();
        _streamingContext.StartContinuousFocus();
        invokeCallback(result, 0, "成功", false);
    }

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
        // A step of zero or less from the device falls back to 1, which keeps the division below
        // safe. The min and max are in bias units, for example indices -6..6 with step 0.5 give a
        // range of -3..3.
        float step = cap.exposureCompensationStep > 0 ? cap.exposureCompensationStep : 1f;
        float min = cap.minExposureCompensation * step;
        float max = cap.maxExposureCompensation * step;
        if (bias < min) bias = min;
        if (bias > max) bias = max;

        // Bias is converted back to an index, for example 1.2 / 0.5 = 2.4, which rounds to 2. It
        // is clamped again so rounding can never leave the device range.
        int compensation = Math.round((float) (bias / step));
        if (compensation < cap.minExposureCompensation) compensation = cap.minExposureCompensation;
        if (compensation > cap.maxExposureCompensation) compensation = cap.maxExposureCompensation;

        _streamingContext.setExposureCompensation(compensation);
        // The value is read back, and the reported bias is derived from the index the device
        // actually accepted, for example 2 * 0.5 = 1.0.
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

    @UniJSMethod(uiThread = true)
    public void applyCaptureLut(JSONObject options, UniJSCallback result) {
        JSONObject safeOptions = options == null ? new JSONObject() : options;
        // Fast path: when only intensities change, the existing effects are updated synchronously
        // and the thread below is skipped.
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
        // Entry preparation runs off the UI thread, and every effect change is posted back to the
        // main thread through mMainHandler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final StringBuilder errMsg = new StringBuilder();
                List<JSONObject> lutOptions = normalizedCaptureLutOptionList(safeOptions);
                final List<JSONObject> preparedOptions = new ArrayList<>();
                for (JSONObject optionItem : lutOptions) {
                    StringBuilder itemErr = new StringBuilder();
                    JSONObject prepared = preparedCaptureLutEntryFromOptions(optionItem, itemErr);
                    // The first entry that reports an error aborts preparation and fails the whole
                    // call; the capture effect chain is left untouched in that case.
                    if (itemErr.length() > 0) {
                        errMsg.append(itemErr);
                        break;
                    }
                    if (prepared == null) {
                        continue;
                    }
                    // Entries are kept only if they carry a package id, or a name whose type is
                    // not 1; anything else is dropped without an error.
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
                        if (errMsg.length() > 0) {
                            invokeCallback(result, -1, errMsg.toString(), false);
                            return;
                        }
                        // Checked again here because the context is only read after the background
                        // step has finished.
                        if (_streamingContext == null) {
                            invokeCallback(result, -1, "Context not initialized", false);
                            return;
                        }
                        // An empty prepared list is treated as a request to clear, and the call
                        // still reports success.
                        if (preparedOptions.isEmpty()) {
                            removeCaptureFxWithTagKey("ms_capture_lut_fx_tag");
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

                        // Full rebuild: every tagged LUT effect is removed and the prepared
                        // entries are appended in list order, so _captureLutFx ends up pointing at
                        // the last one appended.
                        removeCaptureFxWithTagKey("ms_capture_lut_fx_tag");
                        _captureLutFx = null;
                        for (JSONObject optionItem : preparedOptions) {
                            NvsCaptureVideoFx fx = appendPreparedCaptureLutFx(optionItem);
                            // A failure partway through removes the LUT effects already appended
                            // in this loop, so no partial chain is left behind.
                            if (fx == null) {
                                removeCaptureFxWithTagKey("ms_capture_lut_fx_tag");
                                _captureLutFx = null;
                                invokeCallback(result, -1, "appendCaptureVideoFx failed", false);
                                return;
                            }
                            // The tag is what removeCaptureFxWithTagKey looks for when clearing or
                            // rebuilding LUTs.
                            fx.setAttachment("ms_capture_lut_fx_tag", true);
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
        removeCaptureFxWithTagKey("ms_capture_lut_fx_tag");
        _captureLutFx = null;
        invokeCallback(result, 0, "Cleared", false);
    }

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

        Object valObj = safeOptions.get("value");
        float value = asFloat(valObj, 0f);

        String fxName = "BasicImageAdjust";
        String paramName = rawParamName;
        // These names go to BasicImageAdjust unchanged. Any name not matched below also falls
        // through to BasicImageAdjust with its raw name.
        boolean isBasicAdjust = Arrays.asList("Brightness", "Contrast", "Saturation", "Exposure", "Highlight", "Shadow", "Vibrance").contains(rawParamName);
        if (!isBasicAdjust) {
            if ("BlackPoint".equals(rawParamName)) {
                paramName = "Blackpoint";
            } else if ("Temperature".equals(rawParamName) || "Tint".equals(rawParamName)) {
                fxName = "Tint";
            } else if ("Fade".equals(rawParamName)) {
                paramName = "Master Offset Master";
                fxName = "CC Basic";
                // Fade is clamped to at least 0 and then halved, for example 0.8 becomes 0.4 and
                // -0.3 becomes 0.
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

        // Grayscale is a boolean parameter, so 0.5 itself counts as off.
        if ("Grayscale".equals(paramName)) {
            fx.setBooleanVal(paramName, value > 0.5f);
        } else {
            fx.setFloatVal(paramName, value);
        }

        // Only the most recently adjusted color effect is kept here.
        _captureColorFx = fx;
        invokeCallback(result, 0, "Success", false);
    }

    @UniJSMethod(uiThread = true)
    public void resetCaptureColorAdjustment(JSONObject options, UniJSCallback result) {
        // Reset removes every per-effect tagged color effect as well as the shared color tag.
        for (String key : CAPTURE_COLOR_FX_TAG_KEYS.values()) {
            removeCaptureFxWithTagKey(key);
        }
        removeCaptureFxWithTagKey("ms_capture_color_fx_tag");
        _captureColorFx = null;
        invokeCallback(result, 0, "Reset", false);
    }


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
        // An existing file at the output path is deleted first, so the recording never appends to
        // old content.
        if (outFile.exists()) {
            outFile.delete();
        }

        // Options left out reuse the last bitrate and GOP size, and the clamped values are stored
        // for the next recording.
        int bitrate = asInt(safeOptions.get("bitrate"), _captureRecordBitrate);
        int gopSize = asInt(safeOptions.get("gopSize"), _captureRecordGopSize);
        if (bitrate < 0) bitrate = 0;
        if (gopSize <= 0) gopSize = 30;
        _captureRecordBitrate = bitrate;
        _captureRecordGopSize = gopSize;

        Hashtable<String, Object> attr = new Hashtable<>();
        // A bitrate of 0 is left out of the attributes entirely, so no bitrate is passed to
        // startRecording.
        if (bitrate > 0) {
            attr.put("bitrate", bitrate);
        }
        attr.put("gopsize", gopSize);
        // Stabilization is changed only when the key is present; otherwise the current mode is
        // left as it is.
        if (safeOptions.containsKey("stabilization")) {
            int mode = asInt(safeOptions.get("stabilization"), _requestedStabilization);
            applyRequestedCaptureStabilization(mode, "start recording");
        }

        // Recording state and the finish callback are set before startRecording is called, so a
        // finish arriving during that call already finds the output path and callback to report
        // to.
        mIsRecording = true;
        mRecordOutputPath = resolved;
        mRecordDurationUs = 0;
        mRecordFinishCallback = result;
        long startRecordingElapsedMs = SystemClock.elapsedRealtime();
        boolean ok;
        try {
            ok = _streamingContext.startRecording(resolved, 0, attr);
        } catch (RuntimeException e) {
            Log.e("VeltatixEffectModule", "startCaptureRecording failed", e);
            finishCaptureRecordingWithCode(-1, "startRecording failed");
            return;
        }
        long startRecordingElapsedFinishMs = SystemClock.elapsedRealtime();
        // If requestTimeMs is absent, fastjson's getLongValue returns 0, and requestElapsedMs then
        // logs the current epoch time instead of a delay.
        Log.d("VeltatixEffectModule", "startCaptureRecording returned: ok=" + ok
                + " elapsedMs=" + (startRecordingElapsedFinishMs - startRecordingElapsedMs)
                + " requestElapsedMs=" + (System.currentTimeMillis()
                - safeOptions.getLongValue("requestTimeMs")));
        // 录制期间回调可能已被结束流程替换，此时不再继续处理
        if (mRecordFinishCallback != result) {
            return;
        }
        if (!ok) {
            Log.e("VeltatixEffectModule", "startCaptureRecording failed: path=" + resolved);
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
            // invokeAndKeepAlive keeps the callback open after the started event, so the same
            // callback can deliver the finish event later.
            result.invokeAndKeepAlive(data);
        }
    }

}
