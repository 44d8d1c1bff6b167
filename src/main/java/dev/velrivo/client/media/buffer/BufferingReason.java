/*
 * Lists why playback is waiting; NONE is what MediaDecoder.bufferingReason returns by default.
 */
package dev.velrivo.client.media.buffer;

/** Reasons why playback is currently buffering. */
public enum BufferingReason {
    NONE,
    INITIAL_BUFFERING,
    NETWORK_STARVATION,
    VIDEO_DECODER_STARVATION,
    AUDIO_DECODER_STARVATION,
    VIDEO_QUEUE_EMPTY,
    AUDIO_QUEUE_EMPTY,
    STREAM_EXPIRED,
    FFMPEG_STALLED,
    SEEKING,
    QUALITY_SWITCH,
    RECOVERY
}
