/*
 * An event that carries a media display block entity and which change happened to it: loaded,
 * state updated or unloaded. Both values are required when the event is built and cannot be
 * replaced afterwards, so handlers always get a non-null display and change.
 */
package dev.velrivo.common.event;

import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;

import java.util.Objects;

import net.neoforged.bus.api.Event;

public final class MediaDisplayStateEvent extends Event {
    private final MediaDisplayBlockEntity display;
    private final Change change;

    public MediaDisplayStateEvent(final MediaDisplayBlockEntity display, final Change change) {
        this.display = Objects.requireNonNull(display, "display");
        this.change = Objects.requireNonNull(change, "change");
    }

    public MediaDisplayBlockEntity display() {
        return display;
    }

    public Change change() {
        return change;
    }

    public enum Change {
        LOADED,
        STATE_UPDATED,
        UNLOADED
    }
}
