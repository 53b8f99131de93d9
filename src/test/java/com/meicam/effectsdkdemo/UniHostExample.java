package com.meicam.effectsdkdemo;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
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
        // The device's storage as the calls find it (_doc/ is the app's files/documents): a photo,
        // a downloaded effect package (named by its id) with its licence, and a LUT file.
        File documents = new File(host.activity.getFilesDir(), "documents");
        documents.mkdirs();
        try (FileOutputStream photo = new FileOutputStream(new File(documents, "photo.png"))) {
            Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
        }
        Files.write(new File(documents, "6A1B2C3D-0E4F-4A5B-8C7D-9E0F1A2B3C4D.videofx").toPath(), "package".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(documents, "6A1B2C3D-0E4F-4A5B-8C7D-9E0F1A2B3C4D.lic").toPath(), "licence".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(documents, "warm.cube").toPath(), "LUT_3D_SIZE 2\n".getBytes(StandardCharsets.UTF_8));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "examples/calls.txt")), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            System.out.println("> " + line.trim());
            host.run(line);
        }
        host.idleFor(3_000);
    }
}
