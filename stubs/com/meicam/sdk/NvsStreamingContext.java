// Stand-in for the video SDK's NvsStreamingContext (the SDK, its renderer and its camera layer can't be
// had here): the one engine of the process. It keeps the timelines and the play position, probes media
// through the platform, "compiles" a timeline into a small file that records what it holds, and drives a
// plain two-camera device table whose preview and recording report through the callbacks. Everything the
// engine reports comes later on the main looper, never from inside the call that caused it.
// Times are in microseconds.
package com.meicam.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class NvsStreamingContext {
    // Engine states, as getStreamingEngineState() reports them.
    public static final int STREAMING_ENGINE_STATE_STOPPED = 0;
    public static final int STREAMING_ENGINE_STATE_CAPTURE_PREVIEW = 1;
    public static final int STREAMING_ENGINE_STATE_CAPTURE_RECORDING = 2;
    public static final int STREAMING_ENGINE_STATE_PLAYBACK = 3;
    public static final int STREAMING_ENGINE_STATE_COMPILE = 4;

    // Compile: resolution grade 256 means "use the custom compile height"; flag 2048 lets the output's
    // height pass the timeline's long edge.
    public static final int COMPILE_VIDEO_RESOLUTION_GRADE_CUSTOM = 256;
    public static final int COMPILE_FLAG_IGNORE_TIMELINE_VIDEO_SIZE = 2048;
    // Compile error types reported through CompileCallback3.
    public static final int COMPILE_ERROR_NONE = 0;
    public static final int COMPILE_ERROR_CANCELED = 1;
    public static final int COMPILE_ERROR_WRITE = 2;

    /** Short edge in pixels of resolution grades 0..4, for compiling and for the capture preview. */
    private static final int[] GRADE_SHORT_EDGES = {360, 480, 720, 1080, 2160};
    private static final int COMPILE_PROGRESS_STEP = 10;
    private static final long RECORDING_DURATION_TICK_MS = 100;

    public interface CompileCallback {
        void onCompileProgress(NvsTimeline timeline, int progress);

        void onCompileFailed(NvsTimeline timeline);

        void onCompileFinished(NvsTimeline timeline);
    }

    public interface CompileCallback2 {
        void onCompileCompleted(NvsTimeline timeline, boolean isCanceled);
    }

    public interface CompileCallback3 {
        void onCompileCompleted(NvsTimeline timeline, boolean isHardwareEncoding, int errorType, String errorString, int flags);
    }

    public interface CaptureDeviceCallback {
        void onCaptureDeviceCapsReady(int captureDeviceIndex);

        void onCaptureDevicePreviewResolutionReady(int captureDeviceIndex);

        void onCaptureDevicePreviewStarted(int captureDeviceIndex);

        void onCaptureDeviceError(int captureDeviceIndex, int errorCode);

        void onCaptureDeviceStopped(int captureDeviceIndex);

        void onCaptureDeviceAutoFocusComplete(int captureDeviceIndex, boolean succeeded);

        void onCaptureRecordingFinished(int captureDeviceIndex);

        void onCaptureRecordingError(int captureDeviceIndex);
    }

    public interface CaptureRecordingStartedCallback {
        void onCaptureRecordingStarted(int captureDeviceIndex);
    }

    public interface CaptureRecordingDurationCallback {
        void onCaptureRecordingDuration(int captureDeviceIndex, long duration);
    }

    /** What a camera can do. Zoom ratios are ratio x 100, one per zoom index; maxZoom is the highest index. */
    public static class CaptureDeviceCapability {
        public boolean supportAutoFocus;
        public boolean supportContinuousFocus;
        public boolean supportZoom;
        public int maxZoom;
        public int[] zoomRatios;
        public boolean supportFlash;
        public boolean supportVideoStabilization;
        public boolean supportExposureCompensation;
        public int minExposureCompensation;
        public int maxExposureCompensation;
        public float exposureCompensationStep;
    }

    private static NvsStreamingContext instance;
    private static int maxReaderCount;

    private final String licensePath;
    private final int flags;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final NvsAssetPackageManager assetPackageManager = new NvsAssetPackageManager();
    private final List<NvsTimeline> timelines = new ArrayList<>();
    private final List<NvsCaptureVideoFx> captureVideoFxList = new ArrayList<>();

    private int engineState = STREAMING_ENGINE_STATE_STOPPED;
    // Bumped whenever playback, the preview or a recording starts or stops, so that reports of an
    // older run are dropped.
    private int playbackGeneration;
    private int previewGeneration;
    private int recordingGeneration;

    private CompileCallback compileCallback;
    private CompileCallback2 compileCallback2;
    private CompileCallback3 compileCallback3;
    private CaptureDeviceCallback captureDeviceCallback;
    private CaptureRecordingStartedCallback captureRecordingStartedCallback;
    private CaptureRecordingDurationCallback captureRecordingDurationCallback;

    private NvsLiveWindow timelineLiveWindow;
    private NvsTimeline connectedTimeline;
    private NvsLiveWindow captureLiveWindow;

    // Playback
    private NvsTimeline playbackTimeline;
    private long playbackStartPosition;
    private long playbackEndPosition;
    private long playbackStartUptimeMs;

    // Compile
    private Hashtable<String, Object> compileConfigurations;
    private int customCompileVideoHeight;
    private CompileJob compileJob;

    // Capture
    private boolean capturePreviewRunning;
    private int captureDeviceIndex;
    private int captureResolutionGrade;
    private NvsRational captureAspectRatio;
    private int zoom;
    private int videoStabilization;
    private int exposureCompensation;
    private int flashMode = 1;
    private RectF autoFocusRect;
    private RectF autoExposureRect;
    private boolean continuousFocus = true;

    // Recording
    private String recordingPath;
    private Hashtable<String, Object> recordingConfig;
    private long recordingStartUptimeMs;

    private NvsStreamingContext(String licensePath, int flags) {
        this.licensePath = licensePath;
        this.flags = flags;
    }

    /** Makes the engine of this process, or returns the one already made. */
    public static synchronized NvsStreamingContext init(Context context, String licensePath, int flags) {
        if (instance == null && context != null) {
            instance = new NvsStreamingContext(licensePath, flags);
        }
        return instance;
    }

    public static synchronized NvsStreamingContext getInstance() {
        return instance;
    }

    /** Stops whatever the engine runs and drops it; init makes a new one. */
    public static void close() {
        NvsStreamingContext closing;
        synchronized (NvsStreamingContext.class) {
            closing = instance;
            instance = null;
        }
        if (closing != null) {
            closing.stop();
        }
    }

    public static synchronized void setMaxReaderCount(int count) {
        maxReaderCount = count;
    }

    /** Null for a file the platform can't read. */
    public static NvsAVFileInfo getAVInfoFromFile(String path, int flags) {
        return NvsAVFileInfo.probe(path, null);
    }

    /** The licence check: the stand-in holds no licence, so it never passes. */
    public boolean isSdkAuthorised() {
        return false;
    }

    public NvsAssetPackageManager getAssetPackageManager() {
        return assetPackageManager;
    }

    public NvsAVFileInfo getAVFileInfo(String path) {
        return NvsAVFileInfo.probe(path, null);
    }

    /** Null for a file the platform can't read; the reason is then written into error. */
    public NvsAVFileInfo getAVFileInfoWithError(String path, int flags, StringBuilder error) {
        return NvsAVFileInfo.probe(path, error);
    }

    public NvsFxDescription getVideoFxDescription(String builtinVideoFxName) {
        return NvsFxDescription.forBuiltin(builtinVideoFxName);
    }

    // ---- Timelines and playback ----

    /** Null when the resolution or the frame rate is missing or not positive. */
    public synchronized NvsTimeline createTimeline(NvsVideoResolution videoRes, NvsRational videoFps, NvsAudioResolution audioRes) {
        if (videoRes == null || videoRes.imageWidth <= 0 || videoRes.imageHeight <= 0
                || videoFps == null || videoFps.num <= 0 || videoFps.den <= 0 || audioRes == null) {
            return null;
        }
        NvsTimeline timeline = new NvsTimeline(this, videoRes, videoFps, audioRes);
        timelines.add(timeline);
        return timeline;
    }

    /** Stops the engine if it is busy with the timeline, then forgets it. */
    public boolean removeTimeline(NvsTimeline timeline) {
        synchronized (this) {
            if (!timelines.contains(timeline)) {
                return false;
            }
        }
        if (isBusyWith(timeline)) {
            stop();
        }
        synchronized (this) {
            timelines.remove(timeline);
            if (connectedTimeline == timeline) {
                connectedTimeline = null;
            }
        }
        return true;
    }

    private synchronized boolean isBusyWith(NvsTimeline timeline) {
        return (engineState == STREAMING_ENGINE_STATE_PLAYBACK && playbackTimeline == timeline)
                || (engineState == STREAMING_ENGINE_STATE_COMPILE && compileJob != null && compileJob.timeline == timeline);
    }

    public synchronized boolean connectTimelineWithLiveWindow(NvsTimeline timeline, NvsLiveWindow liveWindow) {
        if (timeline == null || liveWindow == null || !timelines.contains(timeline)) {
            return false;
        }
        connectedTimeline = timeline;
        timelineLiveWindow = liveWindow;
        return true;
    }

    /** Not an SDK call: the timeline the window was last connected to, while it is not removed. */
    public synchronized NvsTimeline getTimelineConnectedTo(NvsLiveWindow liveWindow) {
        return liveWindow != null && liveWindow == timelineLiveWindow ? connectedTimeline : null;
    }

    public synchronized int getStreamingEngineState() {
        return engineState;
    }

    public synchronized long getTimelineCurrentPosition(NvsTimeline timeline) {
        if (timeline == null) {
            return -1;
        }
        if (engineState == STREAMING_ENGINE_STATE_PLAYBACK && playbackTimeline == timeline) {
            return playbackPosition();
        }
        return timeline.position();
    }

    private long playbackPosition() {
        long elapsedUs = (SystemClock.uptimeMillis() - playbackStartUptimeMs) * 1000L;
        return Math.min(playbackEndPosition, playbackStartPosition + elapsedUs);
    }

    /**
     * Plays from start to end (-1: to the end of the timeline). The position advances with the
     * clock; at the end the engine stops there. Refused while a compile runs.
     */
    public boolean playbackTimeline(NvsTimeline timeline, long startTime, long endTime, int videoSizeMode, boolean preload, int flags) {
        synchronized (this) {
            if (timeline == null || !timelines.contains(timeline) || engineState == STREAMING_ENGINE_STATE_COMPILE) {
                return false;
            }
        }
        long duration = timeline.getDuration();
        long from = Math.max(0, startTime);
        long to = endTime < 0 ? duration : Math.min(endTime, duration);
        if (from >= to) {
            return false;
        }
        stop();
        final int generation;
        synchronized (this) {
            generation = ++playbackGeneration;
            engineState = STREAMING_ENGINE_STATE_PLAYBACK;
            playbackTimeline = timeline;
            playbackStartPosition = from;
            playbackEndPosition = to;
            playbackStartUptimeMs = SystemClock.uptimeMillis();
            timeline.setPosition(from);
        }
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (NvsStreamingContext.this) {
                    if (generation != playbackGeneration || engineState != STREAMING_ENGINE_STATE_PLAYBACK) {
                        return;
                    }
                    // Reaching the end only sets the position and returns the engine to stopped.
                    // Unlike the SDK, this stub sends no end-of-playback or position report
                    // through a playback callback, and nothing is ever drawn into the connected
                    // window.
                    playbackTimeline.setPosition(playbackEndPosition);
                    playbackTimeline = null;
                    engineState = STREAMING_ENGINE_STATE_STOPPED;
                }
            }
        }, (to - from + 999) / 1000);
        return true;
    }

    /**
     * Stops what the engine runs (playback, the camera), then moves the position, kept within
     * 0..duration. Refused while a compile runs.
     */
    public boolean seekTimeline(NvsTimeline timeline, long timestamp, int videoSizeMode, int flags) {
        synchronized (this) {
            if (timeline == null || !timelines.contains(timeline) || engineState == STREAMING_ENGINE_STATE_COMPILE) {
                return false;
            }
        }
        stop();
        // Only the stored position moves here, while the SDK's seek also renders the frame at that
        // time into the connected window.
        timeline.setPosition(timestamp);
        return true;
    }

    /**
     * Ends whatever the engine runs: playback keeps the position reached, a compile ends as
     * canceled, a recording is finished and written, the capture preview closes.
     */
    public void stop() {
        CompileJob canceledJob = null;
        boolean recording;
        boolean previewStopped;
        int device;
        synchronized (this) {
            playbackGeneration++;
            if (engineState == STREAMING_ENGINE_STATE_PLAYBACK && playbackTimeline != null) {
                playbackTimeline.setPosition(playbackPosition());
            }
            playbackTimeline = null;
            if (compileJob != null) {
                canceledJob = compileJob;
                canceledJob.finished = true;
                compileJob = null;
            }
            recording = engineState == STREAMING_ENGINE_STATE_CAPTURE_RECORDING;
            previewStopped = capturePreviewRunning;
            device = captureDeviceIndex;
        }
        if (recording) {
            finishRecording();
        }
        synchronized (this) {
            recordingGeneration++;
            previewGeneration++;
            capturePreviewRunning = false;
            engineState = STREAMING_ENGINE_STATE_STOPPED;
        }
        if (canceledJob != null) {
            final CompileJob job = canceledJob;
            job.outputFile.delete();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    CompileCallback2 callback2 = compileCallback2;
                    CompileCallback3 callback3 = compileCallback3;
                    if (callback2 != null) {
                        callback2.onCompileCompleted(job.timeline, true);
                    }
                    if (callback3 != null) {
                        callback3.onCompileCompleted(job.timeline, false, COMPILE_ERROR_CANCELED, "", job.flags);
                    }
                }
            });
        }
        if (previewStopped) {
            final int stoppedDevice = device;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    CaptureDeviceCallback callback = captureDeviceCallback;
                    if (callback != null) {
                        callback.onCaptureDeviceStopped(stoppedDevice);
                    }
                }
            });
        }
    }

    // ---- Compile ----

    public synchronized void setCompileCallback(CompileCallback callback) {
        compileCallback = callback;
    }

    public synchronized void setCompileCallback2(CompileCallback2 callback) {
        compileCallback2 = callback;
    }

    public synchronized void setCompileCallback3(CompileCallback3 callback) {
        compileCallback3 = callback;
    }

    /** Settings (such as "bitrate") for the next compiles; null clears them. */
    public synchronized void setCompileConfigurations(Hashtable<String, Object> configurations) {
        compileConfigurations = configurations != null ? new Hashtable<>(configurations) : null;
    }

    /** The output height used with resolution grade 256; 0 clears it. */
    public synchronized void setCustomCompileVideoHeight(int videoHeight) {
        customCompileVideoHeight = Math.max(0, videoHeight);
    }

    public boolean compileTimeline(NvsTimeline timeline, long startTime, long endTime, String outputFilePath,
                                   int videoResolutionGrade, int videoBitrateGrade, int flags) {
        Hashtable<String, Object> configurations;
        synchronized (this) {
            configurations = compileConfigurations;
        }
        return compileTimeline(timeline, startTime, endTime, outputFilePath, videoResolutionGrade, videoBitrateGrade, configurations, flags);
    }

    /**
     * Starts writing timeline[start, end) to the output file and returns at once; progress and the
     * result come later on the main looper. False when the request can't be compiled.
     */
    public boolean compileTimeline(NvsTimeline timeline, long startTime, long endTime, String outputFilePath,
                                   int videoResolutionGrade, int videoBitrateGrade, Hashtable<String, Object> configurations,
                                   int flags) {
        synchronized (this) {
            if (timeline == null || !timelines.contains(timeline) || outputFilePath == null || outputFilePath.isEmpty()) {
                return false;
            }
        }
        long duration = timeline.getDuration();
        long from = Math.max(0, startTime);
        long to = Math.min(endTime, duration);
        if (from >= to) {
            return false;
        }
        int height;
        synchronized (this) {
            if (videoResolutionGrade == COMPILE_VIDEO_RESOLUTION_GRADE_CUSTOM) {
                height = customCompileVideoHeight;
            } else if (videoResolutionGrade >= 0 && videoResolutionGrade < GRADE_SHORT_EDGES.length) {
                height = GRADE_SHORT_EDGES[videoResolutionGrade];
            } else {
                height = 0;
            }
        }
        if (height <= 0) {
            return false;
        }
        NvsVideoResolution videoRes = timeline.getVideoRes();
        // The output keeps the timeline's aspect ratio. Without the ignore-size flag its height is
        // never more than the timeline's long edge.
        if ((flags & COMPILE_FLAG_IGNORE_TIMELINE_VIDEO_SIZE) == 0) {
            height = Math.min(height, Math.max(videoRes.imageWidth, videoRes.imageHeight));
        }
        int width = evenAtLeastTwo((long) height * videoRes.imageWidth / (double) videoRes.imageHeight);
        height = evenAtLeastTwo(height);

        stop();
        CompileJob job = new CompileJob(timeline, from, to, new File(outputFilePath), width, height,
                videoBitrateGrade, configurations != null ? new Hashtable<>(configurations) : null, flags);
        synchronized (this) {
            compileJob = job;
            engineState = STREAMING_ENGINE_STATE_COMPILE;
        }
        mainHandler.post(job);
        return true;
    }

    private static int evenAtLeastTwo(double value) {
        int rounded = (int) Math.round(value / 2.0) * 2;
        return Math.max(2, rounded);
    }

    /** One compile: each run reports the next step of progress; after 100 the file is written. */
    private final class CompileJob implements Runnable {
        final NvsTimeline timeline;
        final long startTime;
        final long endTime;
        final File outputFile;
        final int width;
        final int height;
        final int bitrateGrade;
        final Hashtable<String, Object> configurations;
        final int flags;
        int progress = -1;
        boolean finished;

        CompileJob(NvsTimeline timeline, long startTime, long endTime, File outputFile, int width, int height,
                   int bitrateGrade, Hashtable<String, Object> configurations, int flags) {
            this.timeline = timeline;
            this.startTime = startTime;
            this.endTime = endTime;
            this.outputFile = outputFile;
            this.width = width;
            this.height = height;
            this.bitrateGrade = bitrateGrade;
            this.configurations = configurations;
            this.flags = flags;
        }

        @Override
        public void run() {
            CompileCallback callback;
            synchronized (NvsStreamingContext.this) {
                if (finished) {
                    return;
                }
                // Progress here is not tied to any encoding work. It steps once per turn of the
                // main looper, -1 to 0, then 10, 20 and on to 100, so there are eleven reports
                // however long the range is. The SDK's progress follows its encoder.
                progress = progress < 0 ? 0 : Math.min(100, progress + COMPILE_PROGRESS_STEP);
                callback = compileCallback;
            }
            if (callback != null) {
                callback.onCompileProgress(timeline, progress);
            }
            synchronized (NvsStreamingContext.this) {
                if (finished) {
                    return;
                }
                if (progress < 100) {
                    mainHandler.post(this);
                    return;
                }
                finished = true;
                if (compileJob == this) {
                    compileJob = null;
                    engineState = STREAMING_ENGINE_STATE_STOPPED;
                }
            }
            String error = write();
            CompileCallback callback1;
            CompileCallback2 callback2;
            CompileCallback3 callback3;
            synchronized (NvsStreamingContext.this) {
                callback1 = compileCallback;
                callback2 = compileCallback2;
                callback3 = compileCallback3;
            }
            if (error == null) {
                if (callback1 != null) {
                    callback1.onCompileFinished(timeline);
                }
                if (callback2 != null) {
                    callback2.onCompileCompleted(timeline, false);
                }
                if (callback3 != null) {
                    // isHardwareEncoding is always false here because nothing is encoded, while
                    // the SDK reports whether its hardware encoder ran.
                    callback3.onCompileCompleted(timeline, false, COMPILE_ERROR_NONE, "", flags);
                }
            } else {
                if (callback1 != null) {
                    callback1.onCompileFailed(timeline);
                }
                if (callback3 != null) {
                    callback3.onCompileCompleted(timeline, false, COMPILE_ERROR_WRITE, error, flags);
                }
            }
        }

        /** Writes the output file; returns null, or why it could not be written. */
        private String write() {
            // The output is one line of text with the size, range and bitrate settings, followed
            // by the timeline's description. It is not the encoded video that the SDK writes, so
            // getAVFileInfo on it gives null because the platform finds no stream and no image
            // signature.
            StringBuilder text = new StringBuilder();
            text.append("compiled ").append(width).append('x').append(height)
                    .append(" range ").append(startTime).append('-').append(endTime)
                    .append(" bitrateGrade ").append(bitrateGrade);
            if (configurations != null && configurations.get("bitrate") != null) {
                text.append(" bitrate ").append(configurations.get("bitrate"));
            }
            text.append('\n').append(timeline.describe());
            return writeFile(outputFile, text.toString());
        }
    }

    private static String writeFile(File file, String content) {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
            return null;
        } catch (IOException e) {
            file.delete();
            return "cannot write " + file.getPath() + ": " + e.getMessage();
        }
    }

    /** A frame of the timeline at the proxy scale (num/den of the timeline's size); nothing is rendered, so it is black. */
    public Bitmap grabImageFromTimeline(NvsTimeline timeline, long timestamp, NvsRational proxyScale, int flags) {
        synchronized (this) {
            if (timeline == null || !timelines.contains(timeline)) {
                return null;
            }
        }
        if (timestamp < 0 || timestamp > timeline.getDuration()) {
            return null;
        }
        int num = proxyScale != null ? proxyScale.num : 1;
        int den = proxyScale != null ? proxyScale.den : 1;
        if (num <= 0 || den <= 0) {
            return null;
        }
        NvsVideoResolution videoRes = timeline.getVideoRes();
        int width = Math.max(1, (int) ((long) videoRes.imageWidth * num / den));
        int height = Math.max(1, (int) ((long) videoRes.imageHeight * num / den));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        return bitmap;
    }

    public Bitmap grabImageFromTimeline(NvsTimeline timeline, long timestamp, NvsRational proxyScale) {
        return grabImageFromTimeline(timeline, timestamp, proxyScale, 0);
    }

    // ---- Capture devices ----

    /** Device 0 is the back camera, device 1 the front camera. */
    public int getCaptureDeviceCount() {
        // The count is fixed at two here, whatever cameras the device has, while the SDK reports
        // the cameras it finds.
        return 2;
    }

    public boolean isCaptureDeviceBackFacing(int captureDeviceIndex) {
        return captureDeviceIndex == 0;
    }

    /** Both cameras are plain wide cameras (type 1); 0 for an index that is no device. */
    public int getCaptureDeviceType(int captureDeviceIndex) {
        return captureDeviceIndex >= 0 && captureDeviceIndex < getCaptureDeviceCount() ? 1 : 0;
    }

    public CaptureDeviceCapability getCaptureDeviceCapability(int captureDeviceIndex) {
        if (captureDeviceIndex < 0 || captureDeviceIndex >= getCaptureDeviceCount()) {
            return null;
        }
        CaptureDeviceCapability capability = new CaptureDeviceCapability();
        boolean back = isCaptureDeviceBackFacing(captureDeviceIndex);
        capability.supportAutoFocus = back;
        capability.supportContinuousFocus = back;
        capability.supportZoom = true;
        // Back: 1x to 8x in steps of 0.5x; front: 1x to 4x.
        capability.zoomRatios = zoomRatios(back ? 800 : 400, 50);
        capability.maxZoom = capability.zoomRatios.length - 1;
        capability.supportFlash = back;
        capability.supportVideoStabilization = back;
        capability.supportExposureCompensation = true;
        capability.minExposureCompensation = back ? -12 : -8;
        capability.maxExposureCompensation = back ? 12 : 8;
        capability.exposureCompensationStep = back ? 1f / 6f : 0.25f;
        return capability;
    }

    private static int[] zoomRatios(int maxRatio, int step) {
        int[] ratios = new int[(maxRatio - 100) / step + 1];
        for (int i = 0; i < ratios.length; i++) {
            ratios[i] = 100 + i * step;
        }
        return ratios;
    }

    public synchronized void setCaptureDeviceCallback(CaptureDeviceCallback callback) {
        captureDeviceCallback = callback;
    }

    public synchronized void setCaptureRecordingStartedCallback(CaptureRecordingStartedCallback callback) {
        captureRecordingStartedCallback = callback;
    }

    public synchronized void setCaptureRecordingDurationCallback(CaptureRecordingDurationCallback callback) {
        captureRecordingDurationCallback = callback;
    }

    public synchronized boolean connectCapturePreviewWithLiveWindow(NvsLiveWindow liveWindow) {
        if (liveWindow == null) {
            return false;
        }
        captureLiveWindow = liveWindow;
        return true;
    }

    /**
     * Opens the camera at a resolution grade (0..4) and an aspect ratio (width:height; null is
     * 9:16). The camera's caps and the preview's start are reported afterwards.
     */
    public boolean startCapturePreview(int captureDeviceIndex, int videoResGrade, int flags, NvsRational aspectRatio) {
        if (captureDeviceIndex < 0 || captureDeviceIndex >= getCaptureDeviceCount()
                || videoResGrade < 0 || videoResGrade >= GRADE_SHORT_EDGES.length
                || (aspectRatio != null && (aspectRatio.num <= 0 || aspectRatio.den <= 0))) {
            return false;
        }
        stop();
        final int generation;
        synchronized (this) {
            // No camera is opened here, flags is ignored, and nothing is drawn into the window
            // given to connectCapturePreviewWithLiveWindow, while the SDK opens the camera and
            // shows its picture there.
            generation = ++previewGeneration;
            capturePreviewRunning = true;
            engineState = STREAMING_ENGINE_STATE_CAPTURE_PREVIEW;
            this.captureDeviceIndex = captureDeviceIndex;
            captureResolutionGrade = videoResGrade;
            captureAspectRatio = aspectRatio != null ? new NvsRational(aspectRatio.num, aspectRatio.den) : new NvsRational(9, 16);
            // A camera opens unzoomed, with no exposure bias and its focus on continuous.
            zoom = 0;
            exposureCompensation = 0;
            continuousFocus = true;
            autoFocusRect = null;
            autoExposureRect = null;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                CaptureDeviceCallback callback;
                synchronized (NvsStreamingContext.this) {
                    if (generation != previewGeneration || !capturePreviewRunning) {
                        return;
                    }
                    callback = captureDeviceCallback;
                }
                if (callback == null) {
                    return;
                }
                callback.onCaptureDeviceCapsReady(captureDeviceIndex);
                callback.onCaptureDevicePreviewResolutionReady(captureDeviceIndex);
                callback.onCaptureDevicePreviewStarted(captureDeviceIndex);
            }
        });
        return true;
    }

    /** The preview's size: the grade's short edge, the other edge from the aspect ratio. Null for a device not previewing. */
    public synchronized NvsSize getCapturePreviewVideoSize(int captureDeviceIndex) {
        if (!capturePreviewRunning || captureDeviceIndex != this.captureDeviceIndex) {
            return null;
        }
        // The size is computed here, while the SDK takes it from what the camera delivers. Grade 3
        // at 9:16 gives 1080 x 1920; grade 2 at 4:3 gives 960 x 720.
        int shortEdge = GRADE_SHORT_EDGES[captureResolutionGrade];
        int num = captureAspectRatio.num;
        int den = captureAspectRatio.den;
        if (num <= den) {
            return new NvsSize(shortEdge, evenAtLeastTwo(shortEdge * (double) den / num));
        }
        return new NvsSize(evenAtLeastTwo(shortEdge * (double) num / den), shortEdge);
    }

    private CaptureDeviceCapability currentCapability() {
        return getCaptureDeviceCapability(captureDeviceIndex);
    }

    /** Kept within the current camera's zoom indexes. */
    public synchronized void setZoom(int zoomIndex) {
        CaptureDeviceCapability capability = currentCapability();
        zoom = capability.supportZoom ? Math.max(0, Math.min(zoomIndex, capability.maxZoom)) : 0;
    }

    public synchronized int getZoom() {
        return zoom;
    }

    /** Modes 0..3 (0 is off); a camera without stabilization stays at 0. */
    public synchronized void setVideoStabilization(int mode) {
        videoStabilization = currentCapability().supportVideoStabilization ? Math.max(0, Math.min(mode, 3)) : 0;
    }

    public synchronized int getVideoStabilization() {
        return currentCapability().supportVideoStabilization ? videoStabilization : 0;
    }

    /** Kept within the current camera's compensation range. */
    public synchronized void setExposureCompensation(int exposureCompensation) {
        CaptureDeviceCapability capability = currentCapability();
        this.exposureCompensation = capability.supportExposureCompensation
                ? Math.max(capability.minExposureCompensation, Math.min(exposureCompensation, capability.maxExposureCompensation))
                : 0;
    }

    public synchronized int getExposureCompensation() {
        return exposureCompensation;
    }

    /** Flash modes: 1 off, 2 on, 4 auto, 8 torch. A camera without flash stays off. */
    public synchronized void toggleFlashMode(int mode) {
        // The mode is only stored and drives no flash or torch, unlike the SDK, which switches the
        // camera's flash.
        flashMode = currentCapability().supportFlash ? mode : 1;
    }

    /** Focuses on a normalized rectangle; the result is reported while the preview runs. */
    public void startAutoFocus(RectF focusRect) {
        final int generation;
        final boolean succeeded;
        final int device;
        synchronized (this) {
            autoFocusRect = focusRect != null ? new RectF(focusRect) : null;
            continuousFocus = false;
            if (!capturePreviewRunning) {
                return;
            }
            generation = previewGeneration;
            device = captureDeviceIndex;
            // Success here depends only on the camera's caps and a non-null rectangle, and no lens
            // moves, while the SDK reports the camera's own focus result.
            succeeded = currentCapability().supportAutoFocus && focusRect != null;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                CaptureDeviceCallback callback;
                synchronized (NvsStreamingContext.this) {
                    if (generation != previewGeneration) {
                        return;
                    }
                    callback = captureDeviceCallback;
                }
                if (callback != null) {
                    callback.onCaptureDeviceAutoFocusComplete(device, succeeded);
                }
            }
        });
    }

    public synchronized void setAutoExposureRect(RectF exposureRect) {
        autoExposureRect = exposureRect != null ? new RectF(exposureRect) : null;
    }

    public synchronized void cancelAutoFocus() {
        autoFocusRect = null;
    }

    public synchronized void StartContinuousFocus() {
        continuousFocus = currentCapability().supportContinuousFocus;
    }

    // ---- Capture effects ----

    /** Null for a name that is not a builtin effect. */
    public synchronized NvsCaptureVideoFx appendBuiltinCaptureVideoFx(String builtinName) {
        if (!NvsFxDescription.isBuiltin(builtinName)) {
            return null;
        }
        NvsCaptureVideoFx fx = new NvsCaptureVideoFx(builtinName, null);
        // The effect is listed but applied to nothing, since no preview or recording is rendered
        // here, while the SDK applies capture effects to both.
        captureVideoFxList.add(fx);
        return fx;
    }

    /** Null for a package id that was never installed. */
    public synchronized NvsCaptureVideoFx appendPackagedCaptureVideoFx(String packageId) {
        if (!assetPackageManager.isPackageInstalled(packageId)) {
            return null;
        }
        NvsCaptureVideoFx fx = new NvsCaptureVideoFx(null, packageId);
        captureVideoFxList.add(fx);
        return fx;
    }

    public synchronized int getCaptureVideoFxCount() {
        return captureVideoFxList.size();
    }

    public synchronized NvsCaptureVideoFx getCaptureVideoFxByIndex(int index) {
        return index >= 0 && index < captureVideoFxList.size() ? captureVideoFxList.get(index) : null;
    }

    public synchronized boolean removeCaptureVideoFx(int index) {
        if (index < 0 || index >= captureVideoFxList.size()) {
            return false;
        }
        captureVideoFxList.remove(index);
        return true;
    }

    public synchronized void removeAllCaptureVideoFx() {
        captureVideoFxList.clear();
    }

    // ---- Recording ----

    /**
     * Starts recording the camera into the file at path (written when the recording stops). The
     * start and then the duration, every 100 ms, are reported afterwards.
     */
    public boolean startRecording(String outputFilePath, int flags, Hashtable<String, Object> recordConfigurations) {
        boolean busyWithTimeline;
        synchronized (this) {
            if (outputFilePath == null || outputFilePath.isEmpty()
                    || engineState == STREAMING_ENGINE_STATE_CAPTURE_RECORDING) {
                return false;
            }
            busyWithTimeline = engineState == STREAMING_ENGINE_STATE_PLAYBACK || engineState == STREAMING_ENGINE_STATE_COMPILE;
        }
        if (busyWithTimeline) {
            stop();
        }
        final int generation;
        final int device;
        synchronized (this) {
            generation = ++recordingGeneration;
            device = captureDeviceIndex;
            engineState = STREAMING_ENGINE_STATE_CAPTURE_RECORDING;
            recordingPath = outputFilePath;
            recordingConfig = recordConfigurations != null ? new Hashtable<>(recordConfigurations) : null;
            recordingStartUptimeMs = SystemClock.uptimeMillis();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                CaptureRecordingStartedCallback callback;
                synchronized (NvsStreamingContext.this) {
                    if (generation != recordingGeneration) {
                        return;
                    }
                    callback = captureRecordingStartedCallback;
                }
                if (callback != null) {
                    callback.onCaptureRecordingStarted(device);
                }
            }
        });
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                CaptureRecordingDurationCallback callback;
                long duration;
                synchronized (NvsStreamingContext.this) {
                    if (generation != recordingGeneration || engineState != STREAMING_ENGINE_STATE_CAPTURE_RECORDING) {
                        return;
                    }
                    callback = captureRecordingDurationCallback;
                    duration = recordingDuration();
                }
                if (callback != null) {
                    callback.onCaptureRecordingDuration(device, duration);
                }
                mainHandler.postDelayed(this, RECORDING_DURATION_TICK_MS);
            }
        }, RECORDING_DURATION_TICK_MS);
        return true;
    }

    private long recordingDuration() {
        // Nothing is captured here, so the duration comes from the uptime clock alone, in
        // microseconds: 2.5 s after the start it reads 2500000.
        return (SystemClock.uptimeMillis() - recordingStartUptimeMs) * 1000L;
    }

    public void stopRecording() {
        synchronized (this) {
            if (engineState != STREAMING_ENGINE_STATE_CAPTURE_RECORDING) {
                return;
            }
            recordingGeneration++;
        }
        finishRecording();
        synchronized (this) {
            engineState = capturePreviewRunning ? STREAMING_ENGINE_STATE_CAPTURE_PREVIEW : STREAMING_ENGINE_STATE_STOPPED;
        }
    }

    /** The file is written before this returns either way; the finish is reported afterwards. */
    public void stopRecording(boolean synchronous) {
        stopRecording();
    }

    /** Writes the recorded file and reports the final duration, then the finish (or the error). */
    private void finishRecording() {
        final String path;
        final long duration;
        final int device;
        Hashtable<String, Object> config;
        int width = 0;
        int height = 0;
        synchronized (this) {
            path = recordingPath;
            config = recordingConfig;
            duration = recordingDuration();
            device = captureDeviceIndex;
            NvsSize size = getCapturePreviewVideoSize(device);
            if (size != null) {
                width = size.width;
                height = size.height;
            }
            recordingPath = null;
            recordingConfig = null;
        }
        // The file is one line of text with the device, the preview size (0x0 when no preview
        // runs), the duration and the settings. It is not the camera video that the SDK records.
        StringBuilder text = new StringBuilder();
        text.append("recorded device ").append(device)
                .append(' ').append(width).append('x').append(height)
                .append(" duration ").append(duration);
        if (config != null) {
            text.append(" config ").append(config);
        }
        text.append('\n');
        final String error = writeFile(new File(path), text.toString());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                CaptureRecordingDurationCallback durationCallback;
                CaptureDeviceCallback deviceCallback;
                synchronized (NvsStreamingContext.this) {
                    durationCallback = captureRecordingDurationCallback;
                    deviceCallback = captureDeviceCallback;
                }
                if (error == null && durationCallback != null) {
                    durationCallback.onCaptureRecordingDuration(device, duration);
                }
                if (deviceCallback == null) {
                    return;
                }
                if (error == null) {
                    deviceCallback.onCaptureRecordingFinished(device);
                } else {
                    deviceCallback.onCaptureRecordingError(device);
                }
            }
        });
    }
}
