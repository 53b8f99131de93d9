/*
 * Holds the metadata of one album image or video along with its place in the current selection.
 * Only the type string decides whether the item is treated as a video. toJson turns the item into
 * the result object returned for a pick.
 */
package com.meicam.effectsdkdemo.media;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import java.io.File;

class MediaPickerItem {

    static final String TYPE_IMAGE = "image";
    static final String TYPE_VIDEO = "video";

    long id;
    String type;
    String path;
    String contentUri;
    String displayName;
    String mimeType;
    int width;
    int height;
    long duration;
    long size;
    long dateModified;
    /**
     * A value of 0 means not selected, and a positive value is the 1-based pick position.
     */
    int selectedOrder;

    boolean isVideo() {
        return TYPE_VIDEO.equals(type);
    }

    boolean hasReadablePath() {
        // True only for an absolute path that exists on disk at the time of the call.
        return !TextUtils.isEmpty(path) && path.startsWith("/") && new File(path).exists();
    }

    JSONObject toJson(String resolvedPath) {
        // A non-empty resolvedPath replaces the stored path in both path fields.
        String outputPath = TextUtils.isEmpty(resolvedPath) ? path : resolvedPath;
        JSONObject object = new JSONObject();
        object.put("path", outputPath);
        object.put("tempFilePath", outputPath);
        object.put("contentUri", contentUri == null ? "" : contentUri);
        object.put("assetId", id);
        object.put("source", "album");
        object.put("picker", "veltatixNative");
        object.put("type", type);
        object.put("fileType", type);
        object.put("name", displayName == null ? "" : displayName);
        object.put("mimeType", mimeType == null ? "" : mimeType);
        object.put("width", width);
        object.put("height", height);
        object.put("duration", duration);
        object.put("size", size);
        object.put("dateModified", dateModified);
        // pickOrder is 0-based. selectedOrder 3 becomes 2, and an unselected 0 also becomes 0.
        object.put("pickOrder", Math.max(0, selectedOrder - 1));
        return object;
    }
}
