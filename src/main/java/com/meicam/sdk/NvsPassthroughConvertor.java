/*
 * Holds a native context handle created in the constructor and passes conversion and cancel
 * requests to it, each under a lock on the instance. convertMediaFile hands native code a list of
 * source files with trim values, a destination path, a metadata table and a type flag, and returns
 * a task id that cancelTask accepts. notifyFinish and notifyProgress forward events to the
 * registered callback, either posted to the stored Handler or run on the calling thread. release
 * closes the handle and sets it to zero, which marks the object as released; finalize also calls
 * release.
 */
package com.meicam.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class NvsPassthroughConvertor
{
    private final String TAG = "NvsPassthroughConvertor";

    /**
     * Values for the type argument of convertMediaFile.
     */
    public static final int PASSTHROUGH_TYPE_ALL = 0x0;
    public static final int PASSTHROUGH_TYPE_ONLYVIDEO = 0x1;
    public static final int PASSTHROUGH_TYPE_DISABLETRANSCODE = 0x2;

    public static final int PASSTHROUGH_ERROR_NO_ERROR  =           0x0;
    public static final int PASSTHROUGH_ERROR_CANCEL  =             0x1;
    public static final int PASSTHROUGH_ERROR_AUDIOENCODER_SETUP =  0x2;
    public static final int PASSTHROUGH_ERROR_AUDIODECODER_SETUP =  0x3;
    public static final int PASSTHROUGH_ERROR_PROCESS_VIDEO =       0x4;
    public static final int PASSTHROUGH_ERROR_PROCESS_AUDIO =       0x5;
    public static final int PASSTHROUGH_ERROR_INVALID_DATA =        0x6;
    public static final int PASSTHROUGH_ERROR_IOERROR =             0x7;
    public static final int PASSTHROUGH_ERROR_CONVERTFILE =         0x8;
    public static final int PASSTHROUGH_ERROR_UNKNOWN =             0xFFFF;

    public static final String PASSTHROUGH_OPTIMIZE_FOR_NETWORK_USE = "optimize-for-network-use";
    public static final String PASSTHROUGH_CREATION_TIME = "creation time";
    public static final String PASSTHROUGH_METADATADESCRIPTION = "metadata description";

    // convertor callback interface
    public interface  PassthroughConvertorCallback
    {
        void onFinish(long taskId, int error, String detailMsg);
        void onProgress(long taskId, float progress);
    }

    /**
     * One source entry for convertMediaFile. trimIn starts at 0 and trimOut at -1 unless the
     * caller sets them.
     */
    public static class NvsPassthroughFileInfo
    {
        public String filePath;
        public long trimIn = 0;
        public long trimOut = -1;
    }

    /**
     * Native handle from nativeInit. Every native call passes it back, and 0 means released.
     */
    private long m_contextInterface;
    /**
     * Callback and handler are held in AtomicReferences, so notifyFinish and notifyProgress read
     * them without taking the instance lock.
     */
    private AtomicReference<PassthroughConvertorCallback> m_callback = new AtomicReference<>(null);
    private AtomicReference<Handler> mCallbackHandler = new AtomicReference<>(null);

    private native long nativeInit();
    private native void nativeClose(long contextInterface);
    private native long nativeConvertMediaFile(long contextInterface, List<NvsPassthroughFileInfo> infoList, String destPath, Hashtable<String, Object> metadataTable, int type);
    private native void nativeCancelTask(long contextInterface, long task);

    public NvsPassthroughConvertor()
    {
        // native init
        m_contextInterface = nativeInit();
    }

    /**
     * Sets both values at once. A non-null callback with a null handler gets a main-looper
     * Handler, so delivery falls back to the UI thread. A null callback stops delivery and stores
     * the handler exactly as given.
     */
    public void setPassthroughConvertorCallback(PassthroughConvertorCallback callback, Handler handler)
    {
        m_callback.set(callback);
        mCallbackHandler.set(handler);
        if ((callback != null) && (handler == null)) {
            mCallbackHandler.set(new Handler(Looper.getMainLooper()));
        }
    }

    /**
     * With runOnUIHandler true and a non-null callback, a main-looper Handler is installed.
     * Otherwise the handler already stored is left as it is, so this call does not switch delivery
     * back to the calling thread.
     */
    public void setPassthroughConvertorCallback(PassthroughConvertorCallback callback, boolean runOnUIHandler) {
        m_callback.set(callback);
        if ((callback != null) && runOnUIHandler) {
            mCallbackHandler.set(new Handler(Looper.getMainLooper()));
        }
    }

    /**
     * Returns the native task id. The lock keeps this call from overlapping cancelTask or release
     * on the same instance.
     */
    public long convertMediaFile(List<NvsPassthroughFileInfo> infoList, String destPath, Hashtable<String, Object> metadataTable, int type)
    {
        synchronized (NvsPassthroughConvertor.this)
        {
            return nativeConvertMediaFile(m_contextInterface,infoList,destPath,metadataTable,type);
        }
    }

    /**
     * Does nothing once released, so a task id used after release is ignored.
     */
    public void cancelTask(long task)
    {
        if (!isReleased())
        {
            synchronized (NvsPassthroughConvertor.this)
            {
                nativeCancelTask(m_contextInterface, task);
            }
        }
    }

    /**
     * Releases the native context if the owner never called release.
     */
    @Override
    protected void finalize() throws Throwable{
        // release native resources
        release();

        super.finalize();
    }

    public boolean isReleased(){
        return (m_contextInterface == 0);
    }

    /**
     * Returns early when already released, so repeated calls do nothing. Clearing the callback
     * stops later notifications from reaching it.
     */
    public void release(){
        if (isReleased())
        {
            return;
        }

        synchronized (NvsPassthroughConvertor.this)
        {
            nativeClose(m_contextInterface);
            m_callback.set(null);
            m_contextInterface = 0;
        }

    }

    /**
     * Reads the callback and handler once, so one delivery uses a consistent pair even if a setter
     * runs at the same time. With a handler, the call is posted and runs later on that handler's
     * looper; without one, it runs on the calling thread. Nothing happens when no callback is set.
     */
    protected void notifyFinish(final long taskId, final int error, final String detailMsg)
    {
        final PassthroughConvertorCallback callback = m_callback.get();
        final Handler handler = mCallbackHandler.get();
        if (callback != null)
        {
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.onFinish(taskId, error, detailMsg);
                    }
                });
            }
            else
            {
                callback.onFinish(taskId, error, detailMsg);
            }
        }
    }

    /**
     * Follows the same delivery rules as notifyFinish.
     */
    protected void notifyProgress(final long taskId, final float progress)
    {
        final PassthroughConvertorCallback callback = m_callback.get();
        final Handler handler = mCallbackHandler.get();
        if (callback != null)
        {
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        callback.onProgress(taskId, progress);
                    }
                });
            }
            else
            {
                callback.onProgress(taskId, progress);
            }
        }
    }
}
