/*
 * A container menu for a media display's screen that holds only the display's block position and
 * whether the player may edit; it has no item slots. writeOpeningData writes a position followed
 * by a boolean, matching the constructor's two extra arguments. The menu does not keep the block
 * entity; display and stillValid look it up by position from the level each time they are called.
 */
package dev.velrivo.common.menu;

import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;
import dev.velrivo.common.registry.ModMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class MediaDisplayMenu extends AbstractContainerMenu {
    private final BlockPos displayPosition;
    private final boolean canEdit;

    public MediaDisplayMenu(final int containerId, final Inventory inventory, final BlockPos displayPosition, final boolean canEdit) {
        super(ModMenus.MEDIA_DISPLAY.get(), containerId);
        // immutable() keeps a mutable position handed in from moving the menu's target later.
        this.displayPosition = displayPosition.immutable();
        this.canEdit = canEdit;
    }

    /**
     * The reading side must take the block position before the boolean, in this order.
     */
    public static void writeOpeningData(final FriendlyByteBuf buffer, final BlockPos position, final boolean canEdit) {
        buffer.writeBlockPos(position);
        buffer.writeBoolean(canEdit);
    }

    public boolean canEdit() {
        return canEdit;
    }

    public BlockPos displayPosition() {
        return displayPosition;
    }

    public MediaDisplayBlockEntity display(final Inventory inventory) {
        // Returns null when the block there is gone or is not a media display, so callers must
        // check for null.
        return inventory.player.level().getBlockEntity(displayPosition) instanceof MediaDisplayBlockEntity display ? display : null;
    }

    @Override
    public boolean stillValid(final Player player) {
        // Stays open only while a media display still exists at the position and the player is
        // within 8 blocks of its centre, compared as a squared distance of 64.
        return player.level().getBlockEntity(displayPosition) instanceof MediaDisplayBlockEntity
            && player.distanceToSqr(
                displayPosition.getX() + 0.5,
                displayPosition.getY() + 0.5,
                displayPosition.getZ() + 0.5
            ) <= 8.0 * 8.0;
    }

    @Override
    public ItemStack quickMoveStack(final Player player, final int slotIndex) {
        // With no slots, a shift-click moves nothing.
        return ItemStack.EMPTY;
    }
}
