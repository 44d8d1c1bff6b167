/*
 * Turns playback state, buffering reason, media metadata and buffer statistics into a State. A
 * State holds a stage, whether its progress is determinate, and a fraction that is always capped
 * below 1. calculate gives fixed indeterminate stages for resolving, opening and seeking, and
 * computes buffered time against a buffer-policy requirement while buffering. delayed wraps a
 * State in a View that becomes visible only after the same display identity has stayed active for
 * the display delay. The first-active times live in one shared weak map guarded by its own
 * monitor.
 */
package dev.velrivo.client.render;

import dev.velrivo.api.MediaMetadata;
import dev.velrivo.api.PlaybackState;
import dev.velrivo.client.media.buffer.BufferPolicy;
import dev.velrivo.client.media.buffer.BufferingReason;
import dev.velrivo.client.media.stats.MediaPlaybackStats;

import java.time.Duration;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;

/**
 * Derives the loading stage and, where possible, a determinate progress value from the playback
 * state and buffer statistics.
 */
public final class MediaLoadingProgress {
    /**
     * 300 ms in nanoseconds; an active state that lasts less than this is reported as not visible.
     */
    public static final long DISPLAY_DELAY_NANOS = Duration.ofMillis(300).toNanos();

    /** Upper bound so that pending progress is never shown as complete. */
    private static final double MAXIMUM_PENDING_PROGRESS = 0.99D;

    /**
     * Maps each display identity to the nowNanos of its first active call. Weak keys let an entry
     * go once its identity is no longer referenced elsewhere. WeakHashMap is not synchronized, so
     * every access locks the map.
     */
    private static final Map<Object, Long> STARTED_AT = new WeakHashMap<>();

    private MediaLoadingProgress() {
    }

    public static State preparing() {
        return new State(Stage.PREPARING, false, 0.0D);
    }

    /**
     * Count-based preparing progress; a zero or negative total falls back to indeterminate. For
     * example, 3 of 4 gives 0.75, and 4 of 4 is capped to 0.99.
     */
    public static State preparing(long completed, long total) {
        if (total <= 0) {
            return preparing();
        }
        return new State(Stage.PREPARING, true, pendingRatio(completed, total));
    }

    public static State calculate(PlaybackState playbackState,
                                  BufferingReason reason,
                                  MediaMetadata metadata,
                                  MediaPlaybackStats.Snapshot statistics) {
        Objects.requireNonNull(playbackState, "playbackState");
        Objects.requireNonNull(reason, "reason");
        Objects.requireNonNull(metadata, "metadata");
        Objects.requireNonNull(statistics, "statistics");

        // Only BUFFERING can give determinate progress; any unlisted state becomes State.none(),
        // which delayed treats as inactive.
        return switch (playbackState) {
            case RESOLVING -> new State(Stage.RESOLVING, false, 0.0D);
            case OPENING -> new State(Stage.OPENING, false, 0.0D);
            case SEEKING -> new State(Stage.SEEKING, false, 0.0D);
            case BUFFERING -> buffering(reason, metadata, statistics);
            default -> State.none();
        };
    }

    /**
     * Visible turns true once nowNanos minus this identity's first active time reaches the delay.
     * For example, a first active call at 1,000,000,000 is hidden at 1,250,000,000 and visible at
     * 1,300,000,000.
     */
    public static View delayed(Object displayIdentity, State state, long nowNanos) {
        Objects.requireNonNull(displayIdentity, "displayIdentity");
        Objects.requireNonNull(state, "state");
        synchronized (STARTED_AT) {
            if (!state.active()) {
                // An inactive state drops the timer, so the next active period counts from its own
                // first call.
                STARTED_AT.remove(displayIdentity);
                return new View(state, false);
            }
            // computeIfAbsent keeps the earliest time, so repeated active calls never restart the
            // delay.
            long started = STARTED_AT.computeIfAbsent(displayIdentity, ignored -> nowNanos);
            return new View(state, nowNanos - started >= DISPLAY_DELAY_NANOS);
        }
    }

    /**
     * Package-private hook that forgets every tracked start time.
     */
    static void resetTrackingForTests() {
        synchronized (STARTED_AT) {
            STARTED_AT.clear();
        }
    }

    private static State buffering(BufferingReason reason,
                                   MediaMetadata metadata,
                                   MediaPlaybackStats.Snapshot statistics) {
        // The stage label comes from the reason alone; which stream measures progress is chosen
        // separately below.
        Stage stage =
            switch (reason) {
                case SEEKING -> Stage.SEEKING;
                case QUALITY_SWITCH -> Stage.QUALITY_SWITCH;
                default -> Stage.BUFFERING;
            };

        // With neither decoder alive, buffered amounts are ignored and the state is active but
        // indeterminate.
        if (!statistics.videoDecoderAlive() && !statistics.audioDecoderAlive()) {
            return new State(stage, false, 0.0D);
        }

        // Initial buffering measures against each stream's full target buffer; every other reason
        // measures against its resume watermark.
        boolean initial = reason == BufferingReason.INITIAL_BUFFERING;
        long videoRequired = initial
            ? BufferPolicy.VIDEO.targetBufferNanos()
            : BufferPolicy.VIDEO.resumeWatermarkNanos();
        long audioRequired = initial
            ? BufferPolicy.AUDIO.targetBufferNanos()
            : BufferPolicy.AUDIO.resumeWatermarkNanos();
        // Audio is expected unless the codec string is blank or "none", ignoring case.
        boolean audioExpected = !metadata.audioCodec().isBlank()
            && !metadata.audioCodec().equalsIgnoreCase("none");

        // A starved or empty queue measures the stream that stalled; other reasons follow audio
        // when audio is expected, otherwise video. For example, INITIAL_BUFFERING with an audio
        // codec uses audioBufferedNanos against the audio target.
        double progress = switch (reason) {
            case VIDEO_DECODER_STARVATION, VIDEO_QUEUE_EMPTY ->
                pendingRatio(statistics.videoBufferedNanos(), videoRequired);
            case AUDIO_DECODER_STARVATION, AUDIO_QUEUE_EMPTY ->
                pendingRatio(statistics.audioBufferedNanos(), audioRequired);
            default -> audioExpected
                ? pendingRatio(statistics.audioBufferedNanos(), audioRequired)
                : pendingRatio(statistics.videoBufferedNanos(), videoRequired);
        };
        return new State(stage, true, progress);
    }

    /**
     * Negative completed counts as 0, and a non-positive requirement returns 0 to avoid dividing
     * by zero. The ratio is clamped to [0, 0.99]; for example, 600 of 400 gives 1.5, which becomes
     * 0.99.
     */
    private static double pendingRatio(long completed, long required) {
        if (required <= 0) {
            return 0.0D;
        }
        double ratio = (double) Math.max(0L, completed) / required;
        return Math.max(0.0D, Math.min(MAXIMUM_PENDING_PROGRESS, ratio));
    }

    /**
     * Each stage carries the translation key for its label; NONE's key is empty because it marks
     * no loading.
     */
    public enum Stage {
        NONE(""),
        PREPARING("display.velrivo.progress.preparing"),
        RESOLVING("display.velrivo.progress.resolving"),
        OPENING("display.velrivo.progress.opening"),
        BUFFERING("display.velrivo.progress.buffering"),
        SEEKING("display.velrivo.progress.seeking"),
        QUALITY_SWITCH("display.velrivo.progress.quality_switch");

        private final String translationKey;

        Stage(String translationKey) {
            this.translationKey = translationKey;
        }

        public String translationKey() {
            return translationKey;
        }
    }

    public record State(Stage stage, boolean determinate, double progress) {
        /**
         * Clamps progress to [0, 0.99] and turns NaN or infinite values into 0, so even directly
         * built States respect the cap.
         */
        public State {
            Objects.requireNonNull(stage, "stage");
            progress = Math.max(0.0D, Math.min(
                MAXIMUM_PENDING_PROGRESS,
                Double.isFinite(progress) ? progress : 0.0D
            ));
        }

        public static State none() {
            return new State(Stage.NONE, false, 0.0D);
        }

        public boolean active() {
            return stage != Stage.NONE;
        }
    }

    public record View(State state, boolean visible) {
        public View {
            Objects.requireNonNull(state, "state");
        }
    }
}
