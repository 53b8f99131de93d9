// Stand-in for the video SDK's NvsVideoFrameInfo (the SDK can't be had here): how a raw frame is laid out.
package com.meicam.sdk;

public class NvsVideoFrameInfo {
    public int frameWidth;
    public int frameHeight;
    public int pixelFormat;
    public int rowPitchY;
    public int rowPitchUV;
    public int displayRotation;
    public boolean flipHorizontally;
    public boolean isRec601;
    public boolean isFullRangeYuv;
}
