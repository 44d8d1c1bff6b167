/*
 * Holds four nanosecond thresholds for audio/video drift, checked in the constructor, with
 * fromDurations and defaults as Duration-based builders.
 */
package dev.velrivo.client.media.sync;

import java.time.Duration;

public record AvSyncConfig(
        long excellentNanos,
        long acceptableNanos,
        long dropOrHoldNanos,
        long resyncNanos
) {
    /**
     * The thresholds must rise from excellent to resync; the defaults of 20, 50, 120 and 1500 ms
     * pass, while an excellent value of 60 ms above an acceptable 50 ms throws.
     */
    public AvSyncConfig {
        if (excellentNanos < 0L
                || excellentNanos > acceptableNanos
                || acceptableNanos > dropOrHoldNanos
                || dropOrHoldNanos > resyncNanos) {
            throw new IllegalArgumentException("A/V sync thresholds must be ordered and non-negative");
        }
    }

    public static AvSyncConfig defaults() {
        return fromDurations(
                Duration.ofMillis(20L),
                Duration.ofMillis(50L),
                Duration.ofMillis(120L),
                Duration.ofMillis(1_500L)
        );
    }

    public static AvSyncConfig fromDurations(
            Duration excellent,
            Duration acceptable,
            Duration dropOrHold,
            Duration resync
    ) {
        // Duration.toNanos throws ArithmeticException for a duration too large for a long.
        return new AvSyncConfig(
                excellent.toNanos(),
                acceptable.toNanos(),
                dropOrHold.toNanos(),
                resync.toNanos()
        );
    }
}
