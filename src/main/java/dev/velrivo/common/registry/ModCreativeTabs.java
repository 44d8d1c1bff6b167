/*
 * Declares the mod's creative inventory tab through a deferred register under the "velrivo"
 * namespace. The tab's title comes from a translation key, and both its icon and its contents are
 * the media frame item, looked up through the item holder only when the tab is built or shown.
 */
package dev.velrivo.common.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {

    public static final DeferredRegister<CreativeModeTab> REGISTER =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "velrivo");

    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> VELRIVO =
            REGISTER.register(
                    "velrivo",
                    () -> CreativeModeTab.builder()
                            .title(Component.translatable("itemGroup.velrivo"))
                            .icon(() -> new ItemStack(ModItems.MEDIA_FRAME.get()))
                            .displayItems((parameters, output) -> {
                                // The tab lists just the media frame item; any further items must
                                // be added to this output.
                                output.accept(ModItems.MEDIA_FRAME.get());
                            })
                            .build()
            );

    private ModCreativeTabs() {
    }
}
