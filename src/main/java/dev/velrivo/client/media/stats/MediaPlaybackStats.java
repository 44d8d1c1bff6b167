/*
 * Collects playback statistics from event calls and combines them with queue figures passed in by
 * the caller into an immutable Snapshot. decodedFrame, displayedFrame, textureUpload,
 * ffmpegRestart, streamReconnect and processPid record single events or values. beginBuffering and
 * endBuffering bracket buffering periods, timed with System.nanoTime. Counters are LongAdder or
 * atomic fields, so events from several threads need no lock. snapshot reads each field
 * separately, so the values in one Snapshot need not come from the same instant.
 */
package dev.velrivo.client.media.stats;

import dev.velrivo.client.media.buffer.BufferingReason;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.LongAdder;

public final class MediaPlaybackStats {
    public record Snapshot(
            long audioClockNanos,
            long videoPtsNanos,
            long driftNanos,
            double decodedFps,
            double displayedFps,
            long decodedFrames,
            long displayedFrames,
            long droppedFrames,
            long heldFrames,
            long videoUnderflows,
            long audioUnderflows,
            int videoQueueDepth,
            int audioQueueDepth,
            long videoBufferedNanos,
            long audioBufferedNanos,
            long bufferingCount,
            long totalBufferingNanos,
            long rebufferCount,
            long totalRebufferingNanos,
            long lastVideoFrameAgeNanos,
            long ffmpegRestartCount,
            long streamReconnectCount,
            long averageFrameDecodeNanos,
            long averageTextureUploadNanos,
            boolean videoDecoderAlive,
            boolean audioDecoderAlive,
            BufferingReason bufferingReason,
            long decoderProcessPid
    ) {
        /**
         * Uses -1 for the clock, PTS, last-frame age and PID, the same "not yet known" marker the
         * live fields start with, and NONE for the buffering reason.
         */
        public static Snapshot empty() {
            return new Snapshot(-1L, -1L, 0L, 0.0, 0.0, 0L, 0L, 0L, 0L, 0L, 0L,
                    0, 0, 0L, 0L, 0L, 0L, 0L, 0L, -1L, 0L, 0L, 0L, 0L,
                    false, false, BufferingReason.NONE, -1L);
        }
    }

    /**
     * Start of the time base for the fps figures in snapshot.
     */
    private final long startedNanos = System.nanoTime();
    private final LongAdder decodedFrames = new LongAdder();
    private final LongAdder displayedFrames = new LongAdder();
    private final LongAdder bufferingCount = new LongAdder();
    private final LongAdder totalBufferingNanos = new LongAdder();
    private final LongAdder rebufferCount = new LongAdder();
    private final LongAdder totalRebufferingNanos = new LongAdder();
    private final LongAdder decodeNanos = new LongAdder();
    private final LongAdder uploadNanos = new LongAdder();
    private final LongAdder uploadCount = new LongAdder();
    private final LongAdder ffmpegRestartCount = new LongAdder();
    private final LongAdder streamReconnectCount = new LongAdder();

    private final AtomicLong audioClockNanos = new AtomicLong(-1L);
    private final AtomicLong videoPtsNanos = new AtomicLong(-1L);
    private final AtomicLong driftNanos = new AtomicLong();
    private final AtomicLong processPid = new AtomicLong(-1L);
    /**
     * Holds -1 while not buffering and the start time while a buffering period is open;
     * rebufferingStartedNanos works the same way.
     */
    private final AtomicLong bufferingStartedNanos = new AtomicLong(-1L);
    private final AtomicLong rebufferingStartedNanos = new AtomicLong(-1L);
    private final AtomicLong lastVideoFrameNanos = new AtomicLong(-1L);
    private final AtomicReference<BufferingReason> bufferingReason = new AtomicReference<>(BufferingReason.NONE);

    public void decodedFrame(long decodeDurationNanos) {
        decodedFrames.increment();
        // A negative duration is clamped to zero but the frame still counts, so it pulls the
        // average decode time down.
        decodeNanos.add(Math.max(0L, decodeDurationNanos));
    }

    public void displayedFrame(long videoPtsNanos, long audioClockNanos) {
        displayedFrames.increment();
        lastVideoFrameNanos.set(System.nanoTime());
        this.videoPtsNanos.set(videoPtsNanos);
        this.audioClockNanos.set(audioClockNanos);
        // Positive drift means video is ahead of audio; for example, a PTS of 1.00 s against an
        // audio clock of 1.03 s stores -30 ms.
        driftNanos.set(videoPtsNanos - audioClockNanos);
    }

    public void textureUpload(long uploadDurationNanos) {
        uploadCount.increment();
        // Upload time is averaged over uploadCount, not over decoded frames, so the two averages
        // stay independent.
        uploadNanos.add(Math.max(0L, uploadDurationNanos));
    }

    public void beginBuffering(BufferingReason reason) {
        // A null reason becomes RECOVERY, which isRebuffer treats as a rebuffer, so an unexplained
        // stall is still counted as one.
        BufferingReason safeReason = reason == null ? BufferingReason.RECOVERY : reason;
        bufferingReason.set(safeReason);
        // Only the call that moves the marker away from -1 counts a new period; repeated calls
        // while buffering only replace the reason.
        if (bufferingStartedNanos.compareAndSet(-1L, System.nanoTime())) {
            bufferingCount.increment();
        }
        // A rebuffer timer can start inside a buffering period that began for a non-rebuffer
        // reason, once a rebuffer reason arrives.
        if (isRebuffer(safeReason) && rebufferingStartedNanos.compareAndSet(-1L, System.nanoTime())) {
            rebufferCount.increment();
        }
    }

    public void endBuffering() {
        // getAndSet clears the marker as it is read, so a second endBuffering adds no time.
        long startedBuffering = bufferingStartedNanos.getAndSet(-1L);
        if (startedBuffering >= 0L) {
            totalBufferingNanos.add(Math.max(0L, System.nanoTime() - startedBuffering));
        }
        long startedRebuffer = rebufferingStartedNanos.getAndSet(-1L);
        if (startedRebuffer >= 0L) {
            totalRebufferingNanos.add(Math.max(0L, System.nanoTime() - startedRebuffer));
        }
        bufferingReason.set(BufferingReason.NONE);
    }

    public void ffmpegRestart() {
        ffmpegRestartCount.increment();
    }

    public void streamReconnect() {
        streamReconnectCount.increment();
    }

    public void processPid(long pid) {
        processPid.set(pid);
    }

    public Snapshot snapshot(long droppedVideoFrames,
                             long heldVideoFrames,
                             long videoUnderflows,
                             long audioUnderflows,
                             int videoQueueDepth,
                             int audioQueueDepth,
                             long videoBufferedNanos,
                             long audioBufferedNanos,
                             boolean videoDecoderAlive,
                             boolean audioDecoderAlive) {
        long now = System.nanoTime();
        // The elapsed time has a floor of one millisecond, which avoids dividing by zero right
        // after construction; 300 decoded frames after 10 s gives 30.0 fps.
        double elapsedSeconds = Math.max(0.001D, (now - startedNanos) / 1_000_000_000.0D);
        long decoded = decodedFrames.sum();
        long displayed = displayedFrames.sum();
        long activeBufferingStart = bufferingStartedNanos.get();
        // An open period is counted up to now, so a finished 2 s period plus 0.5 s still buffering
        // reports 2.5 s in total.
        long activeBufferingNanos = activeBufferingStart < 0L ? 0L : Math.max(0L, now - activeBufferingStart);
        long activeRebufferingStart = rebufferingStartedNanos.get();
        long activeRebufferingNanos = activeRebufferingStart < 0L ? 0L : Math.max(0L, now - activeRebufferingStart);
        long lastVideoFrame = lastVideoFrameNanos.get();
        long uploads = uploadCount.sum();
        return new Snapshot(
                audioClockNanos.get(),
                videoPtsNanos.get(),
                driftNanos.get(),
                decoded / elapsedSeconds,
                displayed / elapsedSeconds,
                decoded,
                displayed,
                droppedVideoFrames,
                heldVideoFrames,
                videoUnderflows,
                audioUnderflows,
                videoQueueDepth,
                audioQueueDepth,
                videoBufferedNanos,
                audioBufferedNanos,
                bufferingCount.sum(),
                totalBufferingNanos.sum() + activeBufferingNanos,
                rebufferCount.sum(),
                totalRebufferingNanos.sum() + activeRebufferingNanos,
                lastVideoFrame < 0L ? -1L : now - lastVideoFrame,
                ffmpegRestartCount.sum(),
                streamReconnectCount.sum(),
                decoded == 0L ? 0L : decodeNanos.sum() / decoded,
                uploads == 0L ? 0L : uploadNanos.sum() / uploads,
                videoDecoderAlive,
                audioDecoderAlive,
                bufferingReason.get(),
                processPid.get()
        );
    }

    /**
     * beginBuffering never passes null here; every other constant, NONE included, falls to the
     * default and is not a rebuffer.
     */
    private static boolean isRebuffer(BufferingReason reason) {
        return switch (reason) {
            case NETWORK_STARVATION,
                    VIDEO_DECODER_STARVATION,
                    AUDIO_DECODER_STARVATION,
                    VIDEO_QUEUE_EMPTY,
                    AUDIO_QUEUE_EMPTY,
                    STREAM_EXPIRED,
                    FFMPEG_STALLED,
                    RECOVERY -> true;
            default -> false;
        };
    }
}
