// Stand-in for the video SDK's NvsARSceneManipulate (the SDK and its face detection can't be had here):
// it keeps the callback and the detection mode that it is given.
package com.meicam.sdk;

public class NvsARSceneManipulate {
    public interface NvsARSceneManipulateCallback {
    }

    private NvsARSceneManipulateCallback callback;
    private int detectionMode;

    public void setARSceneCallback(NvsARSceneManipulateCallback callback) {
        // This stub keeps the callback but never calls it, while the SDK calls it with its
        // detection results.
        this.callback = callback;
    }

    public void setDetectionMode(int mode) {
        this.detectionMode = mode;
    }

    /** The stand-in has no face-detection model, so no AR function (matte and the others) is available. */
    public boolean isFunctionAvailable(int function) {
        return false;
    }
}
