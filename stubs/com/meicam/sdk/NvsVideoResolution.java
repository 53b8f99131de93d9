// Stand-in for the video SDK's NvsVideoResolution (the SDK can't be had here).
package com.meicam.sdk;

public class NvsVideoResolution {
    public int imageWidth;
    public int imageHeight;
    public NvsRational imagePAR;
}
