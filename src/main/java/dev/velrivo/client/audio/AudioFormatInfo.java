/*
 * Describes a PCM layout as plain values, rejecting non-positive rate, sample size or channel
 * count.
 */
package dev.velrivo.client.audio;

/** Immutable PCM format metadata independent of JavaSound classes. */
public record AudioFormatInfo(int sampleRate, int sampleSizeBits, int channels, boolean signed, boolean littleEndian) {
    public static final AudioFormatInfo PCM_S16LE_48K_STEREO =
        new AudioFormatInfo(48_000, 16, 2, true, true);

    public AudioFormatInfo {
        if (sampleRate <= 0 || sampleSizeBits <= 0 || channels <= 0) throw new IllegalArgumentException("Invalid PCM format");
    }

    /**
     * Rounds sample bits up to whole bytes, then multiplies by channels: 16-bit stereo gives 2 × 2
     * = 4 bytes; overflow throws.
     */
    public int frameSizeBytes() { return Math.multiplyExact((sampleSizeBits + 7) / 8, channels); }
}
