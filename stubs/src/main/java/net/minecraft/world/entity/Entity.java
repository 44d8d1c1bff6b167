package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Stand-in for the game's Entity: something with an id, a position and a facing in a level. */
public abstract class Entity
{
	private final Level level;
	private final float width;
	private final float height;
	private UUID uuid = UUID.randomUUID();
	private double x;
	private double y;
	private double z;
	private float yRot;
	private float xRot;
	private boolean removed;
	private boolean noGravity;

	protected Entity(Level level, float width, float height)
	{
		this.level = level;
		this.width = width;
		this.height = height;
	}

	public Level level()
	{
		return level;
	}

	public UUID getUUID()
	{
		return uuid;
	}

	public void setUUID(UUID uuid)
	{
		this.uuid = uuid;
	}

	public double getX()
	{
		return x;
	}

	public double getY()
	{
		return y;
	}

	public double getZ()
	{
		return z;
	}

	public Vec3 position()
	{
		return new Vec3(x, y, z);
	}

	public BlockPos blockPosition()
	{
		return BlockPos.containing(x, y, z);
	}

	public void setPos(double x, double y, double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void teleportTo(double x, double y, double z)
	{
		setPos(x, y, z);
	}

	public float getYRot()
	{
		return yRot;
	}

	public void setYRot(float yRot)
	{
		// The game refuses a non-finite rotation and keeps the old one; this stores NaN or
		// infinity as given.
		this.yRot = yRot;
	}

	public float getXRot()
	{
		return xRot;
	}

	public void setXRot(float xRot)
	{
		this.xRot = xRot;
	}

	/** The horizontal direction the entity looks along. */
	public Direction getDirection()
	{
		return Direction.fromYRot(yRot);
	}

	public float getEyeHeight()
	{
		return height * 0.85F;
	}

	public Vec3 getEyePosition()
	{
		return new Vec3(x, y + getEyeHeight(), z);
	}

	/** Turns the entity so that its eyes (or feet) look at the target. */
	public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target)
	{
		Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position();
		double dx = target.x - from.x;
		double dy = target.y - from.y;
		double dz = target.z - from.z;
		setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
		// The game wraps both angles into -180..180; this does not, so with dx = -1 and dz = -1
		// atan2 gives -135 and yRot becomes -225, where the game has 135.
		setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
	}

	public double distanceToSqr(double otherX, double otherY, double otherZ)
	{
		double dx = x - otherX;
		double dy = y - otherY;
		double dz = z - otherZ;
		return dx * dx + dy * dy + dz * dz;
	}

	public double distanceToSqr(Vec3 point)
	{
		return distanceToSqr(point.x, point.y, point.z);
	}

	public AABB getBoundingBox()
	{
		return new AABB(x - width / 2.0, y, z - width / 2.0, x + width / 2.0, y + height, z + width / 2.0);
	}

	public void setNoGravity(boolean noGravity)
	{
		this.noGravity = noGravity;
	}

	public boolean isNoGravity()
	{
		return noGravity;
	}

	public void discard()
	{
		this.removed = true;
	}

	public boolean isRemoved()
	{
		return removed;
	}

	/** Entities other than players ignore chat sent to them. */
	public void sendSystemMessage(Component message)
	{
	}
}
