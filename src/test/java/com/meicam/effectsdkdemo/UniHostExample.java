/*
 * Replays a file of JS calls against a UniHost that prints to standard output, after seeding the
 * app's documents folder with the media the calls refer to. The seeded files are a twelve-byte
 * video whose metadata the shadow retriever serves, an all-black PNG, an effect package with its
 * licence, and a one-line LUT. Each non-blank, non-# line is echoed with a "> " prefix and passed
 * untrimmed to host.run. Afterwards the host gets three seconds of idle time so that late
 * callbacks and events still print.
 */
package com.meicam.effectsdkdemo;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO;
import static android.media.MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: plays the uni-app host and runs a file of JS calls, one a line (the method's name,
 * then its JSON options), printing every callback payload and every event the component fires.
 * Run with: mvn -q test -Dtest=UniHostExample -Dcalls=examples/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UniHostExample {
    @Test
    public void runCalls() throws Exception {
        UniHost host = new UniHost(System.out);
        // Media the device would hold in the app's documents (_doc/): a video the platform's
        // retriever knows, a real PNG, a downloaded effect package (named by its id) with its
        // licence, and a LUT file.
        putVideo(host.activity, "clip.mp4", 1920, 1080, 90, 3000);
        putImage(host.activity, "photo.png", 64, 48);
        Files.write(documentsFile(host.activity, "6A1B2C3D-0E4F-4A5B-8C7D-9E0F1A2B3C4D.videofx").toPath(), "package".getBytes(StandardCharsets.UTF_8));
        Files.write(documentsFile(host.activity, "6A1B2C3D-0E4F-4A5B-8C7D-9E0F1A2B3C4D.lic").toPath(), "licence".getBytes(StandardCharsets.UTF_8));
        Files.write(documentsFile(host.activity, "warm.cube").toPath(), "LUT_3D_SIZE 2\n".getBytes(StandardCharsets.UTF_8));
        // The "calls" system property picks the file; without it the path examples/calls.txt is
        // resolved against the working directory.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")), StandardCharsets.UTF_8)) {
            // Blank and comment lines are detected on the trimmed text, but host.run below
            // receives the line with its original spacing.
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            host.run(line);
        }
        // Work that the calls left queued can still run and report here, because the test would
        // otherwise end straight after the last line.
        host.idleFor(3_000);
    }

    /** A file in the app's documents that MediaMetadataRetriever reads as a video with sound. */
    static File putVideo(Context context, String name, int width, int height, int rotation, long durationMs) throws Exception {
        File file = documentsFile(context, name);
        // The bytes only give the file a plausible header; the retriever answers from the metadata
        // registered below under the absolute path, so the same path string must reach the
        // retriever.
        Files.write(file.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        String path = file.getAbsolutePath();
        // Every value is registered as a string, as extractMetadata returns strings; the example
        // passes 1920x1080 with rotation 90 and 3000 ms.
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_HAS_VIDEO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_HAS_AUDIO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_VIDEO_ROTATION, String.valueOf(rotation));
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_DURATION, String.valueOf(durationMs));
        return file;
    }

    /** A real PNG in the app's documents. */
    static File putImage(Context context, String name, int width, int height) throws Exception {
        File file = documentsFile(context, name);
        // ImageIO writes a real PNG of an all-black width by height RGB image, so a decoder sees
        // true dimensions, 64x48 in the example.
        javax.imageio.ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /**
     * Resolves name under the files dir's documents folder, creating the folder on first use
     * (mkdirs is a no-op once it exists); the file itself is not created here.
     */
    static File documentsFile(Context context, String name) {
        File dir = new File(context.getFilesDir(), "documents");
        dir.mkdirs();
        return new File(dir, name);
    }
}
