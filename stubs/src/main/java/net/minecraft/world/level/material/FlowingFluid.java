package net.minecraft.world.level.material;

import net.minecraft.world.level.LevelReader;

/** Stand-in for the game's FlowingFluid: a fluid with sources that could flow (nothing flows here). */
public class FlowingFluid extends Fluid
{
	private final int tickDelay;
	/**
	 * Not a source here; the game's falling source still is.
	 */
	private final FluidState falling = new FluidState(this, false);

	protected FlowingFluid(int tickDelay)
	{
		super(false);
		this.tickDelay = tickDelay;
	}

	public FluidState getSource(boolean isFalling)
	{
		return isFalling ? falling : defaultFluidState();
	}

	public int getTickDelay(LevelReader level)
	{
		return tickDelay;
	}
}
