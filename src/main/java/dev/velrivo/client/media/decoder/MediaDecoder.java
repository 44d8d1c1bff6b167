package dev.velrivo.client.media.decoder;

import dev.velrivo.api.ResolvedMedia;
import dev.velrivo.client.media.buffer.BufferingReason;
import dev.velrivo.client.media.stats.MediaPlaybackStats;

import java.time.Duration;

/** Decoder contract used by media playback. */
public interface MediaDecoder extends AutoCloseable {
    void open(ResolvedMedia media);

    void start();

    void pause();

    void resume();

    void seek(Duration position);

    void stop();

    DecoderState state();

    DecodedVideoFrame pollVideoFrame();

    /** Returns whether a resync was requested, clearing the request. */
    boolean consumeResyncRequest();

    void setVolume(float volume);

    MediaPlaybackStats.Snapshot statistics();

    /** Returns the current reason for buffering. */
    default BufferingReason bufferingReason() {
        // A decoder that does not override this always reports NONE.
        return BufferingReason.NONE;
    }

    /** Whether this decoder ignores the media timeline. */
    default boolean ignoresTimeline() {
        return false;
    }

    /**
     * Does nothing unless overridden.
     */
    default void recordTextureUpload(long durationNanos) {
    }

    /**
     * Redeclared without a throws clause, so callers need not handle checked exceptions from
     * close.
     */
    @Override
    void close();
}
