// Stand-in for the video SDK's NvsVideoFx (the SDK can't be had here): an effect on one clip.
package com.meicam.sdk;

public class NvsVideoFx extends NvsFx {
    NvsVideoFx(String builtinName, String packageId) {
        super(builtinName, packageId);
    }

    public String getVideoFxPackageId() {
        return packageId();
    }

    public String getBuiltinVideoFxName() {
        return builtinName();
    }
}
