/*
 * Mirrors a texture region by swapping its coordinate bounds: a horizontal flip exchanges the u
 * ends and a vertical flip exchanges the v ends, each independently of the other.
 */
package dev.velrivo.common.display;

public final class MediaUvTransform {
    private MediaUvTransform() {
    }

    public static Bounds apply(
        final float uMin,
        final float uMax,
        final float vMin,
        final float vMax,
        final boolean flipHorizontal,
        final boolean flipVertical
    ) {
        float leftU = uMin;
        float rightU = uMax;
        float topV = vMin;
        float bottomV = vMax;
        if (flipHorizontal) {
            float old = leftU;
            leftU = rightU;
            rightU = old;
        }
        if (flipVertical) {
            float old = topV;
            topV = bottomV;
            bottomV = old;
        }
        // After a flip a min can exceed its max; for example, u 0..1 flipped horizontally gives
        // uMin 1 and uMax 0, which is what makes the image draw mirrored.
        return new Bounds(leftU, rightU, topV, bottomV);
    }

    public record Bounds(float uMin, float uMax, float vMin, float vMax) {
    }
}
