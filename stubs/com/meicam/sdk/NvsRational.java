// Stand-in for the video SDK's NvsRational (the SDK can't be had here): a numerator and a denominator.
package com.meicam.sdk;

public class NvsRational {
    public int num;
    public int den;

    public NvsRational(int num, int den) {
        this.num = num;
        this.den = den;
    }
}
