/*
 * Snapshot of shared playback: a position anchored at a server timestamp, extrapolated forward
 * while playing. Each transition below returns a new state with the revision bumped, and the
 * constructor clamps every value.
 */
package dev.velrivo.common.sync;

import dev.velrivo.common.time.MediaTimingLimits;

public record PlaybackSyncState(
        boolean playing,
        long mediaPositionMs,
        long serverTimestampMs,
        long revision
) {
    public PlaybackSyncState {
        // Position is clamped into 0..one year, and a negative revision becomes 0.
        mediaPositionMs = Math.max(0, Math.min(MediaTimingLimits.MAXIMUM_POSITION_MS, mediaPositionMs));
        revision = Math.max(0, revision);
    }

    public long positionAt(final long currentEpochMs) {
        if (!playing) {
            return mediaPositionMs;
        }

        var elapsed = 0L;
        try {
            // A clock reading earlier than the timestamp counts as no elapsed time. Example:
            // position 5000, timestamp 1000, now 3500 gives 7500.
            elapsed = Math.max(0, Math.subtractExact(currentEpochMs, serverTimestampMs));
        } catch (final ArithmeticException overflow) {
            // The difference does not fit in a long; saturate towards the side the current time lies on.
            elapsed = currentEpochMs >= serverTimestampMs ? Long.MAX_VALUE : 0;
        }
        // Guards the sum below against long overflow before clamping.
        if (elapsed > Long.MAX_VALUE - mediaPositionMs) {
            return MediaTimingLimits.MAXIMUM_POSITION_MS;
        }

        return Math.min(MediaTimingLimits.MAXIMUM_POSITION_MS, mediaPositionMs + elapsed);
    }

    public PlaybackSyncState play(final long nowEpochMs) {
        if (playing) {
            // Already playing keeps the same instance, so the timestamp and revision stay
            // unchanged.
            return this;
        }
        return new PlaybackSyncState(true, mediaPositionMs, nowEpochMs, revision + 1);
    }

    public PlaybackSyncState pause(final long nowEpochMs) {
        // Freezes the extrapolated position at the moment of pausing.
        return new PlaybackSyncState(false, positionAt(nowEpochMs), nowEpochMs, revision + 1);
    }

    public PlaybackSyncState seek(final long positionMs, final long nowEpochMs) {
        return new PlaybackSyncState(playing, Math.max(0, positionMs), nowEpochMs, revision + 1);
    }

    public PlaybackSyncState stop(final long nowEpochMs) {
        return new PlaybackSyncState(false, 0, nowEpochMs, revision + 1);
    }
}
