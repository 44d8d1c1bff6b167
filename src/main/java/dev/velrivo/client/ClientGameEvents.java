/*
 * Routes NeoForge client events to the media runtime and the acceptance probe. Each client tick
 * runs the runtime before the probe, each rendered frame gives the probe its screenshot hook, and
 * display state changes are passed to the runtime for tracking. All media is closed on logout and
 * whenever a client-side level unloads.
 */
package dev.velrivo.client;

import dev.velrivo.common.event.MediaDisplayStateEvent;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

@EventBusSubscriber(modid = "velrivo", value = Dist.CLIENT)
public final class ClientGameEvents {
    private ClientGameEvents() {
    }

    @SubscribeEvent
    public static void clientTick(ClientTickEvent.Post event) {
        ClientMediaRuntime.clientTick();
        ClientMediaAcceptanceProbe.tick();
    }

    @SubscribeEvent
    public static void mediaDisplayState(MediaDisplayStateEvent event) {
        ClientMediaRuntime.track(event.display(), event.change());
    }

    @SubscribeEvent
    public static void renderTick(RenderFrameEvent.Post event) {
        ClientMediaAcceptanceProbe.renderFrame();
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        ClientMediaRuntime.closeAll();
    }

    @SubscribeEvent
    public static void levelUnload(LevelEvent.Unload event) {
        // Only client-side unloads close media, because the integrated server's own level unloads
        // fire this same event.
        if (event.getLevel().isClientSide()) {
            ClientMediaRuntime.closeAll();
        }
    }
}
