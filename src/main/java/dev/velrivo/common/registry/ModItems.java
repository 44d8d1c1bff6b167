/*
 * Declares the block item for the media frame through a deferred register under the "velrivo"
 * namespace, reusing the block's id "media_frame".
 */
package dev.velrivo.common.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModItems {

    public static final DeferredRegister<Item> REGISTER =
            DeferredRegister.create(Registries.ITEM, "velrivo");

    /**
     * Static fields initialise in declaration order, so REGISTER has to stay above this line;
     * blockItem would otherwise call register on a null field.
     */
    public static final DeferredHolder<Item, Item> MEDIA_FRAME = blockItem("media_frame", ModBlocks.MEDIA_FRAME);

    private ModItems() {
    }

    private static DeferredHolder<Item, Item> blockItem(String name, DeferredHolder<Block, Block> block) {
        return REGISTER.register(
                name,
                () -> new BlockItem(block.get(), new Item.Properties())
        );
    }
}
