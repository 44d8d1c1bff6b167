package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/** Stand-in for the game's BlockGetter: read access to blocks. */
public interface BlockGetter
{
	BlockState getBlockState(BlockPos position);

	BlockEntity getBlockEntity(BlockPos position);

	default FluidState getFluidState(BlockPos position)
	{
		return getBlockState(position).getFluidState();
	}
}
