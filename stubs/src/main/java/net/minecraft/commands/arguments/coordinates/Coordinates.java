package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Stand-in for the game's world coordinates: three values, each absolute or relative (~) to the source. */
public final class Coordinates
{
	private final double[] values;
	private final boolean[] relative;

	Coordinates(double[] values, boolean[] relative)
	{
		this.values = values;
		this.relative = relative;
	}

	/** Relative values are added to the source position, then rounded down to the block. */
	public BlockPos getBlockPos(CommandSourceStack source)
	{
		Vec3 base = source.getPosition();
		return new BlockPos(resolve(0, base.x), resolve(1, base.y), resolve(2, base.z));
	}

	private int resolve(int axis, double base)
	{
		return (int) Math.floor(relative[axis] ? base + values[axis] : values[axis]);
	}
}
