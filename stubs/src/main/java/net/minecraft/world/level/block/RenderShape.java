package net.minecraft.world.level.block;

/** Stand-in for the game's RenderShape: whether the block's model is drawn with the chunk. */
public enum RenderShape
{
	INVISIBLE,
	ENTITYBLOCK_ANIMATED,
	MODEL
}
