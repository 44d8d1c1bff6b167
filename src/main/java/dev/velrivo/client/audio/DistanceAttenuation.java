/*
 * Maps a distance between a minimum and maximum to a gain in [0,1] along one of three curves,
 * validating the distances first.
 */
package dev.velrivo.client.audio;

import dev.velrivo.common.audio.AttenuationCurve;

/** Pure, allocation-free distance gain calculation. */
public final class DistanceAttenuation {
    private DistanceAttenuation() {}

    /** Returns linear gain in [0,1]. */
    public static float gain(
        final double distance,
        final double minimumDistance,
        final double maximumDistance,
        final AttenuationCurve curve
    ) {
        if (!Double.isFinite(distance) || !Double.isFinite(minimumDistance)
            || !Double.isFinite(maximumDistance) || minimumDistance < 0.0
            || maximumDistance <= minimumDistance) {
            throw new IllegalArgumentException("Invalid audio attenuation distances");
        }
        // At or inside the minimum gives full gain; at or beyond the maximum gives silence.
        if (distance <= minimumDistance) return 1.0F;
        if (distance >= maximumDistance) return 0.0F;
        // Rescales distance to 0..1; e.g. min 1, max 11, distance 6 gives 0.5, so LINEAR yields
        // 0.5, INVERSE 0.5 / 2.5 = 0.2 and SMOOTHSTEP 1 − 0.25 × 2 = 0.5.
        final double normalized = (distance - minimumDistance) / (maximumDistance - minimumDistance);
        final double gain = switch (curve) {
            case LINEAR -> 1.0 - normalized;
            case INVERSE -> (1.0 - normalized) / (1.0 + (3.0 * normalized));
            case SMOOTHSTEP -> 1.0 - normalized * normalized * (3.0 - 2.0 * normalized);
        };
        return (float) Math.max(0.0, Math.min(1.0, gain));
    }
}
