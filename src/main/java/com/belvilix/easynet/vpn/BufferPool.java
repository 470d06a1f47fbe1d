/*
 * Reuses direct byte buffers across threads through a lock-free queue. acquire takes a pooled
 * buffer or allocates a new one of 32767 bytes. release resets position and limit without erasing
 * the contents, and clear drops every pooled buffer.
 */
package com.belvilix.easynet.vpn;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class BufferPool {

    private static ConcurrentLinkedQueue<ByteBuffer> pool = new ConcurrentLinkedQueue<>();

    public static ByteBuffer acquire() {
        ByteBuffer buffer = pool.poll();
        if (buffer == null) {
            buffer = ByteBuffer.allocateDirect(32767);
        }
        return buffer;
    }

    public static void release(ByteBuffer buffer) {
        ((Buffer) buffer).clear();
        pool.offer(buffer);
    }

    public static void clear() {
        pool.clear();
    }

}
