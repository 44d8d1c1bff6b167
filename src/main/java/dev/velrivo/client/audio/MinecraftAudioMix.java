/*
 * Folds a display's volume, the client media volume and the game's master and ambient volumes into
 * one linear gain, with pause, non-finite and over-range products all mapped into [0,1]; the class
 * holds no state.
 */
package dev.velrivo.client.audio;

/** Pure mix of a display's volume with the client and game volume settings. */
public final class MinecraftAudioMix {
    private MinecraftAudioMix() {}

    /** Returns linear gain in [0,1]; 0 while the game is paused. */
    public static float effectiveGain(
        final float displayedVolume,
        final float masterMediaVolume,
        final float minecraftMasterVolume,
        final float minecraftAmbientVolume,
        final boolean gamePaused
    ) {
        if (gamePaused) return 0.0F;
        // Example: display 0.8, media 0.5, master 1.0, ambient 0.5 gives 0.2.
        final double gain = (double) displayedVolume * masterMediaVolume * minecraftMasterVolume
            * minecraftAmbientVolume;
        // NaN and infinities give silence rather than reaching setVolume, which rejects them.
        if (!Double.isFinite(gain)) return 0.0F;
        // A display above 100% (up to 2.0) is clamped back into [0,1].
        return (float) Math.max(0.0, Math.min(1.0, gain));
    }
}
