/*
 * Tests the camera capture jobs of the module through a UniHost, with an initialised SDK and a
 * running preview. Recording answers twice: once when it starts, then again when it stops. The
 * final answers are read back from the host's log, one parsed JSON object per call. Recording is
 * checked against the streaming engine's state, and pictures against the shared live window's size
 * and the written file.
 */
package com.meicam.effectsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.meicam.sdk.NvsLiveWindow;
import com.meicam.sdk.NvsStreamingContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Recording and pictures from the camera preview, through the module as the example joins them. */
@RunWith(RobolectricTestRunner.class)
public class CaptureRecordingTest {
    private UniHost host;

    @Before
    public void setUp() throws Exception {
        host = new UniHost(null);
        // Recording needs a running capture preview, so every test starts from an initialised SDK
        // with the preview on; run takes the job name followed by its JSON options.
        host.run("initSdk {}");
        host.run("startCapturePreview {}");
    }

    /** The final answers startCaptureRecording has given so far. */
    private List<JSONObject> recordingAnswers() {
        List<JSONObject> answers = new ArrayList<>();
        for (String line : host.log) {
            // Only log lines of the form name, arrow, JSON count: the prefix is cut off and the
            // rest parsed, so the list keeps call order.
            if (line.startsWith("startCaptureRecording -> ")) {
                answers.add(JSON.parseObject(line.substring("startCaptureRecording -> ".length())));
            }
        }
        return answers;
    }

    @Test
    public void recordingAnswersStartedThenFinishedWithItsDurationWhenStopped() throws Exception {
        assertEquals("outputPath is required", host.run("startCaptureRecording {}").getString("msg"));
        JSONObject started = host.run("startCaptureRecording {\"outputPath\": \"_doc/capture/clip.mp4\", \"bitrate\": 8000000}");
        assertEquals("started", started.getString("event"));
        assertEquals(2, NvsStreamingContext.getInstance().getStreamingEngineState());
        // A second start while a recording runs is refused with -2 and does not replace the first.
        assertEquals(-2, host.run("startCaptureRecording {\"outputPath\": \"_doc/capture/other.mp4\"}").getIntValue("code"));

        assertEquals("Stopping", host.run("stopCaptureRecording {}").getString("msg"));
        host.idleFor(3_000);
        // Index 2 is the finished answer, since the missing-path and -2 refusals come first. The
        // total of three asserted below shows that the started event is not logged as a final
        // answer.
        JSONObject finished = recordingAnswers().get(2);
        assertEquals(0, finished.getIntValue("code"));
        assertEquals("finished", finished.getString("event"));
        assertTrue(finished.getLongValue("durationMs") >= 2_000);
        // A _doc/ path resolves under the app's documents directory.
        assertTrue(finished.getString("path").endsWith("/documents/capture/clip.mp4"));
        assertTrue(new File(finished.getString("path")).length() > 0);
        assertEquals(3, recordingAnswers().size());
        // The engine state drops from 2 back to 1 with the preview still on, and a second stop
        // then finds nothing to end.
        assertEquals(1, NvsStreamingContext.getInstance().getStreamingEngineState());
        assertEquals("Not recording", host.run("stopCaptureRecording {}").getString("msg"));
    }

    @Test
    public void stoppingThePreviewEndsARecordingWithMinusOne() throws Exception {
        host.run("startCaptureRecording {\"outputPath\": \"_doc/capture/cut.mp4\"}");
        // Ending the preview cuts the recording short: its only final answer is an error with code
        // -1, and the engine falls to state 0.
        assertEquals(0, host.run("stopCapturePreview {}").getIntValue("code"));
        host.idleFor(3_000);
        List<JSONObject> answers = recordingAnswers();
        assertEquals(1, answers.size());
        assertEquals(-1, answers.get(0).getIntValue("code"));
        assertEquals("error", answers.get(0).getString("event"));
        assertEquals(0, NvsStreamingContext.getInstance().getStreamingEngineState());
    }

    @Test
    public void pictureIsWrittenFromTheLiveWindowsScreenshot() throws Exception {
        NvsLiveWindow window = VeltatixEffectComponent.getSharedLiveWindow();
        JSONObject picture = host.run("takeCapturePicture {\"outputPath\": \"_doc/capture/shot.png\"}");
        assertEquals(0, picture.getIntValue("code"));
        // The picture takes the live window's current size, so a resized window changes these
        // numbers.
        assertEquals(window.getWidth(), picture.getIntValue("width"));
        assertEquals(window.getHeight(), picture.getIntValue("height"));
        assertTrue(new File(picture.getString("path")).length() > 0);
        // Without a path the picture goes to the cache as a JPEG.
        String path = host.run("takeCapturePicture {}").getString("path");
        assertTrue(path.startsWith(host.activity.getCacheDir().getPath()) && path.endsWith(".jpg"));
        assertTrue(new File(path).length() > 0);
    }
}
