package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for the game's BlockItem: an item that places its block. */
public class BlockItem extends Item
{
	private final Block block;

	public BlockItem(Block block, Item.Properties properties)
	{
		super(properties);
		this.block = block;
	}

	public Block getBlock()
	{
		return block;
	}

	/**
	 * Places the block where the context says: the block's placement state, which must be able to
	 * survive there, then setPlacedBy. Outside creative mode one item is used up.
	 */
	public InteractionResult place(BlockPlaceContext context)
	{
		if (!context.canPlace())
		{
			return InteractionResult.FAIL;
		}
		Level level = context.getLevel();
		BlockPos pos = context.getClickedPos();
		BlockState state = block.getStateForPlacement(context);
		if (state == null || !state.canSurvive(level, pos) || !level.setBlock(pos, state, Block.UPDATE_ALL))
		{
			return InteractionResult.FAIL;
		}
		// Unlike the game, no place sound or game event, and no block entity data taken from the
		// item.
		block.setPlacedBy(level, pos, level.getBlockState(pos), context.getPlayer(), context.getItemInHand());
		if (context.getPlayer() == null || !context.getPlayer().isCreative())
		{
			context.getItemInHand().shrink(1);
		}
		return InteractionResult.sidedSuccess(level.isClientSide());
	}
}
