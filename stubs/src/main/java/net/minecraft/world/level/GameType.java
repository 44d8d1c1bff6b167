package net.minecraft.world.level;

import java.util.Locale;

/** Stand-in for the game's GameType: a player's game mode. */
public enum GameType
{
	SURVIVAL,
	CREATIVE,
	ADVENTURE,
	SPECTATOR;

	public String getName()
	{
		return name().toLowerCase(Locale.ROOT);
	}
}
