package net.minecraft.world.level.levelgen;

/** Stand-in for the game's Heightmap: the kinds of column height a level can be asked for. */
public class Heightmap
{
	public enum Types
	{
		/**
		 * Only this type; the game's enum has more.
		 */
		MOTION_BLOCKING_NO_LEAVES
	}
}
