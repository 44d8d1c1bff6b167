/*
 * Runs one media playback session. A load resolves its source through the resolver registry,
 * either directly on the control executor or through the shared resolve queue. It then installs a
 * decoder made by FFmpegManager, which reports state through a listener bound to that load's
 * revision. Each load, abort, quality switch and close increments loadRevision, and any work or
 * callback carrying an older revision does nothing. Callers poll uploadNextFrame and pollRetry,
 * which drive texture upload, adaptive quality, decoder resyncs, the stall watchdog and scheduled
 * retries.
 */
package dev.velrivo.client.media;

import dev.velrivo.VelriVoMod;
import dev.velrivo.api.MediaErrorCode;
import dev.velrivo.api.MediaException;
import dev.velrivo.api.MediaMetadata;
import dev.velrivo.api.MediaPlayer;
import dev.velrivo.api.MediaRequest;
import dev.velrivo.api.MediaSource;
import dev.velrivo.api.PlaybackState;
import dev.velrivo.api.ResolvedMedia;
import dev.velrivo.api.event.MediaEndedEvent;
import dev.velrivo.api.event.MediaErrorEvent;
import dev.velrivo.api.event.MediaLoadedEvent;
import dev.velrivo.api.event.MediaPausedEvent;
import dev.velrivo.api.event.MediaStartedEvent;
import dev.velrivo.api.event.MediaStoppedEvent;
import dev.velrivo.client.media.buffer.BufferingReason;
import dev.velrivo.client.media.decoder.DecoderListener;
import dev.velrivo.client.media.decoder.DecoderState;
import dev.velrivo.client.media.decoder.MediaDecoder;
import dev.velrivo.client.media.image.ImageMediaDecoder;
import dev.velrivo.client.media.process.FFmpegManager;
import dev.velrivo.client.media.resolver.MediaResolverRegistry;
import dev.velrivo.client.media.resolver.ResolveQueue;
import dev.velrivo.client.media.stats.MediaPlaybackStats;
import dev.velrivo.client.media.time.PlaybackClock;
import dev.velrivo.client.texture.VideoTexture;
import dev.velrivo.common.display.MediaQuality;
import dev.velrivo.common.security.UrlPolicy;
import dev.velrivo.common.sync.LoopTimeline;

import java.time.Duration;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.NeoForge;

public final class DefaultMediaPlayer implements MediaPlayer {
    private final UUID id = UUID.randomUUID();
    private final MediaResolverRegistry resolvers;
    private final FFmpegManager ffmpeg;
    private final Executor controlExecutor;
    private final ResolveQueue resolveQueue;
    private final PlaybackClock clock = new PlaybackClock();
    private final VideoTexture videoTexture = new VideoTexture(id);
    private final MediaQuality requestedQuality;
    private final int maximumFps;
    private final AtomicReference<PlaybackState> state = new AtomicReference<>(PlaybackState.IDLE);
    /**
     * Generation counter: results, installs, errors and decoder callbacks captured with an older
     * value are ignored.
     */
    private final AtomicLong loadRevision = new AtomicLong();
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Allows one automatic re-resolve per load for a decoder error that looks like an expired
     * stream; only loadAt resets it, so a second expiry in the same load becomes an ordinary
     * error.
     */
    private final AtomicBoolean streamRefreshAttempted = new AtomicBoolean();
    /**
     * Rebuffers counted since the last downgrade; three or more, outside the two-minute cooldown,
     * trigger one quality step down.
     */
    private final AtomicLong adaptiveRebufferEvents = new AtomicLong();
    /**
     * Attempt number handed to RetryPolicy; reset to zero whenever the decoder reports PLAYING.
     */
    private final AtomicInteger retryAttempt = new AtomicInteger();
    /**
     * Set by scheduleRetry and consumed exactly once by pollRetry after retryAtNanos has passed.
     */
    private final AtomicBoolean retryScheduled = new AtomicBoolean();
    private volatile long retryAtNanos;
    /**
     * Read through a supplier handed to the resolve queue, so the queue sees the latest value
     * rather than the value at submission.
     */
    private volatile double priorityDistance = Double.MAX_VALUE;
    /**
     * True from queue submission until the queue's start callback runs or an error is handled.
     */
    private volatile boolean queued;
    /**
     * Zero means the resolve has not started, which keeps the RESOLVING deadline from counting
     * time spent waiting in the queue.
     */
    private volatile long resolveStartedNanos;
    /**
     * State last seen by checkStall and the time it was first seen; a change of state restarts the
     * deadline.
     */
    private volatile PlaybackState stageState = PlaybackState.IDLE;
    private volatile long stageSinceNanos;
    private volatile MediaDecoder decoder;
    private volatile MediaMetadata metadata = MediaMetadata.UNKNOWN;
    private volatile MediaException lastError;
    private volatile boolean playRequested;
    private volatile boolean looping;
    private volatile float volume = 1.0F;
    private volatile MediaSource currentSource;
    private volatile MediaQuality currentEffectiveQuality;
    private volatile BufferingReason playerBufferingReason = BufferingReason.NONE;
    /**
     * -1 until the first stats snapshot, so the first observation only sets a baseline.
     */
    private volatile long lastObservedRebufferCount = -1;
    private volatile long lastQualitySwitchNanos;
    private volatile boolean textureReadyLogged;

    /// How long to wait while opening, or while buffering before the first video frame.
    static final long OPEN_STALL_NANOS = Duration.ofSeconds(60).toNanos();

    /**
     * Buffering or seeking deadline once a video frame has been shown.
     */
    static final long REBUFFER_STALL_NANOS = Duration.ofSeconds(90).toNanos();

    /// The resolver gives itself 30 seconds; this deadline allows several times that before
    /// declaring a hang.
    static final long RESOLVE_STALL_NANOS = Duration.ofSeconds(150).toNanos();

    /**
     * effectiveQuality seeds the quality that adaptation may later lower, while requestedQuality
     * stays fixed and decides whether adaptation runs at all.
     */
    public DefaultMediaPlayer(
            MediaResolverRegistry resolvers,
            FFmpegManager ffmpeg,
            Executor controlExecutor,
            ResolveQueue resolveQueue,
            MediaQuality requestedQuality,
            MediaQuality effectiveQuality,
            int maximumFps
    ) {
        this.resolvers = Objects.requireNonNull(resolvers, "resolvers");
        this.ffmpeg = Objects.requireNonNull(ffmpeg, "ffmpeg");
        this.controlExecutor = Objects.requireNonNull(controlExecutor, "controlExecutor");
        this.resolveQueue = Objects.requireNonNull(resolveQueue, "resolveQueue");
        this.requestedQuality = Objects.requireNonNull(requestedQuality, "requestedQuality");
        this.currentEffectiveQuality = Objects.requireNonNull(effectiveQuality, "effectiveQuality");
        this.maximumFps = maximumFps;
    }

    @Override
    public UUID id() {
        return id;
    }

    @Override
    public CompletableFuture<Void> load(MediaSource source) {
        return loadAt(source, Duration.ZERO);
    }

    /// Load a title and land on `startPosition`.
    public CompletableFuture<Void> loadAt(MediaSource source, Duration startPosition) {
        Objects.requireNonNull(source, "source");
        Objects.requireNonNull(startPosition, "startPosition");
        ensureOpen();
        // A new revision makes every in-flight resolve, install and decoder callback from an
        // earlier load stale.
        long revision = loadRevision.incrementAndGet();
        currentSource = source;
        streamRefreshAttempted.set(false);
        textureReadyLogged = false;
        // Shown as the buffering reason until the decoder first reports PLAYING or an error or
        // stop clears it.
        playerBufferingReason = BufferingReason.INITIAL_BUFFERING;
        state.set(PlaybackState.RESOLVING);
        lastError = null;
        retryScheduled.set(false);

        // The resolved media is installed on the control executor, where decoder creation and
        // opening take place.
        var future = submitResolve(source, revision)
                .thenAcceptAsync(resolved -> installResolvedMedia(resolved, revision, startPosition), controlExecutor);
        // Failures reach handleError with this revision, so one from a superseded load is dropped;
        // the returned future still completes exceptionally for the caller.
        return future.whenComplete((ignored, failure) -> {
            var mediaFailure = unwrap(failure);
            if (mediaFailure != null) {
                handleError(mediaFailure, revision);
            }
        });
    }

    @Override
    public void play() {
        ensureOpen();
        // Recorded before the decoder check, so a play issued while resolving is honoured when
        // installResolvedMedia decides how to start.
        playRequested = true;
        var current = decoder;
        if (current == null) {
            return;
        }
        // OPENING, STOPPED and ENDED need a fresh start, PAUSED resumes, and other states are left
        // as they are.
        switch (current.state()) {
            case OPENING, STOPPED, ENDED -> current.start();
            case PAUSED -> current.resume();
            default -> {
            }
        }
    }

    @Override
    public void pause() {
        // No ensureOpen here, so pause works after close; clearing the flag also makes the
        // listener pause a decoder that later reports PLAYING, and makes a pending install open
        // paused.
        playRequested = false;
        var current = decoder;
        if (current != null) {
            current.pause();
        }
    }

    @Override
    public void stop() {
        playRequested = false;
        playerBufferingReason = BufferingReason.NONE;
        var current = decoder;
        if (current != null) {
            current.stop();
        } else {
            // With a decoder, its STOPPED report sets the state and posts MediaStoppedEvent.
            state.set(PlaybackState.STOPPED);
        }
    }

    @Override
    public void seek(Duration position) {
        ensureOpen();
        var current = decoder;
        // Media without a timeline ignore seeks entirely.
        if (current != null && current.ignoresTimeline()) {
            return;
        }
        // With no decoder yet, the seek is dropped rather than remembered; otherwise SEEKING is
        // set at once, and the decoder's next state report replaces it.
        if (current != null) {
            state.set(PlaybackState.SEEKING);
            current.seek(clampToDuration(position));
        }
    }

    @Override
    public void setLooping(boolean loop) {
        looping = loop;
    }

    @Override
    public void setVolume(float volume) {
        // NaN and infinities are rejected; finite values clamp to 0..1, so 1.5 becomes 1.0 and
        // -0.2 becomes 0.0, and the stored value also applies to decoders installed later.
        if (!Float.isFinite(volume)) {
            throw new IllegalArgumentException("Volume must be finite");
        }
        this.volume = Math.max(0.0F, Math.min(1.0F, volume));
        var current = decoder;
        if (current != null) {
            current.setVolume(this.volume);
        }
    }

    @Override
    public PlaybackState state() {
        return state.get();
    }

    @Override
    public Duration position() {
        return clock.position();
    }

    @Override
    public Duration duration() {
        return metadata.duration();
    }

    @Override
    public ResourceLocation texture() {
        return videoTexture.location();
    }

    @Override
    public MediaMetadata metadata() {
        return metadata;
    }

    public MediaException lastError() {
        return lastError;
    }

    public MediaQuality requestedQuality() {
        return requestedQuality;
    }

    public MediaQuality effectiveQuality() {
        return currentEffectiveQuality;
    }

    public BufferingReason bufferingReason() {
        // A player-level reason (initial load, stream refresh, quality switch) overrides the
        // decoder's own reason.
        var playerReason = playerBufferingReason;
        if (playerReason != BufferingReason.NONE) {
            return playerReason;
        }
        var current = decoder;
        return current == null ? BufferingReason.NONE : current.bufferingReason();
    }

    public boolean isImage() {
        return ImageMediaDecoder.isImage(metadata);
    }

    public boolean hasVideoFrame() {
        return videoTexture.hasFrame();
    }

    public MediaPlaybackStats.Snapshot statistics() {
        var current = decoder;
        return current == null ? MediaPlaybackStats.Snapshot.empty() : current.statistics();
    }

    public boolean uploadNextFrame() {
        var current = decoder;
        if (current == null) {
            return false;
        }
        // Upload time is measured and recorded only when a frame was actually uploaded.
        long uploadStarted = System.nanoTime();
        boolean uploaded = videoTexture.uploadNextFrame(current);
        if (uploaded) {
            current.recordTextureUpload(System.nanoTime() - uploadStarted);

            if (!textureReadyLogged) {
                textureReadyLogged = true;
                VelriVoMod.LOGGER.debug(
                        "Client video texture ready: session={}, dimensions={}x{}",
                        id,
                        metadata.width(),
                        metadata.height()
                );
            }
        }
        // Runs even when no frame was uploaded, so rebuffer counts are checked on every call.
        maybeAdaptQuality(current.statistics());
        // A decoder asking to resync is seeked to the shared clock's position.
        if (current.consumeResyncRequest()) {
            current.seek(clock.position());
        }
        return uploaded;
    }

    @Override
    public void close() {
        // compareAndSet makes close idempotent; only the first call tears down.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // Bumping the revision keeps pending resolves and listener callbacks from reinstalling a
        // decoder or changing state after close.
        loadRevision.incrementAndGet();
        retryScheduled.set(false);
        var current = decoder;
        // Unpublished before being closed, so other callers see null instead of a closing decoder.
        decoder = null;
        if (current != null) {
            current.close();
        }
        videoTexture.close();
        playerBufferingReason = BufferingReason.NONE;
        state.set(PlaybackState.STOPPED);
    }

    /**
     * Hosts that UrlPolicy.isYouTubeHost accepts go through the shared resolve queue; all others
     * resolve at once on the control executor. The queue receives a priority supplier, a
     * cancellation check that is true once this player closes or the load is superseded, a
     * predicate true for RATE_LIMITED failures, and a start callback.
     */
    private CompletableFuture<ResolvedMedia> submitResolve(MediaSource source, long revision) {
        if (!UrlPolicy.isYouTubeHost(source.uri().getHost())) {
            queued = false;
            resolveStartedNanos = System.nanoTime();
            return CompletableFuture.supplyAsync(() -> resolve(source, revision), controlExecutor);
        }
        queued = true;
        // Zero keeps the RESOLVING deadline idle while the job waits in the queue.
        resolveStartedNanos = 0L;
        return resolveQueue.submit(
                () -> resolve(source, revision),
                () -> priorityDistance,
                () -> closed.get() || loadRevision.get() != revision,
                failure -> {
                    var media = unwrap(failure);
                    return media != null && media.code() == MediaErrorCode.RATE_LIMITED;
                },
                () -> {
                    // Guarded by revision, so a stale queued job cannot reset timers for a newer
                    // load.
                    if (loadRevision.get() == revision) {
                        queued = false;
                        resolveStartedNanos = System.nanoTime();
                        // The stage deadline of a queued switch or refresh starts with its resolve.
                        stageSinceNanos = resolveStartedNanos;
                    }
                }
        );
    }

    /// Store the latest position priority for the queue.
    public void setPriorityDistance(double distance) {
        priorityDistance = distance;
    }

    public boolean isQueued() {
        // Requires RESOLVING, so queued stream refreshes and quality switches, which wait in
        // BUFFERING, report false here.
        return queued && state.get() == PlaybackState.RESOLVING;
    }

    public long rateLimitRemainingNanos() {
        return isQueued() ? resolveQueue.cooldownRemainingNanos() : 0L;
    }

    public long retryRemainingNanos(long now) {
        // -1 when no retry is pending; otherwise the nanoseconds left, floored at zero.
        return retryScheduled.get() ? Math.max(0L, retryAtNanos - now) : -1L;
    }

    /// Check both the stall watchdog and the retry schedule. Returns true exactly once when
    /// the caller should try again.
    public boolean pollRetry(long now) {
        if (closed.get()) {
            return false;
        }
        // The watchdog runs first; a stall it turns into an error schedules a retry that this poll
        // or a later one can return.
        checkStall(now);
        return state.get() == PlaybackState.ERROR
                && retryScheduled.get()
                && now - retryAtNanos >= 0L
                && retryScheduled.compareAndSet(true, false);
    }

    /// Convert a stage that stops advancing into an ordinary media failure. Each state keeps
    /// its own deadline.
    private void checkStall(long now) {
        var current = state.get();
        // The first poll in a new state only records it, so the deadline counts from that poll
        // rather than from the transition itself.
        if (current != stageState) {
            stageState = current;
            stageSinceNanos = now;
            return;
        }
        // Example: BUFFERING with no frame shown yet fails once polls span more than 60 s; after a
        // frame has been shown the limit is 90 s.
        long elapsed = now - stageSinceNanos;
        String stage = switch (current) {
            case OPENING -> elapsed > OPEN_STALL_NANOS ? "opening the stream" : null;
            // 90 seconds once a frame has been shown, 60 seconds before the first frame. A quality
            // switch or stream refresh still waiting in the resolve queue never times out here.
            case BUFFERING, SEEKING -> !queued && elapsed > (videoTexture.hasFrame() ? REBUFFER_STALL_NANOS : OPEN_STALL_NANOS)
                    ? "buffering" : null;
            case RESOLVING -> {
                // Counts from resolveStartedNanos rather than the stage start, and not at all
                // while it is zero.
                long started = resolveStartedNanos;
                yield started != 0L && now - started > RESOLVE_STALL_NANOS ? "resolving the media" : null;
            }
            default -> null;
        };
        if (stage != null) {
            VelriVoMod.LOGGER.warn("VELRIVO_STAGE_TIMEOUT stage={} state={}", stage, current);
            // Every stage timeout is reported as RESOLVE_TIMEOUT, so it follows the retry policy
            // for that code.
            abort(new MediaException(MediaErrorCode.RESOLVE_TIMEOUT, "Timed out while " + stage));
        }
    }

    private void abort(MediaException failure) {
        // A fresh revision makes the old decoder's callbacks and any pending resolve stale, while
        // handleError still accepts this failure.
        long revision = loadRevision.incrementAndGet();
        var current = decoder;
        decoder = null;
        if (current != null) {
            current.close();
        }
        handleError(failure, revision);
    }

    private ResolvedMedia resolve(MediaSource source, long revision) {
        // Null tells installResolvedMedia to do nothing.
        if (closed.get() || loadRevision.get() != revision) {
            return null;
        }
        try {
            // The height cap is read when the resolve runs, so a downgrade made after submission
            // still applies; the resolver gets 30 s.
            return resolvers.resolve(new MediaRequest(
                    source,
                    currentEffectiveQuality.maximumHeight(),
                    maximumFps,
                    Duration.ofSeconds(30)
            ));
        } catch (MediaException failure) {
            // Checked failures travel through CompletableFuture inside this unchecked carrier, and
            // unwrap recovers them.
            throw new MediaCompletionException(failure);
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored, and the interruption is reported as NETWORK_ERROR.
            Thread.currentThread().interrupt();
            throw new MediaCompletionException(new MediaException(
                    MediaErrorCode.NETWORK_ERROR,
                    "Media resolution was interrupted",
                    interrupted
            ));
        }
    }

    private void installResolvedMedia(ResolvedMedia resolved, long revision, Duration startPosition) {
        if (resolved == null || closed.get() || loadRevision.get() != revision) {
            return;
        }
        // The previous decoder is closed before the new one is created.
        var previous = decoder;
        if (previous != null) {
            previous.close();
        }
        try {
            // The listener carries this load's revision, so its callbacks stop counting once
            // another load, abort or switch begins.
            var created = ffmpeg.createDecoder(resolved, clock, new PlayerDecoderListener(revision));
            // Volume is applied before open, so the first audio already uses the stored level.
            created.setVolume(volume);
            try {
                created.open(resolved);
            } catch (RuntimeException failure) {
                // A decoder that failed to open is never published, so it is closed here.
                created.close();
                throw failure;
            }
            decoder = created;
            // A close that ran meanwhile found no decoder to close, so this one is closed here.
            if (closed.get()) {
                decoder = null;
                created.close();
                return;
            }
            metadata = resolved.metadata();
            // OPENING is set before MediaLoadedEvent is posted, so listeners see the new state.
            state.set(PlaybackState.OPENING);
            NeoForge.EVENT_BUS.post(new MediaLoadedEvent(this, metadata));
            // Timeline-less media start at once. A nonzero start, or any start without a play
            // request, seeks and stays paused unless play was requested.
            if (created.ignoresTimeline()) {
                created.start();
            } else if (!startPosition.isZero() || !playRequested) {
                // Open directly at the requested position; stay paused unless playback was requested.
                created.seek(clampToDuration(startPosition));
                if (!playRequested) {
                    created.pause();
                }
            } else if (playRequested) {
                created.start();
            }
        } catch (MediaException failure) {
            // The exception is recorded here and rethrown wrapped; the outer whenComplete then
            // calls handleError with the same object, and the identity check there keeps that
            // second call from scheduling another retry or posting another event.
            handleError(failure, revision);
            throw new MediaCompletionException(failure);
        }
    }

    private void handleError(MediaException failure, long revision) {
        // Ignored for stale revisions and after close.
        if (loadRevision.get() != revision || closed.get()) {
            return;
        }
        // Retry scheduling and the error event happen only when this exception object differs from
        // the last one, so one failure reaching here by two paths is counted once.
        boolean changed = lastError != failure;
        lastError = failure;
        playerBufferingReason = BufferingReason.NONE;
        state.set(PlaybackState.ERROR);
        if (changed) {
            scheduleRetry(failure);
            NeoForge.EVENT_BUS.post(new MediaErrorEvent(this, failure));
        }
    }

    /// Failures that the retry policy deems permanent are never retried; others are retried
    /// after a delay keyed by attempt and session.
    private void scheduleRetry(MediaException failure) {
        // Clearing these stops the RESOLVING deadline and isQueued from treating the failed
        // attempt as still pending.
        queued = false;
        resolveStartedNanos = 0L;
        if (!RetryPolicy.retryable(failure.code())) {
            retryScheduled.set(false);
            return;
        }
        int attempt = retryAttempt.incrementAndGet();
        long delay = RetryPolicy.delayNanos(attempt, id.hashCode());
        if (failure.code() == MediaErrorCode.RATE_LIMITED) {
            // Wait out the resolve queue's rate-limit cooldown.
            delay = Math.max(delay, resolveQueue.cooldownRemainingNanos());
        }
        // The deadline is absolute, so pollRetry can compare it against its own now.
        retryAtNanos = System.nanoTime() + delay;
        retryScheduled.set(true);
        VelriVoMod.LOGGER.warn(
                "VELRIVO_RETRY_SCHEDULED code={} attempt={} inSeconds={} reason={}",
                failure.code(), attempt, delay / 1_000_000_000L, failure.getMessage()
        );
    }

    /**
     * Negative requests become zero, and with an unknown (zero) duration the request passes
     * unchanged. Otherwise LoopTimeline.landingMs maps it in whole milliseconds with the looping
     * flag, so precision finer than a millisecond is dropped.
     */
    private Duration clampToDuration(Duration requested) {
        Objects.requireNonNull(requested, "requested");
        if (requested.isNegative()) {
            return Duration.ZERO;
        }
        var knownDuration = metadata.duration();
        if (knownDuration.isZero()) {
            return requested;
        }
        return Duration.ofMillis(LoopTimeline.landingMs(
                requested.toMillis(), knownDuration.toMillis(), looping));
    }

    private void ensureOpen() {
        if (closed.get()) {
            throw new IllegalStateException("Media player is closed");
        }
    }

    /**
     * Async failures arrive wrapped in CompletionException and MediaCompletionException, so the
     * cause chain is walked; null means no MediaException was found, and the caller then records
     * nothing.
     */
    private static MediaException unwrap(Throwable failure) {
        for (var cursor = failure; cursor != null; cursor = cursor.getCause()) {
            if (cursor instanceof MediaException mediaException) {
                return mediaException;
            }
        }
        return null;
    }

    private static final class MediaCompletionException extends RuntimeException {
        private MediaCompletionException(MediaException cause) {
            super(cause);
        }
    }

    /**
     * Bound to one revision; callbacks from decoders of older loads are ignored.
     */
    private final class PlayerDecoderListener implements DecoderListener {
        private final long revision;

        private PlayerDecoderListener(long revision) {
            this.revision = revision;
        }

        @Override
        public void onStateChanged(DecoderState decoderState) {
            if (loadRevision.get() != revision || closed.get()) {
                return;
            }
            var mapped = switch (decoderState) {
                case OPENING -> PlaybackState.OPENING;
                case PLAYING -> PlaybackState.PLAYING;
                case PAUSED -> PlaybackState.PAUSED;
                case BUFFERING -> PlaybackState.BUFFERING;
                case SEEKING -> PlaybackState.SEEKING;
                case ENDED -> PlaybackState.ENDED;
                case STOPPED, CLOSED -> PlaybackState.STOPPED;
                case ERROR -> PlaybackState.ERROR;
            };
            // getAndSet lets events fire only on a real transition, not on repeated reports of the
            // same state.
            var previousState = state.getAndSet(mapped);
            // Reaching PLAYING ends any player-level buffering reason and resets the retry
            // backoff.
            if (mapped == PlaybackState.PLAYING) {
                playerBufferingReason = BufferingReason.NONE;
                retryAttempt.set(0);
            }
            if (previousState != mapped) {
                switch (mapped) {
                    case PLAYING -> NeoForge.EVENT_BUS.post(new MediaStartedEvent(DefaultMediaPlayer.this));
                    case PAUSED -> NeoForge.EVENT_BUS.post(new MediaPausedEvent(DefaultMediaPlayer.this));
                    case STOPPED -> NeoForge.EVENT_BUS.post(new MediaStoppedEvent(DefaultMediaPlayer.this));
                    case ENDED -> NeoForge.EVENT_BUS.post(new MediaEndedEvent(DefaultMediaPlayer.this));
                    default -> {
                    }
                }
            }
            // A decoder that starts playing while no play is requested is paused right away.
            if (decoderState == DecoderState.PLAYING && !playRequested) {
                var current = decoder;
                if (current != null) {
                    current.pause();
                }
            } else if (decoderState == DecoderState.ENDED && looping && playRequested) {
                var current = decoder;
                if (current != null) {
                    current.seek(Duration.ZERO);
                }
            }
        }

        @Override
        public void onError(MediaException error) {
            // One refresh per load: the first expired-looking error re-resolves the same source;
            // later ones fall through to handleError.
            if (isExpiredStream(error) && streamRefreshAttempted.compareAndSet(false, true)) {
                VelriVoMod.LOGGER.warn(
                        "Refreshing an expired media stream at {} ms: {}",
                        position().toMillis(),
                        error.getMessage()
                );
                refreshExpiredStream(revision);
                return;
            }
            VelriVoMod.LOGGER.warn("Media decoder failed without automatic refresh: {}", error.getMessage());
            handleError(error, revision);
        }
    }

    /**
     * Keeps the current revision instead of taking a new one, so the resolve and install it starts
     * are accepted as part of the same load.
     */
    private void refreshExpiredStream(long revision) {
        var source = currentSource;
        if (source == null || closed.get() || loadRevision.get() != revision) {
            return;
        }
        // The position is captured before the decoder is closed, so the refreshed stream resumes
        // where it stopped.
        Duration resumeAt = clock.position();
        playerBufferingReason = BufferingReason.STREAM_EXPIRED;
        state.set(PlaybackState.BUFFERING);
        var current = decoder;
        decoder = null;
        if (current != null) {
            current.close();
        }
        submitResolve(source, revision)
                .thenAcceptAsync(resolved -> installResolvedMedia(resolved, revision, resumeAt), controlExecutor)
                .whenComplete((ignored, failure) -> {
                    var mediaFailure = unwrap(failure);
                    if (mediaFailure != null) {
                        handleError(mediaFailure, revision);
                    }
                });
    }

    private void maybeAdaptQuality(MediaPlaybackStats.Snapshot snapshot) {
        // Only AUTO adapts, and never below P360.
        if (requestedQuality != MediaQuality.AUTO || currentEffectiveQuality == MediaQuality.P360) {
            return;
        }
        long observed = snapshot.rebufferCount();
        long previous = lastObservedRebufferCount;
        // The first snapshot only sets the baseline; a count that did not rise, including one that
        // fell, adds nothing.
        lastObservedRebufferCount = observed;
        if (previous < 0 || observed <= previous) {
            return;
        }
        // Example: counts 2 then 5 add 3 events; if the last switch was over two minutes ago,
        // quality drops one step, both counters reset, and the source is re-resolved at the new
        // height from the current position.
        adaptiveRebufferEvents.addAndGet(observed - previous);
        long now = System.nanoTime();
        long cooldown = Duration.ofMinutes(2).toNanos();
        if (adaptiveRebufferEvents.get() < 3 || now - lastQualitySwitchNanos < cooldown) {
            return;
        }
        var source = currentSource;
        if (source == null || closed.get()) {
            return;
        }
        var lower = currentEffectiveQuality.lower();
        // lower() returning the same value means there is no lower step.
        if (lower == currentEffectiveQuality) {
            return;
        }
        currentEffectiveQuality = lower;
        lastQualitySwitchNanos = now;
        adaptiveRebufferEvents.set(0);
        Duration resumeAt = clock.position();
        // A new revision keeps callbacks from the decoder being replaced from touching state.
        long revision = loadRevision.incrementAndGet();
        playerBufferingReason = BufferingReason.QUALITY_SWITCH;
        state.set(PlaybackState.BUFFERING);
        var old = decoder;
        decoder = null;
        if (old != null) {
            old.close();
        }
        submitResolve(source, revision)
                .thenAcceptAsync(resolved -> installResolvedMedia(resolved, revision, resumeAt), controlExecutor)
                .whenComplete((ignored, failure) -> {
                    var mediaFailure = unwrap(failure);
                    if (mediaFailure != null) {
                        handleError(mediaFailure, revision);
                    }
                });
    }

    /**
     * Only DECODER_FAILED counts. The message is lowercased with Locale.ROOT and must mention 403,
     * forbidden or expired, and a null message never matches.
     */
    private static boolean isExpiredStream(MediaException error) {
        if (error.code() != MediaErrorCode.DECODER_FAILED) {
            return false;
        }
        String message = error.getMessage() == null ? "" : error.getMessage().toLowerCase(Locale.ROOT);
        return message.contains("403") || message.contains("forbidden") || message.contains("expired");
    }

}
