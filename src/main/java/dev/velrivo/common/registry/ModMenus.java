/*
 * Declares the menu type for the media display screen through a deferred register under the
 * "velrivo" namespace. The client-side factory rebuilds the menu from extra data sent when the
 * menu opens.
 */
package dev.velrivo.common.registry;

import dev.velrivo.common.menu.MediaDisplayMenu;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModMenus {

    public static final DeferredRegister<MenuType<?>> REGISTER =
            DeferredRegister.create(Registries.MENU, "velrivo");

    public static final DeferredHolder<MenuType<?>, MenuType<MediaDisplayMenu>> MEDIA_DISPLAY =
            REGISTER.register(
                    "media_display",
                    () -> IMenuTypeExtension.create((windowId, inventory, data) -> new MediaDisplayMenu(
                            windowId,
                            inventory,
                            data.readBlockPos(),
                            data.readBoolean()
                    ))
            );

    private ModMenus() {
    }
}
