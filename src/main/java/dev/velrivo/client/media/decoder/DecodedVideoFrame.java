/*
 * Wraps one decoded frame's size, timestamp and pixels, and runs a release callback on the first
 * close only, so the pixel storage can be handed back.
 */
package dev.velrivo.client.media.decoder;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Decoded video frame. Its pixel buffer is handed back through the releaser the first time the
 * frame is closed.
 */
public final class DecodedVideoFrame implements AutoCloseable {
    private final int width;
    private final int height;
    private final long presentationNanos;
    private final ByteBuffer pixels;
    private final Runnable releaser;
    /**
     * Set by the first close; compareAndSet makes later or concurrent closes skip the releaser.
     */
    private final AtomicBoolean released = new AtomicBoolean();

    public DecodedVideoFrame(
            int width,
            int height,
            long presentationNanos,
            ByteBuffer pixels,
            Runnable releaser
    ) {
        if (width <= 0 || height <= 0 || presentationNanos < 0) {
            throw new IllegalArgumentException("Invalid video frame metadata");
        }

        this.width = width;
        this.height = height;
        this.presentationNanos = presentationNanos;
        // Keeps a read-only view, so holders cannot write into the caller's buffer through this
        // frame.
        this.pixels = Objects.requireNonNull(pixels, "pixels").asReadOnlyBuffer();
        this.releaser = Objects.requireNonNull(releaser, "releaser");
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public long presentationNanos() {
        return presentationNanos;
    }

    public ByteBuffer pixels() {
        // Returns a fresh view on each call, so one reader's position and limit changes do not
        // affect another reader.
        return pixels.asReadOnlyBuffer();
    }

    @Override
    public void close() {
        if (released.compareAndSet(false, true)) {
            releaser.run();
        }
    }
}
