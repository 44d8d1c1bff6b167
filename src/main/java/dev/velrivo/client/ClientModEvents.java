/*
 * Registers client-only hooks: starts the media tool bootstrap at client setup, links the media
 * display menu type to its screen, and attaches the display block entity's renderer.
 */
package dev.velrivo.client;

import dev.velrivo.client.gui.MediaDisplayScreen;
import dev.velrivo.client.render.MediaDisplayRenderer;
import dev.velrivo.common.menu.MediaDisplayMenu;
import dev.velrivo.common.registry.ModBlockEntities;
import dev.velrivo.common.registry.ModMenus;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

@EventBusSubscriber(modid = "velrivo", value = Dist.CLIENT)
public final class ClientModEvents {
    private ClientModEvents() {
    }

    @SubscribeEvent
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers initialization to the main thread after parallel setup dispatch, not
        // the thread delivering the event.
        event.enqueueWork(() -> {
            ClientMediaBootstrap.initialize();
        });
    }

    @SubscribeEvent
    public static void registerScreens(RegisterMenuScreensEvent event) {
        // The menu type from the registry is bound to a factory building a MediaDisplayScreen from
        // the menu, player inventory and title.
        event.<MediaDisplayMenu, MediaDisplayScreen>register(
                ModMenus.MEDIA_DISPLAY.get(),
                (menu, inventory, title) -> new MediaDisplayScreen(menu, inventory, title));
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // MediaDisplayRenderer::new serves as the provider, invoked with the renderer context for
        // the registered block entity type.
        event.registerBlockEntityRenderer(
                ModBlockEntities.MEDIA_DISPLAY.get(),
                MediaDisplayRenderer::new);
    }
}
