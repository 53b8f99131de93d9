package com.meicam.effectsdkdemo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.meicam.sdk.NvsAssetPackageManager;
import com.meicam.sdk.NvsExpressionParam;
import com.meicam.sdk.NvsFx;
import com.meicam.sdk.NvsFxDescription;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;
import com.meicam.sdk.NvsTimelineVideoFx;
import com.meicam.sdk.NvsVideoClip;
import com.meicam.sdk.NvsVideoFx;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Timeline, clip and LUT references are static, so every instance of this module shares one
 * timeline and one current LUT.
 */
public class VeltatixEffectModule extends UniModule {
    /**
     * Volatile because the compile state is read without the lock, as in the log check in
     * destroyTimeline.
     */
    private volatile boolean mIsCompiling = false;
    private volatile UniJSCallback mCompileCallback = null;
    private String mCompileOutputPath = null;
    private final Object mCompileLock = new Object();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private static NvsFx _lutFx = null;
    private static String _lutPackageId = null;
    private static String _lutName = null;
    private static NvsStreamingContext _streamingContext = null;
    private static NvsTimeline _timeline = null;
    private static NvsVideoClip _videoClip = null;

    private void applyPreparedTimelineLuts(List<JSONObject> presets, UniJSCallback callback) {
        if (_timeline == null) {
            invokeCallback(callback, -1, "No timeline available", false);
            return;
        }

        // An empty or null preset list clears every tagged LUT and reports success with "LUT
        // cleared".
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

        // When the existing tagged LUTs can take the new presets in place, nothing is rebuilt, and
        // the reply carries "reused": true so the caller can tell the two paths apart.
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

        long timelineDuration = _timeline.getDuration();
        // An empty timeline still gets a positive span of 1000000, so the added effects have a
        // non-zero length.
        if (timelineDuration <= 0) {
            timelineDuration = 1000000L;
        }

        // All-or-nothing: if any preset fails to append, every tagged LUT is removed, including
        // those appended earlier in this loop, and the callback reports failure with no LUT state
        // left behind.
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

            // The tag is what the removal helpers look for, so an effect appended without it would
            // survive the next clear or rebuild.
            fx.setAttachment("ms_lut_fx_tag", true);
            applyPreparedTimelineLutParams(fx, preset);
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
        // Lookup order: packaged timeline effect, then built-in timeline effect, then an effect
        // appended to the single clip. A package id takes precedence over the name at every step.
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
            fx.setAttachment("ms_lut_fx_tag", true);
            _lutFx = fx;
            if (!TextUtils.isEmpty(packageId)) {
                _lutPackageId = packageId;
                _lutName = null;
            } else {
                _lutName = name;
                _lutPackageId = null;
            }
            float clamped = intensity;
            // The filter intensity is capped at 1, while the "Intensity" parameter receives the
            // value as given.
            fx.setFilterIntensity(Math.min(clamped, 1.0f));
            fx.setFloatVal("Intensity", intensity);
            invokeCallback(callback, 0, "Success", false);
            return;
        }

        // With neither a package id nor a name, the earlier removal is the intended result,
        // reported as success.
        if (!TextUtils.isEmpty(packageId) || !TextUtils.isEmpty(name)) {
            invokeCallback(callback, -1, "Failed to append FX", false);
            return;
        }
        invokeCallback(callback, 0, "LUT cleared", false);
    }

    @UniJSMethod(uiThread = true)
    public void updateLutParams(JSONObject options, UniJSCallback callback) {
        if (_timeline == null) {
            invokeCallback(callback, -1, "No timeline", false);
            return;
        }
        if (options == null) options = new JSONObject();

        // The current LUT is looked up again on each call instead of trusting the cached field.
        _lutFx = findCurrentLutFx();
        if (_lutFx == null) {
            invokeCallback(callback, -1, "No LUT applied", false);
            return;
        }

        if (_lutFx instanceof NvsTimelineVideoFx) {
            NvsTimelineVideoFx timelineVideoFx = (NvsTimelineVideoFx) _lutFx;
            // The out point is stretched only when the timeline is longer than the effect, so a
            // LUT added to a shorter timeline still covers the whole duration.
            if (_timeline.getDuration() > 0 && timelineVideoFx.getOutPoint() < _timeline.getDuration()) {
                timelineVideoFx.changeOutPoint(_timeline.getDuration());
            }
        }

        String dataPath = options.getString("path");
        if (TextUtils.isEmpty(dataPath)) {
            dataPath = options.getString("Data File Path");
        }
        if (!TextUtils.isEmpty(dataPath)) {
            String resolved = resolvePath(dataPath);
            // A path that does not resolve to an existing file is ignored without reporting an
            // error.
            if (!TextUtils.isEmpty(resolved) && new File(resolved).exists()) {
                _lutFx.setStringVal("Data File Path", resolved);
            }
        }

        if (options.containsKey("intensity") || options.containsKey("Intensity")) {
            // The lowercase key wins when both spellings are present.
            float intensity = options.containsKey("intensity")
                    ? options.getFloatValue("intensity")
                    : options.getFloatValue("Intensity");
            _lutFx.setFilterIntensity(Math.min(intensity, 1.0f));
            _lutFx.setFloatVal("Intensity", intensity);
        }
        if (options.containsKey("speed")) {
            _lutFx.setFloatVal("Speed", options.getFloatValue("speed"));
        }
        if (options.containsKey("size")) {
            _lutFx.setFloatVal("Size", options.getFloatValue("size"));
        }
        // The capitalised keys are applied after the lowercase ones, so "Speed" and "Size"
        // override "speed" and "size" when both are sent.
        if (options.containsKey("Speed")) {
            _lutFx.setFloatVal("Speed", options.getFloatValue("Speed"));
        }
        if (options.containsKey("Size")) {
            _lutFx.setFloatVal("Size", options.getFloatValue("Size"));
        }

        // Runs after the named keys, so it can still override anything set above.
        applyGenericLutParams(options, _lutFx);
        refreshPreview();
        invokeCallback(callback, 0, "Success", false);
    }

    @UniJSMethod(uiThread = false)
    public void updateLutIntensity(JSONObject options, UniJSCallback callback) {
        float intensity = 1.0f;
        if (options != null && options.containsKey("intensity")) {
            intensity = options.getFloatValue("intensity");
        }
        final float fIntensity = intensity;
        // JSON is parsed on the calling thread. All effect and timeline work is posted to the main
        // looper, where the uiThread = true methods also run.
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

            // Clamped to 0..1 for both the filter intensity and the "Intensity" parameter: 1.4
            // becomes 1 and -0.2 becomes 0.
            float clamped = Math.max(0f, Math.min(fIntensity, 1f));
            fx.setFilterIntensity(clamped);
            fx.setFloatVal("Intensity", clamped);
            refreshPreview();
            invokeCallback(callback, 0, "Success", false);
        });
    }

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
            // Levels map by index onto the tagged effects in list order. The timeline list is used
            // only when its size equals the number of levels; otherwise each clip must hold
            // exactly that many tagged effects.
            if (timelineLuts.size() == levels.length) {
                for (int i = 0; i < levels.length; i++) {
                    timelineLuts.get(i).setFilterIntensity(levels[i]);
                    timelineLuts.get(i).setFloatVal("Intensity", levels[i]);
                }
                // The last effect in the list becomes the current LUT that later single-intensity
                // calls act on.
                _lutFx = timelineLuts.get(timelineLuts.size() - 1);
            } else {
                List<NvsVideoClip> videoClips = currentVideoClips();
                if (videoClips.isEmpty()) {
                    invokeCallback(callback, -1, "No LUT applied", false);
                    return;
                }
                for (NvsVideoClip clip : videoClips) {
                    List<NvsVideoFx> clipLuts = getTaggedClipLutFxList(clip);
                    // A mismatch stops the loop with an error, but clips handled before it keep
                    // the levels already written to them.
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
        if (options.containsKey("resourceType")) {
            assetType = options.getIntValue("resourceType");
        } else if (options.containsKey("assetType")) {
            assetType = options.getIntValue("assetType");
        }
        final int finalAssetType = assetType;
        final String inputUuid = packageId;

        // Installing may block, so it runs on a fresh thread; the query and the callback go back
        // to the main looper.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Package id precedence is uuid, then packageId, then name. A successful install
                // below replaces it with the id the package manager reports.
                String resolvedPackageId = !TextUtils.isEmpty(inputUuid) ? inputUuid : name;
                if (!TextUtils.isEmpty(path) && _streamingContext != null) {
                    String resolvedPath = resolvePath(path);
                    StringBuilder packageIdBuilder = new StringBuilder();
                    int result = _streamingContext.getAssetPackageManager().installAssetPackage(
                            resolvedPath, null, finalAssetType, true, packageIdBuilder);
                    // Both result 0 and result 2 are accepted, but only when the manager actually
                    // wrote an id into the builder.
                    if ((result == 0 || result == 2) && packageIdBuilder.length() > 0) {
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
                                // Keys and values are copied as strings, and pairs with a null key
                                // or value are dropped.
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

                        // Falls back to the built-in effect description only when the package
                        // produced no parameters and a name was given.
                        if (paramList.isEmpty() && !TextUtils.isEmpty(name)) {
                            NvsFxDescription fxDesc = _streamingContext.getVideoFxDescription(name);
                            if (fxDesc != null) {
                                List<NvsFxDescription.ParamInfoObject> infoList = fxDesc.getAllParamsInfo();
                                // File, resource and licence path parameters are never offered as
                                // adjustable.
                                Set<String> filtered = new HashSet<>(Arrays.asList("Data File Path", "Data File Path 2", "Resource Dir", "Lic Path"));
                                if (infoList != null) {
                                    for (NvsFxDescription.ParamInfoObject info : infoList) {
                                        String paramId = info.getString("paramName");
                                        String type = info.getString("paramType");
                                        if (TextUtils.isEmpty(paramId) || TextUtils.isEmpty(type) || filtered.contains(paramId)) continue;
                                        // For the built-in "Lut" effect only "Intensity" is
                                        // exposed.
                                        if ("Lut".equals(name) && !"Intensity".equals(paramId)) continue;

                                        JSONObject paramObj = new JSONObject();
                                        paramObj.put("name", paramId);
                                        paramObj.put("label", paramId);
                                        // Locale.US keeps the lowercase type stable on devices
                                        // whose default locale cases letters differently.
                                        paramObj.put("type", type.toLowerCase(Locale.US));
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

        // Names in this list go to BasicImageAdjust unchanged. Any other name that has no mapping
        // below also goes to BasicImageAdjust under its own name.
        if (!Arrays.asList("Brightness", "Contrast", "Saturation", "Exposure", "Highlight", "Shadow", "Vibrance").contains(param)) {
            if ("BlackPoint".equals(param)) {
                paramId = "Blackpoint";
            } else if ("Temperature".equals(param) || "Tint".equals(param)) {
                fxName = "Tint";
                paramId = param;
            } else if ("Fade".equals(param)) {
                fxName = "CC Basic";
                paramId = "Master Offset Master";
                // Negative values become 0 and the rest are halved: 0.6 is written as 0.3, and
                // -0.4 as 0.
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
        // These flags are set again on every call, whether the effect was just created or reused.
        if ("BasicImageAdjust".equals(fxName)) {
            targetFx.setBooleanVal("Video Mode", true);
        } else if ("CC Basic".equals(fxName)) {
            targetFx.setBooleanVal("Is Process Other Tones", true);
        }

        // Grain Mono is boolean: any value above 0.5 turns it on.
        if ("Grayscale".equals(paramId)) {
            targetFx.setBooleanVal(paramId, value > 0.5f);
        } else {
            targetFx.setFloatVal(paramId, value);
        }

        refreshPreview();
        invokeCallback(callback, 0, "Success", false);
    }

    @UniJSMethod(uiThread = true)
    public void destroyTimeline(JSONObject options, UniJSCallback callback) {
        if (mIsCompiling) {
            Log.d("VeltatixEffectModule", "destroyTimeline while compiling, mark compile canceled");
        }
        if (_streamingContext != null && _timeline != null) {
            // Playback is stopped before the timeline is removed, and the static references are
            // reset only after that, so nothing keeps pointing at a removed timeline.
            _streamingContext.stop();
            _streamingContext.removeTimeline(_timeline);
        }
        resetTimelineState();

        // A compile still pending gets its own callback with code -1 "Canceled" before the
        // caller's callback. The lock keeps this from racing with whatever else reads or clears
        // the compile fields.
        synchronized (mCompileLock) {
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
        // Falls back to the single clip only when the clip list is empty or holds only nulls. Left
        // and right channels always get the same gain.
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

}
