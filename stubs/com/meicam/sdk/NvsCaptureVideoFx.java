// Stand-in for the video SDK's NvsCaptureVideoFx (the SDK can't be had here): an effect on the camera
// preview and the recording.
package com.meicam.sdk;

public class NvsCaptureVideoFx extends NvsFx {
    NvsCaptureVideoFx(String builtinName, String packageId) {
        super(builtinName, packageId);
    }
}
