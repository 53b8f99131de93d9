/*
 * Checks NvsPassthroughConvertor as a byte joiner: a task's input files are written one after
 * another into the destination, and the callback gets progress and one finish. Recorder records
 * what arrives and on which looper; await pumps the main looper for up to ten seconds, since
 * callbacks may be posted there. Tests cover a given handler, the main looper, the looper kept by
 * setPassthroughConvertorCallback(callback, false), cancelling from progress, and repeated
 * release. tearDown releases the convertor and quits any callback thread a test started.
 */
package com.meicam.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NvsPassthroughConvertorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A fresh convertor per test, as JUnit builds a new instance for each test method.
     */
    private final NvsPassthroughConvertor convertor = new NvsPassthroughConvertor();
    private HandlerThread handlerThread;

    @After
    public void tearDown() {
        convertor.release();
        if (handlerThread != null) {
            // quitSafely lets messages already queued, such as a finish callback, run before the
            // thread stops.
            handlerThread.quitSafely();
        }
    }

    private static class Recorder implements NvsPassthroughConvertor.PassthroughConvertorCallback {
        final CountDownLatch finished = new CountDownLatch(1);
        final List<Float> progress = new ArrayList<>();
        /**
         * volatile because onFinish may write on another thread than the one that reads after
         * await.
         */
        volatile long taskId = -1;
        volatile int error = -1;
        volatile Looper finishLooper;

        @Override
        public void onFinish(long taskId, int error, String detailMsg) {
            this.taskId = taskId;
            this.error = error;
            // On a plain thread without a looper this is null, which no assertion expects.
            finishLooper = Looper.myLooper();
            finished.countDown();
        }

        /**
         * synchronized because progress may arrive on a worker thread while the test reads the
         * list.
         */
        @Override
        public synchronized void onProgress(long taskId, float progress) {
            this.progress.add(progress);
        }

        /** Waits for onFinish, running the main looper meanwhile (bounded). */
        void await() throws InterruptedException {
            long deadline = System.currentTimeMillis() + 10_000;
            do {
                // Callbacks posted to the main looper run only when it is idled, so each round
                // idles it before waiting 10 ms on the latch.
                shadowOf(Looper.getMainLooper()).idle();
            } while (!finished.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < deadline);
            assertEquals(0, finished.getCount());
        }
    }

    private File file(String name, byte[] bytes) throws IOException {
        File file = folder.newFile(name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private long convert(File destination, File... inputs) {
        List<NvsPassthroughConvertor.NvsPassthroughFileInfo> infoList = new ArrayList<>();
        for (File input : inputs) {
            NvsPassthroughConvertor.NvsPassthroughFileInfo info = new NvsPassthroughConvertor.NvsPassthroughFileInfo();
            info.filePath = input.getPath();
            infoList.add(info);
        }
        // Each input carries only its path; the third argument is null and the type is
        // PASSTHROUGH_TYPE_ALL.
        return convertor.convertMediaFile(infoList, destination.getPath(), null, NvsPassthroughConvertor.PASSTHROUGH_TYPE_ALL);
    }

    private Handler threadHandler() {
        // A real thread with its own looper, so its callbacks can be told apart from the main
        // looper's.
        handlerThread = new HandlerThread("callbacks");
        handlerThread.start();
        return new Handler(handlerThread.getLooper());
    }

    @Test
    public void convertWithHandlerJoinsInputsAndReportsOnThatHandler() throws Exception {
        byte[] first = new byte[100_000];
        Arrays.fill(first, (byte) 1);
        byte[] second = {2, 3, 4};
        File destination = new File(folder.getRoot(), "out.mp4");
        Recorder recorder = new Recorder();
        Handler handler = threadHandler();
        convertor.setPassthroughConvertorCallback(recorder, handler);

        long taskId = convert(destination, file("a.mp4", first), file("b.mp4", second));
        recorder.await();

        assertEquals(NvsPassthroughConvertor.PASSTHROUGH_ERROR_NO_ERROR, recorder.error);
        assertEquals(taskId, recorder.taskId);
        assertSame(handler.getLooper(), recorder.finishLooper);
        // The expected output is first followed by second: 100000 bytes of 1, then 2, 3, 4.
        byte[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        assertArrayEquals(joined, Files.readAllBytes(destination.toPath()));
        // The last progress reported is exactly 1.
        assertEquals(1f, recorder.progress.get(recorder.progress.size() - 1), 0f);
    }

    @Test
    public void convertWithoutHandlerReportsUnreadableInputOnMainLooper() throws Exception {
        File destination = new File(folder.getRoot(), "out.mp4");
        Recorder recorder = new Recorder();
        convertor.setPassthroughConvertorCallback(recorder, null);

        // The second input does not exist, so the task ends with an I/O error and no destination
        // file is left behind.
        convert(destination, file("a.mp4", new byte[] {1}), new File(folder.getRoot(), "missing.mp4"));
        recorder.await();

        assertEquals(NvsPassthroughConvertor.PASSTHROUGH_ERROR_IOERROR, recorder.error);
        assertSame(Looper.getMainLooper(), recorder.finishLooper);
        assertFalse(destination.exists());
    }

    @Test
    public void runOnUIHandlerMovesCallbacksToMainLooperAndFalseKeepsTheEarlierHandler() throws Exception {
        File input = file("a.mp4", new byte[] {1, 2});
        Handler handler = threadHandler();
        convertor.setPassthroughConvertorCallback(new Recorder(), handler);
        Recorder kept = new Recorder();
        // With false, the handler set earlier is still used, so kept finishes on the callback
        // thread.
        convertor.setPassthroughConvertorCallback(kept, false);
        convert(new File(folder.getRoot(), "kept.mp4"), input);
        kept.await();
        Recorder onUi = new Recorder();
        convertor.setPassthroughConvertorCallback(onUi, true);
        convert(new File(folder.getRoot(), "ui.mp4"), input);
        onUi.await();

        assertSame(handler.getLooper(), kept.finishLooper);
        assertSame(Looper.getMainLooper(), onUi.finishLooper);
    }

    @Test
    public void cancelTaskEndsTheTaskWithCancel() throws Exception {
        File destination = new File(folder.getRoot(), "out.mp4");
        Recorder recorder = new Recorder() {
            @Override
            public synchronized void onProgress(long taskId, float progress) {
                // Cancelling from inside the first progress report stops the task before it writes
                // the destination.
                convertor.cancelTask(taskId);
            }
        };
        // No handler was ever set, so the callbacks run on the task's own thread.
        convertor.setPassthroughConvertorCallback(recorder, false);

        convert(destination, file("a.mp4", new byte[] {1}), file("b.mp4", new byte[] {2}));
        recorder.await();

        assertEquals(NvsPassthroughConvertor.PASSTHROUGH_ERROR_CANCEL, recorder.error);
        assertFalse(destination.exists());
    }

    @Test
    public void releaseClosesOnceAndCancelTaskAfterItDoesNothing() {
        // An empty input list with type 0 still yields a task id; release twice and a later
        // cancelTask must not throw.
        long taskId = convertor.convertMediaFile(new ArrayList<>(), new File(folder.getRoot(), "out.mp4").getPath(), null, 0);

        convertor.release();
        convertor.release();
        convertor.cancelTask(taskId);

        assertTrue(convertor.isReleased());
    }
}
