package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Stand-in for the game's AbstractContainerMenu: an open menu (slots are not modelled). */
public abstract class AbstractContainerMenu
{
	private final MenuType<?> menuType;
	public final int containerId;

	protected AbstractContainerMenu(MenuType<?> menuType, int containerId)
	{
		this.menuType = menuType;
		this.containerId = containerId;
	}

	public MenuType<?> getType()
	{
		if (menuType == null)
		{
			throw new UnsupportedOperationException("Unable to construct this menu by type");
		}
		return menuType;
	}

	public abstract boolean stillValid(Player player);

	public abstract ItemStack quickMoveStack(Player player, int slotIndex);

	/**
	 * Does nothing here; the game gives the stack held on the cursor back to the player.
	 */
	public void removed(Player player)
	{
	}
}
