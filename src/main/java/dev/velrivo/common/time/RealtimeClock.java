package dev.velrivo.common.time;

/**
 * An epoch-millisecond clock for a running JVM.
 *
 * <p>The wall-clock time is captured once when the class loads; later readings add the elapsed
 * {@link System#nanoTime()} to that anchor, so the clock never runs backwards. Readings saturate at
 * {@link Long#MAX_VALUE}.
 */
public final class RealtimeClock {
    private static final long EPOCH_ANCHOR_MS = System.currentTimeMillis();
    private static final long NANO_ANCHOR = System.nanoTime();

    private RealtimeClock() {
    }

    public static long nowMillis() {
        // Elapsed time is taken by subtracting nanoTime readings, and any negative result counts
        // as zero.
        var elapsedNanos = Math.max(0, System.nanoTime() - NANO_ANCHOR);
        var elapsedMillis = elapsedNanos / 1_000_000L;
        // Saturates instead of overflowing when the anchor plus elapsed exceeds Long.MAX_VALUE.
        return elapsedMillis > Long.MAX_VALUE - EPOCH_ANCHOR_MS ? Long.MAX_VALUE : EPOCH_ANCHOR_MS + elapsedMillis;
    }
}
