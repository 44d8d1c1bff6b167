/*
 * Stores one media display's settings and playback timeline in a MediaDisplayData, plus an
 * optional owner, and keeps clients in step. Server ticks resend state every hundred ticks at a
 * position-based phase while a source URL is set. Redstone changes update playback and then save
 * and sync. Saved and synced tags share one snapshot taken at the real-time clock and stamped with
 * game time. The server catches a loaded timeline up to the game clock, while clients re-anchor
 * received timelines to their own clock and post lifecycle events.
 */
package dev.velrivo.common.blockentity;

import dev.velrivo.VelriVoMod;
import dev.velrivo.common.block.MediaDisplayBlock;
import dev.velrivo.common.config.VelriVoServerConfig;
import dev.velrivo.common.display.DisplayLimits;
import dev.velrivo.common.display.DisplayTransform;
import dev.velrivo.common.display.MediaDisplayData;
import dev.velrivo.common.event.MediaDisplayStateEvent;
import dev.velrivo.common.menu.MediaDisplayMenu;
import dev.velrivo.common.registry.ModBlockEntities;
import dev.velrivo.common.time.RealtimeClock;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;

public final class MediaDisplayBlockEntity extends BlockEntity implements MenuProvider {
    /**
     * Game ticks between periodic resyncs.
     */
    private static final long PERIODIC_SYNC_TICKS = 100L;

    private final MediaDisplayData data = new MediaDisplayData();
    private UUID owner;

    public MediaDisplayBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MEDIA_DISPLAY.get(), pos, state);
    }

    /**
     * A display whose packed position gives floorMod 37 syncs at game times 37, 137, 237 and so
     * on.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, MediaDisplayBlockEntity display) {
        // Periodic syncs are staggered across displays by their position.
        if (level.getGameTime() % PERIODIC_SYNC_TICKS == Math.floorMod(pos.asLong(), PERIODIC_SYNC_TICKS)
            && !display.data.sourceUrl().isBlank()) {
            display.syncToClients();
        }
    }

    /**
     * Stores the new powered flag for edge detection, then applies the configured behaviour; only
     * behaviours that act reach the final save-and-sync.
     */
    public void onRedstoneChanged(boolean powered) {
        // A rising edge means unpowered-to-powered relative to the stored flag, so repeated
        // powered calls do not count.
        boolean risingEdge = powered && !data.lastRedstonePowered();
        data.setLastRedstonePowered(powered);
        // The flag is saved even when a behaviour below returns without syncing.
        setChanged();
        long now = RealtimeClock.nowMillis();

        switch (data.redstoneBehavior()) {
            // These behaviours return before setChangedAndSync, so the updated flag is marked
            // dirty above but not synced.
            case IGNORE, POWER_TO_NEXT -> {
                return;
            }
            case POWER_TO_PLAY -> {
                if (powered) {
                    data.play(now);
                } else {
                    data.pause(now);
                }
            }
            case POWER_TO_PAUSE -> {
                if (powered) {
                    data.pause(now);
                } else {
                    data.play(now);
                }
            }
            // Toggle reacts only to a rising edge; falling edges and repeats return without
            // syncing.
            case POWER_TO_TOGGLE -> {
                if (!risingEdge) {
                    return;
                }
                if (data.playback().playing()) {
                    data.pause(now);
                } else {
                    data.play(now);
                }
            }
            // Enable plays on power and stops, rather than pauses, when power is lost.
            case POWER_TO_ENABLE -> {
                if (powered) {
                    data.play(now);
                } else {
                    data.stop(now);
                }
            }
            default -> {
            }
        }
        setChangedAndSync();
    }

    public void setOwner(UUID owner) {
        this.owner = owner;
        setChanged();
    }

    public boolean hasOwner() {
        return owner != null;
    }

    /**
     * With no owner set, every player counts as owner.
     */
    public boolean isOwner(UUID playerId) {
        return owner == null || owner.equals(playerId);
    }

    public MediaDisplayData data() {
        return data;
    }

    public DisplayTransform displayTransform() {
        // Falls back to NORTH when the block state lacks FACING.
        Direction facing = getBlockState().hasProperty(MediaDisplayBlock.FACING)
            ? getBlockState().getValue(MediaDisplayBlock.FACING)
            : Direction.NORTH;
        return DisplayTransform.of(
            facing,
            data.width(),
            data.height(),
            data.offsetHorizontal(),
            data.offsetVertical(),
            data.offsetForward(),
            data.rotation()
        );
    }

    public void setChangedAndSync() {
        setChanged();
        syncToClients();
    }

    public void syncToClients() {
        // Sends only from a server level; on a client or without a level it does nothing.
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Uses the same snapshot as getUpdateTag, so saved and synced data share one layout.
        tag.put("velrivo", snapshotForSave());
        if (owner != null) {
            tag.putUUID("owner", owner);
        }
    }

    private CompoundTag snapshotForSave() {
        // The snapshot is taken at the current real-time clock; game time is added only when a
        // level is attached.
        CompoundTag snapshot = data.saveForNetwork(RealtimeClock.nowMillis());
        if (level != null) {
            snapshot.putLong("snapshotGameTime", level.getGameTime());
        }
        return snapshot;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("velrivo")) {
            // Loads against the current display limits, falling back to safe defaults if the
            // server config is unavailable.
            data.load(tag.getCompound("velrivo"), currentLimits());
            catchUpServerTimeline();
        }
        // A tag without an owner clears any previous owner.
        owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
    }

    /**
     * Advances the stored timeline to the owning level's game clock; only runs on the server.
     */
    private void catchUpServerTimeline() {
        // During loadAdditional the level can still be unset; in that case onLoad performs the
        // catch-up.
        if (level == null || level.isClientSide) {
            return;
        }
        // Only a positive snapshot age is logged, at debug level.
        long ageMs = data.catchUpToGameTime(level.getGameTime());
        if (ageMs > 0L) {
            VelriVoMod.LOGGER.debug("VELRIVO_SERVER_SNAPSHOT_AGE pos={} ageMs={}",
                worldPosition,
                ageMs);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        catchUpServerTimeline();
        notifyClientLifecycle(MediaDisplayStateEvent.Change.LOADED);
    }

    @Override
    public void setRemoved() {
        // Posted while the entity is still in place, before the superclass marks it removed.
        notifyClientLifecycle(MediaDisplayStateEvent.Change.UNLOADED);
        super.setRemoved();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.put("velrivo", snapshotForSave());
        if (owner != null) {
            tag.putUUID("owner", owner);
        }
        return tag;
    }

    @Override
    public @Nullable ClientboundBlockEntityDataPacket getUpdatePacket() {
        // Built from this entity's getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket packet, HolderLookup.Provider registries) {
        CompoundTag tag = packet.getTag();
        // A packet without a tag is ignored.
        if (tag != null) {
            handleUpdateTag(tag, registries);
        }
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Calls the superclass loader, not this class's loadAdditional, so the server-side
        // timeline catch-up is skipped here.
        super.loadAdditional(tag, registries);
        if (tag.contains("velrivo")) {
            data.load(tag.getCompound("velrivo"), currentLimits(), false);
        }
        owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
        // Re-anchored on every update, even when the tag had no velrivo entry.
        data.reanchorReceivedTimeline(RealtimeClock.nowMillis());
        notifyClientLifecycle(MediaDisplayStateEvent.Change.STATE_UPDATED);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("screen.velrivo.display");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return new MediaDisplayMenu(containerId, inventory, worldPosition, true);
    }

    private static DisplayLimits currentLimits() {
        // The config accessor throwing IllegalStateException is treated as "not loaded yet".
        try {
            return VelriVoServerConfig.limits();
        } catch (IllegalStateException configNotLoaded) {
            // Fallback for when the server config has not been loaded yet.
            return DisplayLimits.safeDefaults();
        }
    }

    private void notifyClientLifecycle(MediaDisplayStateEvent.Change change) {
        // Lifecycle events are posted only on the client side.
        if (level != null && level.isClientSide()) {
            NeoForge.EVENT_BUS.post(new MediaDisplayStateEvent(this, change));
        }
    }
}
