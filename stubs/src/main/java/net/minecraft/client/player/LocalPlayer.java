/** Stand-in for the game's LocalPlayer: the client's own player. */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player
{
	private volatile Runnable closeContainerHandler;

	public LocalPlayer(ClientLevel level, GameProfile gameProfile)
	{
		super(level, gameProfile);
	}

	/** Host: what tells the server the open menu closed (the game sends a packet). */
	public void setCloseContainerHandler(Runnable closeContainerHandler)
	{
		this.closeContainerHandler = closeContainerHandler;
	}

	/** Closes the menu on both sides and the open screen. */
	@Override
	public void closeContainer()
	{
		// Without a handler the server hears nothing; the game always sends its close packet.
		Runnable handler = closeContainerHandler;
		if (handler != null)
		{
			handler.run();
		}
		super.closeContainer();
		Minecraft.getInstance().setScreen(null);
	}
}
