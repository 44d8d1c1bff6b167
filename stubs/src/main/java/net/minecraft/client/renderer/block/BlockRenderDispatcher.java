/** Stand-in for the game's BlockRenderDispatcher: one empty model for every block state. */
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher
{
	private static final BakedModel EMPTY_MODEL = new BakedModel()
	{
	};

	private final ModelBlockRenderer modelRenderer = new ModelBlockRenderer();

	public BakedModel getBlockModel(BlockState state)
	{
		return EMPTY_MODEL;
	}

	public ModelBlockRenderer getModelRenderer()
	{
		return modelRenderer;
	}
}
