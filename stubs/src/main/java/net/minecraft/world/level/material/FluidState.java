package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for the game's FluidState: a fluid kind and whether it is a source. */
public final class FluidState
{
	private final Fluid type;
	private final boolean source;

	FluidState(Fluid type, boolean source)
	{
		this.type = type;
		this.source = source;
	}

	public Fluid getType()
	{
		return type;
	}

	public boolean is(Fluid fluid)
	{
		return type == fluid;
	}

	public boolean isSource()
	{
		return source;
	}

	public boolean isEmpty()
	{
		return type.isEmpty();
	}

	/** The block this fluid leaves behind on its own: water for water, air otherwise. */
	public BlockState createLegacyBlock()
	{
		// Flowing water also yields the default water block; the game sets that block's level from
		// the fluid amount.
		return type == Fluids.WATER ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState();
	}

	@Override
	public String toString()
	{
		return type == Fluids.WATER ? (source ? "water" : "flowing_water") : "empty";
	}
}
