/*
 * Draws media display blocks in the world: an optional block frame model, then a textured quad
 * showing either the current video frame or a status texture, with translated status text, a
 * loading progress bar and an optional debug line. render asks ClientMediaRuntime for a player at
 * the camera position, picks a Surface, uploads the next frame and picks again, then derives quad
 * size and UV bounds from the aspect mode, crop and flip settings. All surface drawing happens
 * inside one pushed pose that beginSurfaceTransform rotates into the display's right/up/forward
 * basis, and text and bars sit slightly in front of the quad. Exceptions thrown while picking the
 * surface are reported to the runtime and shown as the error texture.
 */
package dev.velrivo.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.velrivo.api.MediaErrorCode;
import dev.velrivo.api.PlaybackState;
import dev.velrivo.client.ClientMediaRuntime;
import dev.velrivo.client.media.DefaultMediaPlayer;
import dev.velrivo.client.media.stats.MediaPlaybackStats;
import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;
import dev.velrivo.common.config.VelriVoClientConfig;
import dev.velrivo.common.display.DisplayGeometry;
import dev.velrivo.common.display.DisplayTransform;
import dev.velrivo.common.display.MediaUvTransform;

import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Stateless renderer: every method reads what it needs from the block entity, the client runtime
 * or the client config on each call.
 */
public final class MediaDisplayRenderer implements BlockEntityRenderer<MediaDisplayBlockEntity> {
    /**
     * Character count of the text progress bars and the resolution of the determinate bar, which
     * therefore has 17 states (0 to 16 filled).
     */
    private static final int PROGRESS_SEGMENTS = 16;

    @Override
    public AABB getRenderBoundingBox(MediaDisplayBlockEntity display) {
        // Bounds come from the display transform, so a screen larger than its block cell is not
        // culled by the default one-block box.
        return display.displayTransform().renderBounds(display.getBlockPos());
    }

    @Override
    public boolean shouldRenderOffScreen(MediaDisplayBlockEntity display) {
        BlockPos position = display.getBlockPos();
        AABB bounds = display.displayTransform().renderBounds(position);
        double epsilon = 0.0001D;
        // True when the transform bounds leave the unit block cell on any axis; the epsilon
        // absorbs float rounding at the cell edges. Example: a display two blocks wide centred on
        // its block has minX = x - 0.5, so it renders off-screen.
        return bounds.minX < position.getX() - epsilon || bounds.maxX > position.getX() + 1.0D + epsilon
                || bounds.minY < position.getY() - epsilon || bounds.maxY > position.getY() + 1.0D + epsilon
                || bounds.minZ < position.getZ() - epsilon || bounds.maxZ > position.getZ() + 1.0D + epsilon;
    }

    /**
     * Both bar tables are built once at class load; PROGRESS_SEGMENTS is a constant, so it is set
     * before these run.
     */
    private static final String[] DETERMINATE_BARS = progressBars();
    private static final String[] INDETERMINATE_BARS = indeterminateBars();
    private static final ResourceLocation EMPTY_TEXTURE = texture("display_empty");
    private static final ResourceLocation LOADING_TEXTURE = texture("display_loading");
    private static final ResourceLocation ERROR_TEXTURE = texture("display_error");

    /**
     * The provider context is not kept.
     */
    public MediaDisplayRenderer(BlockEntityRendererProvider.Context unused) {}

    @Override
    public void render(MediaDisplayBlockEntity display, float partialTick, PoseStack pose, MultiBufferSource buffers,
            int packedLight, int packedOverlay) {
        // The frame model is drawn in plain block space, before any surface transform is pushed.
        if (display.data().modelVisible()) {
            renderFrameModel(display, pose, buffers, packedLight, packedOverlay);
        }
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        DefaultMediaPlayer player = null;
        Surface surface;
        try {
            player = ClientMediaRuntime.playerFor(display, camera.getPosition());
            // The first pick covers a null player; when a player exists the pick is redone after
            // the upload, so a frame uploaded this tick can switch the surface from loading to
            // video at once.
            surface = surface(display, player);
            if (player != null) {
                player.uploadNextFrame();
                surface = surface(display, player);
            }
        } catch (RuntimeException exception) {
            ClientMediaRuntime.reportRenderFailure(display, exception);
            player = null;
            surface = new Surface(ERROR_TEXTURE, false,
                    "display.velrivo.unavailable", "display.velrivo.configure_hint");
        }

        float width = display.data().width();
        float height = display.data().height();
        // The video's own ratio is used only for a video surface with a positive height, which
        // also keeps the division safe; otherwise the display's ratio is used. Example: 1920x1080
        // metadata gives 1.778.
        float aspect = surface.video && player != null && player.metadata().height() > 0
                ? (float) player.metadata().width() / player.metadata().height()
                : width / height;
        // Status textures always fill the whole display with no letterbox margins.
        DisplayGeometry geometry = surface.video
                ? DisplayGeometry.calculate(display.data().aspectMode(), width, height, aspect)
                : new DisplayGeometry(width, height, 0, 0, 0, 0);
        // Crop insets and geometry margins shrink the sampled range from each side; for example
        // cropLeft 0.1 with u0 0.05 gives a left edge of 0.15. Crop applies only to video.
        MediaUvTransform.Bounds uv = MediaUvTransform.apply(
                (surface.video ? display.data().cropLeft() : 0) + geometry.u0(),
                1.0F - (surface.video ? display.data().cropRight() : 0) - geometry.u1(),
                (surface.video ? display.data().cropTop() : 0) + geometry.v0(),
                1.0F - (surface.video ? display.data().cropBottom() : 0) - geometry.v1(),
                display.data().flipHorizontal(), display.data().flipVertical());

        pose.pushPose();
        beginSurfaceTransform(display, pose, false);
        // A translucent render type is needed for the opacity value to take effect.
        VertexConsumer vertices = buffers.getBuffer(RenderType.entityTranslucent(surface.texture));
        PoseStack.Pose last = pose.last();
        // Brightness of 1 or more switches to the packed full-bright light and ignores world
        // light; below 1 the world light is kept and the tint dims the quad. Example: brightness
        // 1.5 gives full-bright with tint 1.0.
        int light = display.data().brightness() >= 1.0F ? 0x00F000F0 : packedLight;
        float color = Math.min(1.0F, display.data().brightness());
        float opacity = display.data().opacity();
        float half = geometry.width() / 2.0F;
        float halfHeight = geometry.height() / 2.0F;
        // Quad corners run counter-clockwise from bottom-left; bottom vertices take vMax because
        // texture v grows downward.
        vertex(vertices, last, -half, -halfHeight, 0.0F, uv.uMin(), uv.vMax(), color, opacity, light);
        vertex(vertices, last, half, -halfHeight, 0.0F, uv.uMax(), uv.vMax(), color, opacity, light);
        vertex(vertices, last, half, halfHeight, 0.0F, uv.uMax(), uv.vMin(), color, opacity, light);
        vertex(vertices, last, -half, halfHeight, 0.0F, uv.uMin(), uv.vMin(), color, opacity, light);
        // A surface message wins; the buffering notice only shows when the surface carries no
        // message.
        if (surface.messageKey != null) {
            drawSurfaceMessage(display, pose, buffers, surface.messageKey, surface.secondaryKey,
                    surface.secondaryArgument);
        } else if (player != null && player.state() == PlaybackState.BUFFERING) {
            drawSurfaceMessage(display, pose, buffers, "display.velrivo.buffering", null, null);
        }
        // Progress is hidden behind every status message except the plain loading one.
        boolean showProgress = surface.messageKey == null || surface.messageKey.equals("display.velrivo.loading");
        // Without a player, a blank URL shows no progress and a set URL shows the preparing stage.
        MediaLoadingProgress.State loadingProgress = !showProgress ? MediaLoadingProgress.State.none() : player == null
                ? (display.data().sourceUrl().isBlank()
                        ? MediaLoadingProgress.State.none()
                        : MediaLoadingProgress.preparing())
                : MediaLoadingProgress.calculate(
                        player.state(), player.bufferingReason(), player.metadata(), player.statistics());
        // delayed decides from the display and the current time whether the progress is shown yet.
        MediaLoadingProgress.View visibleProgress = MediaLoadingProgress.delayed(
                display, loadingProgress, System.nanoTime());
        if (visibleProgress.visible()) {
            drawLoadingProgress(display, pose, buffers, visibleProgress.state(), System.nanoTime());
        }
        // Debug text is drawn after the pop because drawDebug pushes its own surface transform.
        pose.popPose();

        if (player != null && (display.data().debug()
                || VelriVoClientConfig.GLOBAL_DEBUG.get())) {
            drawDebug(display, pose, buffers, debugLine(player));
        }
    }

    public int getViewDistance() {
        return 512;
    }

    /**
     * Draws the block's baked model with the solid render type and an untinted white colour.
     */
    private static void renderFrameModel(MediaDisplayBlockEntity display, PoseStack pose,
            MultiBufferSource buffers, int packedLight, int packedOverlay) {
        BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
        BlockState state = display.getBlockState();
        BakedModel model = blocks.getBlockModel(state);
        RenderType renderType = RenderType.solid();
        blocks.getModelRenderer().renderModel(pose.last(), buffers.getBuffer(renderType), state, model,
                1.0F, 1.0F, 1.0F, packedLight, packedOverlay);
    }

    /**
     * Picks in a fixed order: a blank URL gives the empty surface; no player plus a recorded
     * render failure gives the error surface; no player, an error state or a queued player gives
     * the runtime status explanation if there is one; then no player gives loading; a frame
     * outside the resolving and opening states gives video; anything else gives loading.
     */
    private static Surface surface(MediaDisplayBlockEntity display, DefaultMediaPlayer player) {
        if (display.data().sourceUrl().isBlank()) {
            return new Surface(EMPTY_TEXTURE, false, "display.velrivo.empty",
                    "display.velrivo.configure_hint");
        }
        if (player == null && ClientMediaRuntime.hasRenderFailure(display)) {
            return new Surface(ERROR_TEXTURE, false,
                    "display.velrivo.unavailable", "display.velrivo.configure_hint");
        }
        if (player == null || player.state() == PlaybackState.ERROR || player.isQueued()) {
            Surface runtime = explained(ClientMediaRuntime.status(display));
            if (runtime != null) {
                return runtime;
            }
        }
        if (player == null) {
            return new Surface(LOADING_TEXTURE, false, "display.velrivo.loading", null);
        }
        // A frame that exists is still hidden while the player is resolving or opening.
        if (player.hasVideoFrame()
                && player.state() != PlaybackState.RESOLVING && player.state() != PlaybackState.OPENING) {
            return new Surface(player.texture(), true, null, null);
        }
        return new Surface(LOADING_TEXTURE, false, "display.velrivo.loading", null);
    }

    /**
     * Maps a runtime status to a surface; kinds not listed return null so the caller falls through
     * to its later checks.
     */
    private static Surface explained(ClientMediaRuntime.DisplayStatus status) {
        return switch (status.kind()) {
            case QUEUED -> new Surface(LOADING_TEXTURE, false, "display.velrivo.queued", null);
            case LIMITED -> new Surface(LOADING_TEXTURE, false,
                    "display.velrivo.limit_reached", "display.velrivo.limit_hint");
            case OUT_OF_RANGE -> new Surface(LOADING_TEXTURE, false,
                    "display.velrivo.out_of_range", "display.velrivo.out_of_range_hint");
            case UNAVAILABLE -> new Surface(ERROR_TEXTURE, false,
                    "display.velrivo.unavailable", "display.velrivo.configure_hint");
            case ERROR -> new Surface(ERROR_TEXTURE, false,
                    "display.velrivo.unavailable", "display.velrivo.configure_hint");
            // Only this case fills secondaryArgument, passing the seconds into the retry_in text.
            case ERROR_RETRY -> new Surface(ERROR_TEXTURE, false,
                    retryKey(status.code()), "display.velrivo.retry_in", status.seconds());
            default -> null;
        };
    }

    /**
     * Rate limiting and resolve timeouts get their own message; every other error code uses the
     * generic retrying key.
     */
    private static String retryKey(MediaErrorCode code) {
        if (code == MediaErrorCode.RATE_LIMITED) {
            return "display.velrivo.rate_limited";
        }
        return code == MediaErrorCode.RESOLVE_TIMEOUT
                ? "display.velrivo.timeout"
                : "display.velrivo.retrying";
    }

    /**
     * Moves to the block centre plus the transform offset, then multiplies by a matrix whose
     * columns are right, up and forward, so local X, Y and Z map onto those directions. textLayer
     * adds a small push along local Z so text does not z-fight with the quad.
     */
    private static void beginSurfaceTransform(MediaDisplayBlockEntity display, PoseStack pose, boolean textLayer) {
        DisplayTransform transform = display.displayTransform();
        Vec3 offset = transform.renderCenterOffset();
        Vec3 right = transform.right();
        Vec3 up = transform.up();
        Vec3 normal = transform.forward();
        pose.translate(0.5D + offset.x, 0.5D + offset.y, 0.5D + offset.z);
        Matrix4f basis = new Matrix4f(
                (float) right.x, (float) right.y, (float) right.z, 0,
                (float) up.x, (float) up.y, (float) up.z, 0,
                (float) normal.x, (float) normal.y, (float) normal.z, 0,
                0, 0, 0, 1);
        pose.last().pose().mul(basis);
        if (textLayer) {
            pose.translate(0.0D, 0.0D, 0.00048828125D);
        }
    }

    /**
     * Expects the pose to be in surface space already. The layout height is 10 for one line and 23
     * for two; with two lines the block is shifted up by 0.04, and the negative Y scale flips font
     * coordinates, which grow downward, into world up.
     */
    private static void drawSurfaceMessage(MediaDisplayBlockEntity display, PoseStack pose,
            MultiBufferSource buffers, String key, String secondaryKey, Object secondaryArgument) {
        Font font = Minecraft.getInstance().font;
        String primary = Component.translatable(key).getString();
        String secondary = secondaryKey == null ? "" : (secondaryArgument == null
                ? Component.translatable(secondaryKey)
                : Component.translatable(secondaryKey, secondaryArgument)).getString();
        // The scale fits the wider of the two lines; an empty secondary measures 0 and so does not
        // affect it.
        float contentWidth = Math.max(font.width(primary), font.width(secondary));
        int layoutHeight = secondary.isEmpty() ? 10 : 23;
        float scale = WorldTextLayout.scale(display.data().width(), display.data().height(),
                Math.round(contentWidth), layoutHeight);
        pose.pushPose();
        pose.translate(0.0D, secondary.isEmpty() ? 0.0D : 0.04D, 0.00048828125D);
        pose.scale(scale, -scale, scale);
        font.drawInBatch(primary, -font.width(primary) / 2.0F, -5.0F,
                0xffe8f2f4, false, pose.last().pose(), buffers,
                Font.DisplayMode.SEE_THROUGH, 0x50000000, 0x00F000F0);
        if (!secondary.isEmpty()) {
            font.drawInBatch(secondary, -font.width(secondary) / 2.0F, 8.0F,
                    0xff9cb2b8, false, pose.last().pose(), buffers,
                    Font.DisplayMode.SEE_THROUGH, 0x50000000, 0x00F000F0);
        }
        pose.popPose();
    }

    /**
     * Places one line of debug text centred 0.12 above the top edge of the display.
     */
    private static void drawDebug(MediaDisplayBlockEntity display, PoseStack pose, MultiBufferSource buffers, String line) {
        Font font = Minecraft.getInstance().font;
        pose.pushPose();
        beginSurfaceTransform(display, pose, true);
        pose.translate(0.0D, display.data().height() / 2.0F + 0.12F, 0.0D);
        float scale = WorldTextLayout.scale(display.data().width(), display.data().height(),
                font.width(line), 10);
        pose.scale(scale, -scale, scale);
        font.drawInBatch(line, -font.width(line) / 2.0F, 0.0F, 0xff4dfff0,
                false, pose.last().pose(), buffers, Font.DisplayMode.SEE_THROUGH, 0x70000000, 0x00F000F0);
        pose.popPose();
    }

    private static void drawLoadingProgress(MediaDisplayBlockEntity display, PoseStack pose,
            MultiBufferSource buffers, MediaLoadingProgress.State progress, long nanos) {
        drawLoadingBarGeometry(display, pose, buffers, progress, nanos);
        Font font = Minecraft.getInstance().font;
        String stage = Component.translatable(progress.stage().translationKey()).getString();
        // The percentage text is rounded to a whole number, so 0.456 shows as 46 %.
        String percentage = progress.determinate() ? " " + Math.round(progress.progress() * 100.0D) + " %" : "";
        String label = stage + percentage;
        // A determinate index is floor(progress * 16): 0.5 selects 8 filled cells and 1.0 the
        // last, fully filled entry, so progress must stay within 0 to 1. The indeterminate bar
        // steps one frame every 120 ms through its 16 frames.
        String bar = progress.determinate()
                ? DETERMINATE_BARS[(int) Math.floor(progress.progress() * PROGRESS_SEGMENTS)]
                : INDETERMINATE_BARS[(int) ((nanos / 120_000_000L) % INDETERMINATE_BARS.length)];
        float scale = WorldTextLayout.scale(display.data().width(), display.data().height(),
                Math.max(font.width(label), font.width(bar)), 20);
        pose.pushPose();
        // Anchors the label and bar near the bottom edge, raised by twelve scaled text units.
        pose.translate(0.0D, -display.data().height() * 0.5F + scale * 12.0F, 0.00048828125D);
        pose.scale(scale, -scale, scale);
        font.drawInBatch(label, -font.width(label) / 2.0F, -10.0F, 0xffe8f2f4,
                false, pose.last().pose(), buffers, Font.DisplayMode.SEE_THROUGH, 0x70000000, 0x00F000F0);
        font.drawInBatch(bar, -font.width(bar) / 2.0F, 1.0F, 0xff2dd4bf,
                false, pose.last().pose(), buffers, Font.DisplayMode.SEE_THROUGH, 0x70000000, 0x00F000F0);
        pose.popPose();
    }

    private static void drawLoadingBarGeometry(MediaDisplayBlockEntity display, PoseStack pose,
            MultiBufferSource buffers, MediaLoadingProgress.State progress, long nanos) {
        // The bar is 72% of the display width, its height is 3.5% of the display height clamped to
        // 0.012 to 0.026, and its bottom sits 6.5% of the height above the lower edge.
        float width = display.data().width() * 0.72F;
        float height = Math.max(0.012F, Math.min(0.026F, display.data().height() * 0.035F));
        float left = -width * 0.5F;
        float bottom = -display.data().height() * 0.5F + display.data().height() * 0.065F;
        // The track sits in front of the surface quad and the fill sits a little further forward
        // so they do not z-fight.
        float z = 0.0009765625F * 1.5F;
        VertexConsumer vertices = buffers.getBuffer(RenderType.entityTranslucent(LOADING_TEXTURE));
        PoseStack.Pose last = pose.last();
        // Each rectangle samples a single UV point, so the texture gives a flat colour; the track
        // is dimmed and partly transparent.
        texturedRectangle(vertices, last, left, bottom, left + width, bottom + height,
                z, 64F / 128F, 64F / 128F, 0.55F, 0.70F);
        float fillLeft;
        float fillRight;
        if (progress.determinate()) {
            fillLeft = left;
            fillRight = left + width * (float) progress.progress();
        } else {
            // An indeterminate fill is a segment 24% of the bar width that travels to the right
            // and back once every 1.2 s. Example: phase 0.25 and phase 0.75 both give an offset of
            // half the travel width.
            float segment = width * 0.24F;
            float travelWidth = width - segment;
            float phase = (nanos % 1_200_000_000L) / 1_200_000_000F;
            float offset = phase <= 0.5F
                    ? phase * 2.0F * travelWidth
                    : (1.0F - phase) * 2.0F * travelWidth;
            fillLeft = left + offset;
            fillRight = fillLeft + segment;
        }
        // Zero determinate progress gives an empty fill, which is skipped.
        if (fillRight > fillLeft) {
            texturedRectangle(vertices, last, fillLeft, bottom, fillRight, bottom + height,
                    z + 0.0001F, 0.072265625F, 0.072265625F, 1.0F, 0.95F);
        }
    }

    /**
     * Emits one full-bright quad whose four corners share one UV point.
     */
    private static void texturedRectangle(VertexConsumer vertices, PoseStack.Pose pose,
            float left, float bottom, float right, float top, float z, float u, float v,
            float color, float alpha) {
        vertex(vertices, pose, left, bottom, z, u, v, color, alpha, 0x00F000F0);
        vertex(vertices, pose, right, bottom, z, u, v, color, alpha, 0x00F000F0);
        vertex(vertices, pose, right, top, z, u, v, color, alpha, 0x00F000F0);
        vertex(vertices, pose, left, top, z, u, v, color, alpha, 0x00F000F0);
    }

    /**
     * Builds 17 strings where the index equals the number of filled cells, from all empty to all
     * filled.
     */
    private static String[] progressBars() {
        String[] result = new String[PROGRESS_SEGMENTS + 1];
        for (int filled = 0; filled <= PROGRESS_SEGMENTS; filled++) {
            result[filled] = "█".repeat(filled) + "░".repeat(PROGRESS_SEGMENTS - filled);
        }
        return result;
    }

    /**
     * Builds 16 frames with a four-cell filled run that starts at the frame index and wraps
     * around; for example frame 14 fills cells 14, 15, 0 and 1.
     */
    private static String[] indeterminateBars() {
        String[] result = new String[PROGRESS_SEGMENTS];
        for (int offset = 0; offset < result.length; offset++) {
            StringBuilder builder = new StringBuilder(PROGRESS_SEGMENTS);
            for (int segment = 0; segment < PROGRESS_SEGMENTS; segment++) {
                int distance = Math.floorMod(segment - offset, PROGRESS_SEGMENTS);
                builder.append(distance < 4 ? '█' : '░');
            }
            result[offset] = builder.toString();
        }
        return result;
    }

    /**
     * Locale.ROOT keeps dots as decimal separators; nanosecond counters are divided into seconds
     * or milliseconds for display.
     */
    private static String debugLine(DefaultMediaPlayer player) {
        MediaPlaybackStats.Snapshot stats = player.statistics();
        return String.format(Locale.ROOT,
                "%s/%s net=%s v=%s a=%s t=%.3f aclk=%.3f vpts=%.3f drift=%+.1fms fps=%.1f/%.1f "
                        + "qv=%d(%.0fms) qa=%d(%.0fms) drop=%d hold=%d uf=%d/%d buf=%d reb=%d/%.1fs "
                        + "age=%.0fms restart=%d reconnect=%d decode=%.1fms upload=%.1fms "
                        + "quality=%s/%s pid=%d",
                player.state(), player.bufferingReason(),
                stats.videoDecoderAlive() || stats.audioDecoderAlive() ? "OPEN" : "CLOSED",
                stats.videoDecoderAlive(), stats.audioDecoderAlive(),
                player.position().toNanos() / 1_000_000_000D,
                stats.audioClockNanos() / 1_000_000_000D,
                stats.videoPtsNanos() / 1_000_000_000D,
                stats.driftNanos() / 1_000_000D,
                stats.decodedFps(), stats.displayedFps(),
                stats.videoQueueDepth(), stats.videoBufferedNanos() / 1_000_000D,
                stats.audioQueueDepth(), stats.audioBufferedNanos() / 1_000_000D,
                stats.droppedFrames(), stats.heldFrames(),
                stats.videoUnderflows(), stats.audioUnderflows(),
                stats.bufferingCount(), stats.rebufferCount(), stats.totalRebufferingNanos() / 1_000_000_000D,
                stats.lastVideoFrameAgeNanos() / 1_000_000D,
                stats.ffmpegRestartCount(), stats.streamReconnectCount(),
                stats.averageFrameDecodeNanos() / 1_000_000D,
                stats.averageTextureUploadNanos() / 1_000_000D,
                player.requestedQuality(), player.effectiveQuality(),
                stats.decoderProcessPid());
    }

    /**
     * Writes a single vertex with a grey tint and a normal along local -Z, transformed by the
     * current pose.
     */
    private static void vertex(VertexConsumer vertices, PoseStack.Pose last,
            float x, float y, float z, float u, float v, float tint, float alpha, int light) {
        vertices.addVertex(last, x, y, z)
                .setColor(tint, tint, tint, alpha)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(last, 0.0F, 0.0F, -1.0F);
    }

    /**
     * Resolves a name to a PNG under textures/gui in the velrivo namespace.
     */
    private static ResourceLocation texture(String path) {
        return ResourceLocation.fromNamespaceAndPath("velrivo", "textures/gui/" + path + ".png");
    }

    /**
     * The video flag marks the player's frame texture; only then do aspect fitting and crop apply.
     * A null messageKey means no status text is drawn.
     */
    private record Surface(ResourceLocation texture, boolean video, String messageKey,
            String secondaryKey, Object secondaryArgument) {
        /**
         * Shorthand for surfaces whose secondary text takes no argument.
         */
        private Surface(ResourceLocation texture, boolean video, String messageKey, String secondaryKey) {
            this(texture, video, messageKey, secondaryKey, null);
        }
    }
}
