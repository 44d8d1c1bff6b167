package dev.velrivo.client.render;

public final class WorldTextLayout {
    /**
     * Maximum blocks per GUI pixel. A 256-pixel-wide plate therefore never exceeds about 1.54 m,
     * even when giving it the entire media face.
     */
    public static final float MAXIMUM_BLOCKS_PER_FONT_PIXEL = 0.006F;

    private WorldTextLayout() {
    }

    /**
     * Returns blocks per font pixel so the text fits 82% of the surface width and 42% of its
     * height per line, capped at 0.006. A 2x1 surface with 200 px text yields 0.0082, which is
     * capped to 0.006.
     */
    public static float scale(
        float surfaceWidthBlocks,
        float surfaceHeightBlocks,
        int textWidthPixels,
        int lineHeightPixels
    ) {
        if (!Float.isFinite(surfaceWidthBlocks)
            || !Float.isFinite(surfaceHeightBlocks)
            || surfaceWidthBlocks <= 0.0F
            || surfaceHeightBlocks <= 0.0F
        ) {
            return 0.0F;
        }

        float maximumWidth = surfaceWidthBlocks * 0.82F;
        float maximumHeight = surfaceHeightBlocks * 0.42F;
        // Empty text or zero line height divides by 1 instead of 0.
        float widthScale = maximumWidth / Math.max(1, textWidthPixels);
        float heightScale = maximumHeight / Math.max(1, lineHeightPixels);
        return Math.max(0.0F, Math.min(
            MAXIMUM_BLOCKS_PER_FONT_PIXEL,
            Math.min(widthScale, heightScale)
        ));
    }
}
