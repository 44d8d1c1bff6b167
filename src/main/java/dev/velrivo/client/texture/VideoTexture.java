/*
 * Keeps one dynamic texture, registered with the texture manager under a per-session location, and
 * copies decoded RGBA frames into it. uploadNextFrame must run on the render thread. It polls one
 * frame, reallocates the texture when the frame size changes, rejects non-direct or undersized
 * buffers, then uploads with glTexSubImage2D. close takes effect once and releases the texture on
 * the render thread; after that, uploads return false.
 */
package dev.velrivo.client.texture;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.velrivo.VelriVoMod;
import dev.velrivo.client.media.decoder.DecodedVideoFrame;
import dev.velrivo.client.media.decoder.MediaDecoder;

import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;

public final class VideoTexture implements AutoCloseable {
    private final ResourceLocation location;
    /**
     * Atomic so that close can come from any thread and only the first call schedules a release.
     */
    private final AtomicBoolean closed = new AtomicBoolean();

    private DynamicTexture texture;
    private int width;
    private int height;
    private boolean hasFrame;
    /**
     * Running count of rejected frames, used to throttle warnings.
     */
    private long skippedFrames;

    public VideoTexture(UUID sessionId) {
        this.location = ResourceLocation.fromNamespaceAndPath("velrivo", "session/" + sessionId);
    }

    public ResourceLocation location() {
        return location;
    }

    /**
     * Returns true only after an upload; it returns false when closed, when no frame is pending,
     * or when the frame is rejected. After a successful poll, try-with-resources closes the frame
     * on every path.
     */
    public boolean uploadNextFrame(MediaDecoder decoder) {
        RenderSystem.assertOnRenderThread();
        if (closed.get()) {
            return false;
        }
        DecodedVideoFrame frame = decoder.pollVideoFrame();
        if (frame == null) {
            return false;
        }
        try (frame) {
            // Allocation runs before the checks, so even a rejected frame resizes the texture to
            // its dimensions.
            ensureAllocated(frame.width(), frame.height());
            ByteBuffer pixels = frame.pixels();
            if (!pixels.isDirect()) {
                return skipFrame("Video upload requires a direct pixel buffer");
            }
            // Tightly packed RGBA needs width*height*4 bytes, and multiplyExact throws rather than
            // wrapping. For example, 1920x1080 needs 8,294,400 bytes.
            long requiredBytes =
                Math.multiplyExact(Math.multiplyExact((long) width, height), 4L);
            if (pixels.remaining() < requiredBytes) {
                return skipFrame("Video frame is smaller than its declared RGBA dimensions");
            }
            texture.bind();
            // Resets unpack state so rows are read tightly from the buffer start; alignment 1
            // accepts any row width.
            RenderSystem.pixelStore(GL11.GL_UNPACK_ALIGNMENT, 1);
            RenderSystem.pixelStore(GL11.GL_UNPACK_ROW_LENGTH, 0);
            RenderSystem.pixelStore(GL11.GL_UNPACK_SKIP_ROWS, 0);
            RenderSystem.pixelStore(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GL11.glTexSubImage2D(
                GL11.GL_TEXTURE_2D,
                0,
                0,
                0,
                width,
                height,
                GL11.GL_RGBA,
                GL11.GL_UNSIGNED_BYTE,
                pixels
            );
            // Restores OpenGL's default unpack alignment of 4 for later uploads.
            RenderSystem.pixelStore(GL11.GL_UNPACK_ALIGNMENT, 4);
            hasFrame = true;
            return true;
        }
    }

    public boolean hasFrame() {
        return hasFrame;
    }

    private boolean skipFrame(String reason) {
        // The post-increment logs on the 1st, 301st, 601st skip and so on, and the logged count
        // already includes the current skip.
        if (skippedFrames++ % 300 == 0) {
            VelriVoMod.LOGGER.warn("VelriVo: video frame skipped ({}); {} skipped so far", reason, skippedFrames);
        }
        return false;
    }

    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        // The texture is only released on the render thread; a call from any other thread defers
        // it as a recorded render call.
        if (RenderSystem.isOnRenderThread()) {
            releaseNow();
        } else {
            RenderSystem.recordRenderCall(this::releaseNow);
        }
    }

    private void ensureAllocated(int requestedWidth, int requestedHeight) {
        // An existing texture of the same size is reused; a size change releases the old
        // registration before replacing it.
        if (texture != null && width == requestedWidth && height == requestedHeight) {
            return;
        }
        if (texture != null) {
            Minecraft.getInstance().getTextureManager().release(location);
        }
        width = requestedWidth;
        height = requestedHeight;
        texture = new DynamicTexture(width, height, true);
        // Filtering and clamp-to-edge wrapping are set while the new texture is bound, before it
        // is registered.
        texture.setFilter(false, false);
        texture.bind();
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE);
        GlStateManager._texParameter(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE);
        Minecraft.getInstance().getTextureManager().register(location, texture);
    }

    private void releaseNow() {
        // The field is cleared before the release, so hasFrame is false and a later allocation
        // starts fresh.
        DynamicTexture current = texture;
        texture = null;
        hasFrame = false;
        if (current != null) {
            Minecraft.getInstance().getTextureManager().release(location);
        }
    }
}
