// Stand-in for the video SDK's NvsVideoTrack (the SDK can't be had here): clips played one after the
// other; the track lasts as long as its clips together.
package com.meicam.sdk;

import java.util.ArrayList;
import java.util.List;

public class NvsVideoTrack {
    private final NvsTimeline timeline;
    private final List<NvsVideoClip> clips = new ArrayList<>();

    NvsVideoTrack(NvsTimeline timeline) {
        this.timeline = timeline;
    }

    NvsTimeline getTimeline() {
        return timeline;
    }

    public synchronized int getClipCount() {
        return clips.size();
    }

    public NvsVideoClip appendClip(String filePath) {
        return insertClip(filePath, -1, -1, getClipCount());
    }

    public NvsVideoClip appendClip(String filePath, long trimIn, long trimOut) {
        return insertClip(filePath, trimIn, trimOut, getClipCount());
    }

    public NvsVideoClip insertClip(String filePath, int clipIndex) {
        return insertClip(filePath, -1, -1, clipIndex);
    }

    /** Null for an index outside 0..clip count, or a file that gives no clip. */
    public NvsVideoClip insertClip(String filePath, long trimIn, long trimOut, int clipIndex) {
        synchronized (this) {
            if (clipIndex < 0 || clipIndex > clips.size()) {
                return null;
            }
        }
        NvsVideoClip clip = NvsVideoClip.create(this, filePath, trimIn, trimOut);
        if (clip == null) {
            return null;
        }
        synchronized (this) {
            clips.add(Math.min(clipIndex, clips.size()), clip);
        }
        return clip;
    }

    synchronized List<NvsVideoClip> clips() {
        return new ArrayList<>(clips);
    }

    /** The sum of the clips' lengths, in microseconds. */
    synchronized long duration() {
        long duration = 0;
        for (NvsVideoClip clip : clips) {
            duration += clip.length();
        }
        return duration;
    }
}
