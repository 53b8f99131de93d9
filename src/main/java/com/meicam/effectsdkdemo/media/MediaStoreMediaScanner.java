/*
 * Builds a picker list by querying the external image and video MediaStore collections, turning
 * each row into a MediaPickerItem, then merging the results, sorting them newest first and
 * counting them by kind. load is the only entry point. queryImages and queryVideos each rethrow
 * SecurityException, so load can report a permission failure apart from other failures. Any other
 * query error is logged inside the query, which then returns the rows it read before the error.
 * The cursor helpers turn missing columns into empty or zero values, so items from both
 * collections have the same shape.
 */
package com.meicam.effectsdkdemo.media;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Scans image and video rows from the external MediaStore collections. */
class MediaStoreMediaScanner {
    private static final String TAG = "VeltatixMediaScanner";

    /**
     * Returns a ScanResult even on failure: the error message is set, items keeps whatever was
     * added before the exception, and sorting and counting still run over it. With both flags
     * false the result is empty, with zero counts and no message.
     */
    static ScanResult load(Context context, boolean includeVideo, boolean includeImage) {
        ScanResult result = new ScanResult();
        try {
            if (includeImage) {
                result.items.addAll(queryImages(context));
            }
            if (includeVideo) {
                result.items.addAll(queryVideos(context));
            }
        } catch (SecurityException error) {
            // A SecurityException reaches here only when a query rethrows it, so this message
            // stays separate from the generic one below.
            result.errorMessage = "\u6ca1\u6709\u76f8\u518c\u8bfb\u53d6\u6743\u9650";
            Log.w(TAG, "load failed by permission", error);
        } catch (Exception error) {
            result.errorMessage = "\u8bfb\u53d6\u76f8\u518c\u5931\u8d25";
            Log.w(TAG, "load failed", error);
        }
        // Sorts across both collections by descending millisecond stamp, so images and videos
        // interleave: for stamps 3000 and 5000 the 5000 item comes first. Each query already
        // orders by DATE_MODIFIED, but only within its own collection. Collections.sort is stable,
        // so equal stamps keep images ahead of videos.
        Collections.sort(result.items, new Comparator<MediaPickerItem>() {
            @Override
            public int compare(MediaPickerItem itemA, MediaPickerItem itemB) {
                return Long.compare(itemB.dateModified, itemA.dateModified);
            }
        });
        // Counts are taken after the merge, so they always add up to items.size(). Any item for
        // which isVideo is false is counted as an image.
        for (MediaPickerItem item : result.items) {
            if (item.isVideo()) {
                result.videoCount++;
            } else {
                result.imageCount++;
            }
        }
        return result;
    }

    /**
     * A null cursor gives an empty list. A SecurityException propagates to load, while any other
     * exception is logged and the rows collected so far are returned. The finally block closes the
     * cursor on every path.
     */
    private static List<MediaPickerItem> queryImages(Context context) {
        List<MediaPickerItem> result = new ArrayList<>();
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    uri,
                    imageProjection(),
                    null,
                    null,
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            if (cursor == null) {
                return result;
            }
            while (cursor.moveToNext()) {
                long rawId = getLong(cursor, MediaStore.Images.Media._ID);
                // readablePath blanks the DATA path when no file exists there, so path may be
                // empty while contentUri, built from the row id, still names the item.
                String path = readablePath(getString(cursor, MediaStore.Images.Media.DATA));
                String contentUri = ContentUris.withAppendedId(uri, rawId).toString();
                if (TextUtils.isEmpty(path) && TextUtils.isEmpty(contentUri)) {
                    continue;
                }
                MediaPickerItem item = new MediaPickerItem();
                item.id = rawId;
                item.type = MediaPickerItem.TYPE_IMAGE;
                item.path = path;
                item.contentUri = contentUri;
                item.displayName = getString(cursor, MediaStore.Images.Media.DISPLAY_NAME);
                item.mimeType = getString(cursor, MediaStore.Images.Media.MIME_TYPE);
                item.width = getInt(cursor, MediaStore.Images.Media.WIDTH);
                item.height = getInt(cursor, MediaStore.Images.Media.HEIGHT);
                item.size = getLong(cursor, MediaStore.Images.Media.SIZE);
                // Takes the later of the modified and added times, both in seconds, then scales to
                // milliseconds: modified 50 and added 80 give 80000. A missing column reads as 0,
                // so the other value wins.
                long modified = Math.max(getLong(cursor, MediaStore.Images.Media.DATE_MODIFIED), getLong(cursor, MediaStore.Images.Media.DATE_ADDED));
                item.dateModified = modified * 1000L;
                result.add(item);
            }
        } catch (SecurityException error) {
            throw error;
        } catch (Exception error) {
            Log.w(TAG, "queryImages failed", error);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Follows the same steps as queryImages against the video collection, and also reads DURATION
     * into item.duration.
     */
    private static List<MediaPickerItem> queryVideos(Context context) {
        List<MediaPickerItem> result = new ArrayList<>();
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    uri,
                    videoProjection(),
                    null,
                    null,
                    MediaStore.Video.Media.DATE_MODIFIED + " DESC");
            if (cursor == null) {
                return result;
            }
            while (cursor.moveToNext()) {
                long rawId = getLong(cursor, MediaStore.Video.Media._ID);
                String path = readablePath(getString(cursor, MediaStore.Video.Media.DATA));
                String contentUri = ContentUris.withAppendedId(uri, rawId).toString();
                if (TextUtils.isEmpty(path) && TextUtils.isEmpty(contentUri)) {
                    continue;
                }
                MediaPickerItem item = new MediaPickerItem();
                item.id = rawId;
                item.type = MediaPickerItem.TYPE_VIDEO;
                item.path = path;
                item.contentUri = contentUri;
                item.displayName = getString(cursor, MediaStore.Video.Media.DISPLAY_NAME);
                item.mimeType = getString(cursor, MediaStore.Video.Media.MIME_TYPE);
                item.width = getInt(cursor, MediaStore.Video.Media.WIDTH);
                item.height = getInt(cursor, MediaStore.Video.Media.HEIGHT);
                item.duration = getLong(cursor, MediaStore.Video.Media.DURATION);
                item.size = getLong(cursor, MediaStore.Video.Media.SIZE);
                // As for images, this is the later of the two second-based times, scaled to
                // milliseconds.
                long modified = Math.max(getLong(cursor, MediaStore.Video.Media.DATE_MODIFIED), getLong(cursor, MediaStore.Video.Media.DATE_ADDED));
                item.dateModified = modified * 1000L;
                result.add(item);
            }
        } catch (SecurityException error) {
            throw error;
        } catch (Exception error) {
            Log.w(TAG, "queryVideos failed", error);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Column order here has no effect, because every value is read by name through getColumnIndex.
     */
    private static String[] imageProjection() {
        return new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.WIDTH,
                MediaStore.Images.Media.HEIGHT,
                MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATE_ADDED,
                MediaStore.Images.Media.DATE_MODIFIED
        };
    }

    private static String[] videoProjection() {
        return new String[]{
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.MIME_TYPE,
                MediaStore.Video.Media.WIDTH,
                MediaStore.Video.Media.HEIGHT,
                MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE,
                MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.DATE_MODIFIED
        };
    }

    /**
     * Returns the path only when a file exists at it. A null, empty or missing path gives an empty
     * string.
     */
    private static String readablePath(String path) {
        if (TextUtils.isEmpty(path)) {
            return "";
        }
        File file = new File(path);
        return file.exists() ? path : "";
    }

    /**
     * Looks the column up by name. A column absent from the cursor gives an empty string instead
     * of throwing.
     */
    private static String getString(Cursor cursor, String name) {
        int column = cursor.getColumnIndex(name);
        return column >= 0 ? cursor.getString(column) : "";
    }

    /**
     * Uses the same lookup, returning 0 for an absent column.
     */
    private static int getInt(Cursor cursor, String name) {
        int column = cursor.getColumnIndex(name);
        return column >= 0 ? cursor.getInt(column) : 0;
    }

    private static long getLong(Cursor cursor, String name) {
        int column = cursor.getColumnIndex(name);
        return column >= 0 ? cursor.getLong(column) : 0;
    }

    /**
     * Filled only by load. errorMessage stays null unless an exception reaches load.
     */
    static class ScanResult {
        final List<MediaPickerItem> items = new ArrayList<>();
        int imageCount;
        int videoCount;
        String errorMessage;
    }
}
