package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game's BlockPos: an immutable block position. asLong packs 26 bits of x, 26 bits
 * of z and 12 bits of y (x highest, y lowest), each as two's complement.
 */
public class BlockPos extends Vec3i
{
	public static final BlockPos ZERO = new BlockPos(0, 0, 0);
	private static final int XZ_BITS = 26;
	private static final int Y_BITS = 12;
	private static final long XZ_MASK = (1L << XZ_BITS) - 1L;
	private static final long Y_MASK = (1L << Y_BITS) - 1L;

	public BlockPos(int x, int y, int z)
	{
		super(x, y, z);
	}

	public static BlockPos containing(double x, double y, double z)
	{
		return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
	}

	public long asLong()
	{
		return asLong(x, y, z);
	}

	public static long asLong(int x, int y, int z)
	{
		return ((x & XZ_MASK) << (XZ_BITS + Y_BITS)) | ((z & XZ_MASK) << Y_BITS) | (y & Y_MASK);
	}

	public static BlockPos of(long packed)
	{
		int x = (int) (packed << 0 >> (XZ_BITS + Y_BITS));
		int y = (int) (packed << (64 - Y_BITS) >> (64 - Y_BITS));
		int z = (int) (packed << (64 - XZ_BITS - Y_BITS) >> (64 - XZ_BITS));
		return new BlockPos(x, y, z);
	}

	public BlockPos immutable()
	{
		return this;
	}

	public BlockPos offset(int dx, int dy, int dz)
	{
		return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(x + dx, y + dy, z + dz);
	}

	public BlockPos relative(Direction direction)
	{
		return relative(direction, 1);
	}

	public BlockPos relative(Direction direction, int distance)
	{
		return offset(direction.getStepX() * distance, direction.getStepY() * distance, direction.getStepZ() * distance);
	}

	public BlockPos above()
	{
		return relative(Direction.UP);
	}

	public BlockPos above(int distance)
	{
		return relative(Direction.UP, distance);
	}

	public BlockPos below()
	{
		return relative(Direction.DOWN);
	}

	public BlockPos below(int distance)
	{
		return relative(Direction.DOWN, distance);
	}

	public BlockPos north()
	{
		return relative(Direction.NORTH);
	}

	public BlockPos south()
	{
		return relative(Direction.SOUTH);
	}

	public BlockPos east()
	{
		return relative(Direction.EAST);
	}

	public BlockPos east(int distance)
	{
		return relative(Direction.EAST, distance);
	}

	public BlockPos west()
	{
		return relative(Direction.WEST);
	}

	public double distSqr(Vec3i other)
	{
		double dx = x - other.getX();
		double dy = y - other.getY();
		double dz = z - other.getZ();
		return dx * dx + dy * dy + dz * dz;
	}

	/** Every position in the box spanned by the two corners, x fastest, then y, then z. */
	public static Iterable<BlockPos> betweenClosed(BlockPos first, BlockPos second)
	{
		int minX = Math.min(first.x, second.x);
		int minY = Math.min(first.y, second.y);
		int minZ = Math.min(first.z, second.z);
		int maxX = Math.max(first.x, second.x);
		int maxY = Math.max(first.y, second.y);
		int maxZ = Math.max(first.z, second.z);
		// The game yields one MutableBlockPos that changes at each step, so its callers keep a
		// position through immutable(), while this stub builds a list of separate positions up
		// front.
		List<BlockPos> positions = new ArrayList<>();
		for (int z = minZ; z <= maxZ; z++)
		{
			for (int y = minY; y <= maxY; y++)
			{
				for (int x = minX; x <= maxX; x++)
				{
					positions.add(new BlockPos(x, y, z));
				}
			}
		}
		return positions;
	}

	@Override
	public String toString()
	{
		return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}";
	}
}
