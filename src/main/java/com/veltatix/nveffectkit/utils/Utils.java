/*
 * Two static helpers: one derives a preview buffer's rotation from the camera mount angle and
 * device tilt, the other turns an NV21 frame into a bitmap through a JPEG round trip.
 */
package com.veltatix.nveffectkit.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.view.OrientationEventListener;

import java.io.ByteArrayOutputStream;

public class Utils {
    private Utils() {
    }

    /**
     * Rotation of a camera preview buffer against the way the device is held. The raw device
     * orientation (0-359, or -1 when unknown) is snapped to 0, 90, 180 or 270, unknown counting as
     * 0. A mirrored (front) camera adds it to the mount angle, a back camera subtracts it; for
     * example a back camera mounted at 90 on a device held at 90 gives 0.
     */
    public static int calcPreviewBufferPhysicalOrientation(Context context, int cameraOrientation, int deviceOrientation, boolean mirror) {
        int device = deviceOrientation == OrientationEventListener.ORIENTATION_UNKNOWN ? 0
                : ((deviceOrientation + 45) / 90 * 90) % 360;
        if (mirror) {
            return (cameraOrientation + device) % 360;
        }
        // Adding 360 keeps the result non-negative: mount 90 with the device at 180 gives (90 -
        // 180 + 360) % 360 = 270.
        return (cameraOrientation - device + 360) % 360;
    }

    /**
     * Decodes an NV21 frame into a bitmap (debug only). Returns null when the data is too short
     * for the size.
     */
    public static Bitmap getBitmapImageFromYUV(byte[] data, int width, int height) {
        // NV21 holds a full-size Y plane and a half-size interleaved VU plane, 1.5 bytes per
        // pixel, so a 4x2 frame needs at least 12 bytes.
        if (data == null || width <= 0 || height <= 0 || data.length < width * height * 3 / 2) {
            return null;
        }
        YuvImage yuvImage = new YuvImage(data, ImageFormat.NV21, width, height, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Even at quality 100 the bitmap is the decoded JPEG, not the exact frame.
        yuvImage.compressToJpeg(new Rect(0, 0, width, height), 100, out);
        byte[] jpeg = out.toByteArray();
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }
}
