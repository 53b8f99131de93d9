// Stand-in for the video SDK's NvsAVFileInfo (the SDK can't be had here): what a media file holds.
// Probing hands on to the platform: MediaMetadataRetriever for video and audio, BitmapFactory bounds
// for a file that starts like an image. A file the platform can't read gives no info at all.
package com.meicam.sdk;

import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class NvsAVFileInfo {
    private final boolean image;
    private final long duration;
    private final int videoStreamCount;
    private final int audioStreamCount;
    private final int width;
    private final int height;
    private final int rotation;

    private NvsAVFileInfo(boolean image, long duration, int videoStreamCount, int audioStreamCount,
                          int width, int height, int rotation) {
        this.image = image;
        this.duration = duration;
        this.videoStreamCount = videoStreamCount;
        this.audioStreamCount = audioStreamCount;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
    }

    /**
     * Reads the file at path, or returns null and writes the reason into error (when given).
     * A video or audio file is read first; when the platform finds no stream, the image decoder
     * is asked for the file's bounds.
     */
    static NvsAVFileInfo probe(String path, StringBuilder error) {
        if (path == null || path.isEmpty()) {
            appendError(error, "empty path");
            return null;
        }
        // The platform reads a file:// URI as the file at its path.
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        String retrieverError = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            int width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            int height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int degrees = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            long durationMs = parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            boolean hasVideo = "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO))
                    || (width > 0 && height > 0);
            boolean hasAudio = "yes".equals(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO));
            if (hasVideo || hasAudio) {
                // Rotation is kept as quarter turns: 90 degrees is 1, 270 degrees is 3.
                int quarterTurns = ((degrees % 360 + 360) % 360) / 90;
                // Each kind of stream counts as at most one here, and every video stream would
                // share one size and rotation, while the SDK's file info counts every stream the
                // file holds.
                return new NvsAVFileInfo(false, Math.max(0, durationMs) * 1000L,
                        hasVideo ? 1 : 0, hasAudio ? 1 : 0,
                        hasVideo ? Math.max(0, width) : 0, hasVideo ? Math.max(0, height) : 0,
                        hasVideo ? quarterTurns : 0);
            }
        } catch (RuntimeException e) {
            retrieverError = e.getMessage();
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }

        File file = new File(path);
        if (file.isFile() && hasImageSignature(file)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            if (options.outWidth > 0 && options.outHeight > 0) {
                return new NvsAVFileInfo(true, 0, 1, 0, options.outWidth, options.outHeight, 0);
            }
            appendError(error, "the image in " + path + " could not be read");
        } else if (file.isFile()) {
            appendError(error, "no audio, video or image stream could be read from " + path
                    + (retrieverError != null ? " (" + retrieverError + ")" : ""));
        } else {
            appendError(error, "cannot open " + path
                    + (retrieverError != null ? " (" + retrieverError + ")" : ""));
        }
        return null;
    }

    /**
     * True when the file starts the way a PNG, JPEG, GIF, BMP, WebP or HEIF/AVIF image does. Only such
     * files are handed to the image decoder for their bounds.
     */
    private static boolean hasImageSignature(File file) {
        byte[] head = new byte[12];
        int length = 0;
        try (InputStream in = new FileInputStream(file)) {
            int read;
            while (length < head.length && (read = in.read(head, length, head.length - length)) > 0) {
                length += read;
            }
        } catch (IOException e) {
            return false;
        }
        String ascii = new String(head, 0, length, StandardCharsets.ISO_8859_1);
        if (length >= 8 && (head[0] & 0xff) == 0x89 && ascii.startsWith("PNG", 1)) {
            return true;
        }
        if (length >= 3 && (head[0] & 0xff) == 0xff && (head[1] & 0xff) == 0xd8 && (head[2] & 0xff) == 0xff) {
            return true;
        }
        if (ascii.startsWith("GIF8") || ascii.startsWith("BM")) {
            return true;
        }
        if (length == 12 && ascii.startsWith("RIFF") && ascii.startsWith("WEBP", 8)) {
            return true;
        }
        if (length == 12 && ascii.startsWith("ftyp", 4)) {
            String brand = ascii.substring(8, 12);
            return brand.equals("heic") || brand.equals("heix") || brand.equals("mif1")
                    || brand.equals("msf1") || brand.equals("avif");
        }
        return false;
    }

    private static void appendError(StringBuilder error, String message) {
        if (error != null) {
            error.append(message);
        }
    }

    private static int parseInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long parseLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    boolean isImage() {
        return image;
    }

    /** Duration in microseconds; 0 for an image. */
    public long getDuration() {
        return duration;
    }

    public int getVideoStreamCount() {
        return videoStreamCount;
    }

    public int getAudioStreamCount() {
        return audioStreamCount;
    }

    public NvsSize getVideoStreamDimension(int streamIndex) {
        if (streamIndex < 0 || streamIndex >= videoStreamCount) {
            return null;
        }
        return new NvsSize(width, height);
    }

    public int getVideoStreamRotation(int streamIndex) {
        if (streamIndex < 0 || streamIndex >= videoStreamCount) {
            return 0;
        }
        return rotation;
    }

    // The stand-in decodes nothing, so codec details are plain: no codec type, profile or level
    // is known, and every stream counts as 8-bit.
    public int getVideoStreamCodecType(int streamIndex) {
        return 0;
    }

    public int getVideoCodecProfile(int streamIndex) {
        return 0;
    }

    public int getVideoCodecLevel(int streamIndex) {
        return 0;
    }

    public int getVideoStreamComponentBitCount(int streamIndex) {
        return streamIndex >= 0 && streamIndex < videoStreamCount ? 8 : 0;
    }

    public boolean getAudioStreamCodecSupport(int streamIndex) {
        return streamIndex >= 0 && streamIndex < audioStreamCount;
    }
}
