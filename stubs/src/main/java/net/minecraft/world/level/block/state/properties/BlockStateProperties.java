package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/** Stand-in for the game's BlockStateProperties: the shared properties the mod's block uses. */
public final class BlockStateProperties
{
	public static final DirectionProperty FACING = DirectionProperty.create("facing", Direction.values());
	public static final BooleanProperty WATERLOGGED = BooleanProperty.create("waterlogged");

	private BlockStateProperties()
	{
	}
}
