package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Stand-in for the game's BlockBehaviour: the overridable behaviour of a block kind, reached
 * through its BlockState. Defaults are a plain full solid block.
 */
public abstract class BlockBehaviour
{
	protected final Properties properties;

	protected BlockBehaviour(Properties properties)
	{
		this.properties = properties;
	}

	protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level,
		BlockPos pos, BlockPos neighborPos)
	{
		return state;
	}

	protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos)
	{
		return true;
	}

	protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos,
		boolean movedByPiston)
	{
	}

	protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
		BlockHitResult hitResult)
	{
		return InteractionResult.PASS;
	}

	protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context)
	{
		// Air and replaceable blocks get the empty shape from this default; the game's default
		// always returns the full block and leaves empty shapes to the blocks that override it.
		return properties.air || properties.replaceable ? Shapes.empty() : Shapes.block();
	}

	protected RenderShape getRenderShape(BlockState state)
	{
		return RenderShape.MODEL;
	}

	protected FluidState getFluidState(BlockState state)
	{
		return Fluids.EMPTY.defaultFluidState();
	}

	/** Stand-in for the game's block Properties: the few settings the blocks here use. */
	public static class Properties
	{
		float destroyTime;
		float explosionResistance;
		SoundType soundType = SoundType.STONE;
		boolean canOcclude = true;
		boolean air;
		boolean replaceable;

		public static Properties of()
		{
			return new Properties();
		}

		public Properties strength(float strength)
		{
			return strength(strength, strength);
		}

		public Properties strength(float destroyTime, float explosionResistance)
		{
			this.destroyTime = destroyTime;
			this.explosionResistance = explosionResistance;
			return this;
		}

		public Properties sound(SoundType soundType)
		{
			this.soundType = soundType;
			return this;
		}

		public Properties noOcclusion()
		{
			this.canOcclude = false;
			return this;
		}

		public Properties replaceable()
		{
			this.replaceable = true;
			return this;
		}

		public Properties air()
		{
			this.air = true;
			// Here air() also marks the block replaceable; the game's air() sets only the air
			// flag.
			return replaceable();
		}
	}
}
