package com.meicam.effectsdkdemo;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import com.alibaba.fastjson.JSONObject;
import com.meicam.sdk.NvsLiveWindow;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Locale;

public class VeltatixEffectModule extends UniModule {
    /**
     * These are static, so every module instance shares one context and one timeline.
     */
    private static NvsStreamingContext _streamingContext;
    private static NvsTimeline _timeline;

    private volatile UniJSCallback mRecordFinishCallback;
    private volatile String mRecordOutputPath;
    
    private volatile boolean mIsCompiling = false;
    private volatile UniJSCallback mCompileCallback;
    private int mLastCompileProgress = -1;
    private String mCompileOutputPath;
    private volatile boolean mIsRecording = false;
    /**
     * This guards the compile fields while the main-thread posts below read and reset them
     * together.
     */
    private final Object mCompileLock = new Object();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    @UniJSMethod(uiThread = true)
    public void stopCaptureRecording(JSONObject options, UniJSCallback callback) {
        if (_streamingContext == null || !mIsRecording) {
            invokeCallback(callback, -1, "Not recording", false);
            return;
        }
        final UniJSCallback finishCallback = mRecordFinishCallback;
        final String recordPath = mRecordOutputPath;
        final long stopTs = SystemClock.elapsedRealtime();
        boolean synchronous = options != null && options.getBooleanValue("synchronous");
        _streamingContext.stopRecording(synchronous);
        Log.d("VeltatixEffectModule", "stopCaptureRecording returned: elapsedMs=" + (SystemClock.elapsedRealtime() - stopTs));
        // This only acknowledges the stop request. The recording's own result comes through the
        // stored finish callback.
        invokeCallback(callback, 0, "Stopping", false);

        // 兜底：延时后若仍是同一次录制、引擎已不在状态 2 且输出文件已存在，则直接按成功结束录制
        mMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The callbacks are compared by reference, so a new recording with an equal path
                // but a new callback is not finished here.
                if (mRecordFinishCallback == null || mRecordFinishCallback != finishCallback
                        || !TextUtils.equals(mRecordOutputPath, recordPath)) {
                    return;
                }
                String outputPath = mRecordOutputPath != null ? mRecordOutputPath : "";
                // A null context yields 0, which is not 2, so an existing output file still ends
                // the recording as a success.
                int engineState = _streamingContext != null
                        ? _streamingContext.getStreamingEngineState()
                        : 0;
                boolean outputReady = !TextUtils.isEmpty(outputPath) && new File(outputPath).exists();
                if (engineState == 2 || !outputReady) {
                    return;
                }
                Log.d("VeltatixEffectModule", "stopCaptureRecording fallback finished: " + outputPath);
                finishCaptureRecordingWithCode(0, "Success");
            }
        }, 2200);
    }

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

        // The screenshot is taken on the UI thread, as this method is declared. Only the
        // compression moves to the worker thread.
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
        // Any existing file is removed first, so a failed compress does not leave an older image
        // at the returned path.
        if (outFile.exists()) {
            outFile.delete();
        }

        // Only a .png suffix, in any case, gives PNG. Every other path is written as JPEG at
        // quality 95, including the generated default ".jpg" name.
        final boolean isPng = path.toLowerCase(Locale.US).endsWith(".png");
        final String outPath = path;
        new Thread(() -> {
            try (FileOutputStream out = new FileOutputStream(outFile)) {
                boolean ok = bitmap.compress(isPng ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
                out.flush();
                if (!ok) {
                    // Callbacks from this worker thread are posted to the main looper by
                    // invokeJsonCallback.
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

    

    private void postCompileResult(final boolean success, final String errorMsg) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mCompileLock) {
                    UniJSCallback cb = mCompileCallback;
                    // With no callback left, only the state is reset, so a later compile can
                    // start.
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

                    // A plain invoke ends the callback. Progress uses invokeAndKeepAlive so this
                    // final result can still be delivered.
                    cb.invoke(ret);

                    mCompileCallback = null;
                    mCompileOutputPath = null;
                    mIsCompiling = false;
                    mLastCompileProgress = -1;
                }
            }
        });
    }

    private void postCompileProgress(final int progress) {
        mMainHandler.post(() -> {
            synchronized (mCompileLock) {
                // The value is clamped, so 105 becomes 100 and -3 becomes 0. Repeats of the last
                // sent value are dropped.
                int clamped = Math.max(0, Math.min(100, progress));
                // Progress posted after the result has reset the state is ignored.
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
        NvsStreamingContext ctx = _streamingContext;
        NvsTimeline tl = _timeline;
        if (ctx != null && tl != null && ctx.getStreamingEngineState() != 3) {
            ctx.seekTimeline(tl, ctx.getTimelineCurrentPosition(tl), 1, 2);
        }
    }

    private void invokeJsonCallback(UniJSCallback callback, JSONObject data, boolean keepAlive) {
        if (callback == null) return;
        Runnable invokeTask = () -> {
            if (keepAlive) {
                callback.invokeAndKeepAlive(data);
            } else {
                callback.invoke(data);
            }
        };

        // If already on the main looper, it runs at once to keep the order with the caller.
        // Otherwise it is posted.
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
        // "_doc/x.jpg" maps to "<filesDir>/documents/x.jpg". Without a context, the prefix stays
        // as given.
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
        // Decoding runs after mapping, so "_doc/a%20b.jpg" ends as ".../documents/a b.jpg". A
        // failed decode keeps the undecoded path.
        if (path.contains("%")) {
            try {
                path = URLDecoder.decode(path, "UTF-8");
            } catch (Exception ignored) {}
        }
        return path;
    }

    /**
     * For a bundle URL containing "apps/X/www/...", this returns "X". It returns an empty string
     * when there is no instance, no "apps/", or no following slash.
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

    private float clamp01(float value) {
        return value < 0 ? 0 : (value > 1 ? 1 : value);
    }

    /**
     * Grades 0 to 4 map to 360, 480, 720, 1080 and 2160. Any other grade gives 0.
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
     * Modes are clamped to 0..3, so -1 becomes 0 and 7 becomes 3.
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
     * Modes outside 0..3 are reported as 0.
     */
    private int resolveStabilizationModeForResult(int requestedMode, int mode, boolean applied) {
        if (mode >= 0 && mode <= 3) {
            return mode;
        }
        return 0;
    }

    /**
     * This is the same table as the compile height: 0 to 4 map to 360 to 2160, and others give 0.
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
        /**
         * A ratio of 1.0 and zoom bounds of 1.0 are the defaults until a scan fills them in.
         */
        float focalRatio = 1.0f;
        float horizontalFov = 0;
        float verticalFov = 0;
        float diagonalFov = 0;
        float minZoomRatio = 1.0f;
        float maxZoomRatio = 1.0f;
        String inventory = "";
    }

    private static class NativeBackCameraCandidate {
        String cameraId = "";
        String logicalCameraId = "";
        boolean logicalMultiCamera;
        boolean physicalCamera;
        float minFocalLength;
        float maxFocalLength;
        float horizontalFov;
        float verticalFov;
        float diagonalFov;
        float minZoomRatio = 1.0f;
        float maxZoomRatio = 1.0f;
        String focalLengths = "";
        String sensorSize = "";

        /**
         * A value of 0 means no ratio was read, so it is excluded. The 0.99 bound means 0.6
         * qualifies while 1.0 does not.
         */
        boolean supportsBelowOneZoom() {
            return minZoomRatio > 0 && minZoomRatio < 0.99f;
        }
    }

}
