package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;

/** Stand-in for the game's Item: an item kind. */
public class Item
{
	private final Properties properties;

	public Item(Properties properties)
	{
		this.properties = properties;
	}

	public int getMaxStackSize()
	{
		return properties.maxStackSize;
	}

	@Override
	public String toString()
	{
		return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
	}

	/** Stand-in for the game's item Properties. */
	public static class Properties
	{
		int maxStackSize = 64;

		public Properties stacksTo(int maxStackSize)
		{
			this.maxStackSize = maxStackSize;
			return this;
		}
	}
}
