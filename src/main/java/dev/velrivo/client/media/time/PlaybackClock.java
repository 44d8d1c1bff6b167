package dev.velrivo.client.media.time;

import java.time.Duration;
import java.util.Objects;
import java.util.function.LongSupplier;

/**
 * Play/pause/seek/buffer state machine with nanosecond precision.
 *
 * <p>While running, position advances with a monotonic nanosecond source, or, when an
 * audio master is installed via {@link #useAudioMaster(LongSupplier)}, with the played
 * microseconds reported by that supplier.</p>
 */
public final class PlaybackClock {

    private final NanoTimeSource monotonicTime;

    /** Optional audio-master supplier returning played microseconds. */
    private LongSupplier audioMicroseconds;

    // Anchor: the media position (ns) at the start of the current monotonic interval.
    private long mediaAnchorNanos;
    // Optional audio anchor: audioMicroseconds at the time the interval started.
    private long audioAnchorMicros;
    // Monotonic time at the start of the current interval.
    private long monotonicAnchorNanos;

    // Frozen media position while paused, buffering, or before play.
    private long frozenPositionNanos;
    // Last reported position used to enforce monotonic non-decrease.
    private long lastReportedNanos;

    private boolean running;
    private boolean buffering;

    public PlaybackClock() {
        this(NanoTimeSource.system());
    }

    public PlaybackClock(NanoTimeSource monotonicTime) {
        this.monotonicTime = Objects.requireNonNull(monotonicTime, "monotonicTime");
        resetAnchors(0L);
    }

    // ---- control -----------------------------------------------------------

    public synchronized void startAt(Duration position) {
        long anchor = nonNegative(position);
        this.frozenPositionNanos = anchor;
        this.lastReportedNanos = anchor;
        resetAnchors(anchor);
        this.running = true;
        this.buffering = false;
    }

    public synchronized void pause() {
        if (!running) {
            return;
        }
        this.frozenPositionNanos = currentPositionNanos();
        this.running = false;
    }

    public synchronized void resume() {
        if (running) {
            return;
        }
        // Re-anchoring at the frozen position leaves time spent paused out of the elapsed count.
        resetAnchors(frozenPositionNanos);
        this.running = true;
    }

    public synchronized void seek(Duration position) {
        long target = nonNegative(position);
        this.frozenPositionNanos = target;
        // Resetting the last reported value is what allows a backward jump here.
        this.lastReportedNanos = target;
        // The running flag is left as is, so a paused clock stays paused at the target.
        resetAnchors(target);
    }

    public synchronized void beginBuffering() {
        if (buffering) {
            return;
        }
        this.frozenPositionNanos = currentPositionNanos();
        this.buffering = true;
    }

    public synchronized void endBuffering() {
        if (!buffering) {
            return;
        }
        this.buffering = false;
        // Re-anchoring drops the buffering stall, so playback continues from where it froze.
        resetAnchors(frozenPositionNanos);
    }

    // ---- audio master ------------------------------------------------------

    public synchronized void useAudioMaster(LongSupplier playedMicroseconds) {
        // Read the position before swapping sources, because the elapsed time must still come from
        // the old source; the new source is then anchored at the same spot, so playback does not
        // jump.
        long keep = currentPositionNanos();
        this.audioMicroseconds = Objects.requireNonNull(playedMicroseconds, "playedMicroseconds");
        this.frozenPositionNanos = keep;
        resetAnchors(keep);
    }

    public synchronized void clearAudioMaster() {
        // Same order as when installing a master: measure with the audio source, then switch back
        // to monotonic time from that position.
        long keep = currentPositionNanos();
        this.audioMicroseconds = null;
        this.frozenPositionNanos = keep;
        resetAnchors(keep);
    }

    // ---- reads -------------------------------------------------------------

    /** Current media position; does not decrease between seeks. */
    public synchronized Duration position() {
        return Duration.ofNanos(currentPositionNanos());
    }

    public synchronized long positionNanos() {
        return currentPositionNanos();
    }

    public synchronized boolean running() {
        return running;
    }

    // ---- internals ---------------------------------------------------------

    private long currentPositionNanos() {
        if (!running || buffering) {
            return frozenPositionNanos;
        }
        long elapsed;
        if (audioMicroseconds != null) {
            long playedNow = audioMicroseconds.getAsLong();
            // If the supplier reports less than at the anchor, elapsed time is clamped to zero and
            // the position holds.
            long deltaMicros = Math.max(0L, playedNow - audioAnchorMicros);
            // For example, 2,500 microseconds played since the anchor gives 2,500,000 ns elapsed.
            elapsed = deltaMicros * 1_000L;
        } else {
            elapsed = Math.max(0L, monotonicTime.nanoTime() - monotonicAnchorNanos);
        }
        long candidate = saturatingAdd(mediaAnchorNanos, elapsed);
        // Enforce monotonic non-decrease.
        if (candidate < lastReportedNanos) {
            candidate = lastReportedNanos;
        }
        // Reads update this field, which is why every read path is synchronized.
        lastReportedNanos = candidate;
        return candidate;
    }

    private void resetAnchors(long mediaAnchor) {
        this.mediaAnchorNanos = mediaAnchor;
        this.monotonicAnchorNanos = monotonicTime.nanoTime();
        this.audioAnchorMicros = audioMicroseconds == null ? 0L : audioMicroseconds.getAsLong();
    }

    private static long nonNegative(Duration position) {
        Objects.requireNonNull(position, "position");
        if (position.isNegative()) {
            throw new IllegalArgumentException("Playback position cannot be negative");
        }
        try {
            return position.toNanos();
        } catch (ArithmeticException overflow) {
            // Durations too long for a long nanosecond count are clamped to the maximum.
            return Long.MAX_VALUE;
        }
    }

    private static long saturatingAdd(long a, long b) {
        // Assumes a is non-negative; anchors come only from non-negative positions.
        if (b > Long.MAX_VALUE - a) {
            return Long.MAX_VALUE;
        }
        return a + b;
    }
}
