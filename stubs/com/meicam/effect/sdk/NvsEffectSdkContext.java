// Stand-in for the effect SDK's NvsEffectSdkContext (the SDK, its licence service and its face detection
// can't be had here): the process-wide context that makes render cores and video effects. The licence
// checks always answer false. Detection set-up succeeds for model files that exist (it loads nothing).
// Video effects come from the built-in names below or from packages installed in its asset
// package manager; any other name gives null.
package com.meicam.effect.sdk;

import android.content.Context;

import com.meicam.sdk.NvsAssetPackageManager;
import com.meicam.sdk.NvsRational;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class NvsEffectSdkContext {
    static final String AR_SCENE = "AR Scene";
    private static final List<String> BUILTIN_VIDEO_FX = Arrays.asList(
            AR_SCENE, "Segmentation Background Fill", "Definition", "Sharpen", "Transform 2D");

    private static NvsEffectSdkContext instance;

    private final NvsAssetPackageManager assetPackageManager = new NvsAssetPackageManager();

    private NvsEffectSdkContext() {
    }

    /** The first call makes the context; later calls hand back the same one until close(). */
    public static synchronized NvsEffectSdkContext init(Context context, String licensePath, int flags) {
        // licensePath and flags are ignored in this stub; the SDK's init uses the licence file at
        // that path.
        if (instance == null) {
            instance = new NvsEffectSdkContext();
        }
        return instance;
    }

    public static synchronized NvsEffectSdkContext getInstance() {
        return instance;
    }

    public static synchronized void close() {
        instance = null;
    }

    /** Licence check: no licence can be verified here, so it always answers false. */
    public boolean isSdkAuthorised() {
        return false;
    }

    /** Licence check: no functionality is authorised here. */
    public static boolean functionalityAuthorised(String functionality) {
        return false;
    }

    public static boolean initHumanDetection(Context context, String modelPath, String licensePath, int features) {
        return isFile(modelPath);
    }

    public static boolean initHumanDetectionExt(Context context, String modelPath, String licensePath, int features) {
        return isFile(modelPath);
    }

    public static boolean setupHumanDetectionData(int dataType, String path) {
        return isFile(path);
    }

    /** The AR module (the "AR Scene" effect) is part of the stand-in. */
    public static int hasARModule() {
        return 1;
    }

    /** Nothing was loaded, so there is nothing to close. */
    public static void closeHumanDetection() {
    }

    public NvsEffectRenderCore createEffectRenderCore() {
        return new NvsEffectRenderCore();
    }

    public NvsVideoEffect createVideoEffect(String fxNameOrPackageId, NvsRational aspectRatio) {
        if (BUILTIN_VIDEO_FX.contains(fxNameOrPackageId)) {
            return new NvsVideoEffect(fxNameOrPackageId, "");
        }
        if (assetPackageManager.isPackageInstalled(fxNameOrPackageId)) {
            return new NvsVideoEffect("", fxNameOrPackageId);
        }
        return null;
    }

    /** The stand-in has no CPU grading; it reports the lowest level. */
    public int getDeviceCpuLevel() {
        return 0;
    }

    public NvsAssetPackageManager getAssetPackageManager() {
        return assetPackageManager;
    }

    private static boolean isFile(String path) {
        return path != null && new File(path).isFile();
    }
}
