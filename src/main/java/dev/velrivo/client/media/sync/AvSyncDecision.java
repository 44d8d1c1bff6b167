/*
 * Possible results of the sync check for one queued video frame.
 */
package dev.velrivo.client.media.sync;

public enum AvSyncDecision {
    DISPLAY,
    HOLD,
    DROP,
    RESYNC
}
