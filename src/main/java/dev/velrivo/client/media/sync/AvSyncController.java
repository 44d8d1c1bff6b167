package dev.velrivo.client.media.sync;

import java.util.Objects;

public final class AvSyncController {
    private final AvSyncConfig config;

    public AvSyncController(AvSyncConfig config) {
        this.config = Objects.requireNonNull(config, "config");
    }

    /**
     * The delta is the video time minus the master clock, so a negative value means the frame is
     * late. With the defaults, a frame 200 ms late is dropped, 2 s late or early gives RESYNC, and
     * 60 ms early gives HOLD.
     */
    public AvSyncDecision decide(long videoPtsNanos, long masterClockNanos) {
        long delta = difference(videoPtsNanos, masterClockNanos);

        if (safeAbs(delta) > config.resyncNanos()) {
            return AvSyncDecision.RESYNC;
        }
        if (delta < -config.dropOrHoldNanos()) {
            return AvSyncDecision.DROP;
        }
        if (delta > config.acceptableNanos()) {
            return AvSyncDecision.HOLD;
        }
        return AvSyncDecision.DISPLAY;
    }

    public long driftNanos(long videoPtsNanos, long masterClockNanos) {
        return difference(videoPtsNanos, masterClockNanos);
    }

    public AvSyncConfig config() {
        return config;
    }

    // Saturates at the long range instead of overflowing.
    private static long difference(long value, long reference) {
        try {
            return Math.subtractExact(value, reference);
        } catch (ArithmeticException overflow) {
            return value < reference ? Long.MIN_VALUE : Long.MAX_VALUE;
        }
    }

    /**
     * Math.abs(Long.MIN_VALUE) stays negative, so that value is mapped to Long.MAX_VALUE instead.
     */
    private static long safeAbs(long value) {
        return value == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(value);
    }
}
