/*
 * Runs client-side acceptance checks for media playback, configured entirely through environment
 * variables, and reports results as tagged log lines. tick first hands control to the far-frames
 * or edit probe when either is enabled, then to the multiplayer flow when a role is set; otherwise
 * it steps the single-player Stage machine. That machine waits for tool bootstrap, starts either a
 * standalone player or a world scenario built on the integrated server, then checks pause, resume
 * and seek and an optional stability window. renderFrame shares the same static state and adds
 * screenshots plus the GUI and orientation sub-scenarios. pass and fail both end in close, which
 * sets DONE, releases resources and schedules world cleanup.
 */
package dev.velrivo.client;

import dev.velrivo.VelriVoMod;
import dev.velrivo.api.MediaException;
import dev.velrivo.api.MediaMetadata;
import dev.velrivo.api.MediaSource;
import dev.velrivo.api.PlaybackState;
import dev.velrivo.client.gui.MediaDisplayScreen;
import dev.velrivo.client.media.DefaultMediaPlayer;
import dev.velrivo.client.media.MediaSessionKey;
import dev.velrivo.client.media.MediaSessionManager;
import dev.velrivo.client.media.SharedMediaSession;
import dev.velrivo.client.media.bootstrap.BootstrapSnapshot;
import dev.velrivo.client.media.bootstrap.BootstrapState;
import dev.velrivo.client.media.bootstrap.ToolId;
import dev.velrivo.client.media.stats.MediaPlaybackStats;
import dev.velrivo.common.block.MediaDisplayBlock;
import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;
import dev.velrivo.common.control.DisplayController;
import dev.velrivo.common.display.DisplayLimits;
import dev.velrivo.common.display.DisplaySettingsDraft;
import dev.velrivo.common.display.DisplayTransform;
import dev.velrivo.common.display.MediaQuality;
import dev.velrivo.common.network.DisplayAction;
import dev.velrivo.common.network.DisplayActionPacket;
import dev.velrivo.common.network.DisplayConfigurationPacket;
import dev.velrivo.common.network.VelriVoNetwork;
import dev.velrivo.common.registry.ModBlocks;
import dev.velrivo.common.registry.ModItems;
import dev.velrivo.common.sync.PlaybackSyncState;
import dev.velrivo.common.time.RealtimeClock;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.GenericMessageScreen;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

final class ClientMediaAcceptanceProbe {
    /**
     * Null or blank disables the single-player flow, because tick returns before doing anything in
     * that case. The multiplayer flow ignores this value and reads the URL from the display it
     * finds.
     */
    private static final String TEST_URL = System.getenv("VELRIVO_CLIENT_ACCEPTANCE_URL");
    /**
     * Clamped by positiveLong, so a negative value becomes 0 and an unparseable one falls back to
     * 0. At 0, ordinary video passes right after the seek check, with no stability window.
     */
    private static final long STABILITY_SECONDS =
            positiveLong("VELRIVO_CLIENT_ACCEPTANCE_SECONDS", 0L);
    /**
     * Boolean.parseBoolean yields true only for the text "true" in any letter case, so any other
     * value keeps the game running once the probe finishes.
     */
    private static final boolean EXIT_WHEN_DONE = Boolean.parseBoolean(
            System.getenv().getOrDefault("VELRIVO_CLIENT_ACCEPTANCE_EXIT", "false"));
    private static final boolean WORLD_SCENARIO = Boolean.parseBoolean(
            System.getenv().getOrDefault("VELRIVO_CLIENT_ACCEPTANCE_WORLD_SCENARIO", "false"));
    private static final boolean ORIENTATIONS = Boolean.parseBoolean(
            System.getenv().getOrDefault("VELRIVO_CLIENT_ACCEPTANCE_ORIENTATIONS", "false"));
    /**
     * Any non-blank value sends tick to tickMultiplayer. Beyond that, the role text is only used
     * as a label in log and failure lines.
     */
    private static final String MULTIPLAYER_ROLE = System.getenv()
            .getOrDefault("VELRIVO_MULTIPLAYER_ACCEPTANCE_ROLE", "").trim();
    /**
     * Matched case-insensitively against the names in the connection's online player list. Blank
     * turns off peer tracking, so the client finishes right after its playback check unless it is
     * an observer.
     */
    private static final String MULTIPLAYER_PEER = System.getenv()
            .getOrDefault("VELRIVO_MULTIPLAYER_ACCEPTANCE_PEER", "").trim();
    /**
     * Only the exact values "controller" and "observer" choose a branch after playback passes. Any
     * other value skips both and falls through to the reload and peer-left checks.
     */
    private static final String MULTIPLAYER_CONTROL = System.getenv()
            .getOrDefault("VELRIVO_MULTIPLAYER_ACCEPTANCE_CONTROL", "").trim();
    /**
     * The seek target the controller sends. Both roles treat it as reached when the server target
     * is within 15 s of it and the local position is within 5 s of the server target.
     */
    private static final long CONTROL_SEEK_TARGET_MS = 120_000L;
    /**
     * The volume the controller writes. Both sides compare it with a tolerance of 0.001, so float
     * rounding through the sync does not block a match.
     */
    private static final float CONTROL_VOLUME = 0.5F;
    private static final boolean GUI_SCENARIO = Boolean.parseBoolean(
            System.getenv().getOrDefault("VELRIVO_CLIENT_ACCEPTANCE_GUI", "false"));
    /**
     * The order in which the advanced tabs are pressed. Each name forms both the button id
     * "tab_<name>" and the screenshot file name.
     */
    private static final String[] GUI_SECTIONS = {"image", "size", "audio", "playback", "advanced"};
    /**
     * Parsed once from the environment. An empty value or an unknown enum name falls back to P720.
     */
    private static final MediaQuality SCENARIO_QUALITY = scenarioQuality();
    /**
     * Comma-separated, with blank entries dropped and each entry trimmed. A non-empty list
     * together with the world scenario turns on the multi-frame mode.
     */
    private static final List<String> EXTRA_URLS = extraUrls();
    // Image scenario: one extra frame per configured image URL, checked one after another.
    private static final List<String> IMAGE_URLS = urlList("VELRIVO_CLIENT_ACCEPTANCE_IMAGE_URLS");
    /**
     * Once an image is displayed, how long it must stay displayed before it passes.
     */
    private static final long IMAGE_HOLD_NANOS = Duration.ofSeconds(15).toNanos();
    /**
     * How long tickImages waits for each image to appear before logging a failure and moving to
     * the next one.
     */
    private static final long IMAGE_WAIT_NANOS = Duration.ofSeconds(120).toNanos();
    /**
     * Filled on the server thread by placeImageFrames and read on the client thread, so a
     * copy-on-write list is used. tickImages waits until its size matches IMAGE_URLS.
     */
    private static final List<BlockPos> imageFrames = new CopyOnWriteArrayList<>();
    private static final List<BlockPos> imageSupports = new CopyOnWriteArrayList<>();
    /**
     * Texture hashes seen while holding the current image. It is cleared for each image, and its
     * size is logged as distinctFrames, so an animated image shows more than one hash.
     */
    private static final java.util.Set<Long> imageHashes = new java.util.HashSet<>();
    /**
     * Cursor into IMAGE_URLS. Every pass or failure moves it forward by one, and once it reaches
     * the list size imagesFinished reports true.
     */
    private static int imageIndex;
    private static boolean imageHolding;
    /**
     * Stays true once any image fails, so the final stability check fails even when all later
     * images pass.
     */
    private static boolean imageFailed;
    /**
     * Start of the current wait or hold window. Zero means unset, and tickImages initialises it on
     * its first call.
     */
    private static long imageStageAt;
    private static long imageLastSampleAt;
    private static TextureStats imageLastStats;
    /**
     * Multi-frame mode needs both the world scenario and at least one extra URL. It uses a larger
     * main frame, skips the offset scenario and tolerates SEEKING during stability.
     */
    private static final boolean MULTI = WORLD_SCENARIO && !EXTRA_URLS.isEmpty();
    private static final long MULTI_REPORT_NANOS = Duration.ofSeconds(10).toNanos();
    /**
     * Positions read once from the environment. They are cleared at the start of the world
     * scenario before the new frame is placed.
     */
    private static final List<BlockPos> REQUESTED_CLEANUP_POSITIONS = cleanupPositions();
    /**
     * The overall limit is the larger of 120 s and STABILITY_SECONDS + 180 s. With 0 seconds of
     * stability the limit is 180 s; with 600 seconds it is 780 s.
     */
    private static final long TIMEOUT_NANOS = Duration.ofSeconds(
            Math.max(120L, STABILITY_SECONDS + 180L)).toNanos();
    /**
     * Set only by startPlayer for the standalone player. The world scenario borrows its player
     * from ClientMediaRuntime and leaves these null, so close releases only what startPlayer
     * created.
     */
    private static MediaSessionManager sessions;
    private static SharedMediaSession session;
    private static DefaultMediaPlayer player;
    /**
     * Current step of the single-player flow. tickMultiplayer also sets it to DONE to stop further
     * work.
     */
    private static Stage stage = Stage.WAITING_FOR_BOOTSTRAP;
    /**
     * Zero means not started. The first tick or multiplayer tick that runs stores the start time
     * here, and both timeouts measure from it.
     */
    private static long startedAt;
    /**
     * Position captured when PAUSED is first seen. CHECKING_PAUSE compares later readings against
     * it.
     */
    private static long pausedAtMillis;
    private static int pausedTicks;
    private static long stabilityStartedAt;
    private static long lastReportAt;
    private static long peakHeapBytes;
    /**
     * Sample count and running sums for the average buffer levels that pass reports. Only
     * sampleStability adds to them.
     */
    private static long bufferSamples;
    private static long videoBufferNanosSum;
    private static long audioBufferNanosSum;
    /**
     * Largest absolute A/V drift seen in any stability sample, reported by pass in milliseconds.
     */
    private static long peakAbsoluteDriftNanos;
    /**
     * Volatile because the server-thread task writes the position fields and the client thread
     * polls them. scenarioRequested makes sure the setup task is posted only once.
     */
    private static volatile boolean scenarioRequested;
    private static volatile boolean scenarioInstalled;
    private static volatile BlockPos scenarioPosition;
    private static volatile BlockPos scenarioSupportPosition;
    /**
     * One-shot latches, so each screenshot or offset change happens at most once per run.
     */
    private static boolean bufferingScreenshotTaken;
    private static boolean offsetScenarioApplied;
    private static boolean offsetScreenshotTaken;
    /**
     * Orientation sub-scenario step: 0 places frames, 1 takes the floor shot, 2 takes the ceiling
     * shot, 3 restores the area, 4 is finished. sampleStability waits for step 4 when orientations
     * are on.
     */
    private static int orientationStep;
    private static long orientationStepAt;
    /**
     * Written by placeOrientationFrames on the server thread and read by the client-side step
     * logic, hence volatile. Step 1 waits for floorFrame to become non-null.
     */
    private static volatile BlockPos floorFrame;
    private static volatile BlockPos ceilingFrame;
    private static volatile Vec3 floorEye;
    private static volatile Vec3 ceilingEye;
    /**
     * Original block states of the areas cleared for the orientation frames. Step 3 puts them back
     * and then empties the map.
     */
    private static final Map<BlockPos, BlockState> orientationBackup = new ConcurrentHashMap<>();
    /**
     * Extra-frame positions in placement order. Index 0 in multiPlayer is the main frame, and
     * index i maps to entry i - 1 here.
     */
    private static final List<BlockPos> extraFrames = new CopyOnWriteArrayList<>();
    private static final List<BlockPos> extraSupports = new CopyOnWriteArrayList<>();
    /**
     * Nanoseconds from the multi setup until each logical frame index first reached PLAYING. Only
     * the first observation per index is kept.
     */
    private static final Map<Integer, Long> firstPlayingNanos = new ConcurrentHashMap<>();
    private static volatile long multiScenarioStartedAt;
    private static long multiLastReportAt;
    /**
     * GUI step counter. -1 means finished or failed, and tickGuiScenario then does nothing.
     */
    private static int guiStep;
    private static long guiNextStepAt;
    /**
     * File name of a screenshot to take on the next due step before any further interaction. Null
     * means none is pending.
     */
    private static String guiPendingScreenshot;
    private static float guiWidthBefore;
    /**
     * Progress latches for the multiplayer flow. Each one flips once and is never reset, so every
     * reported event is logged at most once.
     */
    private static boolean multiplayerStarted;
    private static boolean multiplayerPlaybackPassed;
    private static boolean multiplayerSawPeer;
    private static boolean multiplayerDisplayUnloaded;
    private static boolean multiplayerReloadPassed;
    /**
     * Time the peer was first seen offline. Zero means the peer has not yet been seen leaving.
     */
    private static long multiplayerPeerLeftAt;
    private static long multiplayerLastReportAt;
    /**
     * Position of the display that was found, kept across ticks so unloading can be detected and
     * the same display found again after a reload.
     */
    private static BlockPos multiplayerFramePosition;
    private static long multiplayerPeerSeenAt;
    /**
     * Controller step 0..4. multiplayerControlStepAt holds the time of the last advance, which the
     * 30 s step timeout measures from.
     */
    private static int multiplayerControlStep;
    private static long multiplayerControlStepAt;
    private static boolean multiplayerControlDone;
    /**
     * Observer latches. The observer passes only when all three are true.
     */
    private static boolean multiplayerObservedPause;
    private static boolean multiplayerObservedSeek;
    private static boolean multiplayerObservedConfig;

    /**
     * Holds only static state; no instances are created.
     */
    private ClientMediaAcceptanceProbe() {
    }

    /**
     * Each call advances at most one step of the flow. The order of checks matters: delegation
     * first, then the overall timeout, then bootstrap, then the LOOP stage, then player errors and
     * the per-stage logic.
     */
    static void tick() {
        if (ClientFarFramesProbe.enabled()) {
            ClientFarFramesProbe.tick();
            return;
        }
        if (ClientEditAcceptanceProbe.enabled()) {
            ClientEditAcceptanceProbe.tick();
            return;
        }
        if (!MULTIPLAYER_ROLE.isBlank()) {
            tickMultiplayer();
            return;
        }
        // After pass or fail the stage is DONE, and every later call returns here.
        if (TEST_URL == null || TEST_URL.isBlank() || stage == Stage.DONE) {
            return;
        }
        if (startedAt == 0L) {
            startedAt = System.nanoTime();
            VelriVoMod.LOGGER.info("VELRIVO_ACCEPTANCE_START (configured URL hidden)");
        }
        // Checked on every tick before any stage logic, so a stage that never completes still ends
        // in a failure line.
        if (System.nanoTime() - startedAt > TIMEOUT_NANOS) {
            fail("runtime probe timed out");
            return;
        }
        // Nothing can start until the media tools are READY. A FAILED bootstrap ends the probe;
        // any other state just waits for the next tick.
        if (stage == Stage.WAITING_FOR_BOOTSTRAP) {
            if (ClientMediaBootstrap.snapshot().state() == BootstrapState.FAILED) {
                fail("bootstrap failed: " + ClientMediaBootstrap.snapshot().detail());
            } else if (ClientMediaBootstrap.snapshot().state() == BootstrapState.READY) {
                // startWorldScenario may return without a player for several ticks while the
                // server task runs. It is called again on each tick until it moves the stage to
                // WAITING_FOR_PLAYBACK.
                if (WORLD_SCENARIO) startWorldScenario(); else startPlayer();
            }
            return;
        }
        // In LOOP, ClientLoopProbe decides the outcome, and the pause, seek and stability checks
        // below are skipped.
        if (stage == Stage.LOOP) {
            switch (ClientLoopProbe.tick(player, scenarioPosition)) {
                case PASS -> pass("loop=PASS pause/seek=SKIP", System.nanoTime() - startedAt);
                case FAIL -> fail(ClientLoopProbe.failure());
                default -> {
                }
            }
            return;
        }
        // Null until a player is started or found, and again after close clears it.
        if (player == null) {
            return;
        }
        // Any player error ends the run. The error code and message are included, and fail masks
        // any URLs in them.
        if (player.state() == PlaybackState.ERROR) {
            fail(player.lastError() == null
                    ? "unknown media error"
                    : player.lastError().code() + ": " + player.lastError().getMessage());
            return;
        }
        // Both trackers run on every tick once a player exists, whatever the stage, so
        // first-playing times and image progress are recorded even before stability starts.
        if (MULTI) trackMulti();
        if (!IMAGE_URLS.isEmpty()) tickImages();
        if (stage == Stage.STABILITY) {
            sampleStability();
            return;
        }
        switch (stage) {
            case WAITING_FOR_PLAYBACK -> {
                var stats = player.statistics();
                if (ClientLoopProbe.enabled() && WORLD_SCENARIO && scenarioPosition != null) {
                    // Playing with a frame or already ended both hand over to the loop probe.
                    if ((player.state() == PlaybackState.PLAYING && player.hasVideoFrame())
                            || player.state() == PlaybackState.ENDED) {
                        stage = Stage.LOOP;
                    }
                    break;
                }
                // Playback counts as started when there is a frame and either the media is an
                // image or the audio clock has started and at least one frame has been shown.
                if (player.state() == PlaybackState.PLAYING && player.hasVideoFrame()
                        && (player.isImage() || stats.audioClockNanos() >= 0 && stats.displayedFrames() > 0)) {
                    // Multi scenario goes straight to stability instead of pausing here.
                    if (!MULTI && (!player.isImage() && !player.metadata().live() || STABILITY_SECONDS <= 0)) {
                        // Outside the multi mode, the pause path is used for non-image, non-live
                        // media or whenever STABILITY_SECONDS is 0. For example, a live stream
                        // with 60 s of stability goes straight to stability, while an image with 0
                        // s goes through pause.
                        playbackAction(DisplayAction.PAUSE, "");
                        stage = Stage.WAITING_FOR_PAUSE;
                    } else beginStability();
                }
            }
            case WAITING_FOR_PAUSE -> {
                if (player.state() == PlaybackState.PAUSED) {
                    // Taken only once PAUSED is actually reported, so the drift check measures the
                    // paused clock and not the transition into the pause.
                    pausedAtMillis = player.position().toMillis();
                    pausedTicks = 0;
                    stage = Stage.CHECKING_PAUSE;
                }
            }
            case CHECKING_PAUSE -> {
                // Counts ticks while paused. After 20 ticks the position may differ from the
                // captured one by at most 150 ms; for example, 10 000 ms then 10 120 ms is a drift
                // of 120 and passes.
                pausedTicks++;
                if (pausedTicks >= 20) {
                    long pauseDrift = Math.abs(player.position().toMillis() - pausedAtMillis);
                    if (pauseDrift > 150) {
                        fail("pause clock drifted by " + pauseDrift + " ms");
                        return;
                    }
                    // Resume goes through the same path as pause, which is the direct player call
                    // in the standalone case and the server controller in the world scenario.
                    playbackAction(DisplayAction.PLAY, "");
                    stage = Stage.WAITING_FOR_RESUME;
                }
            }
            case WAITING_FOR_RESUME -> {
                if (player.state() == PlaybackState.PLAYING) {
                    // Seeks to 5 000 ms. The seek check then accepts positions from 4 500 to 8 000
                    // ms, which leaves room for the seek to land early and for a few seconds of
                    // playback before the check runs.
                    playbackAction(DisplayAction.SEEK_MS, "5000");
                    stage = Stage.WAITING_FOR_SEEK;
                }
            }
            case WAITING_FOR_SEEK -> {
                long position = player.position().toMillis();
                if (player.state() == PlaybackState.PLAYING && position >= 4_500
                        && position <= 8_000 && player.hasVideoFrame()) {
                    if (STABILITY_SECONDS > 0) {
                        beginStability();
                    } else {
                        // Runtime 0 because no stability window was run.
                        pass("pause=PASS resume=PASS seek=PASS", 0L);
                    }
                }
            }
            default -> {
            }
        }
    }

    /**
     * Each multiplayer client follows the same path: wait for bootstrap and a world, find a
     * display with a source, wait for its local player, check that local playback is near the
     * server target, and then either control, observe, or wait for chunk reload and the peer
     * leaving.
     */
    private static void tickMultiplayer() {
        if (stage == Stage.DONE) return;
        Minecraft minecraft = Minecraft.getInstance();
        // The first call records the start time and logs the role and bootstrap directories once.
        if (!multiplayerStarted) {
            multiplayerStarted = true;
            startedAt = System.nanoTime();
            VelriVoMod.LOGGER.info("VELRIVO_MP_CLIENT_START role={} gameDir={} runtime={} bootstrap={}",
                    MULTIPLAYER_ROLE, ClientMediaBootstrap.paths().gameDirectory(),
                    ClientMediaBootstrap.paths().runtimeDirectory(), ClientMediaBootstrap.snapshot().state());
        }
        // The whole multiplayer run has a fixed 10-minute limit, whatever the stability setting.
        if (System.nanoTime() - startedAt > Duration.ofMinutes(10).toNanos()) {
            fail("multiplayer probe timed out for role " + MULTIPLAYER_ROLE);
            return;
        }
        if (ClientMediaBootstrap.snapshot().state() == BootstrapState.FAILED) {
            fail("multiplayer bootstrap failed for role " + MULTIPLAYER_ROLE
                    + ": " + ClientMediaBootstrap.snapshot().detail());
            return;
        }
        // Before the world and local player exist there is nothing to inspect, but the timeout and
        // bootstrap checks above still apply.
        if (minecraft.level == null || minecraft.player == null) return;
        updatePeerObservation(minecraft);
        // A null result after playback passed may mean the display's chunk was unloaded, which is
        // recorded for the later reload check.
        MediaDisplayBlockEntity display = findMultiplayerDisplay(minecraft);
        if (display == null) {
            detectMultiplayerDisplayUnload(minecraft);
            return;
        }
        // Stored so the next lookup tries this exact position first and so an unload can be
        // detected there.
        multiplayerFramePosition = display.getBlockPos().immutable();
        // The display exists but its player is not created yet; wait for a later tick.
        DefaultMediaPlayer localPlayer = ClientMediaRuntime.existingPlayerFor(display);
        if (localPlayer == null) return;
        if (localPlayer.state() == PlaybackState.ERROR) {
            fail("multiplayer playback error for role " + MULTIPLAYER_ROLE
                    + ": " + (localPlayer.lastError() == null
                    ? "unknown" : localPlayer.lastError().getMessage()));
            return;
        }
        var stats = localPlayer.statistics();
        long nowNanos = System.nanoTime();
        // Periodic status line, at most once every 10 s. The server target comes from the synced
        // playback state evaluated at the current realtime clock.
        if (nowNanos - multiplayerLastReportAt >= Duration.ofSeconds(10).toNanos()) {
            multiplayerLastReportAt = nowNanos;
            VelriVoMod.LOGGER.info("VELRIVO_MP_STATUS role={} bootstrap={} state={} positionMs={} "
                            + "videoFrame={} displayed={} audioClockMs={} serverTargetMs={}",
                    MULTIPLAYER_ROLE, ClientMediaBootstrap.snapshot().state(), localPlayer.state(),
                    localPlayer.position().toMillis(), localPlayer.hasVideoFrame(),
                    stats.displayedFrames(), stats.audioClockNanos() / 1_000_000L,
                    display.data().playback().positionAt(RealtimeClock.nowMillis()));
        }
        // Passes once the local player is PLAYING with a frame, has shown at least one frame, and
        // has a started audio clock.
        if (!multiplayerPlaybackPassed
                && localPlayer.state() == PlaybackState.PLAYING
                && localPlayer.hasVideoFrame()
                && stats.displayedFrames() > 0
                && stats.audioClockNanos() >= 0L) {
            // For example, a server target of 61 200 ms and a local position of 58 900 ms give a
            // delta of 2 300 ms, which passes. A delta above 5 000 ms keeps waiting and re-checks
            // on later ticks.
            long serverTargetMs = display.data().playback().positionAt(RealtimeClock.nowMillis());
            long localPositionMs = localPlayer.position().toMillis();
            long deltaMs = Math.abs(serverTargetMs - localPositionMs);
            // Accept up to five seconds between the server playback target and the local position.
            if (deltaMs <= 5_000L) {
                multiplayerPlaybackPassed = true;
                BootstrapSnapshot bootstrap = ClientMediaBootstrap.snapshot();
                // Only the host of the source URL is logged. The tool fields report the
                // executables from the bootstrap snapshot.
                VelriVoMod.LOGGER.info("VELRIVO_MP_PLAYBACK_PASS role={} frame={} sourceHost={} "
                                + "localPositionMs={} serverTargetMs={} deltaMs={} videoFrame=true "
                                + "audioClockMs={} ytDlp={} deno={} ffmpeg={}",
                        MULTIPLAYER_ROLE, multiplayerFramePosition,
                        URI.create(display.data().sourceUrl()).getHost(), localPositionMs,
                        serverTargetMs, deltaMs, stats.audioClockNanos() / 1_000_000L,
                        bootstrap.tool(ToolId.YT_DLP).executable(), bootstrap.tool(ToolId.DENO).executable(),
                        bootstrap.tool(ToolId.FFMPEG).executable());
                // Without a peer to wait for (and not observing), the client is done here.
                if (MULTIPLAYER_PEER.isBlank() && !"observer".equals(MULTIPLAYER_CONTROL)) {
                    stage = Stage.DONE;
                    if (EXIT_WHEN_DONE) minecraft.stop();
                    return;
                }
            }
        }
        // After playback passed, the controller drives the shared display and the observer
        // watches for the replicated result.
        if (multiplayerPlaybackPassed && "controller".equals(MULTIPLAYER_CONTROL) && !multiplayerControlDone) {
            // The controller returns here on every tick until its control sequence is done, so the
            // reload and peer-left checks wait until afterwards.
            tickMultiplayerController(minecraft, display, localPlayer);
            return;
        }
        if (multiplayerPlaybackPassed && "observer".equals(MULTIPLAYER_CONTROL)) {
            // The observer returns here on every tick after playback passes, so it finishes only
            // through its own three observations.
            tickMultiplayerObserver(minecraft, display, localPlayer);
            return;
        }
        // A reload counts only after detectMultiplayerDisplayUnload has seen the display
        // disappear. The display must then be found again and be playing with a frame and a
        // running audio clock.
        if (multiplayerPlaybackPassed && multiplayerDisplayUnloaded && !multiplayerReloadPassed
                && localPlayer.state() == PlaybackState.PLAYING && localPlayer.hasVideoFrame()
                && stats.audioClockNanos() >= 0L) {
            multiplayerReloadPassed = true;
            VelriVoMod.LOGGER.info("VELRIVO_MP_CHUNK_RELOAD_PASS role={} frame={} state={} "
                            + "positionMs={} videoFrame=true audioClockMs={}",
                    MULTIPLAYER_ROLE, multiplayerFramePosition, localPlayer.state(),
                    localPlayer.position().toMillis(), stats.audioClockNanos() / 1_000_000L);
        }
        // Needs the peer to have been seen online at least once. Otherwise a peer that never
        // joined would look like one that left.
        if (multiplayerPlaybackPassed && multiplayerSawPeer && !isPeerOnline(minecraft)) {
            if (multiplayerPeerLeftAt == 0L) {
                multiplayerPeerLeftAt = System.nanoTime();
                VelriVoMod.LOGGER.info("VELRIVO_MP_PEER_LEFT role={} peer={}",
                        MULTIPLAYER_ROLE, MULTIPLAYER_PEER);
            }
            // Playback must survive at least 5 s after the peer was first seen missing, in PLAYING
            // or BUFFERING with a running audio clock, before the run is marked DONE.
            if (System.nanoTime() - multiplayerPeerLeftAt >= Duration.ofSeconds(5).toNanos()
                    && (localPlayer.state() == PlaybackState.PLAYING
                    || localPlayer.state() == PlaybackState.BUFFERING)
                    && localPlayer.statistics().audioClockNanos() >= 0L) {
                VelriVoMod.LOGGER.info("VELRIVO_MP_CONTINUES_AFTER_PEER_LEFT role={} peer={} "
                                + "state={} positionMs={} videoFrame={} audioClockMs={}",
                        MULTIPLAYER_ROLE, MULTIPLAYER_PEER, localPlayer.state(),
                        localPlayer.position().toMillis(), localPlayer.hasVideoFrame(),
                        localPlayer.statistics().audioClockNanos() / 1_000_000L);
                stage = Stage.DONE;
                if (EXIT_WHEN_DONE) minecraft.stop();
            }
        }
    }

    /**
     * Sends pause, seek/play and a volume change for the shared display and waits for each
     * effect to show up in the synced server state. A step that does not synchronize within
     * thirty seconds fails the probe.
     */
    private static void tickMultiplayerController(Minecraft minecraft, MediaDisplayBlockEntity display,
                                                  DefaultMediaPlayer localPlayer) {
        // Values are read once per tick and shared by every step below and by the timeout message.
        long now = System.nanoTime();
        BlockPos position = display.getBlockPos().immutable();
        PlaybackSyncState playback = display.data().playback();
        long serverTargetMs = playback.positionAt(RealtimeClock.nowMillis());
        switch (multiplayerControlStep) {
            case 0 -> {
                // Let the observer see the playing video first, then pause it everywhere.
                if (multiplayerSawPeer && now - multiplayerPeerSeenAt
                        >= Duration.ofSeconds(25).toNanos()) {
                    VelriVoNetwork.sendDisplayAction(new DisplayActionPacket(position,
                            DisplayAction.PAUSE, ""));
                    advanceControl(now);
                }
            }
            case 1 -> {
                // Both the synced server flag and the local player must show the pause, so a pause
                // that has reached only one side does not count.
                if (!playback.playing() && localPlayer.state() == PlaybackState.PAUSED) {
                    VelriVoMod.LOGGER.info("VELRIVO_MP_CONTROL_PAUSE_SYNCED role={} "
                            + "serverTargetMs={}", MULTIPLAYER_ROLE, serverTargetMs);
                    advanceControl(now);
                }
            }
            case 2 -> {
                // Holds the pause for 4 s so the observer can record it. The seek is then sent
                // before PLAY, so playback resumes at the new position.
                if (now - multiplayerControlStepAt < Duration.ofSeconds(4).toNanos()) return;
                VelriVoNetwork.sendDisplayAction(new DisplayActionPacket(position,
                        DisplayAction.SEEK_MS, Long.toString(CONTROL_SEEK_TARGET_MS)));
                VelriVoNetwork.sendDisplayAction(new DisplayActionPacket(position,
                        DisplayAction.PLAY, ""));
                advanceControl(now);
            }
            case 3 -> {
                long localMs = localPlayer.position().toMillis();
                // For example, a server target of 118 400 ms is within 15 s of 120 000, and a
                // local position of 116 000 ms is within 5 s of that target, so the seek counts as
                // synchronized.
                if (playback.playing() && localPlayer.state() == PlaybackState.PLAYING
                        && Math.abs(serverTargetMs - CONTROL_SEEK_TARGET_MS) < 15_000L
                        && Math.abs(serverTargetMs - localMs) < 5_000L) {
                    VelriVoMod.LOGGER.info("VELRIVO_MP_CONTROL_SEEK_SYNCED role={} "
                            + "serverTargetMs={} localPositionMs={}", MULTIPLAYER_ROLE, serverTargetMs, localMs);
                    // The draft is built from the current data so that the configuration packet
                    // changes only the volume and resends every other setting unchanged.
                    DisplaySettingsDraft draft = DisplaySettingsDraft.from(display.data());
                    draft.setVolume(CONTROL_VOLUME);
                    VelriVoNetwork.sendDisplayConfiguration(
                            new DisplayConfigurationPacket(position, draft));
                    advanceControl(now);
                }
            }
            case 4 -> {
                // Done once the synced volume matches within 0.001. After that the controller
                // stops calling this method and falls through to the later checks.
                if (Math.abs(display.data().volume() - CONTROL_VOLUME) < 0.001F) {
                    VelriVoMod.LOGGER.info("VELRIVO_MP_CONTROL_CONFIG_SYNCED role={} volume={}",
                            MULTIPLAYER_ROLE, display.data().volume());
                    multiplayerControlDone = true;
                }
            }
            default -> {
            }
        }
        // Step 0 has no timeout because it waits for the peer. From step 1 on, each step has 30 s
        // from the last advance; for example, step 3 entered at time t fails after t + 30 s.
        if (!multiplayerControlDone && multiplayerControlStep > 0
                && now - multiplayerControlStepAt > Duration.ofSeconds(30).toNanos()) {
            fail("multiplayer control step " + multiplayerControlStep + " never synchronized for role "
                    + MULTIPLAYER_ROLE + ": playing=" + playback.playing()
                    + " local=" + localPlayer.state() + " serverTargetMs=" + serverTargetMs
                    + " volume=" + display.data().volume());
        }
    }

    /**
     * Records the time of the advance, which the 30 s step timeout measures from.
     */
    private static void advanceControl(long now) {
        multiplayerControlStep++;
        multiplayerControlStepAt = now;
    }

    /** Observes every replicated change the controller makes and passes only once ALL arrived. */
    private static void tickMultiplayerObserver(Minecraft minecraft, MediaDisplayBlockEntity display,
                                                DefaultMediaPlayer localPlayer) {
        PlaybackSyncState playback = display.data().playback();
        long serverTargetMs = playback.positionAt(RealtimeClock.nowMillis());
        long localMs = localPlayer.position().toMillis();
        // The pause must be seen first. The seek counts only after a pause has been observed, so a
        // still-running original playback is not taken as the seek.
        if (!multiplayerObservedPause && !playback.playing()
                && localPlayer.state() == PlaybackState.PAUSED) {
            multiplayerObservedPause = true;
            VelriVoMod.LOGGER.info("VELRIVO_MP_OBSERVED_PAUSE role={} serverTargetMs={} "
                    + "localPositionMs={}", MULTIPLAYER_ROLE, serverTargetMs, localMs);
        }
        if (multiplayerObservedPause && !multiplayerObservedSeek && playback.playing()
                && localPlayer.state() == PlaybackState.PLAYING
                && Math.abs(serverTargetMs - CONTROL_SEEK_TARGET_MS) < 15_000L
                && Math.abs(serverTargetMs - localMs) < 5_000L) {
            multiplayerObservedSeek = true;
            VelriVoMod.LOGGER.info("VELRIVO_MP_OBSERVED_SEEK role={} serverTargetMs={} "
                    + "localPositionMs={}", MULTIPLAYER_ROLE, serverTargetMs, localMs);
        }
        // The volume change is checked independently of pause and seek and may be seen in any
        // order relative to them.
        if (!multiplayerObservedConfig && Math.abs(display.data().volume() - CONTROL_VOLUME) < 0.001F) {
            multiplayerObservedConfig = true;
            VelriVoMod.LOGGER.info("VELRIVO_MP_OBSERVED_CONFIG role={} volume={}",
                    MULTIPLAYER_ROLE, display.data().volume());
        }
        // Runs on every call after the three latches are set, but DONE stops tickMultiplayer right
        // at its top on the next tick.
        if (multiplayerObservedPause && multiplayerObservedSeek && multiplayerObservedConfig) {
            VelriVoMod.LOGGER.info("VELRIVO_MP_OBSERVER_PASS role={}", MULTIPLAYER_ROLE);
            stage = Stage.DONE;
            if (EXIT_WHEN_DONE) minecraft.stop();
        }
    }

    /**
     * Tries three lookups in order: the remembered position, the first display tracked by
     * ClientMediaRuntime, then a box scan around the player.
     */
    private static MediaDisplayBlockEntity findMultiplayerDisplay(Minecraft minecraft) {
        if (multiplayerFramePosition != null
                && minecraft.level.getBlockEntity(multiplayerFramePosition)
                instanceof MediaDisplayBlockEntity known) {
            return known;
        }
        MediaDisplayBlockEntity tracked = ClientMediaRuntime.firstTrackedDisplay(minecraft.level);
        if (tracked != null) return tracked;
        BlockPos center = minecraft.player.blockPosition();
        // The scan covers a 21 × 13 × 21 box, which is 5 733 positions, centered on the player's
        // block. Only displays with a non-blank source URL are accepted.
        for (BlockPos candidate : BlockPos.betweenClosed(
                center.offset(-10, -6, -10), center.offset(10, 6, 10))) {
            if (minecraft.level.getBlockEntity(candidate) instanceof MediaDisplayBlockEntity display
                    && !display.data().sourceUrl().isBlank()) {
                return display;
            }
        }
        return null;
    }

    /**
     * Logged at most once, and only after playback passed and when no block entity is left at the
     * remembered position.
     */
    private static void detectMultiplayerDisplayUnload(Minecraft minecraft) {
        if (!multiplayerPlaybackPassed || multiplayerFramePosition == null
                || multiplayerDisplayUnloaded
                || minecraft.level.getBlockEntity(multiplayerFramePosition) != null) {
            return;
        }
        multiplayerDisplayUnloaded = true;
        VelriVoMod.LOGGER.info("VELRIVO_MP_CHUNK_UNLOADED role={} frame={}",
                MULTIPLAYER_ROLE, multiplayerFramePosition);
    }

    /**
     * Records the time of the first sighting only. Later sightings keep that time, which the
     * controller's 25 s delay is measured from.
     */
    private static void updatePeerObservation(Minecraft minecraft) {
        if (MULTIPLAYER_PEER.isBlank() || !isPeerOnline(minecraft)) return;
        if (!multiplayerSawPeer) {
            multiplayerPeerSeenAt = System.nanoTime();
        }
        multiplayerSawPeer = true;
    }

    /**
     * Returns false when no peer is configured or there is no connection, so both callers treat
     * those cases as the peer not being online.
     */
    private static boolean isPeerOnline(Minecraft minecraft) {
        if (MULTIPLAYER_PEER.isBlank() || minecraft.getConnection() == null) return false;
        return minecraft.getConnection().getOnlinePlayers().stream()
                .anyMatch(info -> info.getProfile().getName().equalsIgnoreCase(MULTIPLAYER_PEER));
    }

    /**
     * Render-side half of the probe, sharing state with tick. Far-frames mode takes over
     * completely, and nothing runs before a player exists or after DONE.
     */
    static void renderFrame() {
        if (ClientFarFramesProbe.enabled()) {
            ClientFarFramesProbe.renderFrame();
            return;
        }
        if (player == null || stage == Stage.DONE) {
            return;
        }
        // Only the standalone player, which has no block in the world, has its next frame uploaded
        // here.
        if (!WORLD_SCENARIO) {
            player.uploadNextFrame();
        }
        // The first BUFFERING state seen in the world scenario is captured once.
        if (WORLD_SCENARIO && !bufferingScreenshotTaken && player.state() == PlaybackState.BUFFERING) {
            bufferingScreenshotTaken = true;
            screenshot("velrivo-buffering-fixed.png");
        }
        // Captured 5 s into stability, after beginStability has already requested the offset
        // change on the server.
        if (WORLD_SCENARIO && stage == Stage.STABILITY && !offsetScreenshotTaken
                && System.nanoTime() - stabilityStartedAt >= Duration.ofSeconds(5).toNanos()) {
            offsetScreenshotTaken = true;
            screenshot("velrivo-offset-fixed.png");
        }
        if (WORLD_SCENARIO && GUI_SCENARIO && stage == Stage.STABILITY) {
            tickGuiScenario();
        }
        // Orientation steps start only after the offset screenshot, so the camera moves do not
        // spoil it.
        if (WORLD_SCENARIO && ORIENTATIONS && stage == Stage.STABILITY && offsetScreenshotTaken) {
            tickOrientationScenario();
        }
    }

    /**
     * Drives the screen through its widgets, in order, and checks each size change by reading
     * the server-side display width afterwards; each section is captured in a screenshot.
     */
    private static void tickGuiScenario() {
        long now = System.nanoTime();
        // Does nothing once finished or failed, before the next step is due, or before the frame
        // position is known.
        if (guiStep < 0 || now < guiNextStepAt || scenarioPosition == null) return;
        // A requested screenshot is taken on its own step before the next interaction.
        if (guiPendingScreenshot != null) {
            screenshot(guiPendingScreenshot);
            guiPendingScreenshot = null;
            guiNextStepAt = now + Duration.ofMillis(300).toNanos();
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // Step 0 opens the screen, and every later step needs the screen to be open.
        if (guiStep == 0) {
            // Give the stability phase a few seconds before opening the screen.
            if (now - stabilityStartedAt < Duration.ofSeconds(8).toNanos()) return;
            // Open the screen through the normal right-click path, as a player would.
            BlockPos position = scenarioPosition;
            Direction facing = minecraft.level.getBlockState(position)
                    .getValue(MediaDisplayBlock.FACING);
            // The hit is aimed at the block center with the face set to the frame's facing, which
            // matches a player clicking the screen side.
            BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(position), facing, position, false);
            minecraft.gameMode.useItemOn(minecraft.player, InteractionHand.MAIN_HAND, hit);
            guiStep = 1;
            guiNextStepAt = now + Duration.ofMillis(1500).toNanos();
            return;
        }
        // A missing or different screen at any later step ends the GUI scenario with a failure.
        if (!(minecraft.screen instanceof MediaDisplayScreen screen)) {
            guiStep = -1;
            fail("frame interaction did not open the VelriVo screen: " + minecraft.screen);
            return;
        }
        // Waiting 1.2 s after a size change gives the server time to apply it before
        // serverDisplayWidth reads it back.
        long pause = Duration.ofMillis(1_200).toNanos();
        switch (guiStep) {
            case 1 -> {
                // When the screen opens in advanced mode it is first switched back to simple mode.
                // If the toggle button is missing, the scenario fails.
                if (screen.probeAdvanced()) if (!screen.probePress("mode_toggle")) {
                    guiFail("mode toggle button not found");
                    return;
                }
                guiPendingScreenshot = "velrivo-gui-simple.png";
                guiStep = 2;
                guiNextStepAt = now + Duration.ofMillis(700).toNanos();
            }
            case 2 -> {
                // The width is captured before the press so the next step can check for exactly
                // one unit of growth. With the offset scenario's width of 4 the check expects 5.
                guiWidthBefore = serverDisplayWidth();
                if (!screen.probePress("width_plus")) {
                    guiFail("width plus button not found");
                    return;
                }
                guiStep = 3;
                guiNextStepAt = now + pause;
            }
            case 3 -> {
                float after = serverDisplayWidth();
                // The allowed error is 0.01, so for example a width of 4.0 that becomes 5.004
                // passes.
                if (Math.abs(after - (guiWidthBefore + 1f)) > 0.01f) {
                    guiFail("width step failed from=" + guiWidthBefore + " to=" + after);
                    return;
                }
                VelriVoMod.LOGGER.info("VELRIVO_GUI_SIZE_STEP_PASS from={} to={}",
                        guiWidthBefore, after);
                // Type a width with a comma as decimal separator.
                if (!screen.probeType("width", "2,5")) {
                    guiFail("width field not found");
                    return;
                }
                guiStep = 4;
                guiNextStepAt = now + pause;
            }
            case 4 -> {
                // The comma-typed width must arrive at the server as 2.5.
                float width = serverDisplayWidth();
                if (Math.abs(width - 2.5f) > 0.01f) {
                    guiFail("precise width failed value=" + width);
                    return;
                }
                VelriVoMod.LOGGER.info("VELRIVO_GUI_PRECISE_SIZE_PASS width={} field={}",
                        width, screen.probeFieldValue("width"));
                guiPendingScreenshot = "velrivo-gui-simple-size.png";
                guiStep = 5;
                guiNextStepAt = now + Duration.ofMillis(700).toNanos();
            }
            case 5 -> {
                if (!screen.probePress("mode_toggle") || !screen.probeAdvanced()) {
                    guiFail("advanced mode toggle failed");
                    return;
                }
                guiStep = 6;
                guiNextStepAt = now + Duration.ofMillis(800).toNanos();
            }
            default -> {
                // Steps 6 to 10 press the five tabs in order. Step 11 switches back to simple
                // mode, which must leave probeAdvanced false, and then closes the screen.
                int section = guiStep - 6;
                if (section < GUI_SECTIONS.length) {
                    if (!screen.probePress("tab_" + GUI_SECTIONS[section])) {
                        guiFail("GUI section button not found: " + GUI_SECTIONS[section]);
                        return;
                    }
                    // Capture each section after switching to it.
                    guiPendingScreenshot = "velrivo-gui-advanced-" + GUI_SECTIONS[section] + ".png";
                    guiNextStepAt = now + Duration.ofMillis(700).toNanos();
                    guiStep++;
                } else if (!screen.probePress("mode_toggle") || screen.probeAdvanced()) {
                    guiFail("return to simple mode failed");
                } else {
                    minecraft.player.closeContainer();
                    VelriVoMod.LOGGER.info("VELRIVO_GUI_SCENARIO_PASS sections={}",
                            GUI_SECTIONS.length);
                    guiStep = -1;
                }
            }
        }
    }

    /**
     * Stops the GUI steps before failing, so no further interaction is attempted.
     */
    private static void guiFail(String detail) {
        guiStep = -1;
        fail("GUI scenario: " + detail);
    }

    /** Width read from the server-side block entity of the scenario frame. */
    private static float serverDisplayWidth() {
        Minecraft minecraft = Minecraft.getInstance();
        IntegratedServer server = minecraft.getSingleplayerServer();
        BlockPos position = scenarioPosition;
        // Returns NaN when there is no integrated server, when the scenario frame is not known,
        // when the block is not a display, or when the server task fails or does not finish within
        // 2 seconds.
        if (server == null || position == null) {
            return Float.NaN;
        }
        try {
            // The read runs on the server thread, and the client thread blocks for up to 2 seconds
            // waiting for it.
            return server.submit(() -> {
                if (server.overworld().getBlockEntity(position) instanceof MediaDisplayBlockEntity display) {
                    return display.data().width();
                }
                return Float.NaN;
            }).get(2, TimeUnit.SECONDS);
        } catch (Exception failure) {
            return Float.NaN;
        }
    }

    /**
     * Starts the stability window and resets the report timers, so the first 30 s and 10 s reports
     * come one full interval after this call.
     */
    private static void beginStability() {
        stage = Stage.STABILITY;
        stabilityStartedAt = System.nanoTime();
        lastReportAt = stabilityStartedAt;
        // The heap peak is seeded with the current value, so a later drop in usage cannot lower
        // the reported peak.
        peakHeapBytes = usedHeapBytes();
        VelriVoMod.LOGGER.info("VELRIVO_STABILITY_START requestedSeconds={}", STABILITY_SECONDS);
        multiLastReportAt = stabilityStartedAt;
        // In the world scenario a side screenshot is taken before applyOffsetScenario posts its
        // server change, so the shot shows the original size.
        if (WORLD_SCENARIO) {
            // Side view of the anchored frame before the offset scenario changes it.
            screenshot("velrivo-anchored-side.png");
            if (MULTI) {
                // Multi scenario keeps the frames unchanged; no offset scenario.
                offsetScenarioApplied = true;
            } else applyOffsetScenario();
        }
    }

    private static void sampleStability() {
        // Called on every tick during stability. Any state other than PLAYING or BUFFERING fails
        // the run, with SEEKING also allowed in the multi mode.
        long now = System.nanoTime();
        // In the multi scenario a player may briefly be seeking; that is not a failure.
        boolean transientSeek = MULTI && player.state() == PlaybackState.SEEKING;
        if (player.state() != PlaybackState.PLAYING && player.state() != PlaybackState.BUFFERING
                && !transientSeek) {
            fail("playback left the active state during stability: " + player.state());
            return;
        }
        var stats = player.statistics();
        long heap = usedHeapBytes();
        // Every sample updates the heap peak, the drift peak and the buffer sums, and pass turns
        // the sums into averages.
        peakHeapBytes = Math.max(peakHeapBytes, heap);
        peakAbsoluteDriftNanos = Math.max(peakAbsoluteDriftNanos, Math.abs(stats.driftNanos()));
        videoBufferNanosSum += stats.videoBufferedNanos();
        audioBufferNanosSum += stats.audioBufferedNanos();
        bufferSamples++;
        // At most one detailed report every 30 s, with byte and nanosecond values converted to MiB
        // and milliseconds.
        if (now - lastReportAt >= Duration.ofSeconds(30).toNanos()) {
            lastReportAt = now;
            VelriVoMod.LOGGER.info("VELRIVO_STABILITY elapsedSeconds={} heapMiB={} "
                            + "peakHeapMiB={} state={} reason={} videoBufferMs={} audioBufferMs={} "
                            + "rebuffer={} bufferingMs={} driftMs={} dropped={}",
                    (now - stabilityStartedAt) / 1_000_000_000L, heap / (1024 * 1024),
                    peakHeapBytes / (1024 * 1024), player.state(), player.bufferingReason(),
                    stats.videoBufferedNanos() / 1_000_000L,
                    stats.audioBufferedNanos() / 1_000_000L, stats.rebufferCount(),
                    stats.totalBufferingNanos() / 1_000_000L, stats.driftNanos() / 1_000_000L,
                    stats.droppedFrames());
        }
        if (MULTI && now - multiLastReportAt >= MULTI_REPORT_NANOS) {
            multiLastReportAt = now;
            logMultiStatus("VELRIVO_MULTI_STATUS");
        }
        // Finishes only when the time is up, the orientation scenario has reached step 4 (or is
        // not running), and every image has passed or failed.
        if (now - stabilityStartedAt >= Duration.ofSeconds(STABILITY_SECONDS).toNanos()
                && (!WORLD_SCENARIO || !ORIENTATIONS || orientationStep >= 4)
                && imagesFinished()) {
            if (imageFailed) {
                fail("at least one image scenario failed (see VELRIVO_IMAGE_FAIL)");
                return;
            }
            // The result label depends on the media kind: image, live stream, or a normal video
            // that already went through pause, resume and seek.
            pass(player.isImage() ? "image=PASS pause/seek=SKIP"
                    : player.metadata().live() ? "live=PASS pause/seek=SKIP"
                    : "pause=PASS resume=PASS seek=PASS",
                    now - stabilityStartedAt);
        }
    }

    /**
     * Logs one pass line with metadata, final statistics and run aggregates, then closes. In the
     * multi mode a per-frame summary is logged first.
     */
    private static void pass(String controls, long stabilityNanos) {
        if (MULTI) logMultiStatus("VELRIVO_MULTI_SUMMARY");
        MediaMetadata metadata = player.metadata();
        MediaPlaybackStats.Snapshot stats = player.statistics();
        // Averages are taken over the stability samples. With no samples, as on the direct pass
        // after seek, they are 0 instead of a division by zero.
        long averageVideoBuffer = bufferSamples == 0 ? 0 : videoBufferNanosSum / bufferSamples;
        long averageAudioBuffer = bufferSamples == 0 ? 0 : audioBufferNanosSum / bufferSamples;
        VelriVoMod.LOGGER.info("VELRIVO_ACCEPTANCE_PASS title={} durationMs={} runtimeSeconds={} "
                        + "video={}x{} fps={} quality={}/{} audioClockMs={} driftMs={} "
                        + "peakAbsDriftMs={} decoded={} displayed={} dropped={} held={} "
                        + "underflows={}/{} rebuffer={} rebufferingMs={} buffering={}/{}ms avgBuffersMs={}/{} "
                        + "restarts={} reconnects={} peakHeapMiB={} {}",
                metadata.title(), metadata.duration().toMillis(), stabilityNanos / 1_000_000_000L,
                metadata.width(), metadata.height(), metadata.framesPerSecond(),
                player.requestedQuality(), player.effectiveQuality(),
                stats.audioClockNanos() / 1_000_000L, stats.driftNanos() / 1_000_000L,
                peakAbsoluteDriftNanos / 1_000_000L, stats.decodedFrames(),
                stats.displayedFrames(), stats.droppedFrames(), stats.heldFrames(),
                stats.videoUnderflows(), stats.audioUnderflows(), stats.rebufferCount(),
                stats.totalRebufferingNanos() / 1_000_000L, stats.bufferingCount(),
                stats.totalBufferingNanos() / 1_000_000L, averageVideoBuffer / 1_000_000L,
                averageAudioBuffer / 1_000_000L, stats.ffmpegRestartCount(),
                stats.streamReconnectCount(), peakHeapBytes / (1024 * 1024), controls);
        close();
    }

    /**
     * Heap in use at this moment, which includes garbage not yet collected, so the peak is an
     * upper bound rather than live data.
     */
    private static long usedHeapBytes() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory();
    }

    /**
     * Missing values use the fallback, negative numbers become 0, and non-numeric text returns the
     * fallback. For example, "-5" gives 0 and "abc" gives 0 when the fallback is 0.
     */
    private static long positiveLong(String name, long fallback) {
        try {
            return Math.max(0L, Long.parseLong(System.getenv().getOrDefault(name, Long.toString(fallback))));
        } catch (NumberFormatException invalid) {
            return fallback;
        }
    }

    /**
     * Standalone mode: the player is not attached to any block. A message screen is set when no
     * world is loaded, and any runtime failure here becomes a probe failure.
     */
    private static void startPlayer() {
        try {
            Minecraft minecraft = Minecraft.getInstance();
            if (minecraft.level == null) {
                minecraft.setScreen(new GenericMessageScreen(
                        Component.literal("VelriVo stability test in progress")));
            }
            sessions = new MediaSessionManager(ClientMediaBootstrap.manager());
            MediaSource source = MediaSource.of(TEST_URL);
            // A random UUID in the key keeps this session separate from any other. P720 is
            // requested for both quality fields, whatever SCENARIO_QUALITY says.
            session = sessions.acquire(new MediaSessionKey(source, UUID.randomUUID(),
                    MediaQuality.P720, MediaQuality.P720));
            player = session.player();
            player.load(source);
            player.play();
            stage = Stage.WAITING_FOR_PLAYBACK;
        } catch (RuntimeException failure) {
            fail(failure.getClass().getSimpleName() + ": " + failure.getMessage());
        }
    }

    /**
     * Standalone mode calls the player directly. The world scenario sends the action through
     * DisplayController on the server, as a display interaction would, with a null first argument.
     */
    private static void playbackAction(DisplayAction action, String payload) {
        if (!WORLD_SCENARIO) {
            switch (action) {
                case PLAY -> player.play();
                case PAUSE -> player.pause();
                // A payload that is not a number throws NumberFormatException here. The only
                // payload this class passes is "5000".
                case SEEK_MS -> player.seek(Duration.ofMillis(Long.parseLong(payload)));
                default -> throw new IllegalArgumentException("Unsupported acceptance action " + action);
            }
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        // The action needs the integrated server and a placed frame. Without them the probe fails
        // instead of silently skipping the step.
        if (minecraft.getSingleplayerServer() == null || scenarioPosition == null) {
            fail("integrated server unavailable for playback action " + action);
            return;
        }
        BlockPos position = scenarioPosition;
        // Runs on the server thread. Failures inside the task hand fail() to the client thread.
        minecraft.getSingleplayerServer().execute(() -> {
            try {
                var blockEntity = minecraft.getSingleplayerServer().overworld().getBlockEntity(position);
                if (blockEntity instanceof MediaDisplayBlockEntity display) {
                    DisplayController.apply(null, display, action, payload);
                } else {
                    minecraft.execute(() -> fail("world scenario display missing for playback action " + action));
                }
            } catch (RuntimeException | MediaException failure) {
                minecraft.execute(() -> fail("world playback action failed: " + failure.getMessage()));
            }
        });
    }

    /**
     * Works in two phases across ticks. The first call posts a server task that builds the scene;
     * later calls wait for that task and for the client-side player of the placed frame.
     */
    private static void startWorldScenario() {
        Minecraft minecraft = Minecraft.getInstance();
        // Waits, returning on each call, until the client player, the client level and the
        // integrated server all exist.
        if (minecraft.player == null || minecraft.level == null || minecraft.getSingleplayerServer() == null) return;
        if (!scenarioRequested) {
            scenarioRequested = true;
            // Only the UUID is captured, and the server player is looked up inside the task on the
            // server thread.
            UUID playerId = minecraft.player.getUUID();
            minecraft.getSingleplayerServer().execute(() -> {
                ServerPlayer serverPlayer = minecraft.getSingleplayerServer().getPlayerList().getPlayer(playerId);
                if (serverPlayer == null) {
                    return;
                }
                // Leftovers from earlier runs are removed before the empty-cell search, so their
                // blocks cannot block the new placement.
                cleanupRequestedPositions(serverPlayer);
                Direction look = serverPlayer.getDirection();
                Direction right = look.getClockWise();
                // The search starts four blocks ahead of the player in the facing direction and
                // one block up.
                BlockPos origin = serverPlayer.blockPosition().relative(look, 4).above();
                // Search up to eight blocks to either side for an empty frame cell that also has an
                // empty cell behind it for the support.
                BlockPos frame = null;
                // Candidates are tried as 0, +1, -1, +2, -2 and so on up to ±8, which is 17
                // positions. The break leaves only the inner loop, and the outer loop then stops
                // because frame is set.
                for (int distance = 0; distance <= 8 && frame == null; distance++) {
                    for (int offset : distance == 0 ? new int[] {0} : new int[] {distance, -distance}) {
                        BlockPos candidate = origin.relative(right, offset);
                        if (!serverPlayer.serverLevel().isEmptyBlock(candidate)
                                || !serverPlayer.serverLevel().isEmptyBlock(candidate.relative(look))) {
                            continue;
                        }
                        frame = candidate;
                        break;
                    }
                }
                if (frame == null) {
                    minecraft.execute(() -> fail(
                            "world scenario found no visible empty placement within eight lateral blocks"));
                    return;
                }
                // The screen faces back toward the player, and the stone support goes behind the
                // frame, away from the player.
                Direction outward = look.getOpposite();
                BlockPos support = frame.relative(look);
                serverPlayer.serverLevel().setBlockAndUpdate(support, Blocks.STONE.defaultBlockState());
                // Water is placed first and the frame is then set waterlogged, so the cell holds a
                // water source. The cleanup check later tests that this source remains after the
                // support is broken.
                serverPlayer.serverLevel().setBlockAndUpdate(frame, Blocks.WATER.defaultBlockState());
                serverPlayer.serverLevel().setBlockAndUpdate(frame, ModBlocks.MEDIA_FRAME.get().defaultBlockState()
                        .setValue(MediaDisplayBlock.FACING, outward)
                        .setValue(MediaDisplayBlock.WATERLOGGED, true));
                var blockEntity = serverPlayer.serverLevel().getBlockEntity(frame);
                if (blockEntity instanceof MediaDisplayBlockEntity display) {
                    DisplayLimits limits = DisplayLimits.safeDefaults();
                    // Multi scenario uses a larger 4x2.25 screen.
                    display.data().setDimensions(MULTI ? 4f : 1f, MULTI ? 2.25f : 0.5625f, limits);
                    display.data().setOffsets(0, 0, 0, limits);
                    display.data().setRequestedQuality(SCENARIO_QUALITY);
                    // Source URL and play use the same realtime clock as the synced playback
                    // state.
                    display.data().setSourceUrl(TEST_URL, RealtimeClock.nowMillis());
                    display.data().play(RealtimeClock.nowMillis());
                    if (ClientLoopProbe.enabled()) {
                        display.data().setPlaylistLoopMode(ClientLoopProbe.requestedLoopMode());
                    }
                    // The changes are synced to clients before the client half looks for the
                    // player.
                    display.setChangedAndSync();
                    scenarioPosition = frame.immutable();
                    scenarioSupportPosition = support.immutable();
                    // Set last, after both positions are stored, because the client polls this
                    // flag before reading them.
                    scenarioInstalled = true;
                    DisplayTransform transform = display.displayTransform();
                    Vec3 target = transform.worldCenter(frame);
                    DisplayTransform.Basis basis = DisplayTransform.basis(outward);
                    // The side camera sits 1.5 to the right of the screen center, 0.8 up and 0.65
                    // out along the basis vectors.
                    Vec3 eye = target.add(basis.right().scale(1.5))
                            .add(basis.up().scale(0.8))
                            .add(basis.forward().scale(0.65));
                    if (!IMAGE_URLS.isEmpty()) {
                        placeImageFrames(serverPlayer, frame, look, right, outward);
                    }
                    if (MULTI) {
                        placeExtraFrames(serverPlayer, frame, look, right, outward);
                        // Look at the middle of the row of frames from nine blocks in front of it.
                        target = target.add(Vec3.atLowerCornerOf(right.getNormal())
                                .scale(5.0 * EXTRA_URLS.size() / 2.0));
                        // The camera sits nine blocks in front of the row's midpoint and 0.3
                        // higher. The midpoint lies 5 × n / 2 blocks to the right. For example,
                        // two extra URLs put it 5 blocks right of the main center.
                        eye = target.add(Vec3.atLowerCornerOf(outward.getNormal()).scale(9.0))
                                .add(0, 0.3, 0);
                        multiScenarioStartedAt = System.nanoTime();
                    }
                    // The player's feet are placed one eye height below the camera point, so the
                    // eyes end up exactly at eye.
                    serverPlayer.teleportTo(eye.x, eye.y - serverPlayer.getEyeHeight(), eye.z);
                    serverPlayer.lookAt(EntityAnchorArgument.Anchor.EYES, target);
                    VelriVoMod.LOGGER.info("VELRIVO_WORLD_SCENARIO frame={} waterlogged={} "
                                    + "waterSource={} size=1x0.5625 offset=0/0/0 logicalCenter={} "
                                    + "renderCenter={} sideEye={} quality={} frames={}",
                            frame, display.getBlockState().getValue(MediaDisplayBlock.WATERLOGGED),
                            display.getBlockState().getFluidState().isSource(), target,
                            transform.renderWorldCenter(frame), eye, SCENARIO_QUALITY,
                            1 + extraFrames.size());
                }
            });
            return;
        }
        // Waits for the server task. If no placement was found, fail() ends the probe from the
        // client thread.
        if (!scenarioInstalled || scenarioPosition == null) {
            return;
        }
        var blockEntity = minecraft.level.getBlockEntity(scenarioPosition);
        if (!(blockEntity instanceof MediaDisplayBlockEntity display)) {
            return;
        }
        // Playback is taken from the runtime's existing player for this display. Until that player
        // exists, the stage stays at bootstrap.
        DefaultMediaPlayer existing = ClientMediaRuntime.existingPlayerFor(display);
        if (existing == null) {
            return;
        }
        player = existing;
        stage = Stage.WAITING_FOR_PLAYBACK;
    }

    /** Places one 4x2.25 frame per extra URL in a row to the right of the main frame. */
    private static void placeExtraFrames(ServerPlayer serverPlayer, BlockPos mainFrame, Direction look,
                                         Direction right, Direction outward) {
        ServerLevel level = serverPlayer.serverLevel();
        for (int index = 0; index < EXTRA_URLS.size(); index++) {
            // Frames are spaced five blocks apart: index 0 goes five to the right of the main
            // frame and index 1 goes ten to the right.
            BlockPos frame = mainFrame.relative(right, 5 * (index + 1));
            BlockPos support = frame.relative(look);
            level.setBlockAndUpdate(support, Blocks.STONE.defaultBlockState());
            level.setBlockAndUpdate(frame, ModBlocks.MEDIA_FRAME.get().defaultBlockState()
                    .setValue(MediaDisplayBlock.FACING, outward)
                    .setValue(MediaDisplayBlock.WATERLOGGED, false));
            if (level.getBlockEntity(frame) instanceof MediaDisplayBlockEntity display) {
                DisplayLimits limits = DisplayLimits.safeDefaults();
                display.data().setDimensions(4f, 2.25f, limits);
                display.data().setOffsets(0, 0, 0, limits);
                display.data().setRequestedQuality(SCENARIO_QUALITY);
                display.data().setSourceUrl(EXTRA_URLS.get(index), RealtimeClock.nowMillis());
                display.data().play(RealtimeClock.nowMillis());
                display.setChangedAndSync();
            }
            // Positions are recorded even if no display block entity appeared, so cleanup and
            // multiPlayer still cover them.
            extraFrames.add(frame.immutable());
            extraSupports.add(support.immutable());
        }
    }

    /** Places one 2x1.5 frame per image URL in a row to the left of the main frame. */
    private static void placeImageFrames(ServerPlayer serverPlayer, BlockPos mainFrame,
                                         Direction look, Direction right, Direction outward) {
        ServerLevel level = serverPlayer.serverLevel();
        for (int index = 0; index < IMAGE_URLS.size(); index++) {
            // Frames are spaced three blocks to the left: index 0 at -3 and index 1 at -6. No
            // quality is set for these frames.
            BlockPos frame = mainFrame.relative(right, -3 * (index + 1));
            BlockPos support = frame.relative(look);
            level.setBlockAndUpdate(support, Blocks.STONE.defaultBlockState());
            level.setBlockAndUpdate(frame, ModBlocks.MEDIA_FRAME.get().defaultBlockState()
                    .setValue(MediaDisplayBlock.FACING, outward)
                    .setValue(MediaDisplayBlock.WATERLOGGED, false));
            if (level.getBlockEntity(frame) instanceof MediaDisplayBlockEntity display) {
                DisplayLimits limits = DisplayLimits.safeDefaults();
                display.data().setDimensions(2f, 1.5f, limits);
                display.data().setOffsets(0, 0, 0, limits);
                display.data().setSourceUrl(IMAGE_URLS.get(index), RealtimeClock.nowMillis());
                display.data().play(RealtimeClock.nowMillis());
                display.setChangedAndSync();
            }
            imageFrames.add(frame.immutable());
            imageSupports.add(support.immutable());
        }
    }

    /**
     * True when there are no images or when every index has already passed or failed.
     */
    private static boolean imagesFinished() {
        return IMAGE_URLS.isEmpty() || imageIndex >= IMAGE_URLS.size();
    }

    /**
     * Steps the sequential image scenario: wait until the image is displayed, then hold it for
     * fifteen seconds while sampling the texture once a second, and take one screenshot.
     * Every failure logs and moves on so the remaining images are still covered.
     */
    private static void tickImages() {
        // Waits until the server task has placed every image frame, and stops once all images are
        // handled.
        if (imagesFinished() || imageFrames.size() < IMAGE_URLS.size()) return;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) return;
        long now = System.nanoTime();
        if (imageStageAt == 0L) imageStageAt = now;
        BlockPos position = imageFrames.get(imageIndex);
        // Null when the block is not a display or its player does not exist yet; both cases keep
        // waiting until the 120 s limit.
        DefaultMediaPlayer imagePlayer = minecraft.level.getBlockEntity(position)
                instanceof MediaDisplayBlockEntity display ? ClientMediaRuntime.existingPlayerFor(display) : null;
        if (!imageHolding) {
            if (imagePlayer != null && imagePlayer.state() == PlaybackState.ERROR) {
                imageFail("player error " + (imagePlayer.lastError() == null ? "" :
                        imagePlayer.lastError().code() + ": " + imagePlayer.lastError().getMessage()));
                return;
            }
            // The wait runs from imageStageAt, which advanceImage resets, so each image gets its
            // own 120 s.
            if (now - imageStageAt > IMAGE_WAIT_NANOS) {
                imageFail("image was not displayed within 120 s");
                return;
            }
            // The image counts as displayed only when its texture has at least 1% lit texels, not
            // just when the player reports a frame.
            if (imagePlayer == null || !imagePlayer.hasVideoFrame() || !imagePlayer.isImage()) return;
            TextureStats stats = textureStats(imagePlayer.texture());
            if (stats == null || stats.nonBlankPercent() == 0) return;
            // Displayed: restart the hold window, seed the distinct-frame set with the first hash.
            imageHolding = true;
            imageStageAt = now;
            imageLastSampleAt = now;
            imageLastStats = stats;
            imageHashes.clear();
            imageHashes.add(stats.hash());
            MediaMetadata meta = imagePlayer.metadata();
            VelriVoMod.LOGGER.info("VELRIVO_IMAGE_DISPLAYED idx={} state={} title={} codec={} "
                            + "metadata={}x{} texture={}x{} nonBlankPercent={}",
                    imageIndex, imagePlayer.state(), meta.title(), meta.videoCodec(),
                    meta.width(), meta.height(), stats.width(), stats.height(),
                    stats.nonBlankPercent());
            IntegratedServer server = minecraft.getSingleplayerServer();
            if (server != null
                    && minecraft.level.getBlockEntity(position) instanceof MediaDisplayBlockEntity shown) {
                // The camera is moved to 2.6 blocks in front of the screen center along the
                // frame's facing, and moveCamera turns it toward the frame.
                Vec3 eye = shown.displayTransform().worldCenter(position)
                        .add(Vec3.atLowerCornerOf(shown.getBlockState()
                                .getValue(MediaDisplayBlock.FACING).getNormal())
                                .scale(2.6));
                UUID playerId = minecraft.player.getUUID();
                server.execute(() -> moveCamera(server, playerId, eye, position));
            }
        } else {
            // While holding, the image must stay displayed and playing or paused.
            if (imagePlayer == null || !imagePlayer.hasVideoFrame()
                    || (imagePlayer.state() != PlaybackState.PLAYING
                    && imagePlayer.state() != PlaybackState.PAUSED)) {
                imageFail("image left the displayed state: " + (imagePlayer == null
                        ? "no player" : imagePlayer.state()));
                return;
            }
            // The texture is sampled once a second. Each new hash goes into the set, so an
            // animated image collects several distinct values.
            if (now - imageLastSampleAt >= Duration.ofSeconds(1).toNanos()) {
                imageLastSampleAt = now;
                TextureStats stats = textureStats(imagePlayer.texture());
                if (stats == null || stats.nonBlankPercent() == 0) {
                    imageFail("texture became empty while holding");
                    return;
                }
                imageLastStats = stats;
                imageHashes.add(stats.hash());
            }
            if (now - imageStageAt >= IMAGE_HOLD_NANOS) {
                // Screenshot every image once its hold window is complete.
                screenshot("velrivo-image-" + imageIndex + ".png");
                MediaMetadata meta = imagePlayer.metadata();
                String host = URI.create(IMAGE_URLS.get(imageIndex)).getHost();
                VelriVoMod.LOGGER.info("VELRIVO_IMAGE_PASS idx={} url-host={} width={} height={} "
                                + "animated={} codec={} title={} nonBlankPercent={} distinctFrames={} "
                                + "state={} holdSeconds=15",
                        imageIndex, host, imageLastStats.width(), imageLastStats.height(),
                        meta.videoCodec().equals("animated-image"), meta.videoCodec(), meta.title(),
                        imageLastStats.nonBlankPercent(), imageHashes.size(), imagePlayer.state());
                advanceImage();
            }
        }
    }

    /**
     * URLs in the reason are masked before logging. The failure is kept for the final result, and
     * the scenario moves on to the next image.
     */
    private static void imageFail(String reason) {
        imageFailed = true;
        VelriVoMod.LOGGER.error("VELRIVO_IMAGE_FAIL idx={} reason={}", imageIndex,
                reason.replaceAll("https?://\\S+", "[URL]"));
        advanceImage();
    }

    /**
     * Resets the stage timer, so the next image's 120 s wait starts now rather than from the
     * previous image's start.
     */
    private static void advanceImage() {
        imageIndex++;
        imageHolding = false;
        imageStageAt = System.nanoTime();
    }

    /** Texture size, share of non-blank texels and a hash over sampled texels. */
    private record TextureStats(int width, int height, int nonBlankPercent, long hash) {
    }

    /**
     * Returns null when the texture lookup throws or the level-0 size is not positive, and both
     * callers then treat the texture as not displayed.
     */
    private static TextureStats textureStats(net.minecraft.resources.ResourceLocation location) {
        try {
            net.minecraft.client.renderer.texture.AbstractTexture texture =
                    Minecraft.getInstance().getTextureManager().getTexture(location);
            com.mojang.blaze3d.platform.GlStateManager._bindTexture(texture.getId());
            int width = org.lwjgl.opengl.GL11.glGetTexLevelParameteri(
                    org.lwjgl.opengl.GL11.GL_TEXTURE_2D, 0, org.lwjgl.opengl.GL11.GL_TEXTURE_WIDTH);
            int height = org.lwjgl.opengl.GL11.glGetTexLevelParameteri(
                    org.lwjgl.opengl.GL11.GL_TEXTURE_2D, 0, org.lwjgl.opengl.GL11.GL_TEXTURE_HEIGHT);
            if (width <= 0 || height <= 0) return null;
            // One byte each for R, G, B and A per texel. Pack alignment 1 keeps rows tightly
            // packed, so texel i starts at byte 4 × i.
            java.nio.ByteBuffer pixels = org.lwjgl.BufferUtils.createByteBuffer(width * height * 4);
            com.mojang.blaze3d.systems.RenderSystem.pixelStore(org.lwjgl.opengl.GL11.GL_PACK_ALIGNMENT, 1);
            org.lwjgl.opengl.GL11.glGetTexImage(org.lwjgl.opengl.GL11.GL_TEXTURE_2D, 0,
                    org.lwjgl.opengl.GL11.GL_RGBA, org.lwjgl.opengl.GL11.GL_UNSIGNED_BYTE, pixels);
            long lit = 0;
            long hash = 1125899906842597L;
            int total = width * height;
            for (int index = 0; index < total; index++) {
                int r = pixels.get(index * 4) & 0xff;
                int g = pixels.get(index * 4 + 1) & 0xff;
                int b = pixels.get(index * 4 + 2) & 0xff;
                int a = pixels.get(index * 4 + 3) & 0xff;
                // A texel counts as lit when its alpha is non-zero and the bitwise OR of R, G and
                // B exceeds 8. For example, (16, 0, 0) counts, while (4, 4, 0) gives 4 and does
                // not.
                if (a > 0 && (r | g | b) > 8) lit++;
                // Each 61st texel's RGB is packed into one int and folded into the hash with
                // multiplier 31, so a changed picture usually changes the hash.
                if (index % 61 == 0) hash = hash * 31 + (r << 16 | g << 8 | b);
            }
            // Integer division truncates, so for example 999 lit texels out of 1 000 report 99
            // percent.
            return new TextureStats(width, height, (int) (lit * 100 / total), hash);
        } catch (RuntimeException unavailable) {
            return null;
        }
    }

    /**
     * Splits on commas, trims each entry and drops blanks, returning an immutable list.
     */
    private static List<String> urlList(String variable) {
        List<String> result = new java.util.ArrayList<>();
        for (String url : System.getenv().getOrDefault(variable, "").trim().split(",")) {
            if (!url.isBlank()) result.add(url.trim());
        }
        return List.copyOf(result);
    }

    /** Logical index to placed frame: 0 = main, 1.. = extra frames in placement order. */
    private static DefaultMediaPlayer multiPlayer(int index) {
        net.minecraft.client.multiplayer.ClientLevel level = Minecraft.getInstance().level;
        // An index beyond the extra frames gives null, just like a missing level or a block that
        // is not a display.
        BlockPos position = index == 0 ? scenarioPosition
                : index - 1 < extraFrames.size() ? extraFrames.get(index - 1) : null;
        if (level == null || position == null || !(level.getBlockEntity(position)
                instanceof MediaDisplayBlockEntity display)) return null;
        return ClientMediaRuntime.existingPlayerFor(display);
    }

    /** Records time-to-first-playing per frame and logs FORMAT once real PLAYING is reached. */
    private static void trackMulti() {
        // Does nothing until the multi setup has stored its start time on the server thread.
        if (multiScenarioStartedAt == 0L) return;
        for (int index = 0; index <= extraFrames.size(); index++) {
            DefaultMediaPlayer candidate = multiPlayer(index);
            if (candidate == null || candidate.state() != PlaybackState.PLAYING) continue;
            // putIfAbsent keeps only the first PLAYING time per index, so the format line is
            // logged once per frame.
            if (firstPlayingNanos.putIfAbsent(index, System.nanoTime() - multiScenarioStartedAt) == null) {
                var meta = candidate.metadata();
                VelriVoMod.LOGGER.info("VELRIVO_FORMAT idx={} vcodec={} acodec={} width={} "
                                + "height={} fps={} requested={} effective={}",
                        index, meta.videoCodec(), meta.audioCodec(), meta.width(), meta.height(),
                        meta.framesPerSecond(), candidate.requestedQuality(), candidate.effectiveQuality());
            }
        }
    }

    /**
     * Logs one line per logical frame, with NO_PLAYER for a frame whose player is missing. Totals
     * are also logged when the tag ends in SUMMARY.
     */
    private static void logMultiStatus(String tag) {
        long totalBuffering = 0;
        long totalRebuffer = 0;
        long totalDropped = 0;
        long totalRestarts = 0;
        boolean summary = tag.endsWith("SUMMARY");
        for (int index = 0; index <= extraFrames.size(); index++) {
            DefaultMediaPlayer candidate = multiPlayer(index);
            if (candidate == null) {
                VelriVoMod.LOGGER.info("{} idx={} state=NO_PLAYER", tag, index);
                continue;
            }
            MediaPlaybackStats.Snapshot stats = candidate.statistics();
            var meta = candidate.metadata();
            totalBuffering += stats.totalBufferingNanos() / 1_000_000L;
            totalRebuffer += stats.rebufferCount();
            totalDropped += stats.droppedFrames();
            totalRestarts += stats.ffmpegRestartCount();
            // -1 means the frame never reached PLAYING.
            Long first = firstPlayingNanos.get(index);
            VelriVoMod.LOGGER.info("{} idx={} state={} quality={} vcodec={} height={} fps={} "
                            + "bufferingMs={} rebuffer={} dropped={} decodedFps={} displayedFps={} "
                            + "restarts={} reconnects={} firstPlayingMs={}",
                    tag, index, candidate.state(), candidate.effectiveQuality(), meta.videoCodec(),
                    meta.height(), meta.framesPerSecond(), stats.totalBufferingNanos() / 1_000_000L,
                    stats.rebufferCount(), stats.droppedFrames(),
                    String.format(java.util.Locale.ROOT, "%.1f", stats.decodedFps()),
                    String.format(java.util.Locale.ROOT, "%.1f", stats.displayedFps()),
                    stats.ffmpegRestartCount(), stats.streamReconnectCount(),
                    first == null ? -1 : first / 1_000_000L);
        }
        if (summary) VelriVoMod.LOGGER.info(
                "{} frames={} totalBufferingMs={} totalRebuffers={} totalDropped={} totalRestarts={}",
                tag, 1 + extraFrames.size(), totalBuffering, totalRebuffer, totalDropped, totalRestarts);
    }

    /**
     * The text is matched to an enum name after upper-casing in the root locale, so "p1080" would
     * match a constant named P1080 if one exists. Unknown names fall back to P720.
     */
    private static MediaQuality scenarioQuality() {
        String configured = System.getenv().getOrDefault("VELRIVO_CLIENT_ACCEPTANCE_QUALITY", "")
                .trim();
        if (configured.isEmpty()) {
            return MediaQuality.P720;
        }
        try {
            return MediaQuality.valueOf(configured.toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException invalid) {
            return MediaQuality.P720;
        }
    }

    /**
     * Same parsing as urlList: commas split the entries, and blanks are dropped.
     */
    private static List<String> extraUrls() {
        String configured = System.getenv().getOrDefault("VELRIVO_CLIENT_ACCEPTANCE_EXTRA_URLS", "")
                .trim();
        List<String> result = new java.util.ArrayList<>();
        for (String url : configured.split(",")) {
            if (!url.isBlank()) {
                result.add(url.trim());
            }
        }
        return List.copyOf(result);
    }

    /**
     * Runs at most once. The main screen grows to 4 × 2.25, and the last offset argument is set to
     * 3 while the other two stay 0.
     */
    private static void applyOffsetScenario() {
        if (offsetScenarioApplied || scenarioPosition == null) {
            return;
        }
        offsetScenarioApplied = true;
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.getSingleplayerServer() == null) return;
        BlockPos position = scenarioPosition;
        minecraft.getSingleplayerServer().execute(() -> {
            ServerLevel level = minecraft.getSingleplayerServer().overworld();
            var blockEntity = level.getBlockEntity(position);
            if (blockEntity instanceof MediaDisplayBlockEntity display) {
                DisplayLimits limits = DisplayLimits.safeDefaults();
                display.data().setDimensions(4f, 2.25f, limits);
                display.data().setOffsets(0, 0, 3, limits);
                display.setChangedAndSync();
                VelriVoMod.LOGGER.info("VELRIVO_OFFSET_SCENARIO size=4x2.25 offset=0/0/3 center={}",
                        display.displayTransform().worldCenter(position));
            }
        });
    }

    /**
     * Called from renderFrame during stability, after the offset screenshot. Steps are spaced in
     * time: place and move, wait 8 s for the floor shot, move, wait 5 s for the ceiling shot, then
     * restore after 1 s.
     */
    private static void tickOrientationScenario() {
        long now = System.nanoTime();
        Minecraft minecraft = Minecraft.getInstance();
        net.minecraft.server.MinecraftServer server = minecraft.getSingleplayerServer();
        if (server == null || minecraft.player == null) return;
        switch (orientationStep) {
            case 0 -> {
                orientationStep = 1;
                orientationStepAt = now;
                UUID playerId = minecraft.player.getUUID();
                server.execute(() -> placeOrientationFrames(server, playerId));
            }
            case 1 -> {
                // The floor shot also waits until the server task has published floorFrame.
                if (floorFrame != null && now - orientationStepAt >= Duration.ofSeconds(8).toNanos()) {
                    screenshot("velrivo-floor.png");
                    orientationStep = 2;
                    orientationStepAt = now;
                    UUID playerId = minecraft.player.getUUID();
                    server.execute(() -> moveCamera(server, playerId, ceilingEye, ceilingFrame));
                }
            }
            case 2 -> {
                if (now - orientationStepAt >= Duration.ofSeconds(5).toNanos()) {
                    screenshot("velrivo-ceiling.png");
                    orientationStep = 3;
                    orientationStepAt = now;
                }
            }
            case 3 -> {
                if (now - orientationStepAt >= Duration.ofSeconds(1).toNanos()) {
                    orientationStep = 4;
                    server.execute(() -> {
                        ServerLevel level = server.overworld();
                        // Every saved position is put back with the same setBlock flags used when
                        // clearing it, and the backup is then emptied so a second restore does
                        // nothing.
                        orientationBackup.forEach((pos, state) -> level.setBlock(pos, state, 0x12));
                        orientationBackup.clear();
                        VelriVoMod.LOGGER.info(
                                "VELRIVO_ORIENTATION_SCENARIO_PASS floor={} ceiling={}",
                                floorFrame, ceilingFrame);
                    });
                }
            }
            default -> {
            }
        }
    }

    private static void placeOrientationFrames(net.minecraft.server.MinecraftServer server, UUID playerId) {
        ServerPlayer serverPlayer = server.getPlayerList().getPlayer(playerId);
        if (serverPlayer == null || scenarioPosition == null) {
            Minecraft.getInstance().execute(() -> fail("orientation scenario: player missing"));
            return;
        }
        ServerLevel level = serverPlayer.serverLevel();
        // The floor frame goes six blocks above the main frame, and the ceiling frame is offset
        // from the floor frame as described below.
        BlockPos floor = scenarioPosition.above(6);
        // The ceiling frame sits eight blocks east of and two blocks above the floor frame.
        BlockPos ceiling = floor.east(8).above(2);
        for (BlockPos center : new BlockPos[] {floor, ceiling}) {
            // A 7 × 6 × 7 box (294 positions) around each frame is cleared to air. The original
            // states are saved first, and putIfAbsent keeps the earliest state if a position is
            // seen twice.
            for (BlockPos pos : BlockPos.betweenClosed(center.offset(-3, -2, -3), center.offset(3, 3, 3))) {
                orientationBackup.putIfAbsent(pos.immutable(), level.getBlockState(pos));
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), 0x12);
            }
        }
        // Stone goes below the floor frame and above the ceiling frame as supports.
        level.setBlockAndUpdate(floor.below(), Blocks.STONE.defaultBlockState());
        level.setBlockAndUpdate(ceiling.above(), Blocks.STONE.defaultBlockState());
        BlockPos floorPlaced = placeOrientedFrame(level, floor, Direction.UP);
        BlockPos ceilingPlaced = placeOrientedFrame(level, ceiling, Direction.DOWN);
        for (BlockPos pos : new BlockPos[] {floor, ceiling}) {
            Direction facing = pos.equals(floor) ? Direction.UP : Direction.DOWN;
            DisplayTransform.Basis basis = DisplayTransform.basis(facing);
            // The camera aims 0.45 blocks from the frame's block center toward its support, and
            // the eye is offset along the frame's basis vectors.
            Vec3 target = Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(
                    facing.getOpposite().getNormal()).scale(0.45));
            Vec3 eye = target.add(basis.right().scale(1.5))
                    .add(basis.up().scale(0.8))
                    .add(basis.forward().scale(1.2));
            if (facing == Direction.UP) floorEye = eye; else ceilingEye = eye;
        }
        // Keep the player floating at the camera positions.
        serverPlayer.setNoGravity(true);
        // Gravity off and flying on keep the teleported player at the camera points between the
        // steps.
        serverPlayer.getAbilities().flying = true;
        floorFrame = floorPlaced;
        ceilingFrame = ceilingPlaced;
        // The player goes to the floor view right away; step 1 moves it to the ceiling view later.
        moveCamera(server, playerId, floorEye, floorPlaced);
        VelriVoMod.LOGGER.info("VELRIVO_ORIENTATION_SCENARIO floor={} ceiling={}",
                floorPlaced, ceilingPlaced);
    }

    /**
     * Places a small 1 × 0.5625 screen with the test URL at fixed P720 and returns the position
     * even if no display block entity appeared.
     */
    private static BlockPos placeOrientedFrame(ServerLevel level,
                                               BlockPos pos, Direction facing) {
        level.setBlockAndUpdate(pos, ModBlocks.MEDIA_FRAME.get().defaultBlockState()
                .setValue(MediaDisplayBlock.FACING, facing)
                .setValue(MediaDisplayBlock.WATERLOGGED, false));
        var blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof MediaDisplayBlockEntity display) {
            DisplayLimits limits = DisplayLimits.safeDefaults();
            display.data().setDimensions(1f, 0.5625f, limits);
            display.data().setOffsets(0, 0, 0, limits);
            display.data().setRequestedQuality(MediaQuality.P720);
            display.data().setSourceUrl(TEST_URL, RealtimeClock.nowMillis());
            display.data().play(RealtimeClock.nowMillis());
            display.setChangedAndSync();
        }
        return pos.immutable();
    }

    /**
     * Does nothing when the player, eye or frame is missing, which covers a ceiling move requested
     * before its positions were published.
     */
    private static void moveCamera(net.minecraft.server.MinecraftServer server, UUID playerId, Vec3 eye,
                                   BlockPos frame) {
        ServerPlayer serverPlayer = server.getPlayerList().getPlayer(playerId);
        if (serverPlayer == null || eye == null || frame == null) {
            return;
        }
        serverPlayer.teleportTo(eye.x, eye.y - serverPlayer.getEyeHeight(), eye.z);
        serverPlayer.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(frame));
    }

    /**
     * The file is written to the game directory, and the result message is logged with the file
     * name.
     */
    private static void screenshot(String name) {
        Minecraft minecraft = Minecraft.getInstance();
        Screenshot.grab(minecraft.gameDirectory, name, minecraft.getMainRenderTarget(),
                component -> VelriVoMod.LOGGER.info(
                        "VELRIVO_SCREENSHOT {} {}", name, component.getString()));
    }

    /**
     * URLs in the detail are masked before logging, and the probe is then shut down with close.
     */
    private static void fail(String detail) {
        VelriVoMod.LOGGER.error("VELRIVO_ACCEPTANCE_FAIL {}",
                detail.replaceAll("https?://\\S+", "[URL]"));
        close();
    }

    /**
     * DONE is set first, so tick and renderFrame stop even if the cleanup below is still pending
     * on the server.
     */
    private static void close() {
        stage = Stage.DONE;
        if (session != null) {
            session.close();
            session = null;
        }
        if (sessions != null) {
            sessions.close();
            sessions = null;
        }
        player = null;
        // When cleanup will stop the game from its server task, it is not stopped here; otherwise
        // the game would close before the world was cleaned.
        boolean stopAfterCleanup = cleanupWorldScenario();
        if (EXIT_WHEN_DONE && !stopAfterCleanup) {
            Minecraft.getInstance().stop();
        }
    }

    /**
     * Returns true only when cleanup was posted and it will stop the game itself. It returns false
     * outside the world scenario or before the frame and support are known.
     */
    private static boolean cleanupWorldScenario() {
        Minecraft minecraft = Minecraft.getInstance();
        net.minecraft.server.MinecraftServer server = minecraft.getSingleplayerServer();
        BlockPos frame = scenarioPosition;
        BlockPos support = scenarioSupportPosition;
        if (!WORLD_SCENARIO || server == null || frame == null || support == null) {
            return false;
        }
        server.execute(() -> {
            ServerLevel level = server.overworld();
            // Extra and image frames are simply removed.
            for (BlockPos extra : extraFrames) {
                level.setBlockAndUpdate(extra, Blocks.AIR.defaultBlockState());
            }
            for (BlockPos imageFrame : imageFrames) {
                level.setBlockAndUpdate(imageFrame, Blocks.AIR.defaultBlockState());
            }
            // Supports are removed only if they are still stone, so a block that replaced the
            // support is left alone.
            for (BlockPos imageSupport : imageSupports) {
                if (level.getBlockState(imageSupport).is(Blocks.STONE)) {
                    level.setBlockAndUpdate(imageSupport, Blocks.AIR.defaultBlockState());
                }
            }
            if (!imageFrames.isEmpty()) {
                VelriVoMod.LOGGER.info("VELRIVO_IMAGE_CLEANUP frames={}",
                        imageFrames.size());
            }
            for (BlockPos extra : extraSupports) {
                if (level.getBlockState(extra).is(Blocks.STONE)) {
                    level.setBlockAndUpdate(extra, Blocks.AIR.defaultBlockState());
                }
            }
            if (!extraFrames.isEmpty()) {
                VelriVoMod.LOGGER.info("VELRIVO_MULTI_CLEANUP frames={}",
                        extraFrames.size());
            }
            // Waterlogging support-break check: breaking the support must leave the water source
            // and drop a Media Frame item. Items already lying nearby are recorded first so they
            // are not counted.
            if (server.overworld().getBlockState(frame).is(ModBlocks.MEDIA_FRAME.get())) {
                // The drop area is the frame's block inflated by 0.75 in every direction. Item IDs
                // already there are recorded before the support is broken.
                net.minecraft.world.phys.AABB dropArea =
                        new net.minecraft.world.phys.AABB(frame).inflate(0.75);
                java.util.Set<UUID> existingDrops = new java.util.HashSet<>();
                level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, dropArea)
                        .forEach(item -> existingDrops.add(item.getUUID()));
                level.setBlockAndUpdate(support, Blocks.AIR.defaultBlockState());
                // Posted as a separate, later server task, so it runs after the task that broke
                // the support has finished.
                server.execute(() -> {
                    boolean waterRestored = server.overworld().getFluidState(frame).isSource();
                    // Only drops that appeared after the support was broken count.
                    List<net.minecraft.world.entity.item.ItemEntity> newFrameDrops =
                            server.overworld().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                                    dropArea,
                                    item -> item.getItem().is(ModItems.MEDIA_FRAME.get())
                                            && !existingDrops.contains(item.getUUID()));
                    boolean itemDropped = !newFrameDrops.isEmpty();
                    VelriVoMod.LOGGER.info(
                            "VELRIVO_WATERLOGGING_SUPPORT_BREAK waterRestored={} itemDropped={}",
                            waterRestored, itemDropped);
                    // Remove the new drop and the frame.
                    newFrameDrops.forEach(net.minecraft.world.entity.Entity::discard);
                    server.overworld().setBlockAndUpdate(frame, Blocks.AIR.defaultBlockState());
                    // A missing water source or a missing frame drop logs a failure line, but
                    // cleanup and shutdown still go ahead.
                    if (!waterRestored || !itemDropped) {
                        VelriVoMod.LOGGER.error(
                                "VELRIVO_ACCEPTANCE_FAIL waterlogging support-break invariant failed");
                    }
                    VelriVoMod.LOGGER.info("VELRIVO_WORLD_SCENARIO_CLEANUP frame={} support={}",
                            frame, support);
                    if (EXIT_WHEN_DONE) {
                        minecraft.execute(minecraft::stop);
                    }
                });
                return;
            }
            // When the frame is already gone, only a remaining stone support is removed.
            if (server.overworld().getBlockState(support).is(Blocks.STONE)) {
                server.overworld().setBlockAndUpdate(support, Blocks.AIR.defaultBlockState());
            }
            VelriVoMod.LOGGER.info("VELRIVO_WORLD_SCENARIO_CLEANUP frame={} support={}", frame, support);
            if (EXIT_WHEN_DONE) {
                minecraft.execute(minecraft::stop);
            }
        });
        return EXIT_WHEN_DONE;
    }

    private static void cleanupRequestedPositions(ServerPlayer player) {
        for (BlockPos frame : REQUESTED_CLEANUP_POSITIONS) {
            ServerLevel level = player.serverLevel();
            var state = level.getBlockState(frame);
            if (state.is(ModBlocks.MEDIA_FRAME.get())) {
                // The support is found behind the frame, opposite its facing, which matches where
                // startWorldScenario puts it.
                BlockPos support = frame.relative(state.getValue(MediaDisplayBlock.FACING).getOpposite());
                level.setBlockAndUpdate(frame, Blocks.AIR.defaultBlockState());
                if (level.getBlockState(support).is(Blocks.STONE)) {
                    level.setBlockAndUpdate(support, Blocks.AIR.defaultBlockState());
                }
                VelriVoMod.LOGGER.info("VELRIVO_REQUESTED_CLEANUP frame={} support={}", frame, support);
            } else if (state.is(Blocks.STONE)) {
                level.setBlockAndUpdate(frame, Blocks.AIR.defaultBlockState());
                VelriVoMod.LOGGER.info("VELRIVO_REQUESTED_CLEANUP support={}", frame);
            }
        }
    }

    /**
     * Positions are written as "x,y,z" entries separated by semicolons. Entries without exactly
     * three parts or with non-integer parts are skipped; for example, "10,64,-3;bad;1,2" gives one
     * position.
     */
    private static List<BlockPos> cleanupPositions() {
        String configured = System.getenv()
                .getOrDefault("VELRIVO_CLIENT_ACCEPTANCE_CLEANUP_POSITIONS", "")
                .trim();
        if (configured.isEmpty()) {
            return List.of();
        }
        List<BlockPos> result = new java.util.ArrayList<>();
        for (String encoded : configured.split(";")) {
            String[] coordinates = encoded.trim().split(",");
            if (coordinates.length != 3) {
                continue;
            }
            try {
                result.add(new BlockPos(Integer.parseInt(coordinates[0].trim()),
                        Integer.parseInt(coordinates[1].trim()),
                        Integer.parseInt(coordinates[2].trim())));
            } catch (NumberFormatException ignored) {
            }
        }
        return List.copyOf(result);
    }

    /**
     * The single-player flow moves from bootstrap to playback, then through pause, resume and seek
     * to stability, or to LOOP in the loop scenario. Every path ends in DONE.
     */
    private enum Stage {
        WAITING_FOR_BOOTSTRAP, WAITING_FOR_PLAYBACK, WAITING_FOR_PAUSE,
        CHECKING_PAUSE, WAITING_FOR_RESUME, WAITING_FOR_SEEK, STABILITY, LOOP, DONE
    }
}
