// Stand-in for the video SDK's NvsAssetPackageManager (the SDK can't be had here): it installs a package
// file under the id that its file name starts with, and remembers what it installed.
package com.meicam.sdk;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class NvsAssetPackageManager {
    public static final int ASSET_PACKAGE_MANAGER_ERROR_NO_ERROR = 0;
    public static final int ASSET_PACKAGE_MANAGER_ERROR_NAME = 1;
    public static final int ASSET_PACKAGE_MANAGER_ERROR_ALREADY_INSTALLED = 2;
    public static final int ASSET_PACKAGE_MANAGER_ERROR_IO = 3;

    private final Map<String, String> installedPaths = new HashMap<>();

    /**
     * This stub ignores licensePath, assetType and synchronous, so every install ends inside the
     * call, while the SDK installs in the background when synchronous is false and reports the end
     * through its callback.
     */
    public synchronized int installAssetPackage(String path, String licensePath, int assetType, boolean synchronous, StringBuilder packageId) {
        if (path == null || !new File(path).isFile()) {
            return ASSET_PACKAGE_MANAGER_ERROR_IO;
        }
        String name = new File(path).getName();
        int dot = name.indexOf('.');
        String id = dot > 0 ? name.substring(0, dot) : name;
        if (id.isEmpty()) {
            return ASSET_PACKAGE_MANAGER_ERROR_NAME;
        }
        if (packageId != null) {
            packageId.append(id);
        }
        if (installedPaths.containsKey(id)) {
            return ASSET_PACKAGE_MANAGER_ERROR_ALREADY_INSTALLED;
        }
        installedPaths.put(id, path);
        return ASSET_PACKAGE_MANAGER_ERROR_NO_ERROR;
    }

    public synchronized boolean isPackageInstalled(String packageId) {
        return packageId != null && installedPaths.containsKey(packageId);
    }

    /** A package file holds no expression parameters that the stand-in could read. */
    public List<NvsExpressionParam> getExpValueList(String packageId, int assetType) {
        return null;
    }

    public Hashtable<String, String> getTranslationMap(String packageId, int assetType) {
        return null;
    }

    /** The stand-in keeps no prompt text for AR scene packages. */
    public String getARSceneAssetPackagePrompt(String uuid) {
        return "";
    }
}
