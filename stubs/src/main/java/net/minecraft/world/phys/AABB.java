package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;

/** Stand-in for the game's AABB: an axis-aligned box, corners sorted on construction. */
public class AABB
{
	public final double minX;
	public final double minY;
	public final double minZ;
	public final double maxX;
	public final double maxY;
	public final double maxZ;

	public AABB(double x1, double y1, double z1, double x2, double y2, double z2)
	{
		this.minX = Math.min(x1, x2);
		this.minY = Math.min(y1, y2);
		this.minZ = Math.min(z1, z2);
		this.maxX = Math.max(x1, x2);
		this.maxY = Math.max(y1, y2);
		this.maxZ = Math.max(z1, z2);
	}

	public AABB(BlockPos position)
	{
		this(position.getX(), position.getY(), position.getZ(), position.getX() + 1, position.getY() + 1, position.getZ() + 1);
	}

	public AABB(Vec3 first, Vec3 second)
	{
		this(first.x, first.y, first.z, second.x, second.y, second.z);
	}

	public AABB inflate(double amount)
	{
		return inflate(amount, amount, amount);
	}

	public AABB inflate(double x, double y, double z)
	{
		return new AABB(minX - x, minY - y, minZ - z, maxX + x, maxY + y, maxZ + z);
	}

	public AABB move(double dx, double dy, double dz)
	{
		return new AABB(minX + dx, minY + dy, minZ + dz, maxX + dx, maxY + dy, maxZ + dz);
	}

	public AABB minmax(AABB other)
	{
		return new AABB(Math.min(minX, other.minX), Math.min(minY, other.minY), Math.min(minZ, other.minZ),
			Math.max(maxX, other.maxX), Math.max(maxY, other.maxY), Math.max(maxZ, other.maxZ));
	}

	public boolean intersects(AABB other)
	{
		return minX < other.maxX && maxX > other.minX && minY < other.maxY && maxY > other.minY && minZ < other.maxZ
			&& maxZ > other.minZ;
	}

	public boolean contains(Vec3 point)
	{
		return point.x >= minX && point.x < maxX && point.y >= minY && point.y < maxY && point.z >= minZ && point.z < maxZ;
	}

	public Vec3 getCenter()
	{
		return new Vec3((minX + maxX) / 2.0, (minY + maxY) / 2.0, (minZ + maxZ) / 2.0);
	}

	public double getXsize()
	{
		return maxX - minX;
	}

	public double getYsize()
	{
		return maxY - minY;
	}

	public double getZsize()
	{
		return maxZ - minZ;
	}

	@Override
	public boolean equals(Object other)
	{
		// Compares with ==, so -0.0 matches 0.0 and NaN never matches; the game compares each
		// bound with Double.compare instead.
		return other instanceof AABB box && box.minX == minX && box.minY == minY && box.minZ == minZ && box.maxX == maxX
			&& box.maxY == maxY && box.maxZ == maxZ;
	}

	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(minX, minY, minZ, maxX, maxY, maxZ);
	}

	@Override
	public String toString()
	{
		return "AABB[" + minX + ", " + minY + ", " + minZ + "] -> [" + maxX + ", " + maxY + ", " + maxZ + "]";
	}
}
