package dev.velrivo.common.time;

import java.time.Duration;

/** Shared bounds for media time. */
public final class MediaTimingLimits {
    /** Upper bound for media positions: one year in milliseconds. */
    public static final long MAXIMUM_POSITION_MS = Duration.ofDays(365).toMillis();

    /**
     * Constants only; the one-year cap is 31,536,000,000 ms, far below Long.MAX_VALUE.
     */
    private MediaTimingLimits() {
    }
}
