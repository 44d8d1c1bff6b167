package net.minecraft.core;

import java.util.Locale;

/** Stand-in for the game's Direction: the six block faces with their unit normals. */
public enum Direction
{
	DOWN(0, -1, 0),
	UP(0, 1, 0),
	NORTH(0, 0, -1),
	SOUTH(0, 0, 1),
	WEST(-1, 0, 0),
	EAST(1, 0, 0);

	private final Vec3i normal;

	Direction(int x, int y, int z)
	{
		this.normal = new Vec3i(x, y, z);
	}

	public Vec3i getNormal()
	{
		return normal;
	}

	public int getStepX()
	{
		return normal.getX();
	}

	public int getStepY()
	{
		return normal.getY();
	}

	public int getStepZ()
	{
		return normal.getZ();
	}

	public Direction getOpposite()
	{
		return switch (this)
		{
			case DOWN -> UP;
			case UP -> DOWN;
			case NORTH -> SOUTH;
			case SOUTH -> NORTH;
			case WEST -> EAST;
			case EAST -> WEST;
		};
	}

	/** Turns a quarter clockwise seen from above; up and down have no such turn. */
	public Direction getClockWise()
	{
		return switch (this)
		{
			case NORTH -> EAST;
			case EAST -> SOUTH;
			case SOUTH -> WEST;
			case WEST -> NORTH;
			default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
		};
	}

	public boolean isHorizontal()
	{
		return normal.getY() == 0;
	}

	/** The direction whose normal is closest to the given vector. */
	public static Direction getNearest(double x, double y, double z)
	{
		Direction nearest = NORTH;
		// The game starts from Float.MIN_VALUE, so a zero vector gives NORTH there, while here the
		// first dot of 0 beats negative infinity and a zero vector gives DOWN.
		double best = Double.NEGATIVE_INFINITY;
		for (Direction direction : values())
		{
			double dot = x * direction.normal.getX() + y * direction.normal.getY() + z * direction.normal.getZ();
			if (dot > best)
			{
				best = dot;
				nearest = direction;
			}
		}
		return nearest;
	}

	/** The horizontal direction a body with this yaw (degrees, 0 = south, 90 = west) looks along. */
	public static Direction fromYRot(double yaw)
	{
		int quarter = (int) Math.floor(yaw / 90.0 + 0.5) & 3;
		return new Direction[] {SOUTH, WEST, NORTH, EAST}[quarter];
	}

	public String getName()
	{
		return name().toLowerCase(Locale.ROOT);
	}

	public String getSerializedName()
	{
		return getName();
	}

	public static Direction byName(String name)
	{
		for (Direction direction : values())
		{
			if (direction.getName().equals(name))
			{
				return direction;
			}
		}
		return null;
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
