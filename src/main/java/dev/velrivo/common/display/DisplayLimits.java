/*
 * Upper bounds for display size, distances, offset, volume and playlist length, checked when the
 * record is built.
 */
package dev.velrivo.common.display;

public record DisplayLimits(float maximumWidth, float maximumHeight, float maximumRenderDistance,
                            float maximumAudioDistance, float maximumDisplayOffset, float maximumVolume,
                            int maximumPlaylistEntries) {
    public DisplayLimits {
        // Sizes and distances must be above zero, offset and volume may be zero, and the playlist
        // needs at least one entry.
        if (maximumWidth <= 0F
                || maximumHeight <= 0F
                || maximumRenderDistance <= 0F
                || maximumAudioDistance <= 0F
                || maximumDisplayOffset < 0F
                || maximumVolume < 0F
                || maximumPlaylistEntries < 1) {
            throw new IllegalArgumentException("Display limits must be positive");
        }
    }

    public static DisplayLimits safeDefaults() {
        return new DisplayLimits(32F, 32F, 512F, 512F, 64F, 1F, 100);
    }
}
