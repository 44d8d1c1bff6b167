package net.minecraft.world.level.material;

/** Stand-in for the game's Fluids: no fluid and water. */
public final class Fluids
{
	public static final Fluid EMPTY = new Fluid(true);
	public static final FlowingFluid WATER = new FlowingFluid(5);

	private Fluids()
	{
	}
}
