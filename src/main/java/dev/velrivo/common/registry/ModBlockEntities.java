/*
 * Declares the mod's block entity type for the media display, tied to the media frame block,
 * through a deferred register under the "velrivo" namespace.
 */
package dev.velrivo.common.registry;

import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlockEntities {

    public static final DeferredRegister<BlockEntityType<?>> REGISTER =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "velrivo");

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<MediaDisplayBlockEntity>> MEDIA_DISPLAY =
            REGISTER.register(
                    "media_display",
                    () -> BlockEntityType.Builder.of(
                            MediaDisplayBlockEntity::new,
                            ModBlocks.MEDIA_FRAME.get()
                    ).build(null)
            );

    private ModBlockEntities() {
    }
}
