/*
 * Turns a screen's width in blocks and a requested quality into a resolution ceiling and a
 * frame-rate limit, all through static functions. effective narrows automatic requests by screen
 * size, settled reuses a session's existing quality while its inputs match, and frameRateLimit
 * caps automatic players when others run.
 */
package dev.velrivo.client.media;

import dev.velrivo.api.MediaSource;
import dev.velrivo.common.display.MediaQuality;

import java.util.UUID;

/** Automatic quality ceilings for physical Minecraft screen sizes. */
public final class QualityBudget {
    public static final float SMALL_FRAME_BLOCKS = 2.0F;
    public static final float MEDIUM_FRAME_BLOCKS = 4.0F;
    public static final int SHARED_FRAME_RATE = 30;

    private QualityBudget() {
    }

    public static MediaQuality forWidth(float widthBlocks) {
        // Bounds are inclusive: 2.0 blocks gives P480, 2.5 and 4.0 give P720, 4.1 gives P1080.
        if (widthBlocks <= SMALL_FRAME_BLOCKS) {
            return MediaQuality.P480;
        }
        if (widthBlocks <= MEDIUM_FRAME_BLOCKS) {
            return MediaQuality.P720;
        }
        return MediaQuality.P1080;
    }

    /** Automatic decisions use the physical frame size; explicit choices still respect client capability. */
    public static MediaQuality effective(
        MediaQuality requested, MediaQuality clientMaximum, float widthBlocks) {
        var base = MediaQuality.effective(requested, clientMaximum);
        // For automatic requests the result is the lower maximumHeight of the client-allowed
        // quality and the width-derived one.
        if (requested == null || requested == MediaQuality.AUTO) {
            return MediaQuality.atMost(Math.min(base.maximumHeight(), forWidth(widthBlocks).maximumHeight()));
        }
        return base;
    }

    public static MediaQuality settled(
        MediaSessionKey existing,
        MediaQuality existingCeiling,
        MediaSource source,
        UUID group,
        MediaQuality requested,
        MediaQuality clientMaximum,
        float widthBlocks
    ) {
        // Width is not compared, so resizing a screen keeps the earlier quality while source,
        // group, request and client ceiling stay the same.
        if (existing != null
            && existing.source().equals(source)
            && existing.playbackGroup().equals(group)
            && existing.requestedQuality() == requested
            && existingCeiling == clientMaximum
        ) {
            return existing.effectiveQuality();
        }
        return effective(requested, clientMaximum, widthBlocks);
    }

    /** Automatic selection shares decode capacity between players; explicit selection keeps the configured maximum. */
    public static int frameRateLimit(
        MediaQuality requested, int configuredMaximum, int otherActiveSessions) {
        boolean automatic = requested == null || requested == MediaQuality.AUTO;
        // Example: AUTO with configured 60 and one other session gives 30; explicit P1080 keeps
        // 60.
        if (!automatic || otherActiveSessions <= 0) {
            return configuredMaximum;
        }
        return Math.min(configuredMaximum, SHARED_FRAME_RATE);
    }
}
