/*
 * Tests the timeline jobs through host.call. Times are in microseconds. setUp writes three files:
 * a rotated 3 s video, a small image and a three-byte file that holds no stream. Most jobs need
 * initSdk and then createTimeline, which timeline() runs in that order. Durations, positions and
 * the text record written by exportVideo show how clips were trimmed, ordered and timed. Once
 * destroyTimeline has run, every timeline job answers -1.
 */
package com.meicam.effectsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.meicam.sdk.NvsStreamingContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The timeline jobs: clips, playback, position and volume, through the module as the host calls it. */
@RunWith(RobolectricTestRunner.class)
public class EditingJobsTest {
    private UniHost host;
    private String video;

    @Before
    public void setUp() throws Exception {
        host = new UniHost(null);
        // 1920x1080 turned a quarter, 3 s long.
        video = UniHostExample.putVideo(host.activity, "clip.mp4", 1920, 1080, 90, 3000).getAbsolutePath();
        UniHostExample.putImage(host.activity, "photo.png", 64, 48);
        // Three bytes are readable on disk but hold no stream, so every job that opens this file
        // as media fails.
        Files.write(UniHostExample.documentsFile(host.activity, "broken.mp4").toPath(), new byte[] {1, 2, 3});
    }

    private JSONObject call(String name, String options) throws Exception {
        return host.call(name, JSON.parseObject(options));
    }

    private void timeline() throws Exception {
        call("initSdk", "{}");
        call("createTimeline", "{}");
    }

    /**
     * Durations and positions are in microseconds, as the trim values below show.
     */
    private long duration() throws Exception {
        return call("getTimelineDuration", "{}").getLongValue("duration");
    }

    private long position() throws Exception {
        return call("getTimelinePosition", "{}").getLongValue("position");
    }

    @Test
    public void getVideoInfoSwapsARotatedSizeOrListsTheCandidatesTried() throws Exception {
        // Without initSdk the job answers that the context is missing before it looks at the path.
        assertEquals("Context not initialized", call("getVideoInfo", "{\"path\": \"_doc/clip.mp4\"}").getString("msg"));
        call("initSdk", "{}");

        JSONObject info = call("getVideoInfo", "{\"path\": \"_doc/clip.mp4\"}");
        assertEquals(0, info.getIntValue("code"));
        // The 90° rotation swaps the displayed size to 1080x1920, while encodedWidth keeps the
        // stored 1920.
        assertEquals(1080, info.getIntValue("width"));
        assertEquals(1920, info.getIntValue("height"));
        assertEquals(1920, info.getIntValue("encodedWidth"));
        assertEquals(video, info.getString("candidate"));
        assertEquals(video, call("getVideoInfo", "{\"path\": \"file://" + video + "\"}").getString("candidate"));

        JSONObject unreadable = call("getVideoInfo", "{\"path\": \"_doc/broken.mp4\"}");
        assertEquals(-1, unreadable.getIntValue("code"));
        assertEquals(JSON.parseArray("[\"" + video.replace("clip", "broken") + "\", \"file://"
                + video.replace("clip", "broken") + "\"]"), unreadable.getJSONArray("candidates"));
        // A _www/ path maps to the app's assets, which this job does not try.
        assertEquals("No readable path candidate", call("getVideoInfo", "{\"path\": \"_www/clip.mp4\"}").getString("msg"));
        assertEquals("Path is required", call("getVideoInfo", "{}").getString("msg"));
    }

    @Test
    public void appendVideoClipTrimsOrdersAndTimesClipsAndReportsTheProbeOfAnUnreadableFile() throws Exception {
        // Clips need the track that createTimeline makes, so appending first is refused.
        assertEquals("Track not created", call("appendVideoClip", "{\"path\": \"_doc/clip.mp4\"}").getString("msg"));
        timeline();

        JSONObject appended = call("appendVideoClip",
                "{\"path\": \"_doc/clip.mp4\", \"trimIn\": 500000, \"trimOut\": 2500000, \"volume\": 0.5}");
        assertEquals(0, appended.getIntValue("code"));
        assertEquals(video, appended.getString("path"));
        // Trimming from 500000 to 2500000 leaves 2000000 µs.
        assertEquals(2000000, duration());
        // order 0 puts the image before the clip that is already on the track.
        assertEquals(0, call("appendVideoClip", "{\"path\": \"_doc/photo.png\", \"order\": 0, \"duration\": 1000000}").getIntValue("code"));
        // Without trim points the whole video; an image without a duration keeps its default length.
        call("appendVideoClip", "{\"path\": \"_doc/clip.mp4\", \"trimIn\": 500000}");
        call("appendVideoClip", "{\"path\": \"_doc/photo.png\", \"duration\": 0}");
        // The sum is 2 s of trimmed clip, plus the 1 s image, plus the 3 s whole video (trimIn
        // alone does not trim), plus the image's default length. That makes the default 10 - 6 = 4
        // s, so duration 0 counts as no duration.
        assertEquals(10000000, duration());

        // The export records the track: the image went in first.
        call("exportVideo", "{\"outputPath\": \"_doc/out.mp4\"}");
        // The written output is read as text, with one record per clip giving its track, position
        // on the timeline, trim and path.
        String compiled = new String(Files.readAllBytes(UniHostExample.documentsFile(host.activity, "out.mp4").toPath()), StandardCharsets.UTF_8);
        assertTrue(compiled, compiled.contains("track 0 in 0 trim 0-1000000 " + video.replace("clip.mp4", "photo.png")));
        assertTrue(compiled, compiled.contains("track 0 in 1000000 trim 500000-2500000 " + video));

        JSONObject broken = call("appendVideoClip", "{\"path\": \"_doc/broken.mp4\"}");
        assertEquals("Append clip failed", broken.getString("msg"));
        JSONObject probe = broken.getJSONArray("probe").getJSONObject(0);
        assertEquals(3, probe.getIntValue("fileSize"));
        // The probe has one entry per form of the path, and the first also reports the file's
        // 3-byte size.
        assertTrue(probe.getString("error"), probe.getString("error").startsWith("no audio, video or image stream"));
        String asUri = broken.getJSONArray("probe").getJSONObject(1).getString("error");
        assertTrue(asUri, asUri.startsWith("no audio, video or image stream"));
        // The failed append leaves the timeline at 10 s.
        assertEquals(10000000, duration());
    }

    @Test
    public void appendVideoClipsCountsOrStopsAtTheFirstFailure() throws Exception {
        timeline();
        assertEquals("clips is required", call("appendVideoClips", "{\"clips\": []}").getString("msg"));

        JSONObject all = call("appendVideoClips", "{\"clips\": [{\"path\": \"_doc/clip.mp4\"}, {\"path\": \"_doc/photo.png\", \"duration\": 1000000}]}");
        assertEquals(2, all.getIntValue("count"));
        // The 3 s whole video plus the 1 s image gives 4 s.
        assertEquals(4000000, duration());

        JSONObject partly = call("appendVideoClips",
                "{\"clips\": [{\"path\": \"_doc/clip.mp4\"}, {\"path\": \"_doc/missing.mp4\"}, {\"path\": \"_doc/clip.mp4\"}]}");
        // Appending stops at the missing file at index 1, so the third clip is never tried and
        // only 3 s is added: 4 + 3 = 7 s.
        assertEquals(-1, partly.getIntValue("code"));
        assertEquals(1, partly.getIntValue("appendedCount"));
        assertEquals(3, partly.getIntValue("totalCount"));
        assertEquals(1, partly.getJSONArray("failed").getJSONObject(0).getIntValue("index"));
        assertEquals(7000000, duration());
    }

    @Test
    public void playbackPausesSeeksAndReadsThePositionBack() throws Exception {
        timeline();
        call("appendVideoClip", "{\"path\": \"_doc/clip.mp4\"}");
        NvsStreamingContext engine = NvsStreamingContext.getInstance();

        assertEquals("Seeked", call("seekTimelinePreview", "{\"position\": 500000}").getString("msg"));
        assertEquals(500000, position());
        assertEquals("Playing", call("playTimeline", "{}").getString("msg"));
        assertEquals(3, engine.getStreamingEngineState());
        // 1000 ms of play from 500000 moves the position on by 1000000 µs, to 1500000.
        host.idleFor(1000);
        call("pauseTimeline", "{}");
        assertEquals(0, engine.getStreamingEngineState());
        assertEquals(1500000, position());

        // A seek stops playback; it stays within the timeline.
        call("playTimeline", "{}");
        // 99 s lies past the 3 s timeline, so the position is clamped to its end, and the seek
        // also stops playback.
        call("seekTimeline", "{\"position\": 99000000}");
        assertEquals(0, engine.getStreamingEngineState());
        assertEquals(3000000, position());
        // A seek without a position goes to 0.
        call("seekTimeline", "{}");
        assertEquals(0, position());
        call("playTimeline", "{}");
        // 4 s of play from 0 runs past the 3 s end, and playback stops there by itself, at the
        // timeline's duration.
        host.idleFor(4000);
        assertEquals(0, engine.getStreamingEngineState());
        assertEquals(3000000, position());

        // Both live window jobs answer that the component handles them and do nothing else.
        assertEquals("Handled by Component", call("attachLiveWindow", "{}").getString("msg"));
        assertEquals("Handled by Component", call("detachLiveWindow", "{}").getString("msg"));
        call("destroyTimeline", "{}");
        // After destroyTimeline, each timeline job fails with -1.
        assertEquals(-1, call("getTimelinePosition", "{}").getIntValue("code"));
        assertEquals(-1, call("getTimelineDuration", "{}").getIntValue("code"));
        assertEquals(-1, call("seekTimelinePreview", "{}").getIntValue("code"));
        assertEquals(-1, call("playTimeline", "{}").getIntValue("code"));
    }

    @Test
    public void setVolumeNeedsAVolumeAndAClip() throws Exception {
        timeline();
        // The volume is checked before the clip, so when both are missing the answer names the
        // volume.
        assertEquals("Volume param missing", call("setVolume", "{}").getString("msg"));
        assertEquals("No clip selected", call("setVolume", "{\"volume\": 0.8}").getString("msg"));
        call("appendVideoClip", "{\"path\": \"_doc/clip.mp4\"}");
        assertEquals(0, call("setVolume", "{\"volume\": 0.8}").getIntValue("code"));
    }
}
