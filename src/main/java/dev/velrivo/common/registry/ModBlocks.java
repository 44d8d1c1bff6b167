/*
 * Declares the mod's single block, the media frame, through a deferred register under the
 * "velrivo" namespace; the item, block entity and creative tab registers refer to it by this
 * holder.
 */
package dev.velrivo.common.registry;

import dev.velrivo.common.block.MediaDisplayBlock;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModBlocks {

    public static final DeferredRegister<Block> REGISTER =
            DeferredRegister.create(Registries.BLOCK, "velrivo");

    public static final DeferredHolder<Block, Block> MEDIA_FRAME =
            REGISTER.register(
                    "media_frame",
                    () -> new MediaDisplayBlock(
                            BlockBehaviour.Properties.of()
                                    .strength(2.0F)
                                    .sound(SoundType.METAL)
                                    .noOcclusion()
                    )
            );

    private ModBlocks() {
    }
}
