package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

/** Stand-in for the game's Shapes: the empty shape, the full block and single boxes. */
public final class Shapes
{
	private static final VoxelShape EMPTY = new VoxelShape(null);
	private static final VoxelShape BLOCK = new VoxelShape(new AABB(0.0, 0.0, 0.0, 1.0, 1.0, 1.0));

	private Shapes()
	{
	}

	public static VoxelShape empty()
	{
		return EMPTY;
	}

	public static VoxelShape block()
	{
		return BLOCK;
	}

	public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ)
	{
		// Corners out of order are swapped by AABB; the game's box throws IllegalArgumentException
		// instead.
		return new VoxelShape(new AABB(minX, minY, minZ, maxX, maxY, maxZ));
	}
}
