/*
 * Buffers decoded video frames in a bounded queue and releases them for display according to
 * AvSyncController decisions. Frames enter through offer, which evicts the oldest frame when full,
 * or enqueueBlocking, which waits while the caller allows. pollForPresentation drops, holds or
 * returns the head frame and counts dropped, held and underflow events. emptyLatched is set by an
 * empty poll and cleared by each successful enqueue, so one empty period counts as one underflow.
 */
package dev.velrivo.client.media.sync;

import dev.velrivo.client.media.decoder.DecodedVideoFrame;

import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BooleanSupplier;

public final class VideoScheduler implements AutoCloseable {
    private final ArrayBlockingQueue<DecodedVideoFrame> queue;
    private final AvSyncController syncController;
    private final LongAdder droppedFrames = new LongAdder();
    private final LongAdder heldFrames = new LongAdder();
    private final LongAdder underflows = new LongAdder();

    private volatile long lastVideoPtsNanos = -1L;
    /**
     * True once an underflow has been counted for the current empty period.
     */
    private volatile boolean emptyLatched;

    public VideoScheduler(int capacity, AvSyncController syncController) {
        // Capacity must be 2 to 12 frames; any other value throws before the queue is built.
        if (capacity < 2 || capacity > 12) {
            throw new IllegalArgumentException("Video queue capacity must be between 2 and 12");
        }
        this.queue = new ArrayBlockingQueue<>(capacity);
        this.syncController = Objects.requireNonNull(syncController, "syncController");
    }

    public void offer(DecodedVideoFrame frame) {
        Objects.requireNonNull(frame, "frame");
        // When the queue is full, the oldest frame is closed and counted as dropped, which keeps
        // latency bounded by letting the newest frame in.
        while (!queue.offer(frame)) {
            DecodedVideoFrame stale = queue.poll();
            if (stale != null) {
                stale.close();
                droppedFrames.increment();
            }
        }
        emptyLatched = false;
    }

    public boolean enqueueBlocking(DecodedVideoFrame frame, BooleanSupplier keepWaiting) throws InterruptedException {
        Objects.requireNonNull(frame, "frame");
        Objects.requireNonNull(keepWaiting, "keepWaiting");
        while (keepWaiting.getAsBoolean()) {
            // Waits in 250 ms slices so that keepWaiting is checked again at least that often.
            if (queue.offer(frame, 250L, TimeUnit.MILLISECONDS)) {
                emptyLatched = false;
                return true;
            }
        }
        // A frame that was never queued is closed here, so the caller must not close or reuse it
        // after a false result.
        frame.close();
        return false;
    }

    public DecodedVideoFrame pollForPresentation(long masterClockNanos) {
        while (true) {
            DecodedVideoFrame candidate = queue.peek();
            if (candidate == null) {
                // Count one underflow per empty period, and only after playback has started.
                if (lastVideoPtsNanos >= 0L && !emptyLatched) {
                    emptyLatched = true;
                    underflows.increment();
                }
                return null;
            }

            AvSyncDecision decision = syncController.decide(candidate.presentationNanos(), masterClockNanos);
            // A held frame stays at the head of the queue and is checked again on the next poll
            // with a newer clock.
            if (decision == AvSyncDecision.HOLD) {
                heldFrames.increment();
                return null;
            }

            // Dropped and resynced frames are removed and closed, and the loop moves on to the
            // next frame in the same call.
            queue.poll();
            if (decision == AvSyncDecision.DROP) {
                droppedFrames.increment();
                candidate.close();
                continue;
            }
            if (decision == AvSyncDecision.RESYNC) {
                droppedFrames.increment();
                candidate.close();
                continue;
            }

            // The returned frame has left the queue, so clear and close no longer close it and the
            // caller owns it.
            lastVideoPtsNanos = candidate.presentationNanos();
            return candidate;
        }
    }

    public void clear() {
        DecodedVideoFrame frame;
        // Closes every queued frame, but leaves the counters and lastVideoPtsNanos unchanged.
        while ((frame = queue.poll()) != null) {
            frame.close();
        }
    }

    public boolean consumeResyncRequest() {
        return false;
    }

    public int depth() {
        return queue.size();
    }

    public long droppedFrames() {
        return droppedFrames.sum();
    }

    public long heldFrames() {
        return heldFrames.sum();
    }

    public long underflowCount() {
        return underflows.sum();
    }

    public long bufferedNanos(double framesPerSecond) {
        // Converts queue depth to time; for example, 6 frames at 30 fps gives 200,000,000 ns, and
        // a rate of zero or less gives 0.
        return framesPerSecond > 0.0D
                ? Math.round((queue.size() * 1_000_000_000.0D) / framesPerSecond)
                : 0L;
    }

    /**
     * Stays -1 until the first frame is returned, which is also what keeps underflows from being
     * counted before playback starts.
     */
    public long lastVideoPtsNanos() {
        return lastVideoPtsNanos;
    }

    @Override
    public void close() {
        clear();
    }
}
