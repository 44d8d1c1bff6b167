/*
 * Runs a timed client-side acceptance check against one media display and reports through Result
 * and failure(). Each tick samples the player bound to the controller block, counts position
 * wraps, short loops and stalls, and returns PASS or FAIL once the observation window ends. In
 * "late" mode it releases the display's binding halfway through, then the recreating branch waits
 * for a new player to become playable before counting resumes. "end" mode goes to tickEnd, which
 * needs ENDED to hold, recreates the player, and needs ENDED to hold again. All counters are
 * static fields shared by tick, tickEnd and logStatus, and tick must be called repeatedly until it
 * stops returning RUNNING.
 */
package dev.velrivo.client;

import dev.velrivo.VelriVoMod;
import dev.velrivo.api.PlaybackState;
import dev.velrivo.client.media.DefaultMediaPlayer;
import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;
import dev.velrivo.common.playlist.PlaylistLoopMode;
import dev.velrivo.common.time.RealtimeClock;

import java.time.Duration;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/**
 * Acceptance probe selected by VELRIVO_CLIENT_ACCEPTANCE_LOOP: "loop" and "late" count
 * playlist wraps, and "end" checks that playback reaches ENDED and stays there. All state is
 * static, so each JVM gets one run.
 */
final class ClientLoopProbe {
    /**
     * RUNNING tells the caller to keep ticking; PASS and FAIL are final, and only FAIL sets
     * failure.
     */
    enum Result { RUNNING, PASS, FAIL }

    /**
     * Empty when the variable is unset, so enabled() is false and no probe runs.
     */
    private static final String MODE = System
            .getenv()
            .getOrDefault("VELRIVO_CLIENT_ACCEPTANCE_LOOP", "")
            .trim()
            .toLowerCase(Locale.ROOT);
    /**
     * Observation window in seconds from the environment, default 60; a non-numeric value makes
     * Long.parseLong throw during class initialization.
     */
    private static final long OBSERVE_NANOS = Duration
            .ofSeconds(Long.parseLong(System.getenv()
                    .getOrDefault("VELRIVO_CLIENT_ACCEPTANCE_SECONDS", "60")))
            .toNanos();
    /**
     * A not-playing spell longer than this is counted as one stall.
     */
    private static final long STALL_NANOS = Duration.ofSeconds(2).toNanos();
    private static final long STATUS_NANOS = Duration.ofSeconds(5).toNanos();
    /**
     * In end mode, ENDED must hold this long in each of the two waiting phases.
     */
    private static final long END_HOLD_NANOS = Duration.ofSeconds(10).toNanos();

    private static boolean started;
    private static long startNanos;
    private static long lastStatusNanos;
    private static DefaultMediaPlayer player;
    private static long lastPositionMs;
    private static int loops;
    private static int stalls;
    private static int shortLoops;
    private static long lastWrapNanos;
    private static long notPlayingNanos;
    private static long lastTickNanos;
    private static long stallStartNanos;
    private static boolean stallCounted;
    private static long maxStallNanos;
    private static long seeksAtStart;
    private static boolean recreated;
    private static boolean recreating;
    private static boolean lateSeen;
    private static long recreateStartNanos;
    /**
     * Stays -1 in the summary when no recreation completed.
     */
    private static long lateJoinMs = -1;
    private static long endedSinceNanos;
    /**
     * End-mode phase: 0 waits for ENDED on the first player, 1 triggers recreation for a single
     * tick, 2 waits for ENDED on the new player.
     */
    private static int endPhase;
    private static String failure = "";

    private ClientLoopProbe() {
    }

    static boolean enabled() {
        return MODE.equals("loop") || MODE.equals("late") || MODE.equals("end");
    }

    static boolean loopEnabledOnDisplay() {
        return MODE.equals("loop") || MODE.equals("late");
    }

    static String failure() {
        return failure;
    }

    /**
     * Until a MediaDisplayBlockEntity is at the controller position nothing is initialised, so the
     * window starts at the first tick where the display exists.
     */
    static Result tick(DefaultMediaPlayer initial, BlockPos controllerPosition) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null
                || !(minecraft.level.getBlockEntity(controllerPosition)
                instanceof MediaDisplayBlockEntity display)) {
            return Result.RUNNING;
        }
        long now = System.nanoTime();
        if (!started) {
            started = true;
            startNanos = now;
            lastStatusNanos = now;
            player = initial;
            // Baseline subtracted later so the summary and status lines report only seeks made
            // during the observation.
            seeksAtStart = ClientMediaRuntime.catchUpSeekCount(display);
            VelriVoMod.LOGGER.info("VELRIVO_LOOP_START mode={} loopMode={} durationMs={}", MODE,
                    display.data().playlistLoopMode(), initial.metadata().duration().toMillis());
        }
        // While recreating, all counting is skipped. The candidate must differ from the released
        // player at first; lateSeen keeps it under evaluation on later ticks, when player already
        // equals candidate.
        if (recreating) {
            DefaultMediaPlayer candidate = ClientMediaRuntime.existingPlayerFor(display);
            if (candidate != null && (candidate != player || lateSeen)) {
                player = candidate;
                lateSeen = true;
                // End mode expects the new player to come up already ENDED; loop modes need
                // PLAYING with a decoded frame.
                boolean ready = MODE.equals("end")
                        ? candidate.state() == PlaybackState.ENDED
                        : candidate.state() == PlaybackState.PLAYING
                                && candidate.hasVideoFrame();
                if (ready) {
                    lateJoinMs = (now - recreateStartNanos) / 1_000_000L;
                    VelriVoMod.LOGGER.info(
                            "VELRIVO_LOOP_LATE joinToPlayableMs={} state={} serverTargetMs={}",
                            lateJoinMs, candidate.state(), display.data().playback()
                                    .positionAt(RealtimeClock.nowMillis()));
                    recreating = false;
                    lateSeen = false;
                    // Clearing the last wrap keeps the first wrap after rejoining from being
                    // judged short against a wrap seen before the release, and taking the new
                    // player's position keeps its jump from counting as a wrap.
                    lastWrapNanos = 0L;
                    lastPositionMs = candidate.position().toMillis();
                    // The new binding counts its seeks from zero, all within the observation.
                    seeksAtStart = 0L;
                    stallStartNanos = 0L;
                    if (MODE.equals("end")) {
                        endedSinceNanos = 0L;
                    }
                }
            }
            // Timeout runs from the release; a player still not ready after 60 s fails the run.
            if (recreating && now - recreateStartNanos > Duration.ofSeconds(60).toNanos()) {
                failure = "late join did not become playable within 60 s, state="
                        + (player == null ? "none" : player.state());
                return Result.FAIL;
            }
            return Result.RUNNING;
        }
        if (MODE.equals("end")) {
            return tickEnd(display, now);
        }
        PlaybackState state = player.state();
        long position = player.position().toMillis();
        long duration = player.metadata().duration().toMillis();
        boolean playing = state == PlaybackState.PLAYING;
        // Time since the previous tick is charged as not-playing whenever this tick is not
        // PLAYING; the first tick has no previous timestamp and adds nothing.
        if (lastTickNanos != 0L && !playing) {
            notPlayingNanos += now - lastTickNanos;
        }
        lastTickNanos = now;
        // A wrap is a backward jump of more than half the duration. Example: duration 20000 ms,
        // last 19900, now 100: drop 19800 > 10000, so one wrap.
        if (duration > 0L && lastPositionMs - position > duration / 2L) {
            long interval = lastWrapNanos == 0L ? Long.MAX_VALUE : now - lastWrapNanos;
            // Milliseconds times 800_000 gives 80% of the duration in nanoseconds; for 20000 ms
            // that is 16 s, so a wrap less than 16 s after the previous one is short. The first
            // wrap uses Long.MAX_VALUE and always counts as a full loop.
            if (interval < duration * 800_000L) {
                shortLoops++;
            } else {
                loops++;
            }
            lastWrapNanos = now;
            logStatus("VELRIVO_LOOP_STATUS", display, now,
                    "loop=" + loops + (interval < duration * 800_000L
                            ? " SHORT-LOOP intervalMs=" + interval / 1_000_000L : ""));
        }
        lastPositionMs = position;
        // A spell starts on the first not-playing tick and is counted once, when it passes
        // STALL_NANOS; stallCounted stops recounts, and a PLAYING tick closes the spell.
        if (!playing) {
            if (stallStartNanos == 0L) {
                stallStartNanos = now;
                stallCounted = false;
            } else if (!stallCounted && now - stallStartNanos > STALL_NANOS) {
                stallCounted = true;
                stalls++;
                logStatus("VELRIVO_LOOP_STATUS", display, now, "STALL");
            }
        } else if (stallStartNanos != 0L) {
            maxStallNanos = Math.max(maxStallNanos, now - stallStartNanos);
            stallStartNanos = 0L;
        }
        // An open spell also updates the maximum, so a stall still running at the summary is
        // included.
        if (stallStartNanos != 0L) {
            maxStallNanos = Math.max(maxStallNanos, now - stallStartNanos);
        }
        if (now - lastStatusNanos >= STATUS_NANOS) {
            lastStatusNanos = now;
            logStatus("VELRIVO_LOOP_STATUS", display, now, "periodic");
        }
        // Fires once, after half the window. startNanos is not reset, so the window keeps running
        // through the recreation, and the early return hands the following ticks to the recreating
        // branch.
        if (MODE.equals("late") && !recreated && now - startNanos > OBSERVE_NANOS / 2L) {
            recreated = true;
            recreating = true;
            recreateStartNanos = now;
            logStatus("VELRIVO_LOOP_STATUS", display, now, "recreating-player");
            ClientMediaRuntime.releaseBindingForProbe(display);
            return Result.RUNNING;
        }
        if (now - startNanos >= OBSERVE_NANOS) {
            VelriVoMod.LOGGER.info(
                    "VELRIVO_LOOP_SUMMARY loops={} shortLoops={} notPlayingMs={} "
                            + "stalls={} maxStallMs={} seeks={} ffmpegRestarts={} lateJoinMs={} mode={}",
                    loops, shortLoops, notPlayingNanos / 1_000_000L, stalls,
                    maxStallNanos / 1_000_000L,
                    ClientMediaRuntime.catchUpSeekCount(display) - seeksAtStart,
                    player.statistics().ffmpegRestartCount(), lateJoinMs, MODE);
            // Passing needs at least ten full loops with no stalls and no short loops; seek and
            // restart counts are only logged.
            if (loops >= 10 && stalls <= 0 && shortLoops <= 0) {
                return Result.PASS;
            }
            failure = "loop summary failed: loops=" + loops
                    + " shortLoops=" + shortLoops + " stalls=" + stalls;
            return Result.FAIL;
        }
        return Result.RUNNING;
    }

    /**
     * Phases 0 and 2 wait for ENDED and then need it to hold; leaving ENDED once it has been seen
     * fails at once. The deadline grows with the phase because startNanos is never reset: window
     * plus 60 s in phase 0, plus 180 s in phase 2. Phase 1 only sets up recreation.
     */
    private static Result tickEnd(MediaDisplayBlockEntity display, long now) {
        PlaybackState state = player.state();
        if (endPhase == 0 || endPhase == 2) {
            if (endedSinceNanos == 0L && state == PlaybackState.ENDED) {
                endedSinceNanos = now;
                logStatus("VELRIVO_LOOP_END_STATUS", display, now, "ended phase=" + endPhase);
            }
            if (state == PlaybackState.ENDED) {
                if (now - endedSinceNanos >= END_HOLD_NANOS) {
                    VelriVoMod.LOGGER.info(
                            "VELRIVO_LOOP_END_STATUS phase={} ENDED held {} ms hasFrame={}",
                            endPhase, END_HOLD_NANOS / 1_000_000L, player.hasVideoFrame());
                    // Cleared so phase 2 measures its own hold from the new player's first ENDED.
                    endedSinceNanos = 0L;
                    if (endPhase == 0) {
                        endPhase = 1;
                    } else {
                        VelriVoMod.LOGGER.info(
                                "VELRIVO_LOOP_SUMMARY mode=end clean=true lateJoinMs={}",
                                lateJoinMs);
                        return Result.PASS;
                    }
                }
            } else {
                if (endedSinceNanos != 0L) {
                    logStatus("VELRIVO_LOOP_END_STATUS", display, now, "LEFT-ENDED");
                    failure = "left ENDED to " + state;
                    return Result.FAIL;
                }
                if (now - lastStatusNanos >= STATUS_NANOS) {
                    lastStatusNanos = now;
                    logStatus("VELRIVO_LOOP_END_STATUS", display, now, "waiting phase=" + endPhase);
                }
            }
            if (now - startNanos > OBSERVE_NANOS + Duration.ofSeconds(60).toNanos()
                    * (endPhase + 1L)) {
                failure = "media never ended cleanly (phase " + endPhase + ", state " + state + ")";
                return Result.FAIL;
            }
        } else {
            // Moving to phase 2 and setting recreating makes tick run the recreating branch, which
            // clears endedSinceNanos once the new player reports ENDED.
            endPhase = 2;
            recreating = true;
            recreateStartNanos = now;
            logStatus("VELRIVO_LOOP_END_STATUS", display, now, "recreating-player");
            ClientMediaRuntime.releaseBindingForProbe(display);
        }
        return Result.RUNNING;
    }

    /**
     * Does nothing before a player is known; seeks are reported relative to seeksAtStart, the same
     * baseline the summary uses.
     */
    private static void logStatus(String prefix, MediaDisplayBlockEntity display, long now, String detail) {
        DefaultMediaPlayer current = player;
        if (current == null) {
            return;
        }
        VelriVoMod.LOGGER.info(
                "{} t={}s {} state={} reason={} localMs={} serverTargetMs={} durationMs={} "
                        + "seeks={} ffmpegRestarts={} loopMode={}",
                prefix, (now - startNanos) / 1_000_000_000L, detail, current.state(),
                current.bufferingReason(), current.position().toMillis(),
                display.data().playback().positionAt(RealtimeClock.nowMillis()),
                current.metadata().duration().toMillis(),
                ClientMediaRuntime.catchUpSeekCount(display) - seeksAtStart,
                current.statistics().ffmpegRestartCount(),
                display.data().playlistLoopMode());
    }

    /**
     * Loop modes ask for looping on the current item, while end mode asks for none so playback can
     * reach ENDED.
     */
    static PlaylistLoopMode requestedLoopMode() {
        return loopEnabledOnDisplay()
                ? PlaylistLoopMode.CURRENT
                : PlaylistLoopMode.NONE;
    }
}
