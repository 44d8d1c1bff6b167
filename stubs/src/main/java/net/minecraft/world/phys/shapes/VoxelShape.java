package net.minecraft.world.phys.shapes;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

/** Stand-in for the game's VoxelShape: one box in block units (0 to 1), or empty. */
public class VoxelShape
{
	private final AABB box;

	VoxelShape(AABB box)
	{
		this.box = box;
	}

	public boolean isEmpty()
	{
		return box == null;
	}

	public AABB bounds()
	{
		if (box == null)
		{
			throw new UnsupportedOperationException("No bounds for empty shape.");
		}
		return box;
	}

	/** Whether the shape covers the whole square of the block face on the given side. */
	public boolean coversFace(Direction side)
	{
		if (box == null)
		{
			return false;
		}
		boolean coversX = box.minX <= 0.0 && box.maxX >= 1.0;
		boolean coversY = box.minY <= 0.0 && box.maxY >= 1.0;
		boolean coversZ = box.minZ <= 0.0 && box.maxZ >= 1.0;
		return switch (side)
		{
			case DOWN -> box.minY <= 0.0 && coversX && coversZ;
			case UP -> box.maxY >= 1.0 && coversX && coversZ;
			case NORTH -> box.minZ <= 0.0 && coversX && coversY;
			case SOUTH -> box.maxZ >= 1.0 && coversX && coversY;
			case WEST -> box.minX <= 0.0 && coversY && coversZ;
			case EAST -> box.maxX >= 1.0 && coversY && coversZ;
		};
	}

	@Override
	public String toString()
	{
		return box == null ? "VoxelShape[empty]" : "VoxelShape[" + box + "]";
	}
}
