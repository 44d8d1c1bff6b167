package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Stand-in for the game's ClientboundBlockEntityDataPacket: a block entity's position and update tag. */
public final class ClientboundBlockEntityDataPacket
{
	private final BlockPos pos;
	private final CompoundTag tag;

	/** Public for the stand-in connection, which makes the packet again from what it received. */
	public ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag)
	{
		this.pos = pos;
		this.tag = tag;
	}

	/** Takes the block entity's getUpdateTag, given its server level's registries (null elsewhere). */
	public static ClientboundBlockEntityDataPacket create(BlockEntity blockEntity)
	{
		// The game takes registryAccess() from whatever level holds the block entity, so a
		// client-side one gets registries, not null.
		HolderLookup.Provider registries = blockEntity.getLevel() instanceof ServerLevel level ? level.registryAccess() : null;
		return new ClientboundBlockEntityDataPacket(blockEntity.getBlockPos(), blockEntity.getUpdateTag(registries));
	}

	public BlockPos getPos()
	{
		return pos;
	}

	public CompoundTag getTag()
	{
		return tag;
	}
}
