// Stand-in for the video SDK's NvsLiveWindow (the SDK can't be had here): the view that shows the
// timeline or the camera preview. The stand-in renders nothing into it.
package com.meicam.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.View;

public class NvsLiveWindow extends View {
    private int fillMode;

    public NvsLiveWindow(Context context) {
        super(context);
    }

    public void setFillMode(int fillMode) {
        // The mode is only stored and nothing is drawn by it, while the SDK's window scales and
        // crops its picture by the fill mode.
        this.fillMode = fillMode;
    }

    /** (x / width, y / height) of a point in view coordinates; null while the view has no size. */
    public PointF mapViewToNormalized(PointF viewPoint) {
        int width = getWidth();
        int height = getHeight();
        if (viewPoint == null || width <= 0 || height <= 0) {
            return null;
        }
        return new PointF(viewPoint.x / width, viewPoint.y / height);
    }

    /** What the window shows, at its size (1x1 before it is laid out); nothing is rendered, so it is black. */
    public Bitmap takeScreenshot() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        return bitmap;
    }
}
