// Stand-in for the native core of the video SDK's NvsPassthroughConvertor (the SDK can't be had here):
// a Robolectric shadow of its native methods. A conversion joins the listed input files' bytes, whole and
// in order, into the destination file on a worker thread (plain bytes have no media times, so the trim
// points, the metadata and the type are not applied), and reports through the convertor's own
// notifyProgress and notifyFinish, as the native core does. Compiled as test code: robolectric.properties
// registers it.
package com.meicam.sdk.shadows;

import com.meicam.sdk.NvsPassthroughConvertor;
import com.meicam.sdk.NvsPassthroughConvertor.NvsPassthroughFileInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

@DoNotInstrument
@Implements(NvsPassthroughConvertor.class)
public class ShadowNvsPassthroughConvertor {
    private static final int BUFFER_SIZE = 64 * 1024;
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final AtomicLong nextTaskId = new AtomicLong(1);
    /** Open contexts by handle; each maps its running tasks' ids to their cancel flags. */
    private static final Map<Long, Map<Long, AtomicBoolean>> contexts = new ConcurrentHashMap<>();

    @RealObject
    private NvsPassthroughConvertor realConvertor;

    @Implementation
    protected long nativeInit() {
        long handle = nextHandle.getAndIncrement();
        contexts.put(handle, new ConcurrentHashMap<>());
        return handle;
    }

    @Implementation
    protected void nativeClose(long contextInterface) {
        Map<Long, AtomicBoolean> tasks = contexts.remove(contextInterface);
        if (tasks == null) {
            throw new IllegalStateException("no convertor context " + contextInterface);
        }
        for (AtomicBoolean cancelled : tasks.values()) {
            cancelled.set(true);
        }
    }

    @Implementation
    protected long nativeConvertMediaFile(long contextInterface, List<NvsPassthroughFileInfo> infoList, String destPath,
                                          Hashtable<String, Object> metadataTable, int type) {
        final Map<Long, AtomicBoolean> tasks = context(contextInterface);
        final long taskId = nextTaskId.getAndIncrement();
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        final List<String> paths = new ArrayList<>();
        for (NvsPassthroughFileInfo info : infoList) {
            paths.add(info.filePath);
        }
        tasks.put(taskId, cancelled);
        Thread worker = new Thread(() -> {
            int error = convert(taskId, paths, new File(destPath), cancelled);
            tasks.remove(taskId);
            notifyFinish(taskId, error, error == NvsPassthroughConvertor.PASSTHROUGH_ERROR_NO_ERROR ? "" : "conversion of " + destPath + " ended with error " + error);
        }, "passthrough-task-" + taskId);
        worker.start();
        return taskId;
    }

    @Implementation
    protected void nativeCancelTask(long contextInterface, long task) {
        AtomicBoolean cancelled = context(contextInterface).get(task);
        if (cancelled != null) {
            cancelled.set(true);
        }
    }

    private static Map<Long, AtomicBoolean> context(long contextInterface) {
        Map<Long, AtomicBoolean> tasks = contexts.get(contextInterface);
        if (tasks == null) {
            throw new IllegalStateException("no convertor context " + contextInterface);
        }
        return tasks;
    }

    /** Copies the inputs into dest, reporting progress by bytes; a failed or cancelled task leaves no dest. */
    private int convert(long taskId, List<String> paths, File dest, AtomicBoolean cancelled) {
        long total = 0;
        for (String path : paths) {
            File input = new File(path);
            if (!input.isFile() || !input.canRead()) {
                return NvsPassthroughConvertor.PASSTHROUGH_ERROR_IOERROR;
            }
            total += input.length();
        }
        int error = NvsPassthroughConvertor.PASSTHROUGH_ERROR_NO_ERROR;
        long done = 0;
        byte[] buffer = new byte[BUFFER_SIZE];
        try (OutputStream out = new FileOutputStream(dest)) {
            for (String path : paths) {
                try (InputStream in = new FileInputStream(path)) {
                    int read;
                    while (error == NvsPassthroughConvertor.PASSTHROUGH_ERROR_NO_ERROR && (read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                        done += read;
                        notifyProgress(taskId, (float) done / Math.max(total, done));
                        if (cancelled.get()) {
                            error = NvsPassthroughConvertor.PASSTHROUGH_ERROR_CANCEL;
                        }
                    }
                }
            }
        } catch (IOException e) {
            error = NvsPassthroughConvertor.PASSTHROUGH_ERROR_IOERROR;
        }
        if (error != NvsPassthroughConvertor.PASSTHROUGH_ERROR_NO_ERROR) {
            dest.delete();
        }
        return error;
    }

    private void notifyProgress(long taskId, float progress) {
        ReflectionHelpers.callInstanceMethod(realConvertor, "notifyProgress",
                ClassParameter.from(long.class, taskId), ClassParameter.from(float.class, progress));
    }

    private void notifyFinish(long taskId, int error, String detailMsg) {
        ReflectionHelpers.callInstanceMethod(realConvertor, "notifyFinish",
                ClassParameter.from(long.class, taskId), ClassParameter.from(int.class, error),
                ClassParameter.from(String.class, detailMsg));
    }
}
