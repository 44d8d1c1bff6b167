package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

/** Stand-in for the game's Inventory: only its player and the stack in the main hand. */
public class Inventory
{
	public final Player player;
	private ItemStack selected = ItemStack.EMPTY;

	public Inventory(Player player)
	{
		this.player = player;
	}

	public ItemStack getSelected()
	{
		return selected;
	}

	public void setSelected(ItemStack selected)
	{
		this.selected = selected;
	}
}
