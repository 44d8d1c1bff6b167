package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** Stand-in for the game's LevelReader: block access plus the world's bounds. */
public interface LevelReader extends BlockGetter
{
	boolean isClientSide();

	boolean isLoaded(BlockPos position);

	boolean isInWorldBounds(BlockPos position);

	default boolean isEmptyBlock(BlockPos position)
	{
		return getBlockState(position).isAir();
	}
}
