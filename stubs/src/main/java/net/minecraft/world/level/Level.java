package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;

/**
 * Stand-in for the game's Level: blocks and block entities kept in maps over a flat stone floor
 * (every y below FLOOR_TOP), entities in a list, and redstone signals kept per receiving block.
 * Heights run from -64 to 319; chunks within LOADED_RADIUS blocks of the origin count as loaded.
 */
public abstract class Level implements LevelAccessor
{
	public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION,
		ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));
	public static final int MIN_Y = -64;
	public static final int MAX_Y = 319;
	public static final int FLOOR_TOP = 64;
	public static final int LOADED_RADIUS = 256;
	private static final int WORLD_LIMIT = 30_000_000;
	private static final HolderLookup.Provider REGISTRY_ACCESS = new HolderLookup.Provider()
	{
	};

	public final boolean isClientSide;
	private final ResourceKey<Level> dimension;
	private final Map<BlockPos, BlockState> blocks = new HashMap<>();
	private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
	private final List<Entity> entities = new ArrayList<>();
	private final Set<BlockPos> signals = new HashSet<>();
	private long gameTime;

	protected Level(boolean clientSide, ResourceKey<Level> dimension)
	{
		this.isClientSide = clientSide;
		this.dimension = dimension;
	}

	@Override
	public boolean isClientSide()
	{
		return isClientSide;
	}

	public ResourceKey<Level> dimension()
	{
		return dimension;
	}

	public HolderLookup.Provider registryAccess()
	{
		return REGISTRY_ACCESS;
	}

	@Override
	public long getGameTime()
	{
		return gameTime;
	}

	public void setGameTime(long gameTime)
	{
		this.gameTime = gameTime;
	}

	@Override
	public boolean isInWorldBounds(BlockPos pos)
	{
		return pos.getY() >= MIN_Y && pos.getY() <= MAX_Y && Math.abs(pos.getX()) < WORLD_LIMIT && Math.abs(pos.getZ()) < WORLD_LIMIT;
	}

	@Override
	public boolean isLoaded(BlockPos pos)
	{
		return isInWorldBounds(pos) && Math.abs(pos.getX()) < LOADED_RADIUS && Math.abs(pos.getZ()) < LOADED_RADIUS;
	}

	@Override
	public BlockState getBlockState(BlockPos pos)
	{
		BlockState state = blocks.get(pos);
		if (state != null)
		{
			return state;
		}
		return isInWorldBounds(pos) && pos.getY() < FLOOR_TOP ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
	}

	@Override
	public FluidState getFluidState(BlockPos pos)
	{
		return getBlockState(pos).getFluidState();
	}

	@Override
	public BlockEntity getBlockEntity(BlockPos pos)
	{
		BlockEntity blockEntity = blockEntities.get(pos);
		return blockEntity == null || blockEntity.isRemoved() ? null : blockEntity;
	}

	/** Every chunk of the stand-in level is there already, so there is nothing to load. */
	public void getChunk(int chunkX, int chunkZ)
	{
	}

	/** The y just above the highest block that is not air in the column (the floor at least). */
	public int getHeight(Heightmap.Types type, int x, int z)
	{
		// The heightmap type is ignored: water or any other block that is not air counts, unlike
		// the game's motion-blocking or surface types.
		for (int y = MAX_Y; y >= MIN_Y; y--)
		{
			if (!getBlockState(new BlockPos(x, y, z)).isAir())
			{
				return y + 1;
			}
		}
		return MIN_Y;
	}

	public List<BlockEntity> blockEntities()
	{
		return List.copyOf(blockEntities.values());
	}

	/** Every block set since the floor was made (what a save has to keep). */
	public Map<BlockPos, BlockState> changedBlocks()
	{
		return Map.copyOf(blocks);
	}

	/** Puts a saved block back as it was: no updates and no new block entity. */
	public void loadBlock(BlockPos pos, BlockState state)
	{
		blocks.put(pos.immutable(), state);
	}

	public boolean setBlockAndUpdate(BlockPos pos, BlockState state)
	{
		return setBlock(pos, state, Block.UPDATE_ALL);
	}

	/**
	 * Stores the state, replaces or keeps the block entity, then (with UPDATE_NEIGHBORS) tells the
	 * six neighbours: neighborChanged, then updateShape; a neighbour whose shape update gives air
	 * is destroyed with its drops, as a block that lost its support.
	 */
	@Override
	public boolean setBlock(BlockPos pos, BlockState state, int flags)
	{
		if (!isInWorldBounds(pos))
		{
			return false;
		}
		pos = pos.immutable();
		BlockState old = getBlockState(pos);
		if (old.equals(state))
		{
			return false;
		}
		blocks.put(pos, state);
		BlockEntity existing = blockEntities.get(pos);
		if (existing != null && (old.getBlock() != state.getBlock() || !existing.getType().isValid(state)))
		{
			blockEntities.remove(pos);
			existing.setRemoved();
			existing = null;
		}
		if (existing != null)
		{
			existing.setBlockState(state);
		}
		else if (state.getBlock() instanceof EntityBlock entityBlock)
		{
			BlockEntity created = entityBlock.newBlockEntity(pos, state);
			if (created != null)
			{
				addBlockEntity(created);
			}
		}
		if ((flags & Block.UPDATE_CLIENTS) != 0)
		{
			sendBlockUpdated(pos, old, state, flags);
		}
		// Shape updates follow UPDATE_NEIGHBORS here, while the game runs them unless a separate
		// known-shape flag is set; onPlace and onRemove are never called.
		if ((flags & Block.UPDATE_NEIGHBORS) != 0)
		{
			for (Direction direction : Direction.values())
			{
				BlockPos neighbor = pos.relative(direction);
				getBlockState(neighbor).handleNeighborChanged(this, neighbor, state.getBlock(), pos, false);
			}
			for (Direction direction : Direction.values())
			{
				BlockPos neighbor = pos.relative(direction);
				BlockState neighborState = getBlockState(neighbor);
				BlockState updated = neighborState.updateShape(direction.getOpposite(), state, this, neighbor, pos);
				if (!updated.equals(neighborState))
				{
					if (updated.isAir() && !neighborState.isAir())
					{
						destroyBlock(neighbor, true);
					}
					else
					{
						setBlock(neighbor, updated, flags);
					}
				}
			}
		}
		return true;
	}

	/** Puts a block entity at its position (placement or loading from a save) and calls onLoad. */
	public void addBlockEntity(BlockEntity blockEntity)
	{
		blockEntity.setLevel(this);
		blockEntity.clearRemoved();
		// No check that the block here has a block entity at all, which the game makes before
		// storing one.
		BlockEntity previous = blockEntities.put(blockEntity.getBlockPos(), blockEntity);
		if (previous != null && previous != blockEntity)
		{
			previous.setRemoved();
		}
		blockEntity.onLoad();
	}

	/** Breaks the block: its loot drops (when asked) and its fluid, if any, stays behind. */
	public boolean destroyBlock(BlockPos pos, boolean dropBlock)
	{
		BlockState state = getBlockState(pos);
		if (state.isAir())
		{
			return false;
		}
		if (dropBlock)
		{
			Block.dropResources(state, this, pos, getBlockEntity(pos));
		}
		// No break particles, sound or game event here, which the game's destroyBlock sends.
		return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
	}

	public boolean removeBlock(BlockPos pos, boolean isMoving)
	{
		// isMoving is ignored; the game adds its moved-by-piston flag to the update.
		return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
	}

	/** Called when a block changed and players should see it; the server level passes it on. */
	public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags)
	{
	}

	/** Fluids do not flow in the stand-in, so fluid ticks are dropped. */
	@Override
	public void scheduleTick(BlockPos pos, Fluid fluid, int delay)
	{
	}

	public boolean hasNeighborSignal(BlockPos pos)
	{
		// Reads the set filled by setSignal; the game adds up the signals the six neighbours give.
		return signals.contains(pos);
	}

	/** A redstone signal from beside the block at pos switches on or off; the block is told. */
	public void setSignal(BlockPos pos, boolean powered)
	{
		if (powered ? signals.add(pos.immutable()) : signals.remove(pos))
		{
			getBlockState(pos).handleNeighborChanged(this, pos, Blocks.AIR, pos.above(), false);
		}
	}

	public boolean addFreshEntity(Entity entity)
	{
		// Always accepted; the game's server level refuses an entity whose UUID is already
		// present.
		entities.add(entity);
		return true;
	}

	public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area)
	{
		return getEntitiesOfClass(type, area, entity -> true);
	}

	public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter)
	{
		entities.removeIf(Entity::isRemoved);
		List<T> found = new ArrayList<>();
		for (Entity entity : entities)
		{
			if (type.isInstance(entity) && entity.getBoundingBox().intersects(area) && filter.test(type.cast(entity)))
			{
				found.add(type.cast(entity));
			}
		}
		return found;
	}

	/** Runs each block entity's ticker, as its block hands it out. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void tickBlockEntities()
	{
		for (BlockEntity blockEntity : blockEntities())
		{
			BlockState state = blockEntity.getBlockState();
			if (!blockEntity.isRemoved() && state.getBlock() instanceof EntityBlock entityBlock)
			{
				// The block is asked for its ticker on every pass; the game asks once when the
				// block entity is set and keeps it.
				BlockEntityTicker ticker = entityBlock.getTicker(this, state, blockEntity.getType());
				if (ticker != null)
				{
					ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
				}
			}
		}
	}
}
