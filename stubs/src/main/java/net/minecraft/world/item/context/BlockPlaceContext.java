package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Stand-in for the game's BlockPlaceContext: a player using a block item on a block face. The
 * block goes into the clicked cell when that cell can be replaced (air, water), else beside it.
 */
public class BlockPlaceContext
{
	private final Player player;
	private final InteractionHand hand;
	private final ItemStack itemInHand;
	private final BlockHitResult hitResult;
	private final BlockPos clickedPos;
	private final boolean replaceClicked;

	public BlockPlaceContext(Player player, InteractionHand hand, ItemStack itemInHand, BlockHitResult hitResult)
	{
		this.player = player;
		this.hand = hand;
		this.itemInHand = itemInHand;
		this.hitResult = hitResult;
		// Plain canBeReplaced, not the game's form that also weighs the held item; the player must
		// not be null here.
		this.replaceClicked = player.level().getBlockState(hitResult.getBlockPos()).canBeReplaced();
		this.clickedPos = replaceClicked ? hitResult.getBlockPos() : hitResult.getBlockPos().relative(hitResult.getDirection());
	}

	public Level getLevel()
	{
		return player.level();
	}

	public Player getPlayer()
	{
		return player;
	}

	public InteractionHand getHand()
	{
		return hand;
	}

	public ItemStack getItemInHand()
	{
		return itemInHand;
	}

	public BlockPos getClickedPos()
	{
		return clickedPos;
	}

	public Direction getClickedFace()
	{
		return hitResult.getDirection();
	}

	public boolean replacingClickedOnBlock()
	{
		return replaceClicked;
	}

	public boolean canPlace()
	{
		return getLevel().isInWorldBounds(clickedPos) && getLevel().getBlockState(clickedPos).canBeReplaced();
	}

	public Direction getHorizontalDirection()
	{
		return player.getDirection();
	}
}
