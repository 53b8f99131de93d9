// Stand-in for the video SDK's NvsSize (the SDK can't be had here): a width and a height in pixels.
package com.meicam.sdk;

public class NvsSize {
    public int width;
    public int height;

    public NvsSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
