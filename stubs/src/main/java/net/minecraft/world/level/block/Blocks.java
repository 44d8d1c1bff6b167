package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** Stand-in for the game's Blocks: air, stone and a water source. */
public final class Blocks
{
	public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of().air()));
	public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
	/**
	 * A plain block here, not the game's liquid block: it has no level property and its water
	 * never flows.
	 */
	public static final Block WATER = register("water", new Block(BlockBehaviour.Properties.of().replaceable().strength(100.0F))
	{
		@Override
		protected FluidState getFluidState(BlockState state)
		{
			return Fluids.WATER.getSource(false);
		}

		@Override
		protected RenderShape getRenderShape(BlockState state)
		{
			return RenderShape.INVISIBLE;
		}
	});

	private Blocks()
	{
	}

	private static Block register(String name, Block block)
	{
		return BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("minecraft", name), block);
	}
}
