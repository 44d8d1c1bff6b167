/** Stand-in for the game's Camera: where the view is; the host moves it (for example to the player's eyes). */
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera
{
	private volatile Vec3 position = new Vec3(0, 0, 0);

	public Vec3 getPosition()
	{
		return position;
	}

	public void setPosition(Vec3 position)
	{
		this.position = position;
	}
}
