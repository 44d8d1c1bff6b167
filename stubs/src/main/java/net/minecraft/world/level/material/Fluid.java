package net.minecraft.world.level.material;

/** Stand-in for the game's Fluid: a fluid kind with its default (source) state. */
public class Fluid
{
	private final boolean empty;
	private FluidState source;

	protected Fluid(boolean empty)
	{
		this.empty = empty;
	}

	public FluidState defaultFluidState()
	{
		if (source == null)
		{
			source = new FluidState(this, !empty);
		}
		return source;
	}

	public boolean isEmpty()
	{
		return empty;
	}
}
