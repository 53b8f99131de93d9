package com.meicam.effectsdkdemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.meicam.effectsdkdemo.media.VeltatixMediaPickerActivity;
import com.meicam.sdk.NvsAudioResolution;
import com.meicam.sdk.NvsCaptureVideoFx;
import com.meicam.sdk.NvsColor;
import com.meicam.sdk.NvsExpressionParam;
import com.meicam.sdk.NvsFx;
import com.meicam.sdk.NvsRational;
import com.meicam.sdk.NvsStreamingContext;
import com.meicam.sdk.NvsTimeline;
import com.meicam.sdk.NvsVideoClip;
import com.meicam.sdk.NvsVideoResolution;
import com.meicam.sdk.NvsVideoTrack;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Bridge module that exposes the streaming SDK to JS. The SDK context, timeline, track and clip
 * are static, so every module instance shares them. Recording and picker state belongs to each
 * instance.
 */
public class VeltatixEffectModule extends UniModule {
    private static final String MODULE = "VeltatixEffectModule";

    private static final String RESULT_SUCCESS = "Success";

    private static final int DEFAULT_WIDTH = 1080;
    private static final int DEFAULT_HEIGHT = 1920;
    private static final int DEFAULT_FPS = 25;

    /**
     * Shared by all module instances. In this file only initSdk creates or closes the context, and
     * it then records which license path was used.
     */
    private static NvsStreamingContext _streamingContext = null;
    private static String _sdkLicensePath = null;
    private static boolean _sdkLicenseVerified = false;

    private static NvsTimeline _timeline = null;
    private static NvsVideoClip _videoClip = null;
    private static NvsVideoTrack _videoTrack = null;
    /**
     * Maps the key built from absPath and absLicensePath to an installed package id. Every access
     * is synchronized on the map itself.
     */
    private static final Map<String, String> VIDEO_FX_PACKAGE_ID_CACHE = new HashMap<>();

    /**
     * Volatile so that a write on one thread is seen by readers on other threads.
     */
    private volatile boolean mIsRecording = false;
    private volatile UniJSCallback mRecordFinishCallback = null;
    private volatile String mRecordOutputPath = null;
    private volatile long mRecordDurationUs = 0L;
    private volatile UniJSCallback mPickMediaCallback = null;

    /**
     * An empty key or id is dropped, so the cache never holds an empty package id.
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
     * Resolves a package id in this order: cache, then the caller's id, then installing the
     * package at absPath. If there is no context or the install fails, the id taken from the path
     * is returned uncached, so the next call tries the install again.
     */
    private String ensureVideoFxPackageId(String absPath, String absLicensePath, String existingPackageId) {
        String cachedPackageId = getCachedVideoFxPackageId(absPath, absLicensePath);
        if (!TextUtils.isEmpty(cachedPackageId)) {
            return cachedPackageId;
        }

        String packageId = !TextUtils.isEmpty(existingPackageId)
                ? existingPackageId
                : extractUuidFromPath(absPath);
        // A caller-supplied id is cached without installing anything. If adding the fx later
        // fails, callers recover through reinstallVideoFxPackageId.
        if (!TextUtils.isEmpty(existingPackageId)) {
            cacheVideoFxPackageId(absPath, absLicensePath, packageId);
            return packageId;
        }
        if (_streamingContext == null || TextUtils.isEmpty(absPath)) {
            return packageId;
        }

        StringBuilder idHolder = new StringBuilder();
        int ret = _streamingContext.getAssetPackageManager().installAssetPackage(
                absPath,
                TextUtils.isEmpty(absLicensePath) ? null : absLicensePath,
                0,
                true,
                idHolder);
        // 0: installed, 2: already installed
        if (ret != 0 && ret != 2) {
            // Any other code returns the uncached fallback id, so a later call retries the
            // install.
            Log.w(MODULE, "ensureVideoFxPackageId failed: " + ret + ", path=" + absPath + ", packageId=" + packageId);
            return packageId;
        }

        String installedPackageId = idHolder.toString();
        // The install can succeed yet leave idHolder empty. In that case the id from the path is
        // kept.
        if (!TextUtils.isEmpty(installedPackageId)) {
            packageId = installedPackageId;
        }
        cacheVideoFxPackageId(absPath, absLicensePath, packageId);
        return packageId;
    }

    /**
     * Drops the cache entry and passes "" so ensureVideoFxPackageId cannot short-circuit on the
     * stale id and must reinstall. The new id is written back into lut so later calls reuse it.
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
     * Adds a LUT spanning 0..outPoint on the timeline and returns null if every attempt fails.
     * Type 1 is handled only as a package, retried once after a reinstall from absPath. Other
     * types may also fall back to the builtin name. The last resort attaches the fx to the current
     * clip instead.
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
        if (fx == null && type == 1 && !TextUtils.isEmpty(absPath)) {
            String retryPackageId = reinstallVideoFxPackageId(absPath, absLicensePath, lut);
            if (!TextUtils.isEmpty(retryPackageId)) {
                fx = _timeline.addPackagedTimelineVideoFx(0, outPoint, retryPackageId);
                // Lets the clip fallback below use the refreshed id.
                packageId = retryPackageId;
            }
        }
        if (fx == null && type != 1 && !TextUtils.isEmpty(name)) {
            fx = _timeline.addBuiltinTimelineVideoFx(0, outPoint, name);
        }
        // For type 1 the clip fallback uses the package id only, never the builtin name.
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
     * Same chain for the capture pipeline, but with no clip-level fallback. Returns null when
     * nothing could be appended.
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
     * Keeps first-seen order and skips empty values and duplicates.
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
     * If any existing local file is found, only local forms are returned: up to four, primary
     * before input. Otherwise URI-style candidates are built and capped at two. The result can be
     * empty when neither path is usable.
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
                    // The path is known not to exist here, so this yields null and only the raw
                    // path is added.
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
     * Non-strings and blanks give null, and "bool" becomes "boolean". For example, " Int " becomes
     * "int".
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
     * Accepts only #RRGGBB (alpha 1.0) or #RRGGBBAA. For example, "#FF8000" gives r=1.0, g≈0.502,
     * b=0. Parsing uses a long because eight hex digits can exceed int range. A null result makes
     * callers treat the text as a plain string.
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
     * Numbers are converted directly, other values are parsed from their string form, and anything
     * unparsable gives the default.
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
     * A Number is truncated, so 3.9 becomes 3. The string "3.5" fails parseInt and gives the
     * default.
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
     * Numbers are true when nonzero. Strings match "true" or "false" ignoring case. The string "1"
     * is not a Number, so it gives the default.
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
     * Applies every remaining key as an fx parameter. Path, intensity and __types keys are skipped
     * here. A __types hint picks the setter; without one, the setter is inferred from the value.
     * Nested objects without r/g/b, and arrays, are not applied.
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
            if (typeMap != null && typeMap.containsKey(key)) {
                type = typeMap.getString(key);
                if (!TextUtils.isEmpty(type)) {
                    type = type.toLowerCase(Locale.US);
                }
            }

            // "menu" and "string" hints apply only to string values. Otherwise, like "float" and
            // unknown hints, the value falls through to inference below.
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

            // Channels are used as given, with no /255 scaling as in parseHexColor. A missing
            // alpha means opaque.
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

            // A string that parses as a hex color is set as a color, never as text.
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

            if (value instanceof Number) {
                fx.setFloatVal(key, ((Number) value).doubleValue());
            }
        }
    }

    /**
     * Maps SDK parameter type codes 0..3. Any other code gives "unknown".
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
     * The label comes from typeMap, falling back to the name, and a null name becomes "". Min and
     * max are emitted only for int and float. A missing sub-parameter leaves the item without a
     * defaultValue.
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

    @UniJSMethod(uiThread = true)
    public void initSdk(JSONObject parmSource, UniJSCallback cb) {
        Log.d(MODULE, "initSdk called");
        final Context context = getContext();
        if (context == null) {
            invokeCallback(cb, -1, "Context not available", false);
            return;
        }

        JSONObject parm = parmSource != null ? parmSource : new JSONObject();

        boolean forceReinit = parm.containsKey("forceReinit") && asBoolean(parm.get("forceReinit"), false);
        // A custom path that resolves to empty keeps this default.
        String licensePath = "assets:/meishesdk.lic";
        if (parm.containsKey("licensePath")) {
            String customLicensePath = resolvePath(parm.getString("licensePath"));
            if (!TextUtils.isEmpty(customLicensePath)) {
                licensePath = customLicensePath;
            }
        }

        // TextUtils.equals accepts null, so the first call counts as changed. The context is still
        // null then, so nothing is torn down.
        boolean licenseChanged = !TextUtils.equals(licensePath, _sdkLicensePath);
        boolean shouldReinit = forceReinit || licenseChanged;

        if (_streamingContext != null && shouldReinit) {
            Log.d(MODULE, "Re-initializing SDK force=" + forceReinit + " licensePathChanged=" + licenseChanged);
            // Playback is stopped and timeline, capture and recording state dropped before the
            // context is closed.
            _streamingContext.stop();
            resetTimelineState();
            resetCaptureState();
            mRecordFinishCallback = null;
            mRecordOutputPath = null;
            mRecordDurationUs = 0;
            mIsRecording = false;
            NvsStreamingContext.close();
            _streamingContext = null;
        }

        if (_streamingContext != null) {
            // Callbacks are registered again even when the context is reused.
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
        // Runs only on a fresh init, not when reusing an existing context.
        NvsStreamingContext.setMaxReaderCount(8);

        registerCaptureCallbacks();

        // Recorded only after a successful init, so a failed init leaves the old path and the next
        // call retries.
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

        // Set before launching, and cleared again if the launch throws so later calls are not
        // blocked with -2.
        mPickMediaCallback = cb;
        try {
            ((Activity) context).startActivityForResult(pickerIntent, 62017);
        } catch (Exception e) {
            mPickMediaCallback = null;
            JSONObject result = new JSONObject();
            result.put("code", -1);
            result.put("msg", e.getMessage() != null ? e.getMessage() : "Open media picker failed");
            invokeJsonCallback(cb, result, false);
        }
    }

    /**
     * "mediaType" takes precedence over "mediaTypes". It may be a single value, a JSON array or
     * any Iterable. Only video and image are kept, case-insensitive and without duplicates. An
     * empty result means both.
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
            // Playback is stopped before the timeline it renders is removed.
            _streamingContext.stop();
            _streamingContext.removeTimeline(_timeline);
            resetTimelineState();
        }

        JSONObject timelineParm = parm;

        int width = timelineParm.containsKey("width") ? timelineParm.getIntValue("width") : DEFAULT_WIDTH;
        int height = timelineParm.containsKey("height") ? timelineParm.getIntValue("height") : DEFAULT_HEIGHT;
        int[] normalizedSize = normalizedTimelineSize(width, height);
        width = normalizedSize[0];
        height = normalizedSize[1];
        int fps = timelineParm.containsKey("fps") ? timelineParm.getIntValue("fps") : DEFAULT_FPS;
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
        // The new timeline gets one empty video track.
        _videoTrack = _timeline.appendVideoTrack();

        VeltatixEffectComponent.connectTimeline(_timeline);
        invokeCallback(cb, 0, RESULT_SUCCESS, false);
    }

}
