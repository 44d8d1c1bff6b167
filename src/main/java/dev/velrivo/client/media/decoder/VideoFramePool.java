/*
 * Preallocates a bounded set of direct buffers, each sized for one frame. It hands them out with a
 * timed wait and takes them back cleared. When all buffers are lent out, acquire waits up to its
 * timeout and then returns null.
 */
package dev.velrivo.client.media.decoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Fixed-size pool of direct frame buffers, four bytes per pixel. */
public final class VideoFramePool {
    private final ArrayBlockingQueue<ByteBuffer> buffers;
    private final int frameBytes;

    public VideoFramePool(int width, int height, int bufferCount) {
        // For example, 1920 x 1080 gives 8,294,400 bytes. Sizes above Integer.MAX_VALUE are
        // refused because a ByteBuffer is int-indexed.
        long bytes = Math.multiplyExact(Math.multiplyExact((long) width, height), 4L);
        if (bytes > Integer.MAX_VALUE || bufferCount < 2 || bufferCount > 8) {
            throw new IllegalArgumentException("Invalid frame pool dimensions");
        }

        this.frameBytes = (int) bytes;
        this.buffers = new ArrayBlockingQueue<>(bufferCount);
        for (int index = 0; index < bufferCount; index++) {
            buffers.add(ByteBuffer.allocateDirect(frameBytes).order(ByteOrder.nativeOrder()));
        }
    }

    public ByteBuffer acquire(long timeout, TimeUnit unit) throws InterruptedException {
        ByteBuffer buffer = buffers.poll(timeout, unit);
        if (buffer != null) {
            buffer.clear();
        }
        return buffer;
    }

    public void release(ByteBuffer buffer) {
        buffer.clear();
        // The queue has exactly bufferCount slots, so offering a buffer while all of them are
        // already back fails.
        if (!buffers.offer(buffer)) {
            throw new IllegalStateException("Frame buffer returned more than once");
        }
    }

    public int frameBytes() {
        return frameBytes;
    }

    public int availableBuffers() {
        return buffers.size();
    }
}
