/*
 * Lifecycle states a decoder reports through state() and listener callbacks.
 */
package dev.velrivo.client.media.decoder;

public enum DecoderState {
    CLOSED,
    OPENING,
    BUFFERING,
    PLAYING,
    PAUSED,
    SEEKING,
    ENDED,
    ERROR,
    STOPPED
}
