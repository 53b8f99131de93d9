package com.meicam.effectsdkdemo;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.meicam.sdk.NvsAVFileInfo;
import com.meicam.sdk.NvsSize;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;
import com.meicam.sdk.NvsVideoClip;
import com.meicam.sdk.NvsVideoTrack;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Context, timeline, track and clips live in static fields, so every instance of this module
 * shares them. Each method checks the pieces it needs and replies with code -1 when they are
 * absent.
 */
public class VeltatixEffectModule extends UniModule {
    private static NvsStreamingContext _streamingContext;
    private static NvsTimeline _timeline;
    private static NvsVideoTrack _videoTrack;
    private static NvsVideoClip _videoClip;
    private static final List<NvsVideoClip> _videoClips = new ArrayList<>();
    
    private static String _sdkLicensePath;
    private static boolean _sdkLicenseVerified;

    /**
     * Background work posts its replies through this handler so JS callbacks run on the main
     * thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    @UniJSMethod(uiThread = true)
    public void getVideoInfo(JSONObject options, final UniJSCallback callback) {
        // Captured in a local so the background probe keeps using the context seen at call time.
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
        final UniJSCallback uniCallback = callback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The first candidate with a video stream and a non-zero size wins, and later
                // candidates are not probed.
                for (String candidate : candidates) {
                    NvsAVFileInfo avFileInfo = context.getAVFileInfo(candidate);
                    if (avFileInfo == null || avFileInfo.getVideoStreamCount() < 1) {
                        continue;
                    }

                    NvsSize size = avFileInfo.getVideoStreamDimension(0);
                    int rotation = avFileInfo.getVideoStreamRotation(0);
                    int encodedWidth = Math.max(0, size != null ? size.width : 0);
                    int encodedHeight = Math.max(0, size != null ? size.height : 0);
                    // Both degree values (90, 270) and the values 1 and 3 count as a quarter turn.
                    // For example, a 1920x1080 stream with rotation 90 reports width 1080 and
                    // height 1920, while encodedWidth stays 1920.
                    boolean rotate90 = rotation == 90 || rotation == 270 || rotation == 1 || rotation == 3;
                    int width = rotate90 ? encodedHeight : encodedWidth;
                    int height = rotate90 ? encodedWidth : encodedHeight;
                    // A missing or zero size is skipped like a file without video, so it falls
                    // through to the failure reply listing all candidates.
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
                            if (uniCallback != null) uniCallback.invoke(result);
                        }
                    });
                    // Returning ends the thread, so the failure reply below is never also posted.
                    return;
                }

                final JSONObject fail = new JSONObject();
                fail.put("code", -1);
                fail.put("msg", "Get video info failed");
                fail.put("candidates", candidates);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (uniCallback != null) uniCallback.invoke(fail);
                    }
                });
            }
        }).start();
    }

    /**
     * Shared by single and batch append. It never invokes a callback and always returns an object
     * with code 0 or -1. With allowOrderedInsert false, "order" is ignored. On success the clip is
     * held in _videoClip and added to _videoClips.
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

        // Only absolute paths are checked on the file system. A candidate without a leading slash
        // never sets exists, and exists only changes the failure message and reply.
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

        // Every candidate is probed before any append is tried, even when the first would succeed.
        // The list is only returned in the failure reply.
        JSONArray probeList = new JSONArray();
        for (String p : candidates) {
            JSONObject item = new JSONObject();
            item.put("path", p != null ? p : "");
            if (!TextUtils.isEmpty(p) && p.startsWith("/")) {
                File f = new File(p);
                boolean ex = f.exists();
                item.put("exists", ex);
                if (ex) {
                    item.put("fileSize", f.length());
                }
            }

            StringBuilder probeErr = new StringBuilder();
            NvsAVFileInfo avFileInfo = _streamingContext.getAVFileInfoWithError(p, 0, probeErr);
            if (avFileInfo != null) {
                int vcnt = avFileInfo.getVideoStreamCount();
                int acnt = avFileInfo.getAudioStreamCount();
                item.put("videoStreamCount", vcnt);
                item.put("audioStreamCount", acnt);
                if (vcnt > 0) {
                    NvsSize size = avFileInfo.getVideoStreamDimension(0);
                    item.put("videoWidth", Math.max(0, size != null ? size.width : 0));
                    item.put("videoHeight", Math.max(0, size != null ? size.height : 0));
                    item.put("videoCodecType", avFileInfo.getVideoStreamCodecType(0));
                    item.put("videoCodecProfile", avFileInfo.getVideoCodecProfile(0));
                    item.put("videoCodecLevel", avFileInfo.getVideoCodecLevel(0));
                    item.put("videoComponentBitCount", avFileInfo.getVideoStreamComponentBitCount(0));
                }
                if (acnt > 0) {
                    item.put("audioCodecSupported", avFileInfo.getAudioStreamCodecSupport(0));
                }
            } else {
                item.put("error", probeErr.length() > 0 ? probeErr.toString() : "getAVFileInfo returned null");
            }
            probeList.add(item);
        }

        // Trimming applies only when both trimIn and trimOut are present and non-negative. A
        // single bound or a negative value appends the whole clip.
        Long trimIn = options.containsKey("trimIn") ? options.getLong("trimIn") : null;
        Long trimOut = options.containsKey("trimOut") ? options.getLong("trimOut") : null;
        boolean useTrim = trimIn != null && trimOut != null && trimIn >= 0 && trimOut >= 0;
        // A missing or non-numeric order gives -1, which means a plain append.
        int insertOrder = options.containsKey("order") ? asInt(options.get("order"), -1) : -1;
        boolean useOrderedInsert = allowOrderedInsert && insertOrder >= 0;

        NvsVideoClip newClip = null;
        String usedPath = absPath;
        for (String candidate : candidates) {
            if (useOrderedInsert) {
                // An order past the end is clamped to the clip count. For example, order 7 on a
                // track of 3 clips inserts at index 3, the end of the track.
                int orderIndex = Math.min(insertOrder, _videoTrack.getClipCount());
                newClip = useTrim
                        ? _videoTrack.insertClip(candidate, trimIn, trimOut, orderIndex)
                        : _videoTrack.insertClip(candidate, orderIndex);
                // If insertion at the index fails, the same candidate is tried with a plain append
                // before moving on to the next candidate.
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
            // _videoClip holds the result of the last attempt, so after a call where every
            // candidate fails it is null, not the clip from an earlier call.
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
            // A positive duration becomes the image clip's trim-out point. Zero or a negative
            // value keeps the default length.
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
            _videoClip.setVolumeGain(vol, vol);
        }

        // Only clips that were appended successfully reach _videoClips.
        _videoClips.add(_videoClip);
        JSONObject result = new JSONObject();
        result.put("code", 0);
        result.put("msg", "Success");
        result.put("path", usedPath != null ? usedPath : "");
        return result;
    }

    @UniJSMethod(uiThread = true)
    public void appendVideoClip(JSONObject options, final UniJSCallback callback) {
        JSONObject result = appendClipInternal(options, true);
        if (callback != null) callback.invoke(result);
    }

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
        // The batch stops at the first bad item. Clips already appended stay on the track, and
        // appendedCount reports how many there were.
        for (int i = 0; i < clips.size(); i++) {
            Object item = clips.get(i);
            JSONObject clipOptions;
            if (item instanceof JSONObject) {
                // Each item is copied into a fresh object, so removing "order" below never alters
                // the caller's array entries.
                clipOptions = new JSONObject();
                clipOptions.putAll((JSONObject) item);
            } else if (item instanceof Map) {
                clipOptions = new JSONObject();
                clipOptions.putAll((Map<?, ?>) item);
            } else {
                JSONObject fail = new JSONObject();
                fail.put("index", i);
                fail.put("msg", "clip must be object");
                failed.add(fail);
                break;
            }

            // Batch append ignores "order"; clips are appended in list order.
            clipOptions.remove("order");

            JSONObject appendResult = appendClipInternal(clipOptions, false);
            // A missing or non-numeric code counts as a failure.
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
        // count is the number of requested clips. This equals the number appended, because any
        // failure returns earlier.
        success.put("count", clips.size());
        if (callback != null) callback.invoke(success);
    }

    @UniJSMethod(uiThread = true)
    public void playTimeline(JSONObject options, final UniJSCallback callback) {
        if (_streamingContext == null || _timeline == null) {
            invokeCallback(callback, -1, "Context or Timeline not ready", false);
            return;
        }
        // Playback resumes from the current position rather than from the start.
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
        // Pausing stops the engine. The next playTimeline reads the position back and continues
        // from there.
        _streamingContext.stop();
        invokeCallback(callback, 0, "Paused", false);
    }

    @UniJSMethod(uiThread = true)
    public void seekTimeline(JSONObject options, final UniJSCallback callback) {
        if (_streamingContext == null || _timeline == null) {
            invokeCallback(callback, -1, "Context or Timeline not ready", false);
            return;
        }
        // Without a position, the seek goes to 0.
        long position = 0;
        if (options != null && options.containsKey("position")) {
            position = options.getLongValue("position");
        }
        // Ensure engine is stopped if playing (engine state 3)
        if (_streamingContext.getStreamingEngineState() == 3) {
            _streamingContext.stop();
        }
        _streamingContext.seekTimeline(_timeline, position, 1, 2);
        invokeCallback(callback, 0, "Seeked", false);
    }

    /**
     * Called off the UI thread; the seek itself is posted to the main thread.
     */
    @UniJSMethod(uiThread = false)
    public void seekTimelinePreview(JSONObject options, final UniJSCallback callback) {
        // Options are read on the calling thread. The readiness check runs later on the main
        // thread, so it sees the state at seek time.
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
            if (_streamingContext.getStreamingEngineState() == 3) {
                _streamingContext.stop();
            }
            _streamingContext.seekTimeline(_timeline, pos, 1, 2);
            invokeCallback(callback, 0, "Seeked", false);
        });
    }

    @UniJSMethod(uiThread = true)
    public void getTimelineDuration(JSONObject options, final UniJSCallback callback) {
        // A missing timeline still replies, with code -1 and duration 0, so the caller always gets
        // an answer.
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

    @UniJSMethod(uiThread = true)
    public void attachLiveWindow(JSONObject options, final UniJSCallback callback) {
        // Both methods only acknowledge the call and touch no state.
        invokeCallback(callback, 0, "Handled by Component", false);
    }

    @UniJSMethod(uiThread = true)
    public void detachLiveWindow(JSONObject options, final UniJSCallback callback) {
        invokeCallback(callback, 0, "Handled by Component", false);
    }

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
        final String licensePath = options.getString("licensePath");
        // type defaults to 0 when absent.
        final int type = options.containsKey("type") ? options.getIntValue("type") : 0;
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                StringBuilder packageId = new StringBuilder();
                int error = _streamingContext.getAssetPackageManager().installAssetPackage(absPath, licensePath, type, true, packageId);
                final String finalPackageId = packageId.toString();
                // Install codes 0 and 2 both count as success. The package id is cached on the
                // worker thread before the reply is posted, and only for type 0.
                if (type == 0 && (error == 0 || error == 2)) {
                    cacheVideoFxPackageId(absPath, licensePath, finalPackageId);
                }

                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject result = new JSONObject();
                        if (error == 0 || error == 2) {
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

    @UniJSMethod(uiThread = true)
    public void applyLut(JSONObject options, final UniJSCallback callback) {
        if (options == null) options = new JSONObject();
        // When updateTimelineLutIntensitiesFast returns true, the reply is sent at once with
        // reused and fast set, and no thread is started.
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

        // options may be reassigned above, so a final copy is needed for the anonymous class.
        final JSONObject safeOptions = options;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Even the not-ready reply goes through the main handler, so the callback always
                // runs on the main thread.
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
                    // The first entry that reports an error aborts the whole apply. Nothing is
                    // applied and only that error is returned.
                    if (localErr.length() > 0) {
                        errMsg.append(localErr);
                        break;
                    }
                    if (prepared == null) {
                        continue;
                    }
                    String packageId = prepared.getString("packageId");
                    String lutPath = prepared.getString("name");
                    // An entry is kept only if it has a package id, or a non-empty name whose type
                    // is not 1.
                    boolean isFilePath = !TextUtils.isEmpty(lutPath) && asInt(prepared.get("type"), 0) != 1;
                    if (TextUtils.isEmpty(packageId) && !isFilePath) {
                        continue;
                    }
                    preparedLuts.add(prepared);
                }

                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (errMsg.length() > 0) {
                            invokeCallback(callback, -1, errMsg.toString(), false);
                            return;
                        }
                        // The entries are prepared off the main thread, but applying them happens
                        // here on the main thread.
                        applyPreparedTimelineLuts(preparedLuts, callback);
                    }
                });
            }
        }).start();
    }

}
