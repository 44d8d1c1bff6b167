package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.inventory.AbstractContainerMenu;

/** Stand-in for the game's MenuAccess: a screen that shows a menu. */
public interface MenuAccess<T extends AbstractContainerMenu>
{
	T getMenu();
}
