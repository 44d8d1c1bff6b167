package dev.velrivo.client.media.time;

/** Monotonic nanosecond source used by the playback clock. */
@FunctionalInterface
public interface NanoTimeSource {
    long nanoTime();

    /**
     * Backed by System.nanoTime; only differences between readings carry meaning.
     */
    static NanoTimeSource system() {
        return System::nanoTime;
    }
}
