/*
 * Three repeat settings for a playlist; no behaviour is attached here.
 */
package dev.velrivo.common.playlist;

public enum PlaylistLoopMode {
    NONE,
    CURRENT,
    PLAYLIST
}
