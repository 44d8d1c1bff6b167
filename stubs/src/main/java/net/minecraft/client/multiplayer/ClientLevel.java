/** Stand-in for the game's ClientLevel: the client's copy of a level, filled by the host from the server's. */
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level
{
	public ClientLevel(ResourceKey<Level> dimension)
	{
		super(true, dimension);
	}
}
