package net.minecraft.world.phys;

import net.minecraft.core.Vec3i;

/** Stand-in for the game's Vec3: an immutable double vector. */
public class Vec3
{
	public static final Vec3 ZERO = new Vec3(0.0, 0.0, 0.0);

	public final double x;
	public final double y;
	public final double z;

	public Vec3(double x, double y, double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public static Vec3 atCenterOf(Vec3i position)
	{
		return new Vec3(position.getX() + 0.5, position.getY() + 0.5, position.getZ() + 0.5);
	}

	public static Vec3 atLowerCornerOf(Vec3i position)
	{
		return new Vec3(position.getX(), position.getY(), position.getZ());
	}

	public static Vec3 atBottomCenterOf(Vec3i position)
	{
		return new Vec3(position.getX() + 0.5, position.getY(), position.getZ() + 0.5);
	}

	public double x()
	{
		return x;
	}

	public double y()
	{
		return y;
	}

	public double z()
	{
		return z;
	}

	public Vec3 add(Vec3 other)
	{
		return add(other.x, other.y, other.z);
	}

	public Vec3 add(double dx, double dy, double dz)
	{
		return new Vec3(x + dx, y + dy, z + dz);
	}

	public Vec3 subtract(Vec3 other)
	{
		return add(-other.x, -other.y, -other.z);
	}

	public Vec3 scale(double factor)
	{
		return new Vec3(x * factor, y * factor, z * factor);
	}

	public double dot(Vec3 other)
	{
		return x * other.x + y * other.y + z * other.z;
	}

	public Vec3 cross(Vec3 other)
	{
		return new Vec3(y * other.z - z * other.y, z * other.x - x * other.z, x * other.y - y * other.x);
	}

	public double length()
	{
		return Math.sqrt(lengthSqr());
	}

	public double lengthSqr()
	{
		return x * x + y * y + z * z;
	}

	/** A zero-length vector (below 1.0E-4) stays zero. */
	public Vec3 normalize()
	{
		double length = length();
		return length < 1.0E-4 ? ZERO : new Vec3(x / length, y / length, z / length);
	}

	public double distanceToSqr(Vec3 other)
	{
		return distanceToSqr(other.x, other.y, other.z);
	}

	public double distanceToSqr(double otherX, double otherY, double otherZ)
	{
		double dx = otherX - x;
		double dy = otherY - y;
		double dz = otherZ - z;
		return dx * dx + dy * dy + dz * dz;
	}

	public double distanceTo(Vec3 other)
	{
		return Math.sqrt(distanceToSqr(other));
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof Vec3 vector && Double.compare(vector.x, x) == 0 && Double.compare(vector.y, y) == 0
			&& Double.compare(vector.z, z) == 0;
	}

	@Override
	public int hashCode()
	{
		return (Double.hashCode(x) * 31 + Double.hashCode(y)) * 31 + Double.hashCode(z);
	}

	@Override
	public String toString()
	{
		return "(" + x + ", " + y + ", " + z + ")";
	}
}
