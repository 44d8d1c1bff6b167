/*
 * Holds buffering thresholds in nanoseconds and answers whether playback may start, must stall or
 * may resume for a given buffered duration. The audio and video presets are built from
 * milliseconds through fromMillis, and the compact constructor rejects any set whose thresholds
 * are out of order.
 */
package dev.velrivo.client.media.buffer;

import java.time.Duration;

/** Queue-depth watermarks and queue capacity for a media buffer. */
public record BufferPolicy(
        long lowWatermarkNanos,
        long resumeWatermarkNanos,
        long targetBufferNanos,
        long highWatermarkNanos,
        int queueCapacity) {
    public static final long AUDIO_CHUNK_NANOS = Duration.ofMillis(20).toNanos();
    /**
     * 75 chunks of AUDIO_CHUNK_NANOS (20 ms) make 1,500 ms, which equals this preset's high
     * watermark.
     */
    public static final BufferPolicy AUDIO = fromMillis(
            200,
            750,
            1_000,
            1_500,
            75
    );
    public static final BufferPolicy VIDEO = fromMillis(
            50,
            100,
            150,
            200,
            6
    );
    public static final long WATCHDOG_NANOS = Duration.ofSeconds(15).toNanos();

    public BufferPolicy {
        // Requires 0 <= low < resume <= target <= high and at least two queue slots, so stalling
        // and resuming always use different levels.
        if (lowWatermarkNanos < 0
                || lowWatermarkNanos >= resumeWatermarkNanos
                || resumeWatermarkNanos > targetBufferNanos
                || targetBufferNanos > highWatermarkNanos
                || queueCapacity < 2) {
            throw new IllegalArgumentException("Buffer watermarks must be ordered and bounded");
        }
    }

    public boolean initialReady(long bufferedNanos, boolean inputEnded) {
        return inputEnded || bufferedNanos >= targetBufferNanos;
    }

    public boolean belowLow(long bufferedNanos) {
        return bufferedNanos < lowWatermarkNanos;
    }

    /**
     * A stalled buffer restarts at the resume level, not at low: audio stalls below 200 ms and
     * waits for 750 ms. Ended input releases it at once.
     */
    public boolean resumeReady(long bufferedNanos, boolean inputEnded) {
        return inputEnded || bufferedNanos >= resumeWatermarkNanos;
    }

    private static BufferPolicy fromMillis(
            long low,
            long resume,
            long target,
            long high,
            int capacity
    ) {
        return new BufferPolicy(
                Duration.ofMillis(low).toNanos(),
                Duration.ofMillis(resume).toNanos(),
                Duration.ofMillis(target).toNanos(),
                Duration.ofMillis(high).toNanos(),
                capacity
        );
    }
}
