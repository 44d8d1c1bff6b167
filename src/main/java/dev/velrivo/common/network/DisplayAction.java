/*
 * Every control command a client can send for a display, covering playback, volume, playlist,
 * layout and shader settings. DisplayActionPacket writes it with writeEnum, which sends the
 * ordinal, so reordering these constants changes what each number means on the wire.
 */
package dev.velrivo.common.network;

public enum DisplayAction {
    PLAY,
    PAUSE,
    STOP,
    SEEK_MS,
    SET_URL,
    TOGGLE_MUTE,
    SET_VOLUME,
    PREVIOUS,
    NEXT,
    SET_DIMENSIONS,
    SET_AUDIO_DISTANCES,
    SET_RENDER_DISTANCE,
    SET_OPACITY,
    SET_BRIGHTNESS,
    SET_ASPECT_MODE,
    SET_REDSTONE_BEHAVIOR,
    ADD_PLAYLIST_ENTRY,
    REMOVE_PLAYLIST_ENTRY,
    MOVE_PLAYLIST_ENTRY,
    SET_PLAYLIST_LOOP,
    SET_AUTO_NEXT,
    SET_RATIO_LOCKED,
    SET_ROTATION,
    SET_OFFSETS,
    SET_FLIP_HORIZONTAL,
    SET_FLIP_VERTICAL,
    SET_CROP,
    SET_MODEL_VISIBLE,
    SET_SHADER_MODE,
    SET_AUTOPLAY
}
