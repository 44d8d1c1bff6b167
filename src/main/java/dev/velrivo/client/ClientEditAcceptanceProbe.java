/*
 * Runs one role of a multiplayer acceptance check from the client, picked by an environment
 * variable, against a single media display. tick is polled and hands control to a per-role step
 * machine that sends display actions and then checks the synced block entity data for what the
 * server applied. All state is static and shared across ticks: step, stepAt for per-step delays
 * and deadlines, and counters filled by observe and by a chat listener that is registered on the
 * first tick in a world. finish and fail both set step to -1, which makes later ticks return
 * early, and can stop the client. An eight-minute limit, counted from that first tick, ends any
 * run still in progress.
 */
package dev.velrivo.client;

import dev.velrivo.VelriVoMod;
import dev.velrivo.client.gui.MediaDisplayScreen;
import dev.velrivo.common.block.MediaDisplayBlock;
import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;
import dev.velrivo.common.network.DisplayAction;
import dev.velrivo.common.network.DisplayActionPacket;
import dev.velrivo.common.network.VelriVoNetwork;

import java.time.Duration;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;

final class ClientEditAcceptanceProbe {
    /**
     * Trimmed and lowercased, so a value like "Owner " still matches the "owner" case in tick. A
     * blank value turns the probe off through enabled.
     */
    private static final String EDIT = System.getenv()
        .getOrDefault("VELRIVO_MULTIPLAYER_ACCEPTANCE_EDIT", "")
        .trim()
        .toLowerCase(Locale.ROOT);
    /**
     * Read once when the class loads. Null means no position was given, and the first tracked
     * display is used instead.
     */
    private static final BlockPos FRAME = frame();
    /**
     * Split on commas without trimming, so any space after a comma stays in that URL. The intruder
     * uses entry 0, and the burst cycles through the entries by index modulo length.
     */
    private static final String[] IMAGES = System.getenv()
        .getOrDefault(
            "VELRIVO_MULTIPLAYER_ACCEPTANCE_IMAGES",
            "https://imgur.com/W7lJrbu,https://imgur.com/gallery/UukLe"
        )
        .split(",");
    /**
     * Boolean.parseBoolean, so only "true" in any letter case enables stopping the client.
     */
    private static final boolean EXIT = Boolean.parseBoolean(System.getenv()
        .getOrDefault("VELRIVO_CLIENT_ACCEPTANCE_EXIT", "false"));
    /**
     * The burst sends one SET_VOLUME per tick and adds a SET_URL on every fifth, so 50 volume
     * packets give 10 URL packets (sent = 0, 5, ..., 45), which is the value of URL_PACKETS.
     */
    private static final int VOLUME_PACKETS = 50;
    private static final int URL_PACKETS = 10;
    private static final long TIMEOUT_NANOS = Duration.ofMinutes(8).toNanos();
    /**
     * Zero marks the probe as not started; tick sets it the first time a level and a player exist.
     */
    private static long startedAt;
    private static long stepAt;
    /**
     * Index into the current role's step machine; -1 once finish or fail has run.
     */
    private static int step;
    private static int warnings;
    private static int sent;
    private static int appliedVolumes;
    private static int appliedUrls;
    /**
     * NaN until burst step 0 records a baseline; observe runs only after that point.
     */
    private static float lastVolume = Float.NaN;
    private static String lastUrl;
    private static String urlBefore;
    private static float volumeBefore;

    private ClientEditAcceptanceProbe() {
    }

    static boolean enabled() {
        return !EDIT.isBlank();
    }

    /**
     * Waits until a world is loaded. The timeout check comes before the display lookup, so a frame
     * that never loads still fails at eight minutes. A null display means the frame isn't
     * available yet, and the tick is skipped.
     */
    static void tick() {
        var minecraft = Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null) {
            return;
        }
        var now = System.nanoTime();
        if (startedAt == 0L) {
            startedAt = now;
            stepAt = now;
            // Runs only once, because startedAt is nonzero on every later tick.
            NeoForge.EVENT_BUS.addListener(ClientEditAcceptanceProbe::onChat);
            VelriVoMod.LOGGER.info("VELRIVO_MP_EDIT_START edit={} player={}", EDIT, minecraft.player.getGameProfile().getName());
        }
        if (step < 0) {
            return;
        }
        if (now - startedAt > TIMEOUT_NANOS) {
            fail("edit probe timed out at step " + step);
            return;
        }
        var display = display(minecraft);
        if (display == null) {
            return;
        }
        switch (EDIT) {
            case "owner" -> tickOwner(minecraft, display, now);
            case "intruder" -> tickIntruder(minecraft, display, now);
            case "burst" -> tickBurst(display, now);
            default -> fail("unknown edit role " + EDIT);
        }
    }

    /**
     * The owner waits 5 s and requires an unclaimed frame before right-clicking it. Once the
     * screen opens, it sends volume 0.7 and then waits up to 10 s to see itself as owner with that
     * volume in the synced data. Step 3 keeps the client connected for another 75 s before
     * finishing.
     */
    private static void tickOwner(Minecraft minecraft, MediaDisplayBlockEntity display, long now) {
        switch (step) {
            case 0 -> {
                if (now - stepAt < Duration.ofSeconds(5).toNanos()) {
                    return;
                }
                if (display.hasOwner()) {
                    fail("frame already has an owner");
                    return;
                }
                interact(minecraft, display.getBlockPos());
                advance(now);
            }
            case 1 -> {
                if (minecraft.screen instanceof MediaDisplayScreen screen) {
                    VelriVoMod.LOGGER.info("VELRIVO_MP_OWNER_SCREEN_OPEN readOnly={}", screen.probeReadOnly());
                    volumeBefore = display.data().volume();
                    VelriVoNetwork.sendDisplayAction(new DisplayActionPacket(display.getBlockPos(), DisplayAction.SET_VOLUME, "0.7"));
                    advance(now);
                } else if (now - stepAt > Duration.ofSeconds(8).toNanos()) {
                    fail("the frame screen did not open");
                }
            }
            case 2 -> {
                // The 0.001 tolerance absorbs float error from parsing "0.7" on the server and
                // syncing the value back.
                if (display.hasOwner() && display.isOwner(minecraft.player.getUUID()) && Math.abs(display.data().volume() - 0.7F) < 0.001F) {
                    VelriVoMod.LOGGER.info("VELRIVO_MP_OWNER_CLAIM_PASS owner=self volumeBefore={} volume={}", volumeBefore, display.data().volume());
                    advance(now);
                } else if (now - stepAt > Duration.ofSeconds(10).toNanos()) {
                    fail("owner claim not observed: hasOwner=" + display.hasOwner() + " volume=" + display.data().volume());
                }
            }
            case 3 -> {
                if (now - stepAt > Duration.ofSeconds(75).toNanos()) {
                    finish(minecraft);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Step 0 resets stepAt while the frame is unowned or owned by this player. The 3 s delay
     * therefore counts from when another player's ownership is first seen.
     */
    private static void tickIntruder(Minecraft minecraft, MediaDisplayBlockEntity display, long now) {
        switch (step) {
            case 0 -> {
                if (!display.hasOwner() || display.isOwner(minecraft.player.getUUID())) {
                    stepAt = now;
                    return;
                }
                if (now - stepAt < Duration.ofSeconds(3).toNanos()) {
                    return;
                }
                interact(minecraft, display.getBlockPos());
                advance(now);
            }
            case 1 -> {
                if (minecraft.screen instanceof MediaDisplayScreen screen) {
                    // Waits 800 ms after the screen appears before reading probeReadOnly.
                    if (now - stepAt < Duration.ofMillis(800).toNanos()) {
                        return;
                    }
                    if (!screen.probeReadOnly()) {
                        fail("the intruder screen is not read-only");
                        return;
                    }
                    VelriVoMod.LOGGER.info("VELRIVO_MP_READ_ONLY_PASS");
                    urlBefore = display.data().sourceUrl();
                    volumeBefore = display.data().volume();
                    var position = display.getBlockPos();
                    // Three edits are sent in the same tick. Step 2 checks only the volume and
                    // URL; the playing state is only logged.
                    VelriVoNetwork.sendDisplayAction(new DisplayActionPacket(position, DisplayAction.SET_VOLUME, "0.123"));
                    VelriVoNetwork.sendDisplayAction(new DisplayActionPacket(position, DisplayAction.SET_URL, IMAGES[0] + "?intruder"));
                    VelriVoNetwork.sendDisplayAction(new DisplayActionPacket(position, DisplayAction.PAUSE, ""));
                    advance(now);
                } else if (now - stepAt > Duration.ofSeconds(8).toNanos()) {
                    fail("the frame screen did not open for the intruder");
                }
            }
            case 2 -> {
                // Fails on the first tick where either edit shows up. It passes only after 5 s go
                // by with neither edit visible.
                if (Math.abs(display.data().volume() - 0.123F) < 0.001F || display.data().sourceUrl().endsWith("?intruder")) {
                    fail("intruder edit was applied: volume=" + display.data().volume());
                } else if (now - stepAt > Duration.ofSeconds(5).toNanos()) {
                    VelriVoMod.LOGGER.info("VELRIVO_MP_INTRUDER_REJECTED_PASS volumeBefore={} volumeAfter={} urlUnchanged={} playingAfter={}",
                        volumeBefore,
                        display.data().volume(),
                        urlBefore.equals(display.data().sourceUrl()),
                        display.data().playback().playing()
                    );
                    finish(minecraft);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Step 0 waits 6 s and records the current volume and URL as a baseline. Step 1 sends one
     * packet per tick and counts the changes that reach the client. Step 2 lingers before
     * finishing.
     */
    private static void tickBurst(MediaDisplayBlockEntity display, long now) {
        var position = display.getBlockPos();
        switch (step) {
            case 0 -> {
                if (now - stepAt < Duration.ofSeconds(6).toNanos()) {
                    return;
                }
                lastVolume = display.data().volume();
                lastUrl = display.data().sourceUrl();
                VelriVoMod.LOGGER.info("VELRIVO_MP_BURST_BEGIN volume={}", lastVolume);
                advance(now);
            }
            case 1 -> {
                // Runs on every tick of this step, during the sending and during the wait that
                // follows, so changes that arrive late are still counted.
                observe(display);
                if (sent < VOLUME_PACKETS) {
                    // sent = 0 gives 0.01 and sent = 49 gives about 0.50. Consecutive values
                    // differ by 0.01, well above observe's 0.0005 threshold.
                    var volume = 0.01F + sent * 0.01F;
                    VelriVoNetwork.sendDisplayAction(new DisplayActionPacket(position, DisplayAction.SET_VOLUME, Float.toString(volume)));
                    if (sent % 5 == 0) {
                        // index runs from 0 to 9. The "?v=index" suffix makes each URL distinct,
                        // so observe can count every URL change that is applied.
                        var index = sent / 5;
                        VelriVoNetwork.sendDisplayAction(new DisplayActionPacket(position, DisplayAction.SET_URL, IMAGES[index % IMAGES.length] + "?v=" + index));
                    }
                    sent++;
                    return;
                }
                // stepAt was set on entering step 1, so these 6 s include the roughly 50 ticks
                // spent sending.
                if (now - stepAt > Duration.ofSeconds(6).toNanos()) {
                    // Rejections are derived, not counted directly. For example, 50 volume packets
                    // with 12 observed changes give 38.
                    var volumeRejected = VOLUME_PACKETS - appliedVolumes;
                    var urlRejected = URL_PACKETS - appliedUrls;
                    VelriVoMod.LOGGER.info(
                        "VELRIVO_MP_RATE_LIMIT_PASS applied={} rejected={} volumeApplied={} volumeRejected={} urlApplied={} urlRejected={} warnings={}",
                        appliedVolumes + appliedUrls,
                        volumeRejected + urlRejected,
                        appliedVolumes,
                        volumeRejected,
                        appliedUrls,
                        urlRejected,
                        warnings
                    );
                    // Passes only if the burst was partly applied and partly rejected. Updates
                    // landing within one tick count as rejected above, so the rejection is read
                    // from the server's warning, which its first dropped packet sends.
                    if (appliedVolumes + appliedUrls == 0 || warnings == 0) {
                        fail("the limiter did not bound the burst");
                        return;
                    }
                    advance(now);
                }
            }
            case 2 -> {
                // The extra 8 s lets late warnings reach the final log line.
                if (now - stepAt > Duration.ofSeconds(8).toNanos()) {
                    VelriVoMod.LOGGER.info("VELRIVO_MP_BURST_DONE warnings={}", warnings);
                    finish(Minecraft.getInstance());
                }
            }
            default -> {
            }
        }
    }

    /**
     * Counts changes in the synced data, not packets. The 0.0005 threshold is half of the burst's
     * 0.01 volume step.
     */
    private static void observe(MediaDisplayBlockEntity display) {
        var volume = display.data().volume();
        if (Math.abs(volume - lastVolume) > 0.0005F) {
            appliedVolumes++;
            lastVolume = volume;
        }
        var url = display.data().sourceUrl();
        if (!url.equals(lastUrl)) {
            appliedUrls++;
            lastUrl = url;
        }
    }

    /**
     * Matches on the translation key rather than the rendered text, so the client's language does
     * not matter. Each matching message adds one.
     */
    private static void onChat(ClientChatReceivedEvent event) {
        if (event.getMessage().getContents() instanceof TranslatableContents contents
            && contents.getKey().equals("message.velrivo.rate_limited")) {
            warnings++;
            VelriVoMod.LOGGER.info("VELRIVO_MP_RATE_LIMIT_WARNING n={} text={}", warnings, event.getMessage().getString());
        }
    }

    /**
     * Simulates a main-hand right-click at the block centre, on the side the block faces. getValue
     * throws if the block at that position has no FACING property.
     */
    private static void interact(Minecraft minecraft, BlockPos position) {
        Direction facing = minecraft.level.getBlockState(position).getValue(MediaDisplayBlock.FACING);
        var hit = new BlockHitResult(Vec3.atCenterOf(position), facing, position, false);
        minecraft.gameMode.useItemOn(minecraft.player, InteractionHand.MAIN_HAND, hit);
    }

    /**
     * With a configured frame, returns null until the block entity at that position is loaded and
     * is a display.
     */
    private static MediaDisplayBlockEntity display(Minecraft minecraft) {
        if (FRAME != null) {
            return minecraft.level.getBlockEntity(FRAME) instanceof MediaDisplayBlockEntity known ? known : null;
        }
        return ClientMediaRuntime.firstTrackedDisplay(minecraft.level);
    }

    private static void advance(long now) {
        step++;
        stepAt = now;
    }

    /**
     * Like fail, this sets step to -1 so tick stops acting, but it logs success at info level.
     */
    private static void finish(Minecraft minecraft) {
        step = -1;
        VelriVoMod.LOGGER.info("VELRIVO_MP_EDIT_DONE edit={}", EDIT);
        if (EXIT) {
            minecraft.stop();
        }
    }

    private static void fail(String detail) {
        step = -1;
        VelriVoMod.LOGGER.error("VELRIVO_MP_EDIT_FAIL edit={} {}", EDIT, detail);
        if (EXIT) {
            Minecraft.getInstance().stop();
        }
    }

    /**
     * Expects three comma-separated integers, each trimmed. For example, "10, 64,-3" gives (10,
     * 64, -3); parts after the third are ignored.
     */
    private static BlockPos frame() {
        var raw = System.getenv().getOrDefault("VELRIVO_MULTIPLAYER_ACCEPTANCE_FRAME", "").trim();
        if (raw.isEmpty()) {
            return null;
        }
        var parts = raw.split(",");
        return new BlockPos(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
    }
}
