/*
 * States a managed tool moves through, from not yet checked through downloading and installing to
 * ready or failed.
 */
package dev.velrivo.client.media.bootstrap;

public enum ToolState {
    NOT_CHECKED,
    CHECKING,
    MISSING,
    DOWNLOADING,
    VERIFYING,
    INSTALLING,
    READY,
    UPDATING,
    FAILED
}
