package dev.velrivo.common.sync;

/**
 * Pure timing rules for how media wraps at the ends of its timeline.
 *
 * <h3>Non-loop playback needs one extra rule</h3>
 * <p>Once a non-looping timeline has reached or passed its known duration, the landing position is held
 * {@link #END_LANDING_MARGIN_MS} before the end rather than at the end itself.
 *
 * <h3>Sync error across the loop boundary</h3>
 * <p>On a loop, the seam where the end wraps back to the start is effectively adjacent on both sides, so the
 * circular (modulo) difference between two positions is the measure of how far apart they really are
 * — never a raw difference that would count "0s" and "99s" on a 100-second loop as a 99-second gap.
 */
public final class LoopTimeline {
    /**
     * How far before the known duration a finished non-loop timeline lands.
     */
    public static final long END_LANDING_MARGIN_MS = 300L;

    private LoopTimeline() {
    }

    /**
     * A zero or negative duration counts as unknown, which also keeps floorMod from ever receiving
     * a zero divisor.
     */
    private static boolean known(final long durationMs) {
        return durationMs > 0L;
    }

    /**
     * The position a timeline at {@code serverMs} maps to: wrapped onto the loop when looping, or held at the
     * end when not. Without a known duration the (non-negative) input is returned unchanged.
     *
     * @param serverMs timeline position in milliseconds
     * @param durationMs known duration, or 0 when unknown
     * @param looping whether this timeline loops
     */
    public static long targetMs(final long serverMs, final long durationMs, final boolean looping) {
        // Negative positions are clamped before wrapping, so -500 on a 100000 ms loop yields 0,
        // not 99500.
        var server = Math.max(0L, serverMs);
        if (!known(durationMs)) {
            return server;
        }
        // Looping wraps with a non-negative remainder (250000 on a 100000 loop gives 50000);
        // otherwise the position is capped at the duration.
        return looping ? Math.floorMod(server, durationMs) : Math.min(server, durationMs);
    }

    /**
     * Whether a non-looping timeline has completed (position at or beyond a known duration). A looping
     * timeline never reports a "finished" state — it always wraps.
     */
    public static boolean pastEnd(final long serverMs, final long durationMs, final boolean looping) {
        // The raw position is compared, so any negative position is never past the end.
        return known(durationMs) && !looping && serverMs >= durationMs;
    }

    /**
     * Where playback should actually be headed right now — {@link #targetMs} except that a finished non-loop
     * timeline lands {@link #END_LANDING_MARGIN_MS} before the raw end instead of at it (see class docs).
     */
    public static long landingMs(final long serverMs, final long durationMs, final boolean looping) {
        var target = targetMs(serverMs, durationMs, looping);
        // Only a non-loop target capped at the duration lands early: duration 1000 gives 700, and
        // duration 200 gives 0, never negative.
        if (known(durationMs) && !looping && target >= durationMs) {
            return Math.max(0L, durationMs - END_LANDING_MARGIN_MS);
        }
        return target;
    }

    /**
     * The circular distance between two timeline positions: across the loop seam, positions that are close
     * to each other only in wrap-around terms (e.g. 0s and 99s on a 100s loop, {@code durationMs}=100s) are
     * only as far apart as the seam itself—1 second—never the naive 99 seconds a raw difference would read.
     * Without looping (or without a known duration) this is just the ordinary absolute difference.
     */
    public static long distanceMs(
            final long localMs,
            final long targetMs,
            final long durationMs,
            final boolean looping
    ) {
        var direct = Math.abs(localMs - targetMs);
        if (looping && known(durationMs)) {
            // Both positions are reduced onto the loop first, so negative or multi-lap values
            // compare correctly; the shorter way round the seam wins.
            var wrapped = Math.abs(Math.floorMod(localMs, durationMs) - Math.floorMod(targetMs, durationMs));
            return Math.min(wrapped, durationMs - wrapped);
        }

        return direct;
    }
}
