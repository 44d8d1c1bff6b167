package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for the game's BlockEntity (with the loader's additions): data kept at one block. */
public abstract class BlockEntity
{
	private final BlockEntityType<?> type;
	protected final BlockPos worldPosition;
	protected Level level;
	protected boolean remove;
	private BlockState blockState;

	public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState blockState)
	{
		this.type = type;
		this.worldPosition = pos.immutable();
		this.blockState = blockState;
	}

	public BlockEntityType<?> getType()
	{
		return type;
	}

	public BlockPos getBlockPos()
	{
		return worldPosition;
	}

	public BlockState getBlockState()
	{
		return blockState;
	}

	public void setBlockState(BlockState blockState)
	{
		this.blockState = blockState;
	}

	public Level getLevel()
	{
		return level;
	}

	public void setLevel(Level level)
	{
		this.level = level;
	}

	public boolean hasLevel()
	{
		return level != null;
	}

	/** The game marks the chunk for saving; the stand-in saves every block entity anyway. */
	public void setChanged()
	{
	}

	protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries)
	{
	}

	protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries)
	{
	}

	/**
	 * Only saveAdditional's data goes into the tag; the game's method also writes the block
	 * entity's data components.
	 */
	public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries)
	{
		CompoundTag tag = new CompoundTag();
		saveAdditional(tag, registries);
		return tag;
	}

	/**
	 * Only loadAdditional runs; the game also reads the block entity's data components from the
	 * tag.
	 */
	public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries)
	{
		loadAdditional(tag, registries);
	}

	public CompoundTag getUpdateTag(HolderLookup.Provider registries)
	{
		return new CompoundTag();
	}

	public ClientboundBlockEntityDataPacket getUpdatePacket()
	{
		return null;
	}

	public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries)
	{
		CompoundTag tag = packet.getTag();
		if (tag != null)
		{
			loadWithComponents(tag, registries);
		}
	}

	public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries)
	{
		loadWithComponents(tag, registries);
	}

	public void onLoad()
	{
	}

	public boolean isRemoved()
	{
		return remove;
	}

	public void setRemoved()
	{
		this.remove = true;
	}

	public void clearRemoved()
	{
		this.remove = false;
	}
}
