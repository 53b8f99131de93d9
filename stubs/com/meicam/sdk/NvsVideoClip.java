// Stand-in for the video SDK's NvsVideoClip (the SDK can't be had here): one file on a video track, with
// its trim points, its place on the track and its effects. Times are in microseconds.
package com.meicam.sdk;

import java.util.ArrayList;
import java.util.List;

public class NvsVideoClip {
    /** The length an image clip gets until its trim-out point is changed. */
    static final long DEFAULT_IMAGE_DURATION = 4000000L;

    private final NvsVideoTrack track;
    private final String filePath;
    private final NvsAVFileInfo fileInfo;
    private final long trimIn;
    private long trimOut;
    private boolean imageMotionAnimationEnabled = true;
    private float leftVolumeGain = 1f;
    private float rightVolumeGain = 1f;
    private final List<NvsVideoFx> fxList = new ArrayList<>();

    private NvsVideoClip(NvsVideoTrack track, String filePath, NvsAVFileInfo fileInfo, long trimIn, long trimOut) {
        this.track = track;
        this.filePath = filePath;
        this.fileInfo = fileInfo;
        this.trimIn = trimIn;
        this.trimOut = trimOut;
    }

    /**
     * A clip for the file, or null when the file has no picture or the trim points leave nothing.
     * A negative trim point means "not given": the whole file (or the default image length) is used.
     */
    static NvsVideoClip create(NvsVideoTrack track, String filePath, long trimIn, long trimOut) {
        NvsAVFileInfo info = NvsAVFileInfo.probe(filePath, null);
        if (info == null || info.getVideoStreamCount() < 1) {
            return null;
        }
        boolean trimmed = trimIn >= 0 && trimOut >= 0;
        long in = trimmed ? trimIn : 0;
        long out;
        if (info.isImage()) {
            out = trimmed ? trimOut : DEFAULT_IMAGE_DURATION;
        } else {
            // A video's trim-out point can't pass the end of the file.
            out = trimmed ? Math.min(trimOut, info.getDuration()) : info.getDuration();
        }
        if (out <= in) {
            return null;
        }
        return new NvsVideoClip(track, filePath, info, in, out);
    }

    String getFilePath() {
        return filePath;
    }

    synchronized long getTrimIn() {
        return trimIn;
    }

    synchronized long getTrimOut() {
        return trimOut;
    }

    /** The clip's length on the track. */
    synchronized long length() {
        return trimOut - trimIn;
    }

    /** 1 for an image clip, 0 for a video clip. */
    public int getVideoType() {
        return fileInfo.isImage() ? 1 : 0;
    }

    /**
     * The setting is only stored here and nothing reads it, whereas the SDK applies it when it
     * plays an image clip.
     */
    public synchronized void setImageMotionAnimationEnabled(boolean enabled) {
        imageMotionAnimationEnabled = enabled;
    }

    /**
     * Moves the trim-out point, which changes the clip's length (and so the track's). A video's
     * trim-out point stays within the file; one at or before the trim-in point is refused.
     * Returns the trim-out point now in force.
     */
    public synchronized long changeTrimOutPoint(long newTrimOut, boolean affectSibling) {
        // affectSibling is ignored here: a track's clips always sit end to end, so the clips after
        // this one always move with its new length, while the SDK takes the flag as whether the
        // other clips on the track are affected.
        long out = fileInfo.isImage() ? newTrimOut : Math.min(newTrimOut, fileInfo.getDuration());
        if (out > trimIn) {
            trimOut = out;
        }
        return trimOut;
    }

    public synchronized void setVolumeGain(float leftVolumeGain, float rightVolumeGain) {
        this.leftVolumeGain = leftVolumeGain;
        this.rightVolumeGain = rightVolumeGain;
    }

    /** Null for a package id that was never installed. */
    public synchronized NvsVideoFx appendPackagedFx(String packageId) {
        if (!track.getTimeline().isPackageInstalled(packageId)) {
            return null;
        }
        NvsVideoFx fx = new NvsVideoFx(null, packageId);
        fxList.add(fx);
        return fx;
    }

    /** Null for a name that is not a builtin effect. */
    public synchronized NvsVideoFx appendBuiltinFx(String builtinName) {
        if (!NvsFxDescription.isBuiltin(builtinName)) {
            return null;
        }
        NvsVideoFx fx = new NvsVideoFx(builtinName, null);
        fxList.add(fx);
        return fx;
    }

    public synchronized int getFxCount() {
        return fxList.size();
    }

    public synchronized NvsVideoFx getFxByIndex(int index) {
        return index >= 0 && index < fxList.size() ? fxList.get(index) : null;
    }

    public synchronized boolean removeFx(int index) {
        if (index < 0 || index >= fxList.size()) {
            return false;
        }
        fxList.remove(index);
        return true;
    }
}
