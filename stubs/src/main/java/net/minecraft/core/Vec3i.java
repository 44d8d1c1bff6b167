package net.minecraft.core;

/** Stand-in for the game's Vec3i: an integer x, y, z triple. */
public class Vec3i
{
	protected final int x;
	protected final int y;
	protected final int z;

	public Vec3i(int x, int y, int z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getZ()
	{
		return z;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof Vec3i vector && vector.x == x && vector.y == y && vector.z == z;
	}

	@Override
	public int hashCode()
	{
		return (y + z * 31) * 31 + x;
	}

	public String toShortString()
	{
		return x + ", " + y + ", " + z;
	}
}
