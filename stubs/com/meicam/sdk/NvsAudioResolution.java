// Stand-in for the video SDK's NvsAudioResolution (the SDK can't be had here).
package com.meicam.sdk;

public class NvsAudioResolution {
    public int sampleRate;
    public int channelCount;
}
