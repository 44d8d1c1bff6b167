/*
 * One caller's handle on a shared player; closing it runs the manager's release callback, and
 * primaryAcquisition reports whether this acquire created the player.
 */
package dev.velrivo.client.media;

import java.util.concurrent.atomic.AtomicBoolean;

public final class SharedMediaSession implements AutoCloseable {
    private final DefaultMediaPlayer player;
    private final Runnable release;
    private final boolean primaryAcquisition;
    private final AtomicBoolean closed = new AtomicBoolean();

    SharedMediaSession(DefaultMediaPlayer player, Runnable release, boolean primaryAcquisition) {
        this.player = player;
        this.release = release;
        this.primaryAcquisition = primaryAcquisition;
    }

    public DefaultMediaPlayer player() {
        return player;
    }

    public boolean primaryAcquisition() {
        return primaryAcquisition;
    }

    @Override
    public void close() {
        // The compare-and-set makes repeated close calls harmless, so one handle never decrements
        // the shared count twice.
        if (closed.compareAndSet(false, true)) {
            release.run();
        }
    }
}
