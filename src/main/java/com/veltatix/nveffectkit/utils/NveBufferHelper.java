/*
 * Two static copies between Java byte arrays and NIO buffers, each producing a new, independent
 * array or buffer.
 */
package com.veltatix.nveffectkit.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Copies between byte arrays and the direct buffers the render core works with.
 */
public class NveBufferHelper {
    private NveBufferHelper() {
    }

    /**
     * Null gives null: texture input has no buffer data.
     */
    public static ByteBuffer byteToByteBuffer(byte[] data) {
        if (data == null) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(data.length).order(ByteOrder.nativeOrder());
        buffer.put(data);
        // put leaves the position at the end; resetting it to 0 lets readers see every byte.
        buffer.position(0);
        return buffer;
    }

    /**
     * Copies the remaining bytes; the buffer's own position is left where it was.
     */
    public static byte[] bufferToByte(ByteBuffer buffer) {
        // The duplicate shares content but has its own position, so a buffer at position 2 with
        // limit 10 yields 8 bytes and stays at 2; a null buffer throws here.
        ByteBuffer source = buffer.duplicate();
        byte[] data = new byte[source.remaining()];
        source.get(data);
        return data;
    }
}
