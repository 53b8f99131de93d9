// Stand-in for the video SDK's NvsTimeline (the SDK can't be had here): video tracks of clips, effects
// over spans of time, the resolution it was made with and its play position. Times are in microseconds.
package com.meicam.sdk;

import java.util.ArrayList;
import java.util.List;

public class NvsTimeline {
    private final NvsStreamingContext context;
    private final NvsVideoResolution videoRes;
    private final NvsRational videoFps;
    private final NvsAudioResolution audioRes;
    private final List<NvsVideoTrack> videoTracks = new ArrayList<>();
    /** Ordered by in point; effects with the same in point keep the order they were added in. */
    private final List<NvsTimelineVideoFx> videoFxList = new ArrayList<>();
    private long position;

    NvsTimeline(NvsStreamingContext context, NvsVideoResolution videoRes, NvsRational videoFps, NvsAudioResolution audioRes) {
        this.context = context;
        this.videoRes = videoRes;
        this.videoFps = videoFps;
        this.audioRes = audioRes;
    }

    boolean isPackageInstalled(String packageId) {
        return context.getAssetPackageManager().isPackageInstalled(packageId);
    }

    public NvsVideoResolution getVideoRes() {
        return videoRes;
    }

    public synchronized NvsVideoTrack appendVideoTrack() {
        NvsVideoTrack track = new NvsVideoTrack(this);
        videoTracks.add(track);
        return track;
    }

    synchronized List<NvsVideoTrack> videoTracks() {
        return new ArrayList<>(videoTracks);
    }

    /** As long as its longest track. */
    public synchronized long getDuration() {
        long duration = 0;
        for (NvsVideoTrack track : videoTracks) {
            duration = Math.max(duration, track.duration());
        }
        return duration;
    }

    synchronized long position() {
        return position;
    }

    synchronized void setPosition(long position) {
        this.position = Math.max(0, Math.min(position, getDuration()));
    }

    /** Null for a package id that was never installed, or a span of no length. */
    public NvsTimelineVideoFx addPackagedTimelineVideoFx(long inPoint, long duration, String packageId) {
        if (!isPackageInstalled(packageId)) {
            return null;
        }
        return addFx(new NvsTimelineVideoFx(inPoint, duration, null, packageId), inPoint, duration);
    }

    /** Null for a name that is not a builtin effect, or a span of no length. */
    public NvsTimelineVideoFx addBuiltinTimelineVideoFx(long inPoint, long duration, String builtinName) {
        if (!NvsFxDescription.isBuiltin(builtinName)) {
            return null;
        }
        return addFx(new NvsTimelineVideoFx(inPoint, duration, builtinName, null), inPoint, duration);
    }

    private synchronized NvsTimelineVideoFx addFx(NvsTimelineVideoFx fx, long inPoint, long duration) {
        if (inPoint < 0 || duration <= 0) {
            return null;
        }
        int index = videoFxList.size();
        while (index > 0 && videoFxList.get(index - 1).inPoint() > inPoint) {
            index--;
        }
        videoFxList.add(index, fx);
        return fx;
    }

    public synchronized NvsTimelineVideoFx getFirstTimelineVideoFx() {
        return videoFxList.isEmpty() ? null : videoFxList.get(0);
    }

    public synchronized NvsTimelineVideoFx getLastTimelineVideoFx() {
        return videoFxList.isEmpty() ? null : videoFxList.get(videoFxList.size() - 1);
    }

    public synchronized NvsTimelineVideoFx getNextTimelineVideoFx(NvsTimelineVideoFx fx) {
        int index = videoFxList.indexOf(fx);
        return index >= 0 && index + 1 < videoFxList.size() ? videoFxList.get(index + 1) : null;
    }

    public synchronized NvsTimelineVideoFx getPrevTimelineVideoFx(NvsTimelineVideoFx fx) {
        int index = videoFxList.indexOf(fx);
        return index > 0 ? videoFxList.get(index - 1) : null;
    }

    /** Removes the effect and returns the one that followed it (null at the end or for an effect not here). */
    public synchronized NvsTimelineVideoFx removeTimelineVideoFx(NvsTimelineVideoFx fx) {
        int index = videoFxList.indexOf(fx);
        if (index < 0) {
            return null;
        }
        videoFxList.remove(index);
        return index < videoFxList.size() ? videoFxList.get(index) : null;
    }

    /** A plain description of what the timeline holds, one line per clip, as the compiled file records it. */
    synchronized String describe() {
        StringBuilder text = new StringBuilder();
        text.append("timeline ").append(videoRes != null ? videoRes.imageWidth + "x" + videoRes.imageHeight : "?")
                .append(" fps ").append(videoFps != null ? videoFps.num + "/" + videoFps.den : "?")
                .append(" audio ").append(audioRes != null ? audioRes.sampleRate + "Hz/" + audioRes.channelCount : "?")
                .append(" duration ").append(getDuration()).append('\n');
        for (int t = 0; t < videoTracks.size(); t++) {
            long inPoint = 0;
            for (NvsVideoClip clip : videoTracks.get(t).clips()) {
                text.append("track ").append(t)
                        .append(" in ").append(inPoint)
                        .append(" trim ").append(clip.getTrimIn()).append('-').append(clip.getTrimOut())
                        .append(' ').append(clip.getFilePath()).append('\n');
                inPoint += clip.length();
            }
        }
        for (NvsTimelineVideoFx fx : videoFxList) {
            text.append("fx ").append(fx.getBuiltinTimelineVideoFxName().isEmpty() ? fx.getTimelineVideoFxPackageId() : fx.getBuiltinTimelineVideoFxName())
                    .append(' ').append(fx.inPoint()).append('-').append(fx.getOutPoint()).append('\n');
        }
        return text.toString();
    }
}
