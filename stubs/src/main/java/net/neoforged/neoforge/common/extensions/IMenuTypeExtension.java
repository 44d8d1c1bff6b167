/*
 * Takes a MenuType.Factory here, where the loader's create takes an IContainerFactory.
 */
package net.neoforged.neoforge.common.extensions;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** Stand-in for the loader's IMenuTypeExtension: menu types whose menus read opening data. */
public interface IMenuTypeExtension
{
	static <T extends AbstractContainerMenu> MenuType<T> create(MenuType.Factory<T> factory)
	{
		return new MenuType<>(factory);
	}
}
