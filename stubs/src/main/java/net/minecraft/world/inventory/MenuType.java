package net.minecraft.world.inventory;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;

/** Stand-in for the game's MenuType (as the loader extends it): builds the menu from its opening data. */
public class MenuType<T extends AbstractContainerMenu>
{
	private final Factory<T> factory;

	public MenuType(Factory<T> factory)
	{
		this.factory = factory;
	}

	public T create(int containerId, Inventory inventory, RegistryFriendlyByteBuf data)
	{
		return factory.create(containerId, inventory, data);
	}

	@FunctionalInterface
	public interface Factory<T extends AbstractContainerMenu>
	{
		T create(int containerId, Inventory inventory, RegistryFriendlyByteBuf data);
	}
}
