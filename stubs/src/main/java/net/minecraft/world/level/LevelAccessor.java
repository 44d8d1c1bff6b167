package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;

/** Stand-in for the game's LevelAccessor: what shape updates may do to the world. */
public interface LevelAccessor extends LevelReader
{
	boolean setBlock(BlockPos position, BlockState state, int flags);

	long getGameTime();

	void scheduleTick(BlockPos position, Fluid fluid, int delay);
}
