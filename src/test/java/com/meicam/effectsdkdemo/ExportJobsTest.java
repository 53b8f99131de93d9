/*
 * Drives the module's exportVideo and exportImage through UniHost with the same options the page
 * sends, then checks reply codes, the progress payloads in the host log and the files written.
 * Each test first calls timeline(), which builds a fresh host, initialises the SDK and creates a
 * 1280x720 timeline. It can also append a clip whose size and duration are planted in
 * Robolectric's metadata retriever shadow. The video tests compare the output file's first line, a
 * text summary of size, range and bitrate, while the image test reads the file's leading bytes and
 * decoded bounds through bounds().
 */
package com.meicam.effectsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** exportVideo and exportImage, called as the uni-app page calls them. */
@RunWith(RobolectricTestRunner.class)
public class ExportJobsTest {
    /**
     * Replaced by every timeline() call, so a test that calls it twice starts its second part on a
     * new host with the plug-in's statics reset.
     */
    private UniHost host;

    /** A 1280x720 timeline; with a clip, it holds a 4 s 1920x1080 video. */
    private void timeline(boolean withClip) throws Exception {
        // A null stream keeps the log in memory only; building the host also closes the streaming
        // context and restores the plug-in's starting statics.
        host = new UniHost(null);
        host.call("initSdk", new JSONObject());
        host.call("createTimeline", JSON.parseObject("{\"width\": 1280, \"height\": 720}"));
        if (withClip) {
            // The module maps "_doc/" onto this documents folder under the files dir, which is why
            // the append below can name the clip as _doc/clip.mp4.
            File video = new File(host.activity.getFilesDir(), "documents/clip.mp4");
            video.getParentFile().mkdirs();
            // The bytes only make the file exist; the clip's width, height and duration come from
            // the metadata planted below, keyed by this exact absolute path.
            Files.write(video.toPath(), new byte[16]);
            String path = video.getAbsolutePath();
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
            // 4000 ms makes the timeline 4 s long, which is the 0-4000000 µs range reported when a
            // later test asks for an end past it.
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
            assertEquals(0, host.call("appendVideoClip", JSON.parseObject("{\"path\": \"_doc/clip.mp4\"}")).getIntValue("code"));
        }
    }

    private JSONObject call(String name, String options) throws Exception {
        return host.call(name, JSON.parseObject(options));
    }

    private static String firstLine(String path) throws Exception {
        return Files.readAllLines(new File(path).toPath(), StandardCharsets.UTF_8).get(0);
    }

    @Test
    public void exportVideoReportsProgressThenThePathOfTheCompiledRange() throws Exception {
        timeline(true);
        // Resolution 540 on the 16:9 timeline becomes 960x540, 2.5 Mbps becomes 2500000 bps, and
        // the 1-3 s range is kept as given, as the last assertion checks.
        JSONObject reply = call("exportVideo", "{\"outputPath\": \"_doc/export/out.mp4\", \"targetResolution\": 540,"
                + " \"targetBitrateMbps\": 2.5, \"startTimeUs\": 1000000, \"endTimeUs\": 3000000, \"useBuddyFrame\": true}");
        assertEquals(0, reply.getIntValue("code"));
        assertTrue(reply.getString("path").endsWith("/documents/export/out.mp4"));
        // Progress comes through invokeAndKeepAlive (logged with "~>") and the final path through
        // invoke ("->"), so both 0 and 100 are in the log once the call answers.
        assertTrue(host.log.contains("exportVideo ~> {\"progress\":0}"));
        assertTrue(host.log.contains("exportVideo ~> {\"progress\":100}"));
        assertEquals("compiled 960x540 range 1000000-3000000 bitrateGrade 2 bitrate 2500000", firstLine(reply.getString("path")));
    }

    @Test
    public void gradeAboveTheTimelineAndBitrateInBpsWin() throws Exception {
        timeline(true);
        // Grade 4 (2160) is taller than the 1280 long edge, so the size flag lets it through; bps beats Mbps.
        JSONObject reply = call("exportVideo", "{\"outputPath\": \"_doc/out.mp4\", \"resolutionGrade\": 4, \"bitrateGrade\": 7,"
                + " \"targetBitrate\": 8000000, \"targetBitrateMbps\": 1, \"endTimeUs\": 99000000}");
        // Grade 4 yields 3840x2160, the 99 s end is cut to the 4 s timeline, and the explicit
        // bitrate is used while the summary still reports bitrateGrade 2.
        assertEquals("compiled 3840x2160 range 0-4000000 bitrateGrade 2 bitrate 8000000", firstLine(reply.getString("path")));
    }

    @Test
    public void refusedExportsLeaveTheNextOneFree() throws Exception {
        // With no clip the timeline is empty, so the export is refused even though an output path
        // is given.
        timeline(false);
        assertEquals("Timeline duration is 0", call("exportVideo", "{\"outputPath\": \"_doc/a.mp4\"}").getString("msg"));
        // A new host with a clip; every refusal below must free the export slot, otherwise the
        // last call would get the busy code -2 instead of 0.
        timeline(true);
        assertEquals("Output path is required", call("exportVideo", "{}").getString("msg"));
        // The parent of the output is a file: the compile fails.
        assertEquals("Compile failed", call("exportVideo", "{\"outputPath\": \"_doc/clip.mp4/a.mp4\"}").getString("msg"));
        // A start after the end is refused with code -1 rather than swapped.
        JSONObject range = call("exportVideo", "{\"outputPath\": \"_doc/a.mp4\", \"startTimeUs\": 3000000, \"endTimeUs\": 1000000}");
        assertEquals(-1, range.getIntValue("code"));
        assertEquals("Invalid compile range", range.getString("msg"));
        assertEquals(0, call("exportVideo", "{\"outputPath\": \"_doc/a.mp4\"}").getIntValue("code"));
    }

    @Test
    public void aSecondExportIsRefusedAndDestroyTimelineCancelsTheRunningOne() throws Exception {
        timeline(true);
        // start() returns without running the looper, so this export is still going when the next
        // call comes in.
        host.start("exportVideo", JSON.parseObject("{\"outputPath\": \"_doc/first.mp4\"}"));
        JSONObject second = call("exportVideo", "{\"outputPath\": \"_doc/second.mp4\"}");
        assertEquals(-2, second.getIntValue("code"));
        // The second export is refused with -2; while that call waited, the looper let the first
        // export finish, so its Success payload is the last log line.
        assertTrue(host.log.get(host.log.size() - 1).startsWith("exportVideo -> {\"msg\":\"Success\",\"path\":"));

        host.start("exportVideo", JSON.parseObject("{\"outputPath\": \"_doc/third.mp4\"}"));
        // Destroying the timeline with an export running cancels it, and the Canceled payload is
        // logged before destroyTimeline's own reply.
        assertEquals(0, call("destroyTimeline", "{}").getIntValue("code"));
        // Extra looper time lets any late callback land, so the last two log lines checked below
        // are final.
        host.idleFor(1_000);
        int end = host.log.size();
        assertEquals("exportVideo -> {\"msg\":\"Canceled\",\"code\":-1}", host.log.get(end - 2));
        assertEquals("destroyTimeline -> {\"msg\":\"Timeline destroyed\",\"code\":0}", host.log.get(end - 1));
        // A canceled export leaves no output file behind.
        assertFalse(new File(host.activity.getFilesDir(), "documents/third.mp4").exists());
    }

    @Test
    public void exportImageWritesTheFrameAtTheProxyScale() throws Exception {
        timeline(true);
        // Seeks to 2 s so the frame is taken from the middle of the clip.
        call("seekTimeline", "{\"position\": 2000000}");
        JSONObject reply = call("exportImage", "{\"outputPath\": \"_doc/frame.jpg\", \"proxyScale\": 2, \"format\": \"JPG\", \"quality\": 80}");
        assertEquals(0, reply.getIntValue("code"));
        assertTrue(reply.getString("path").endsWith("/documents/frame.jpg"));
        // proxyScale 2 halves the 1280x720 timeline to 640x360, and format JPG with quality 80
        // writes a JPEG.
        assertEquals("jpeg 640x360", bounds(reply.getString("path")));
        // Without a path or format: a PNG at full size in the cache directory.
        String plain = call("exportImage", "{}").getString("path");
        assertTrue(plain.startsWith(host.activity.getCacheDir().getAbsolutePath() + "/export_"));
        assertEquals("png 1280x720", bounds(plain));
    }

    /** The file's kind by its signature, and its size. */
    private static String bounds(String path) throws Exception {
        // The whole file is read only for its first two bytes; inJustDecodeBounds makes
        // BitmapFactory fill outWidth and outHeight without building a bitmap.
        byte[] head = Files.readAllBytes(new File(path).toPath());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Bytes FF D8 mark a JPEG, a second byte of 'P' marks a PNG, and anything else is reported
        // as "?".
        String kind = head[0] == (byte) 0xFF && head[1] == (byte) 0xD8 ? "jpeg" : head[1] == 'P' ? "png" : "?";
        return kind + " " + options.outWidth + "x" + options.outHeight;
    }
}
