/*
 * Preallocates a fixed set of equal-sized PCM byte arrays and hands them out through a bounded
 * queue, so callers borrow one with a timeout and return it when done.
 */
package dev.velrivo.client.audio;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Fixed-size pool of PCM byte buffers. */
public final class AudioBufferPool {
    private final ArrayBlockingQueue<byte[]> buffers;

    public AudioBufferPool(final int bufferBytes, final int bufferCount) {
        if (bufferBytes < 256 || bufferCount < 4 || bufferCount > 128) throw new IllegalArgumentException("Invalid audio pool sizing");
        this.buffers = new ArrayBlockingQueue<>(bufferCount);
        for (int index = 0; index < bufferCount; index++) buffers.add(new byte[bufferBytes]);
    }

    /**
     * Returns null if no buffer is returned within the timeout.
     */
    public byte[] acquire(final long timeout, final TimeUnit unit) throws InterruptedException { return buffers.poll(timeout, unit); }

    public void release(final byte[] buffer) {
        // The queue's capacity equals the number of buffers created, so offer fails only when
        // every slot is already filled.
        if (!buffers.offer(buffer)) throw new IllegalStateException("Audio buffer returned more than once");
    }
}
