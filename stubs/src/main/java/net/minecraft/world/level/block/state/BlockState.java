package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Stand-in for the game's BlockState: a block with one value for each of its properties. */
public final class BlockState
{
	private final Block block;
	private final Map<Property<?>, Comparable<?>> values;

	public BlockState(Block block, Map<Property<?>, Comparable<?>> values)
	{
		this.block = block;
		this.values = Map.copyOf(values);
	}

	public Block getBlock()
	{
		return block;
	}

	public boolean is(Block other)
	{
		return block == other;
	}

	public boolean hasProperty(Property<?> property)
	{
		return values.containsKey(property);
	}

	public <T extends Comparable<T>> T getValue(Property<T> property)
	{
		Comparable<?> value = values.get(property);
		if (value == null)
		{
			throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
		}
		return property.getValueClass().cast(value);
	}

	public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value)
	{
		if (!values.containsKey(property))
		{
			throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
		}
		if (!property.getPossibleValues().contains(value))
		{
			throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + this);
		}
		Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
		changed.put(property, value);
		// Each call builds a new object, so equal states must be compared with equals; the game's
		// setValue returns the one shared instance for that combination, so == works there.
		return new BlockState(block, changed);
	}

	public boolean isAir()
	{
		return block.properties.air;
	}

	public boolean canBeReplaced()
	{
		return block.properties.replaceable;
	}

	public FluidState getFluidState()
	{
		return block.getFluidState(this);
	}

	public VoxelShape getShape(BlockGetter level, BlockPos pos)
	{
		return getShape(level, pos, CollisionContext.empty());
	}

	public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context)
	{
		return block.getShape(this, level, pos, context);
	}

	public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face)
	{
		return getShape(level, pos).coversFace(face);
	}

	public RenderShape getRenderShape()
	{
		return block.getRenderShape(this);
	}

	public boolean canSurvive(LevelReader level, BlockPos pos)
	{
		return block.canSurvive(this, level, pos);
	}

	public BlockState updateShape(Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos,
		BlockPos neighborPos)
	{
		return block.updateShape(this, direction, neighborState, level, pos, neighborPos);
	}

	public void handleNeighborChanged(Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos, boolean moved)
	{
		block.neighborChanged(this, level, pos, neighborBlock, neighborPos, moved);
	}

	public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hitResult)
	{
		return block.useWithoutItem(this, level, hitResult.getBlockPos(), player, hitResult);
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof BlockState state && state.block == block && state.values.equals(values);
	}

	@Override
	public int hashCode()
	{
		return 31 * block.hashCode() + values.hashCode();
	}

	/** Like the game: Block{velrivo:media_frame}[facing=north,waterlogged=false]. */
	@Override
	public String toString()
	{
		String properties = block.getStateDefinition().getProperties().stream()
			.map(property -> property.getName() + "=" + name(property))
			.collect(Collectors.joining(","));
		return "Block{" + BuiltInRegistries.BLOCK.getKey(block) + "}" + (properties.isEmpty() ? "" : "[" + properties + "]");
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private String name(Property property)
	{
		return property.getName((Comparable) values.get(property));
	}
}
