/** Stand-in for the game's BlockEntityRendererProvider: makes a block entity renderer from a context. */
package net.minecraft.client.renderer.blockentity;

import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity>
{
	BlockEntityRenderer<T> create(Context context);

	/** What a renderer may take from the game; the stand-in offers nothing yet. */
	class Context
	{
	}
}
