package net.minecraft.client.gui.screens;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** Stand-in for the game's MenuScreens: which screen opens for which menu type. */
public final class MenuScreens
{
	private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new ConcurrentHashMap<>();

	private MenuScreens()
	{
	}

	public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<M>> void register(
		MenuType<? extends M> type, ScreenConstructor<M, U> constructor)
	{
		// Here a second registration of a type throws and keeps the first constructor; the game's
		// put stores the second, then throws.
		if (SCREENS.putIfAbsent(type, constructor) != null)
		{
			throw new IllegalStateException("Duplicate registration for " + type);
		}
	}

	/** For the host: the registered screen for the menu's type, or null when none is registered. */
	@SuppressWarnings("unchecked")
	public static <M extends AbstractContainerMenu> Screen create(MenuType<?> type, M menu, Inventory inventory,
		Component title)
	{
		ScreenConstructor<M, ?> constructor = (ScreenConstructor<M, ?>) SCREENS.get(type);
		return constructor == null ? null : constructor.create(menu, inventory, title);
	}

	@FunctionalInterface
	public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>>
	{
		U create(T menu, Inventory inventory, Component title);
	}
}
