package dev.velrivo.client;

import dev.velrivo.VelriVoMod;
import dev.velrivo.api.MediaErrorCode;
import dev.velrivo.api.MediaSource;
import dev.velrivo.api.PlaybackState;
import dev.velrivo.api.client.MediaDisplayHost;
import dev.velrivo.api.client.MediaDisplayHosts;
import dev.velrivo.client.audio.DistanceAttenuation;
import dev.velrivo.client.audio.MinecraftAudioMix;
import dev.velrivo.client.media.DefaultMediaPlayer;
import dev.velrivo.client.media.MediaSessionKey;
import dev.velrivo.client.media.MediaSessionManager;
import dev.velrivo.client.media.QualityBudget;
import dev.velrivo.client.media.SharedMediaSession;
import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;
import dev.velrivo.common.config.VelriVoClientConfig;
import dev.velrivo.common.display.ClientDisplayLifecycle;
import dev.velrivo.common.display.MediaDisplayData;
import dev.velrivo.common.display.MediaQuality;
import dev.velrivo.common.event.MediaDisplayStateEvent;
import dev.velrivo.common.playlist.PlaylistLoopMode;
import dev.velrivo.common.time.RealtimeClock;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Binds each client-side MediaFrame to a shared media session. Displays with the same session key share
 * one player; camera distance drives priority, audio attenuation and suspension.
 */
public final class ClientMediaRuntime {
    /**
     * Added to each display's render distance. With renderDistance 32, a display is treated as out
     * of range only beyond 40 blocks, both in reconcile and in clientTick.
     */
    private static final double DISTANCE_HYSTERESIS_BLOCKS = 8.0;
    /**
     * How long a suspended binding may stay outside range before it is closed, measured from its
     * last in-range reconcile.
     */
    private static final long SUSPEND_CLOSE_DELAY_NANOS =
            Duration.ofSeconds(3).toNanos();
    private static final Map<DisplayAddress, Binding> BINDINGS = new ConcurrentHashMap<>();
    private static final Set<DisplayAddress> TRACKED_DISPLAYS = ConcurrentHashMap.newKeySet();
    private static final Set<String> UNSUPPORTED_LEVEL_WARNED = ConcurrentHashMap.newKeySet();
    private static final Set<DisplayAddress> PENDING_RELEASES = ConcurrentHashMap.newKeySet();
    // Displays whose session was denied by the active-session cap, for status and logging.
    private static final Set<DisplayAddress> LIMITED = ConcurrentHashMap.newKeySet();
    // Displays beyond render distance; an existing binding is suspended rather than released at once.
    private static final Set<DisplayAddress> OUT_OF_RANGE = ConcurrentHashMap.newKeySet();
    // Failure isolation: a display that throws is put into a bounded backoff so that a single broken
    // display degrades itself instead of failing again every frame. Keyed by a world-scoped string.
    private static final Map<String, Long> FAILURES = new ConcurrentHashMap<>();
    /**
     * Holds bare keys and "key|message" entries. It is cleared only by closeAll, so each message
     * appears once per world.
     */
    private static final Set<String> FAILURES_LOGGED = ConcurrentHashMap.newKeySet();
    // A cooldown rather than a permanent verdict, so a display that recovers is retried.
    private static final long FAILURE_BACKOFF_NANOS =
            Duration.ofSeconds(10).toNanos();
    /**
     * Keeps the last seen count so the harness can still read it after the binding is released.
     */
    private static volatile long lastProbeSeekCount;
    /**
     * Created lazily by manager(); closeAll closes it and sets it to null.
     */
    private static MediaSessionManager sessionManager;

    private ClientMediaRuntime() {}

    /**
     * The entry a renderer asks for playback. Returns null while the display is in a failure backoff or
     * has no admitted session.
     */
    @Nullable
    public static DefaultMediaPlayer playerFor(MediaDisplayBlockEntity display, Vec3 cameraPosition) {
        // A display in backoff is neither re-tracked nor reconciled until the cooldown expires.
        if (inFailureBackoff(failureKey(display))) {
            return null;
        }
        // Every render frame re-marks the display as loaded. That also cancels an UNLOADED queued
        // earlier in the same tick.
        track(display, MediaDisplayStateEvent.Change.LOADED);
        return reconcile(display, cameraPosition);
    }

    /**
     * Whether this display is in a failure backoff, whether the failure came from rendering, from
     * reconciliation or from the client tick.
     */
    public static boolean hasRenderFailure(MediaDisplayBlockEntity display) {
        return inFailureBackoff(failureKey(display));
    }

    /** A renderer-neutral readiness verdict for the block entity status text. */
    public enum StatusKind {
        EMPTY, OUT_OF_RANGE, LIMITED, QUEUED, LOADING, PLAYING, ERROR_RETRY, ERROR, UNAVAILABLE
    }

    public record DisplayStatus(StatusKind kind, String detail,
            @Nullable MediaErrorCode code, long seconds) {
        DisplayStatus(StatusKind kind, String detail) {
            this(kind, detail, null, 0);
        }

        @Nullable
        public MediaErrorCode code() {
            return code;
        }
    }

    /** Per-display readiness verdict for the block entity status text. */
    public static DisplayStatus status(MediaDisplayBlockEntity be) {
        // Checked first, so a display without a source is EMPTY even while it is in backoff.
        if (be.data().sourceUrl().isBlank()) {
            return new DisplayStatus(StatusKind.EMPTY, "");
        }
        if (hasRenderFailure(be)) {
            return new DisplayStatus(StatusKind.UNAVAILABLE, "render failure");
        }
        var player = existingPlayerFor(be);
        if (player == null) {
            // No binding yet: tell a capped or distant display apart from one that is still loading.
            if (isPlaybackLimited(be)) {
                return new DisplayStatus(StatusKind.LIMITED, "session cap");
            }
            if (isOutOfRange(be)) {
                return new DisplayStatus(StatusKind.OUT_OF_RANGE, "beyond render distance");
            }
            return new DisplayStatus(StatusKind.LOADING, "no player yet");
        }
        var state = player.state();
        if (state == PlaybackState.ERROR) {
            var error = player.lastError();
            var code = error == null ? MediaErrorCode.STREAM_UNAVAILABLE : error.code();
            // A negative remaining time means no retry is scheduled; otherwise round up to whole seconds.
            long nanos = player.retryRemainingNanos(System.nanoTime());
            var detail = error == null ? "error" : String.valueOf(error.getMessage());
            // Rounding up: 1 ns left shows 1 s, 1.5 s shows 2 s, and exactly 0 shows ERROR_RETRY
            // with 0 s.
            return nanos >= 0
                    ? new DisplayStatus(StatusKind.ERROR_RETRY, detail, code, (nanos + 999_999_999L) / 1_000_000_000L)
                    : new DisplayStatus(StatusKind.ERROR, detail, code, 0L);
        }
        // Checked only after the ERROR branch, so a player error takes precedence over the
        // rate-limit wait.
        long rateLimit = player.rateLimitRemainingNanos();
        if (rateLimit > 0) {
            return new DisplayStatus(StatusKind.ERROR_RETRY, "waiting for the global YouTube pause",
                    MediaErrorCode.RATE_LIMITED,
                    (rateLimit + 999_999_999L) / 1_000_000_000L);
        }
        if (player.isQueued()) {
            return new DisplayStatus(StatusKind.QUEUED, "waiting for a resolution slot");
        }
        // A player alone is not "playing": it needs a decoded frame and must be past resolving/opening.
        boolean hasFrame = player.hasVideoFrame()
                || player.statistics().decodedFrames() > 0;
        if (!hasFrame || state == PlaybackState.RESOLVING || state == PlaybackState.OPENING) {
            return new DisplayStatus(StatusKind.LOADING, state.name());
        }
        return new DisplayStatus(StatusKind.PLAYING, state.name());
    }

    /** Whether this display is beyond its render distance (public for the status presentation layer). */
    public static boolean isOutOfRange(MediaDisplayBlockEntity be) {
        // The empty-set shortcut avoids building an address, which asks the host claimants, on the
        // common path.
        if (be.getLevel() == null || OUT_OF_RANGE.isEmpty()) {
            return false;
        }
        var address = safeAddress(be);
        return address != null && OUT_OF_RANGE.contains(address);
    }

    public static boolean isPlaybackLimited(MediaDisplayBlockEntity be) {
        if (be.getLevel() == null || LIMITED.isEmpty()) {
            return false;
        }
        var address = safeAddress(be);
        return address != null && LIMITED.contains(address);
    }

    /**
     * Records a failure observed on the rendering path (public for compat-module renderers): the display
     * enters the failure backoff and its binding is released.
     */
    public static void reportRenderFailure(MediaDisplayBlockEntity be, RuntimeException failure) {
        var key = failureKey(be);
        FAILURES.put(key, System.nanoTime());
        // Logged under the bare key, while logOnce uses key plus message. A render failure and a
        // reconcile failure for one display are therefore each logged once.
        if (FAILURES_LOGGED.add(key)) {
            VelriVoMod.LOGGER.warn(
                    "VelriVo: rendering display {} failed; it is shown as unavailable and retried later",
                    key, failure);
        }
        // Best-effort release: a display with no reachable address has nothing to release.
        var address = safeAddress(be);
        if (address != null) {
            remove(address, "render failure");
        }
    }

    /**
     * Example: "minecraft:overworld" at position "10, 64, -3" gives "minecraft:overworld@10, 64,
     * -3". With host key 7 it gives "minecraft:overworld@10, 64, -3#7".
     */
    static String failureKey(String dimension, String position, @Nullable Object hostKey) {
        return dimension + "@" + position + (hostKey == null ? "" : "#" + hostKey);
    }

    private static String failureKey(MediaDisplayBlockEntity be) {
        var level = be.getLevel();
        if (level != null) {
            var address = safeAddress(be);
            if (address != null) {
                return failureKey(address);
            }
        }
        // Fallback key without a host key, with "?" as the dimension when the display has no
        // level.
        return failureKey(level == null ? "?" : level.dimension().location().toString(),
                be.getBlockPos().toShortString(), null);
    }

    private static String failureKey(DisplayAddress address) {
        return failureKey(address.dimension().location().toString(), address.position().toShortString(),
                address.hostKey());
    }

    /** True while the failure is still inside its cooldown; an expired entry is cleared in passing. */
    private static boolean inFailureBackoff(String key) {
        var failedAt = FAILURES.get(key);
        if (failedAt == null) {
            return false;
        }
        // Uses a nanoTime difference, which stays correct even if the counter wraps. At exactly 10
        // s the display is still in backoff, because the test is strict.
        if (System.nanoTime() - failedAt > FAILURE_BACKOFF_NANOS) {
            // Two-argument remove: the entry is dropped only if no newer failure replaced it since
            // it was read.
            FAILURES.remove(key, failedAt);
            return false;
        }
        return true;
    }

    private static void logOnce(String key, String what, RuntimeException failure) {
        if (FAILURES_LOGGED.add(key + "|" + what)) {
            VelriVoMod.LOGGER.warn("VelriVo: {} ({})", what, key, failure);
        }
    }

    /** Address lookup that never throws, for bookkeeping outside the guarded paths. */
    @Nullable
    private static DisplayAddress safeAddress(MediaDisplayBlockEntity be) {
        try {
            return address(be);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Records a client display load, change or unload. Unloaded displays are released on the next
     * client tick.
     */
    public static void track(MediaDisplayBlockEntity be, MediaDisplayStateEvent.Change change) {
        if (be.getLevel() == null) {
            return;
        }
        // Null when the host throws or claims the display without a host key; such a display is
        // never tracked.
        var address = address(be);
        if (address == null) {
            return;
        }
        // Removed from TRACKED_DISPLAYS at once so the next tick does not reconcile it. The
        // release itself waits for that tick.
        if (change == MediaDisplayStateEvent.Change.UNLOADED) {
            TRACKED_DISPLAYS.remove(address);
            PENDING_RELEASES.add(address);
            VelriVoMod.LOGGER.debug("Client MediaFrame unloaded: pos={}", be.getBlockPos());
            return;
        }
        var isNew = TRACKED_DISPLAYS.add(address);
        // A reload that arrives before the next tick cancels the pending release, so the binding
        // survives an unload followed by a load.
        PENDING_RELEASES.remove(address);
        // A repeated LOADED for an already tracked display is the per-frame render path; stay silent.
        if (isNew || change != MediaDisplayStateEvent.Change.LOADED) {
            VelriVoMod.LOGGER.debug(
                    "Client MediaFrame received: pos={}, change={}, sourcePresent={}, sourceHost={}, playing={}, "
                            + "positionMs={}, revision={}",
                    be.getBlockPos(),
                    change,
                    !be.data().sourceUrl().isBlank(),
                    sourceHost(be),
                    be.data().playback().playing(),
                    be.data().playback().positionAt(RealtimeClock.nowMillis()),
                    be.data().playback().revision());
        }
    }

    /**
     * Fault-isolated reconciliation. Returns null instead of throwing; a failure puts only this display
     * into the backoff and releases its binding.
     */
    @Nullable
    private static DefaultMediaPlayer reconcile(MediaDisplayBlockEntity be, Vec3 observerPosition) {
        try {
            return doReconcile(be, observerPosition);
        } catch (RuntimeException failure) {
            // Isolate this display, not the renderer, and not every other display in the same pass.
            var key = failureKey(be);
            FAILURES.put(key, System.nanoTime());
            logOnce(key, "display reconciliation failed", failure);
            // Release a binding this display may already hold from the failed pass.
            var address = safeAddress(be);
            if (address != null) {
                remove(address, "reconciliation failure");
            }
            return null;
        }
    }

    @Nullable
    private static DefaultMediaPlayer doReconcile(MediaDisplayBlockEntity be, Vec3 observerPosition) {
        var level = be.getLevel();
        if (level == null) {
            return null;
        }
        var address = address(be);
        if (address == null) {
            return null;
        }
        if (be.data().sourceUrl().isBlank()) {
            remove(address, "source cleared");
            return null;
        }
        // Host-claimed displays consume the age of their pending state snapshot here.
        if (address.host() != null) {
            // Runs before the timeline is synchronized further down in this pass.
            applySnapshotAge(be);
        }
        Vec3 center = projectedCenter(be, address);
        if (center == null) {
            remove(address, "display host surface missing");
            return null;
        }
        double distanceBlocks = observerPosition.distanceTo(center);
        var existing = BINDINGS.get(address);
        // Beyond renderDistance plus the margin, the binding is only suspended. lastVisibleNanos
        // is not refreshed here, so clientTick closes the binding once the three-second delay runs
        // out. LIMITED is cleared so status reports OUT_OF_RANGE instead.
        if (distanceBlocks > be.data().renderDistance() + DISTANCE_HYSTERESIS_BLOCKS) {
            LIMITED.remove(address);
            OUT_OF_RANGE.add(address);
            if (existing != null) {
                existing.suspend();
            }
            return null;
        }
        OUT_OF_RANGE.remove(address);
        // Kept current so other displays' admission checks see this display's present distance.
        if (existing != null) {
            existing.lastDistance = distanceBlocks;
        }
        MediaSource source;
        // URI.create throws IllegalArgumentException on a malformed string; the binding is then
        // released.
        try {
            source = new MediaSource(URI.create(be.data().sourceUrl()));
        } catch (IllegalArgumentException malformedSource) {
            remove(address, "malformed source");
            return null;
        }
        MediaQuality requestedQuality = be.data().requestedQuality();
        MediaQuality clientCeiling = VelriVoClientConfig.VIDEO_QUALITY.get();
        // The effective quality is settled against the current binding so the session key stays stable.
        MediaQuality effectiveQuality = QualityBudget.settled(
                existing == null ? null : existing.key,
                existing == null ? null : existing.clientCeiling,
                source,
                be.data().playbackGroup(),
                requestedQuality,
                clientCeiling,
                be.data().width());
        MediaSessionKey sessionKey = new MediaSessionKey(source, be.data().playbackGroup(), requestedQuality,
                effectiveQuality);
        var action = ClientDisplayReconciliation.sessionAction(
                existing == null ? null : existing.key, sessionKey);
        if (action != ClientDisplayReconciliation.SessionAction.KEEP) {
            // Captured before removal clears it, so a repeated denial is logged only once.
            boolean wasLimited = LIMITED.contains(address);
            // The old binding is removed before admitSession gathers its candidates, so this
            // display's previous session is not counted against the cap it is now asking under.
            remove(address, action == ClientDisplayReconciliation.SessionAction.CREATE
                    ? "initial world-state reconciliation" : "session key changed");
            // A denied display stays unbound and is retried on its next reconcile, on the next
            // frame or tick.
            if (!admitSession(address, sessionKey, distanceBlocks, wasLimited)) {
                return null;
            }
            VelriVoMod.LOGGER.debug(
                    "Client binding requested: pos={}, action={}, sourceHost={}, bootstrap={}",
                    be.getBlockPos(),
                    action,
                    source.uri().getHost(),
                    ClientMediaBootstrap.snapshot().state());
            SharedMediaSession session = manager().acquire(sessionKey);
            existing = new Binding(sessionKey, clientCeiling, session);
            existing.lastDistance = distanceBlocks;
            BINDINGS.put(address, existing);
            VelriVoMod.LOGGER.debug("Client session acquired: pos={}, newSession={}, activeSessions={}",
                    be.getBlockPos(), session.primaryAcquisition(), activeSessionCount());
            // Only the first acquisition of a shared session starts it at the server timeline.
            if (session.primaryAcquisition()) {
                startAtServerTimeline(existing.player(), be);
            }
        }
        // Keep the player's distance current for queue priority.
        existing.player().setPriorityDistance(distanceBlocks);
        // A due retry reloads the player at the server's current position.
        if (existing.player().pollRetry(System.nanoTime())) {
            startAtServerTimeline(existing.player(), be);
        }
        // A display returning from suspension resumes playback and forces a fresh timeline audit.
        boolean reactivated = existing.lifecycle == ClientDisplayLifecycle.SUSPENDED;
        // Refreshed only while in range. This is what restarts the suspend-to-close countdown
        // checked in clientTick.
        existing.lastVisibleNanos = System.nanoTime();
        // VIDEO_ONLY past the audio maximum distance. It is not SUSPENDED, so it still counts
        // toward the cap and as an active binding of its session.
        existing.lifecycle = distanceBlocks > be.data().audioMaximumDistance()
                ? ClientDisplayLifecycle.VIDEO_ONLY : ClientDisplayLifecycle.FULL_ACTIVE;
        // An ENDED player is not restarted on return from suspension.
        if (reactivated && be.data().playback().playing()
                && existing.player().state()
                != PlaybackState.ENDED) {
            existing.lastRevision = -1;
            existing.player().play();
        }
        synchronizeTimeline(existing, be);
        float distanceGain = DistanceAttenuation.gain(distanceBlocks, be.data().audioMinimumDistance(),
                be.data().audioMaximumDistance(), be.data().attenuationCurve());
        var audioSettings = Minecraft.getInstance().options;
        // Display volume before the global mix. Example: volume 0.8 at distance gain 0.5 gives
        // 0.4, and muted always gives 0.
        float displayedVolume = be.data().muted() ? 0 : be.data().volume() * distanceGain;
        float targetGain = MinecraftAudioMix.effectiveGain(displayedVolume,
                VelriVoClientConfig.MASTER_MEDIA_VOLUME.get().floatValue(),
                audioSettings.getSoundSourceVolume(SoundSource.MASTER),
                audioSettings.getSoundSourceVolume(SoundSource.AMBIENT),
                Minecraft.getInstance().isPaused());
        // The session's volume is the loudest of its bindings. Example: two displays at 0.2 and
        // 0.6 play the shared player at 0.6.
        existing.currentGain = targetGain;
        updateSharedGain(existing.key, existing.player());
        return existing.player();
    }

    private static boolean admitSession(DisplayAddress address, MediaSessionKey desired, double distance,
            boolean wasLimited) {
        // Only non-suspended, non-unloaded bindings are candidates. Several entries may carry the
        // same session key, one per display.
        var candidates = new ArrayList<SessionCapPolicy.ActiveDisplay>();
        BINDINGS.forEach((activeAddress, binding) -> {
            if (binding.lifecycle != ClientDisplayLifecycle.SUSPENDED
                    && binding.lifecycle != ClientDisplayLifecycle.UNLOADED) {
                candidates.add(new SessionCapPolicy.ActiveDisplay(
                        binding.key, binding.lastDistance, countsAgainstCap(binding.player())));
            }
        });
        var decision = SessionCapPolicy.decide(
                VelriVoClientConfig.MAX_ACTIVE_SESSIONS.get(), candidates, desired, distance);
        switch (decision.action()) {
            case DENY -> {
                LIMITED.add(address);
                if (!wasLimited) {
                    VelriVoMod.LOGGER.info(
                            "VELRIVO_SESSION_LIMIT denied display at {}: {} active session(s), cap {}",
                            address.describe(), activeSessionCount(),
                            VelriVoClientConfig.MAX_ACTIVE_SESSIONS.get());
                }
                return false;
            }
            case CREATE_AND_EVICT -> {
                // Release every display bound to the evicted session and mark it as limited.
                for (var entry : List.copyOf(BINDINGS.entrySet())) {
                    if (entry.getValue().key.equals(decision.evictedKey())) {
                        remove(entry.getKey(), "playback limit: farther session evicted");
                        // remove() clears LIMITED for the address, so the mark is added only after
                        // the release.
                        LIMITED.add(entry.getKey());
                    }
                }
            }
            default -> {
            }
        }
        // An admitted display loses its own limited mark.
        LIMITED.remove(address);
        VelriVoMod.LOGGER.debug(
                "VELRIVO_SESSION_ADMITTED display={} action={} distinctSessionsBefore={} cap={}",
                address.describe(), decision.action(),
                candidates.stream().map(SessionCapPolicy.ActiveDisplay::sessionKey).distinct().count(),
                VelriVoClientConfig.MAX_ACTIVE_SESSIONS.get());
        return true;
    }

    /** Errored, stopped and queued players do not count against the session cap. */
    private static boolean countsAgainstCap(DefaultMediaPlayer player) {
        var state = player.state();
        return state != PlaybackState.ERROR
                && state != PlaybackState.STOPPED
                && !player.isQueued();
    }

    /**
     * Releases unloaded displays, reconciles tracked ones and suspends or closes bindings beyond render
     * distance. Without a level or player every binding is closed.
     */
    public static void clientTick() {
        var client = Minecraft.getInstance();
        var level = client.level;
        // Without a level or player, closeAll also clears the failure backoffs.
        if (level == null || client.player == null) {
            closeAll();
            return;
        }
        var camera = client.player.position();
        // One timestamp for the whole tick, so every binding is measured against the same instant.
        long nowNanos = System.nanoTime();

        // Each display's work is isolated, so one failure does not stop the passes for other displays.

        for (DisplayAddress address : PENDING_RELEASES) {
            // remove() returning true makes each address get released once. If track() reloaded
            // the display and took it out of the set first, it returns false and the binding is
            // kept.
            if (PENDING_RELEASES.remove(address)) {
                isolated(address, () -> remove(address, "client display unloaded"));
            }
        }
        // Bind tracked displays without depending on a renderer pass; displays in backoff are skipped.
        for (DisplayAddress address : TRACKED_DISPLAYS) {
            // Displays in another dimension are skipped here; their bindings are released in the
            // pass over BINDINGS below.
            if (!address.dimension().equals(level.dimension()) || inFailureBackoff(failureKey(address))) {
                continue;
            }
            isolated(address, () -> {
                var display = resolve(level, address);
                if (display != null) {
                    reconcile(display, camera);
                } else {
                    // A tracked address whose block entity is gone is untracked as well as
                    // released.
                    TRACKED_DISPLAYS.remove(address);
                    remove(address, "tracked display block entity missing");
                }
            });
        }

        // Iterating a ConcurrentHashMap tolerates remove() calls from inside the loop body.
        var iterator = BINDINGS.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            isolated(entry.getKey(), () -> {
                if (!entry.getKey().dimension().equals(level.dimension())) {
                    remove(entry.getKey(), "client dimension changed");
                    return;
                }
                var display = resolve(level, entry.getKey());
                if (display == null) {
                    remove(entry.getKey(), "display block entity missing");
                    return;
                }
                // The block entity may still be loaded while its host no longer provides a surface.
                Vec3 center = projectedCenter(display, entry.getKey());
                if (center == null) {
                    remove(entry.getKey(), "display host surface missing");
                    return;
                }
                double distanceBlocks = camera.distanceTo(center);
                double farDistanceBlocks =
                        display.data().renderDistance() + DISTANCE_HYSTERESIS_BLOCKS;
                if (distanceBlocks > farDistanceBlocks) {
                    entry.getValue().suspend();
                    // Example: last seen in range at time t, the binding is closed on the first
                    // tick after t + 3 s. Until then it is suspended again on every tick.
                    if (nowNanos - entry.getValue().lastVisibleNanos
                            > SUSPEND_CLOSE_DELAY_NANOS) {
                        remove(entry.getKey(), "outside render distance for three seconds");
                    }
                }
            });
        }
    }

    /** Runs one display's tick work so that its failure puts only that display into the backoff. */
    private static void isolated(DisplayAddress address, Runnable step) {
        try {
            step.run();
        } catch (RuntimeException failure) {
            var key = failureKey(address);
            FAILURES.put(key, System.nanoTime());
            logOnce(key, "display update failed", failure);
            // remove() itself may throw while closing the session. The entry is then dropped from
            // BINDINGS without closing, so the next tick does not retry it.
            try {
                remove(address, "update failure");
            } catch (RuntimeException removalFailure) {
                BINDINGS.remove(address);
            }
        }
    }

    public static void closeAll() {
        if (!BINDINGS.isEmpty()) {
            VelriVoMod.LOGGER.info("Releasing {} media display binding(s): client level closed", BINDINGS.size());
        }
        // Bindings are closed before the session manager is closed below.
        BINDINGS.values().forEach(Binding::close);
        BINDINGS.clear();
        TRACKED_DISPLAYS.clear();
        PENDING_RELEASES.clear();
        LIMITED.clear();
        OUT_OF_RANGE.clear();
        // World-scoped state, like the bindings: a cooldown must not outlive the world.
        FAILURES.clear();
        FAILURES_LOGGED.clear();
        if (sessionManager != null) {
            sessionManager.close();
            sessionManager = null;
        }
    }

    @Nullable
    public static DefaultMediaPlayer existingPlayerFor(MediaDisplayBlockEntity display) {
        if (display.getLevel() == null) {
            return null;
        }
        var address = address(display);
        var existing = address == null ? null : BINDINGS.get(address);
        return existing == null ? null : existing.player();
    }

    /**
     * Acceptance-probe hook that simulates a late-joining client by releasing this display's binding.
     */
    static void releaseBindingForProbe(MediaDisplayBlockEntity display) {
        var address = display.getLevel() == null ? null : address(display);
        if (address != null) {
            remove(address, "acceptance probe late-join simulation");
        }
    }

    /** Harness-only handoff for the catch-up-seek acceptance property. */
    static long catchUpSeekCount(MediaDisplayBlockEntity display) {
        var address = display.getLevel() == null ? null : address(display);
        var binding = address == null ? null : BINDINGS.get(address);
        // Caches the count so it outlives the binding it came from.
        return binding == null ? lastProbeSeekCount : (lastProbeSeekCount = binding.catchUpSeeks);
    }

    public static int activeSessionCount() {
        return sessionManager == null ? 0 : sessionManager.activeSessionCount();
    }

    /** Number of displays currently tracked in the client world. */
    public static int trackedDisplayCount() {
        return TRACKED_DISPLAYS.size();
    }

    /** The first tracked display in the given level that has a non-blank source. */
    @Nullable
    static MediaDisplayBlockEntity firstTrackedDisplay(Level level) {
        // Set iteration order is unspecified; "first" is whichever matching display the set yields
        // first.
        for (DisplayAddress address : TRACKED_DISPLAYS) {
            if (!address.dimension().equals(level.dimension())) {
                continue;
            }
            var display = resolve(level, address);
            if (display != null && !display.data().sourceUrl().isBlank()) {
                return display;
            }
        }
        return null;
    }

    private static void startAtServerTimeline(DefaultMediaPlayer player, MediaDisplayBlockEntity display) {
        long targetMillis = display.data().playback().positionAt(RealtimeClock.nowMillis());
        boolean playing = display.data().playback().playing();
        // Looping is on only for the CURRENT loop mode. Play or pause is set before the load
        // starts.
        player.setLooping(display.data().playlistLoopMode() == PlaylistLoopMode.CURRENT);
        if (playing) {
            player.play();
        } else {
            player.pause();
        }
        // Load directly at the server's current position.
        player.loadAt(MediaSource.of(display.data().sourceUrl()), Duration.ofMillis(targetMillis));
    }

    /** Applies a new shared revision immediately, then corrects only excessive drift. */
    private static void synchronizeTimeline(Binding binding, MediaDisplayBlockEntity display) {
        long nowNanos = System.nanoTime();
        boolean loop = display.data().playlistLoopMode() == PlaylistLoopMode.CURRENT;
        binding.player().setLooping(loop);
        var action = ClientDisplayReconciliation.timelineAction(
                binding.lastRevision, binding.lastTimelineAuditNanos, nowNanos,
                binding.player().state(), binding.player().position().toMillis(),
                display.data().playback(), RealtimeClock.nowMillis(),
                binding.player().duration().toMillis(), loop);
        // When no audit is due, nothing is recorded and lastRevision is kept.
        if (!action.audited()) {
            return;
        }
        // Compared before lastRevision is overwritten, so the suppression check can tell a new
        // shared revision from drift.
        boolean revisionChanged = binding.lastRevision != action.revision();
        binding.lastRevision = action.revision();
        binding.lastTimelineAuditNanos = action.auditNanos();
        if (action.seek() && !ClientDisplayReconciliation.suppressCatchUpSeek(revisionChanged,
                binding.hasCorrected, nowNanos - binding.lastCorrectionNanos,
                binding.player().state())) {
            binding.hasCorrected = true;
            binding.lastCorrectionNanos = nowNanos;
            // Counted only for seeks that really run, not for suppressed ones.
            binding.catchUpSeeks++;
            binding.player().seek(Duration.ofMillis(action.targetPositionMs()));
        }
        switch (action.playbackAction()) {
            case PLAY -> binding.player().play();
            case PAUSE -> binding.player().pause();
            default -> { }
        }
    }

    /**
     * After closeAll, the next acquisition creates a fresh manager.
     */
    private static MediaSessionManager manager() {
        if (sessionManager == null) {
            sessionManager = new MediaSessionManager(ClientMediaBootstrap.manager());
        }
        return sessionManager;
    }

    @Nullable
    private static Vec3 projectedCenter(MediaDisplayBlockEntity display, DisplayAddress address) {
        if (address.host() != null) {
            // A host that throws here is logged once; the display is treated as having no surface.
            try {
                return address.host().worldCenter(display);
            } catch (RuntimeException failure) {
                logOnce(failureKey(address), "display host failed in worldCenter", failure);
                return null;
            }
        }
        // Displays without a host use the block's own transform.
        return display.displayTransform().worldCenter(display.getBlockPos());
    }

    @Nullable
    private static DisplayAddress address(MediaDisplayBlockEntity display) {
        // Callers check getLevel() first; a display without a level fails here.
        var level = Objects.requireNonNull(display.getLevel());
        var dimension = level.dimension();
        MediaDisplayHost host;
        Object hostKey;
        try {
            host = MediaDisplayHosts.claimantOf(display);
            hostKey = host == null ? null : host.hostKey(display);
        } catch (RuntimeException failure) {
            // A misbehaving compat addon must not take rendering down; the binding just won't form.
            logOnce(dimension.location() + "@" + display.getBlockPos().toShortString(),
                    "display host failed to identify a display", failure);
            return null;
        }
        if (host == null) {
            warnUnsupportedLevel(level);
            // immutable() because the position becomes part of a map key.
            return new DisplayAddress(dimension, display.getBlockPos().immutable(), null, null);
        }
        // A host that claims the display but gives no key yields no address, so the display is
        // never bound.
        if (hostKey == null) {
            return null;
        }
        return new DisplayAddress(dimension, display.getBlockPos().immutable(), host, hostKey);
    }

    /**
     * Converts a pending snapshot's game time into an age in milliseconds and lets the display data
     * consume it.
     */
    private static void applySnapshotAge(MediaDisplayBlockEntity display) {
        long observedAt = display.data().pendingSnapshotGameTime();
        ClientLevel level = Minecraft.getInstance().level;
        // A negative game time means no pending snapshot, and nothing is consumed then.
        if (observedAt >= 0 && level != null) {
            long ageMillis = MediaDisplayData.snapshotAgeMillis(level.getGameTime(), observedAt);
            if (VelriVoMod.LOGGER.isDebugEnabled()) {
                VelriVoMod.LOGGER.debug("VELRIVO_SNAPSHOT_AGE pos={} ageMs={}", display.getBlockPos(), ageMillis);
            }
            display.data().consumeSnapshotAge(ageMillis);
        }
    }

    /** Warns once per level class about a display in a level no host supports. */
    private static void warnUnsupportedLevel(Level level) {
        // ClientLevel is never warned about. Other level classes are warned about once per class
        // name.
        if (level instanceof ClientLevel || !UNSUPPORTED_LEVEL_WARNED.add(level.getClass().getName())) {
            return;
        }
        VelriVoMod.LOGGER.warn(
                "VelriVo: a media frame is rendered in an unsupported virtual level ({}); install the "
                        + "matching compat addon such as velrivo_create for Create contraptions",
                level.getClass().getName());
    }

    @Nullable
    private static MediaDisplayBlockEntity resolve(Level level, DisplayAddress address) {
        if (address.host() != null) {
            try {
                return address.host().find(level, address.hostKey(), address.position());
            } catch (RuntimeException failure) {
                // A broken find() must not kill the whole client tick.
                logOnce(failureKey(address), "display host failed in find", failure);
                return null;
            }
        }
        // Null when the block entity is missing or is some other type.
        return level.getBlockEntity(address.position()) instanceof MediaDisplayBlockEntity display
                ? display : null;
    }

    private static String sourceHost(MediaDisplayBlockEntity display) {
        try {
            String host = URI.create(display.data().sourceUrl()).getHost();
            // A URI without a host, such as a bare path, is reported as "local".
            return host == null ? "local" : host;
        } catch (IllegalArgumentException malformed) {
            return "invalid";
        }
    }

    private static void remove(DisplayAddress address, String reason) {
        // Both marks are cleared even when no binding exists.
        LIMITED.remove(address);
        OUT_OF_RANGE.remove(address);
        var current = BINDINGS.remove(address);
        if (current != null) {
            VelriVoMod.LOGGER.info("Releasing media display binding at {}: {}", address.describe(), reason);
            // Key and player are taken before close, so the session's volume is recomputed from
            // its remaining bindings.
            var key = current.key;
            var player = current.player();
            current.close();
            updateSharedGain(key, player);
        }
    }

    private static void updateSharedGain(MediaSessionKey key, DefaultMediaPlayer player) {
        float gain = 0;
        boolean active = false;
        for (var binding : BINDINGS.values()) {
            if (binding.key.equals(key)) {
                active = true;
                gain = Math.max(gain, binding.currentGain);
            }
        }
        // The loudest binding of the session sets its volume; without bindings the volume is left alone.
        if (active) {
            player.setVolume(gain);
        }
    }

    /**
     * VIDEO_ONLY and FULL_ACTIVE bindings both count as active.
     */
    private static boolean anyActiveBinding(MediaSessionKey key) {
        for (var entry : BINDINGS.values()) {
            if (entry.key.equals(key)
                    && entry.lifecycle != ClientDisplayLifecycle.SUSPENDED
                    && entry.lifecycle != ClientDisplayLifecycle.UNLOADED) {
                return true;
            }
        }
        return false;
    }

    /**
     * One per display address; several bindings may share one session and player.
     */
    private static final class Binding implements AutoCloseable {
        private final MediaSessionKey key;
        private final MediaQuality clientCeiling;
        private final SharedMediaSession session;
        /**
         * -1 means no revision has been applied yet; setting it back forces the next audit.
         */
        private long lastRevision = -1;
        private long lastTimelineAuditNanos;
        private boolean hasCorrected;
        private long catchUpSeeks;
        private long lastCorrectionNanos;
        private long lastVisibleNanos = System.nanoTime();
        private ClientDisplayLifecycle lifecycle = ClientDisplayLifecycle.FULL_ACTIVE;
        private float currentGain;
        private double lastDistance;

        private Binding(MediaSessionKey key, MediaQuality clientCeiling, SharedMediaSession session) {
            this.key = key;
            this.clientCeiling = clientCeiling;
            this.session = session;
        }

        private DefaultMediaPlayer player() {
            return session.player();
        }

        private void suspend() {
            lifecycle = ClientDisplayLifecycle.SUSPENDED;
            // With gain 0 this display no longer raises the shared volume. If it is the session's
            // only binding, the volume drops to 0.
            currentGain = 0;
            updateSharedGain(key, player());
            // The shared player is paused only once no other binding of the session is active.
            if (!anyActiveBinding(key)) {
                player().pause();
            }
        }

        @Override
        public void close() {
            // Marked UNLOADED before the session is closed, so it no longer counts as active or as
            // a cap candidate.
            lifecycle = ClientDisplayLifecycle.UNLOADED;
            session.close();
        }
    }

    /**
     * Equality includes host and host key, so two hosts at the same position give distinct
     * addresses.
     */
    private record DisplayAddress(ResourceKey<Level> dimension, BlockPos position,
                                  @Nullable MediaDisplayHost host, @Nullable Object hostKey) {
        private String describe() {
            // Host-claimed displays also name their host key, since the position alone is ambiguous.
            return host == null ? position.toString() : position + " (host " + hostKey + ")";
        }
    }
}
