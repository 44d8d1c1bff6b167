/*
 * Runs an acceptance check in a singleplayer world, driven by environment variables: once media
 * bootstrap is ready it builds COUNT media frames on stone pillars in an arc in front of the
 * player. It then samples each frame's client media status, logs periodic status and a pass/fail
 * summary, screenshots one frame per chosen status kind, and restores every block it changed. tick
 * advances the phase machine WAITING → PLACING → OBSERVING → SHOTS → DONE, and renderFrame must
 * also be called for the screenshot step to complete. World edits run on the integrated server
 * thread through execute, while observation runs on the client thread, so PLACED is shared between
 * the two.
 */
package dev.velrivo.client;

import dev.velrivo.VelriVoMod;
import dev.velrivo.client.media.bootstrap.BootstrapState;
import dev.velrivo.common.block.MediaDisplayBlock;
import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;
import dev.velrivo.common.display.DisplayLimits;
import dev.velrivo.common.display.MediaQuality;
import dev.velrivo.common.registry.ModBlocks;
import dev.velrivo.common.time.RealtimeClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

/** Gated acceptance probe that places a ring of far frames and watches their media status. */
final class ClientFarFramesProbe {
    /**
     * Zero, which is also the result when the variable is unset or unparsable, turns the whole
     * probe off through enabled.
     */
    static final int COUNT = integer("VELRIVO_CLIENT_ACCEPTANCE_FAR_FRAMES", 0);
    /**
     * Distances in blocks from the player to the nearest and farthest frame; frames are spread
     * linearly between them.
     */
    private static final int MIN = integer("VELRIVO_CLIENT_ACCEPTANCE_FAR_MIN", 30);
    private static final int MAX = integer("VELRIVO_CLIENT_ACCEPTANCE_FAR_MAX", 100);
    /**
     * Observation length in seconds, never below 30 even if the variable asks for less.
     */
    private static final long SECONDS = Math.max(30, integer("VELRIVO_CLIENT_ACCEPTANCE_SECONDS", 180));
    private static final boolean EXIT = Boolean.parseBoolean(System.getenv().getOrDefault("VELRIVO_CLIENT_ACCEPTANCE_EXIT", "false"));
    /**
     * Total angular spread of the arc in degrees, centred on the player's view direction.
     */
    private static final int ARC = integer("VELRIVO_CLIENT_ACCEPTANCE_FAR_ARC", 90);
    /**
     * Frame width in blocks; placement derives the height as width × 9/16, so 4 gives 2.25.
     */
    private static final int WIDTH = Math.max(1, integer("VELRIVO_CLIENT_ACCEPTANCE_FAR_WIDTH", 4));
    private static final List<String> URLS = urls();
    /**
     * Status lines are logged every 15 s; a frame that stays in one pending kind for 150 s counts
     * as stuck.
     */
    private static final long REPORT_NANOS = Duration.ofSeconds(15).toNanos();
    private static final long STUCK_NANOS = Duration.ofSeconds(150).toNanos();

    private enum Phase { WAITING, PLACING, OBSERVING, SHOTS, DONE }
    /**
     * pillarBase is the lowest of the four stone blocks, and facing points from the frame back
     * toward the player's start position.
     */
    private record Placed(BlockPos frame, BlockPos pillarBase, Direction facing, String url, double distance) {}

    private static Phase phase = Phase.WAITING;
    /**
     * Filled by a single addAll on the server thread and read on the client thread. BACKUP keeps
     * the first-seen state of every position the probe wrote.
     */
    private static final List<Placed> PLACED = new CopyOnWriteArrayList<>();
    private static final Map<BlockPos, BlockState> BACKUP = new ConcurrentHashMap<>();
    /**
     * Parallel per-frame lists indexed like PLACED and sized to COUNT on entering OBSERVING: when
     * the current kind began, nanoseconds from start to the first PLAYING (-1 if never), and the
     * last kind seen.
     */
    private static final List<Long> KIND_SINCE = new ArrayList<>();
    private static final List<Long> FIRST_PLAYING = new ArrayList<>();
    private static final List<String> LAST_KIND = new ArrayList<>();
    private static long startedAt;
    private static long lastReportAt;
    /**
     * Latches true once any frame was pending for STUCK_NANOS at any sample, even if it recovered
     * later.
     */
    private static boolean stuckSeen;
    /**
     * Keeps placement from being scheduled twice.
     */
    private static boolean placementRequested;
    /**
     * The level the frames were placed in, so cleanup restores that level. Set and read on the
     * server thread only.
     */
    private static ServerLevel placedLevel;

    private ClientFarFramesProbe() {}

    static boolean enabled() { return COUNT > 0; }

    /**
     * WAITING fails if bootstrap fails, and moves to PLACING only with a ready bootstrap, a
     * player, a client level and an integrated server, because placement runs on that server.
     */
    static void tick() {
        var minecraft = Minecraft.getInstance();
        long now = System.nanoTime();
        switch (phase) {
            case WAITING -> {
                var bootstrap = ClientMediaBootstrap.snapshot().state();
                if (bootstrap == BootstrapState.FAILED) finish("bootstrap failed");
                else if (bootstrap == BootstrapState.READY && minecraft.player != null
                        && minecraft.level != null && minecraft.getSingleplayerServer() != null) {
                    phase = Phase.PLACING;
                    place(minecraft);
                }
            }
            case PLACING -> {
                // PLACED is full only after the server task's addAll, and each client block entity
                // must already carry its URL, so observation starts from synced frames.
                if (PLACED.size() == COUNT && allLoaded(minecraft)) {
                    phase = Phase.OBSERVING;
                    startedAt = lastReportAt = now;
                    // The empty initial LAST_KIND makes the first classification count as a
                    // change.
                    for (int i = 0; i < COUNT; i++) { KIND_SINCE.add(now); FIRST_PLAYING.add(-1L); LAST_KIND.add(""); }
                    VelriVoMod.LOGGER.info("VELRIVO_FAR_START frames={} observeSeconds={}", COUNT, SECONDS);
                }
            }
            case OBSERVING -> observe(minecraft, now);
            case SHOTS -> shots(minecraft, now);
            default -> {}
        }
    }

    /**
     * False while any frame's block entity is missing on the client or still has a blank source
     * URL.
     */
    private static boolean allLoaded(Minecraft minecraft) {
        for (var placed : PLACED) {
            if (!(minecraft.level.getBlockEntity(placed.frame) instanceof MediaDisplayBlockEntity display)
                    || display.data().sourceUrl().isBlank()) return false;
        }
        return true;
    }

    private static void place(Minecraft minecraft) {
        if (placementRequested) return;
        placementRequested = true;
        UUID playerId = minecraft.player.getUUID();
        // Block edits must happen on the server thread, so the player is looked up there by UUID;
        // if they are gone, nothing is placed.
        minecraft.getSingleplayerServer().execute(() -> {
            var sp = minecraft.getSingleplayerServer().getPlayerList().getPlayer(playerId);
            if (sp == null) return;
            var level = sp.serverLevel();
            placedLevel = level;
            Vec3 start = sp.position();
            DisplayLimits limits = DisplayLimits.safeDefaults();
            cleanupLeftovers(level);
            List<Placed> placed = new ArrayList<>();
            for (int i = 0; i < COUNT; i++) {
                // Linear spread from MIN to MAX: with COUNT 5, MIN 30 and MAX 100, index 2 sits at
                // 30 + 70·2/4 = 65 blocks. The COUNT 1 case avoids dividing by zero.
                double distance = COUNT == 1 ? MIN : MIN + (double) (MAX - MIN) * i / (COUNT - 1);
                // Adding 90 turns Minecraft yaw into the angle whose cosine and sine give the look
                // direction's x and z. With ARC 90 and COUNT 5, the offsets run -45, -22.5, 0,
                // 22.5 and 45 degrees.
                double degrees = sp.getYRot() + 90.0
                        + (COUNT == 1 ? 0.0 : -ARC / 2.0 + (double) ARC * i / (COUNT - 1));
                double radians = Math.toRadians(degrees);
                int x = (int) Math.round(start.x + Math.cos(radians) * distance);
                int z = (int) Math.round(start.z + Math.sin(radians) * distance);
                // Loads the chunk first so the heightmap lookup reflects real terrain.
                level.getChunk(x >> 4, z >> 4);
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                BlockPos pillarBase = new BlockPos(x, y, z);
                // The frame faces back toward the start along the dominant axis: a start x of 0, a
                // frame x of 50 and a z offset of 10 give WEST.
                Direction facing = Math.abs(start.x - x) > Math.abs(start.z - z)
                        ? (start.x > x ? Direction.EAST : Direction.WEST)
                        : (start.z > z ? Direction.SOUTH : Direction.NORTH);
                BlockPos frame = pillarBase.above(4); // 4-block stone pillar under the frame, no floating frames
                Direction sideways = facing.getClockWise();
                // Clear a corridor in front of the frame so it stays visible.
                for (int ahead = 0; ahead <= 40; ahead++) for (int side = -3; side <= 3; side++) for (int dy = -2; dy <= 3; dy++)
                    set(level, frame.relative(facing, ahead).relative(sideways, side).above(dy), Blocks.AIR.defaultBlockState());
                // URLs are reused cyclically when there are more frames than URLs.
                placed.add(new Placed(frame.immutable(), pillarBase.immutable(), facing, URLS.get(i % URLS.size()), distance));
            }
            // Runs only after every corridor is cleared, so a later corridor cannot erase an
            // earlier frame or pillar.
            for (int i = 0; i < placed.size(); i++) {
                var placement = placed.get(i);
                BlockPos frame = placement.frame;
                BlockPos behind = frame.relative(placement.facing.getOpposite());
                for (int y = 0; y < 4; y++) set(level, placement.pillarBase.above(y), Blocks.STONE.defaultBlockState());
                set(level, behind, Blocks.STONE.defaultBlockState());
                set(level, frame,
                        ModBlocks.MEDIA_FRAME.get().defaultBlockState()
                                .setValue(MediaDisplayBlock.FACING, placement.facing)
                                .setValue(MediaDisplayBlock.WATERLOGGED, false));
                // Size, quality, source and play state are all written before one sync to clients.
                if (level.getBlockEntity(frame) instanceof MediaDisplayBlockEntity display) {
                    display.data().setDimensions(WIDTH, WIDTH * 9.0f / 16.0f, limits);
                    display.data().setRequestedQuality(MediaQuality.P720);
                    display.data().setSourceUrl(placement.url, RealtimeClock.nowMillis());
                    display.data().play(RealtimeClock.nowMillis());
                    display.setChangedAndSync();
                }
                VelriVoMod.LOGGER.info("VELRIVO_FAR_PLACED idx={} pos={} distance={} source={}",
                        i, frame, Math.round(placement.distance), shortSource(placement.url));
            }
            // Published last and in one call, so the client never sees a partial ring.
            PLACED.addAll(placed);
        });
    }

    /**
     * putIfAbsent keeps the state from before the first write, so overlapping corridors and
     * pillars still restore the true original.
     */
    private static void set(ServerLevel level, BlockPos pos, BlockState state) {
        BACKUP.putIfAbsent(pos.immutable(), level.getBlockState(pos));
        level.setBlockAndUpdate(pos, state);
    }

    /**
     * Removes frames listed as "x,y,z;x,y,z" in an environment variable, with the stone behind
     * each and the four blocks below that place builds. Positions not holding a media frame are
     * skipped, stone is cleared only where it is still stone, and none of these removals go into
     * BACKUP.
     */
    private static void cleanupLeftovers(ServerLevel level) {
        String raw = System.getenv().getOrDefault("VELRIVO_CLIENT_ACCEPTANCE_FAR_CLEANUP", "").trim();
        for (String item : raw.split(";")) {
            String[] parts = item.trim().split(",");
            if (parts.length != 3) continue;
            var frame = new BlockPos(Integer.parseInt(parts[0].trim()),
                    Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
            var state = level.getBlockState(frame);
            if (!state.is(ModBlocks.MEDIA_FRAME.get())) continue;
            Direction facing = state.getValue(MediaDisplayBlock.FACING);
            level.setBlockAndUpdate(frame, Blocks.AIR.defaultBlockState());
            for (var stone : new BlockPos[]{frame.relative(facing.getOpposite()), frame.below(),
                    frame.below(2), frame.below(3), frame.below(4)}) {
                if (level.getBlockState(stone).is(Blocks.STONE))
                    level.setBlockAndUpdate(stone, Blocks.AIR.defaultBlockState());
            }
            VelriVoMod.LOGGER.info("VELRIVO_FAR_LEFTOVER_REMOVED {}", frame);
        }
    }

    /**
     * Every 15 s this logs a full report, which also classifies; otherwise it takes only a
     * classification sample. After SECONDS, a frame counts as stuck if it is pending now and has
     * been for 150 s, and a pass needs no stuck frame now and none ever.
     */
    private static void observe(Minecraft minecraft, long now) {
        if (minecraft.level == null || minecraft.player == null) return;
        if (now - lastReportAt >= REPORT_NANOS) { lastReportAt = now; report(minecraft, now, "VELRIVO_FAR_STATUS"); }
        else classifyAll(minecraft, now);
        if (now - startedAt >= Duration.ofSeconds(SECONDS).toNanos()) {
            Map<String, Integer> counts = report(minecraft, now, "VELRIVO_FAR_SUMMARY");
            long stuck = 0;
            for (int i = 0; i < COUNT; i++)
                if (isPending(kindOf(minecraft, i)) && now - KIND_SINCE.get(i) >= STUCK_NANOS) stuck++;
            VelriVoMod.LOGGER.info(
                    "VELRIVO_FAR_RESULT counts={} stuckLoading={} everStuck={}",
                    counts, stuck, stuckSeen);
            if (stuck == 0 && !stuckSeen) {
                VelriVoMod.LOGGER.info("VELRIVO_FAR_PASS frames={} counts={}", COUNT, counts);
            } else {
                VelriVoMod.LOGGER.error("VELRIVO_FAR_FAIL frames stuck in loading for more than {} s: {}",
                        STUCK_NANOS / 1_000_000_000L, stuck);
            }
            phase = Phase.SHOTS;
            shotStep = 0;
            shotAt = now;
        }
    }

    /**
     * NO_BLOCK_ENTITY counts as pending, so a frame whose block entity is missing on the client
     * also trips the stuck check.
     */
    private static boolean isPending(String kind) {
        return kind.equals("LOADING") || kind.equals("QUEUED") || kind.equals("NO_BLOCK_ENTITY");
    }

    private static MediaDisplayBlockEntity display(Minecraft minecraft, int i) {
        return minecraft.level.getBlockEntity(PLACED.get(i).frame) instanceof MediaDisplayBlockEntity display
                ? display : null;
    }

    private static String kindOf(Minecraft minecraft, int i) {
        var display = display(minecraft, i);
        return display == null ? "NO_BLOCK_ENTITY" : ClientMediaRuntime.status(display).kind().name();
    }

    /**
     * Resets a frame's timer whenever its kind changes, so KIND_SINCE measures the age of the
     * current kind.
     */
    private static void classifyAll(Minecraft minecraft, long now) {
        for (int i = 0; i < COUNT; i++) {
            String kind = kindOf(minecraft, i);
            if (!kind.equals(LAST_KIND.get(i))) {
                LAST_KIND.set(i, kind);
                KIND_SINCE.set(i, now);
            }
            if (kind.equals("PLAYING") && FIRST_PLAYING.get(i) < 0) FIRST_PLAYING.set(i, now - startedAt);
            if (isPending(kind) && now - KIND_SINCE.get(i) >= STUCK_NANOS) stuckSeen = true;
        }
    }

    private static Map<String, Integer> report(Minecraft minecraft, long now, String tag) {
        classifyAll(minecraft, now);
        // TreeMap keeps the counts sorted by kind name in the log.
        Map<String, Integer> counts = new TreeMap<>();
        for (int i = 0; i < COUNT; i++) {
            var display = display(minecraft, i);
            String kind = kindOf(minecraft, i);
            counts.merge(kind, 1, Integer::sum);
            var player = display == null ? null : ClientMediaRuntime.existingPlayerFor(display);
            var status = display == null ? null : ClientMediaRuntime.status(display);
            VelriVoMod.LOGGER.info("{} idx={} dist={} source={} kind={} detail=\"{}\" playerState={} reason={} frame={} sinceKindSec={} firstPlayingSec={} elapsedSec={}",
                    tag, i, Math.round(PLACED.get(i).distance), shortSource(PLACED.get(i).url), kind,
                    status == null ? "-" : status.detail(),
                    player == null ? "NO_PLAYER" : player.state(),
                    player == null ? "-" : player.bufferingReason(),
                    player != null && player.hasVideoFrame(),
                    (now - KIND_SINCE.get(i)) / 1_000_000_000L,
                    FIRST_PLAYING.get(i) < 0 ? -1 : FIRST_PLAYING.get(i) / 1_000_000_000L,
                    (now - startedAt) / 1_000_000_000L);
        }
        VelriVoMod.LOGGER.info("{} counts={} activeSessions={}", tag, counts,
                ClientMediaRuntime.activeSessionCount());
        return counts;
    }

    /** Screenshot sequence of representative frames. */
    private static long shotAt;
    /**
     * Index into the wanted kinds; it advances even when no frame shows a kind, so missing kinds
     * are skipped at one per tick.
     */
    private static int shotStep;
    /**
     * Non-null while a screenshot waits for its deadline, which blocks shots until renderFrame
     * clears it.
     */
    private static String pendingShot;
    /**
     * Set two seconds after the look request so the server has time to turn the player first.
     */
    private static long shotDeadline;

    /**
     * For each wanted kind in order, picks the lowest-index frame showing it, asks the server to
     * turn the player's eyes toward it, and leaves the capture to renderFrame.
     */
    private static void shots(Minecraft minecraft, long now) {
        if (pendingShot != null || now < shotAt) return;
        String[] wanted = {"LIMITED", "ERROR_RETRY", "ERROR", "PLAYING", "OUT_OF_RANGE", "QUEUED"};
        if (shotStep >= wanted.length) { finish("done"); return; }
        String kind = wanted[shotStep++];
        int found = -1;
        for (int i = 0; i < COUNT && found < 0; i++) if (kindOf(minecraft, i).equals(kind)) found = i;
        if (found < 0) return;
        Placed placed = PLACED.get(found);
        UUID playerId = minecraft.player.getUUID();
        // Names such as far-playing-idx3.png identify both the kind and the frame.
        pendingShot = "far-" + kind.toLowerCase(Locale.ROOT) + "-idx" + found + ".png";
        shotDeadline = now + Duration.ofSeconds(2).toNanos();
        minecraft.getSingleplayerServer().execute(() -> {
            var sp = minecraft.getSingleplayerServer().getPlayerList().getPlayer(playerId);
            if (sp != null) sp.lookAt(EntityAnchorArgument.Anchor.EYES, Vec3.atCenterOf(placed.frame));
        });
    }

    /**
     * Captures the main render target once the deadline has passed, then schedules the next shots
     * step one second later.
     */
    static void renderFrame() {
        if (pendingShot == null || System.nanoTime() < shotDeadline) return;
        String name = pendingShot;
        var minecraft = Minecraft.getInstance();
        Screenshot.grab(minecraft.gameDirectory, name, minecraft.getMainRenderTarget(),
                component -> VelriVoMod.LOGGER.info("VELRIVO_SCREENSHOT {} {}", name, component.getString()));
        pendingShot = null;
        shotAt = System.nanoTime() + Duration.ofSeconds(1).toNanos();
    }

    /**
     * Runs at most once; cleanup is queued on the server thread and falls back to the overworld if
     * nothing was placed.
     */
    private static void finish(String reason) {
        if (phase == Phase.DONE) return;
        phase = Phase.DONE;
        var minecraft = Minecraft.getInstance();
        var server = minecraft.getSingleplayerServer();
        if (server != null) server.execute(() -> {
            var level = placedLevel != null ? placedLevel : server.overworld();
            // Frame positions are also in BACKUP, so they end at their original state. Restoring
            // targets the level the frames were placed in.
            for (var placed : PLACED) level.setBlockAndUpdate(placed.frame, Blocks.AIR.defaultBlockState());
            BACKUP.forEach(level::setBlockAndUpdate);
            VelriVoMod.LOGGER.info("VELRIVO_FAR_CLEANUP frames={}", PLACED.size());
        });
        VelriVoMod.LOGGER.info("VELRIVO_FAR_END reason={}", reason);
        // The client stops only when VELRIVO_CLIENT_ACCEPTANCE_EXIT is true.
        if (EXIT) minecraft.stop();
    }

    /**
     * Takes the part after "v=" when present, otherwise the last path segment.
     */
    private static String shortSource(String url) {
        int index = url.indexOf("v=");
        return index >= 0 ? url.substring(index + 2) : url.substring(url.lastIndexOf('/') + 1);
    }

    /**
     * An unset variable becomes an empty string, which fails parsing and yields the fallback.
     */
    private static int integer(String name, int fallback) {
        try { return Integer.parseInt(System.getenv().getOrDefault(name, "").trim()); }
        catch (NumberFormatException ignored) { return fallback; }
    }

    /**
     * Reads a comma-separated list from the environment and drops blank items; the built-in list
     * is used only when none remain, and the result is immutable.
     */
    private static List<String> urls() {
        String raw = System.getenv().getOrDefault("VELRIVO_CLIENT_ACCEPTANCE_FAR_URLS", "").trim();
        List<String> out = new ArrayList<>();
        for (String item : raw.split(",")) if (!item.isBlank()) out.add(item.trim());
        if (out.isEmpty()) for (String id : new String[]{"aqz-KE-bpKQ", "eRsGyueVLvQ", "R6MlUcmOul8",
                "TLkA0RELQ1g", "WhWc3b3KhnY", "mN0zPOpADL4", "SkVqJ1SGeL0", "Z4C82eyhwgU", "Y-rmzh0PI3c", "PVGeM40dABA"})
            out.add("https://www.youtube.com/watch?v=" + id);
        return List.copyOf(out);
    }
}
