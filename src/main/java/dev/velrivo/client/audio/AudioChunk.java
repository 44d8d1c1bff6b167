/*
 * Wraps a PCM array with its valid byte count, presentation time and a release callback. Closing
 * runs the callback on the first call only, so several holders may close the same chunk without
 * releasing its buffer twice.
 */
package dev.velrivo.client.audio;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/** One PCM chunk; closing it runs its releaser exactly once. */
public final class AudioChunk implements AutoCloseable {
    private final byte[] data;
    private final int length;
    private final long presentationNanos;
    private final Runnable releaser;
    private final AtomicBoolean released = new AtomicBoolean();

    public AudioChunk(final byte[] data, final int length, final long presentationNanos, final Runnable releaser) {
        this.data = Objects.requireNonNull(data, "data");
        // Length counts bytes from index 0 and must fit in data; zero length and negative times
        // are rejected.
        if (length <= 0 || length > data.length || presentationNanos < 0L) throw new IllegalArgumentException("Invalid audio chunk");
        this.length = length;
        this.presentationNanos = presentationNanos;
        this.releaser = Objects.requireNonNull(releaser, "releaser");
    }

    public byte[] data() { return data; }
    public int length() { return length; }
    public long presentationNanos() { return presentationNanos; }

    @Override public void close() {
        if (released.compareAndSet(false, true)) releaser.run();
    }
}
