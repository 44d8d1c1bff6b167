/*
 * Immutable key that pairs a media source with a playback group and its requested and effective
 * qualities; record equality compares all four.
 */
package dev.velrivo.client.media;

import dev.velrivo.api.MediaSource;
import dev.velrivo.common.display.MediaQuality;

import java.util.Objects;
import java.util.UUID;

public record MediaSessionKey(
        MediaSource source,
        UUID playbackGroup,
        MediaQuality requestedQuality,
        MediaQuality effectiveQuality
) {

    /**
     * Rejects null for every component, so equality and hashing never see null.
     */
    public MediaSessionKey {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(playbackGroup, "playbackGroup");
        Objects.requireNonNull(requestedQuality, "requestedQuality");
        Objects.requireNonNull(effectiveQuality, "effectiveQuality");
    }

}
