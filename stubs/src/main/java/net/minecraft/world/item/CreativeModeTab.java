package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** Stand-in for the game's CreativeModeTab: a titled list of items built on demand. */
public class CreativeModeTab
{
	private final Component displayName;
	private final Supplier<ItemStack> iconGenerator;
	private final DisplayItemsGenerator displayItemsGenerator;

	private CreativeModeTab(Component displayName, Supplier<ItemStack> iconGenerator, DisplayItemsGenerator displayItemsGenerator)
	{
		this.displayName = displayName;
		this.iconGenerator = iconGenerator;
		this.displayItemsGenerator = displayItemsGenerator;
	}

	public static Builder builder()
	{
		return new Builder();
	}

	public Component getDisplayName()
	{
		return displayName;
	}

	public ItemStack getIconItem()
	{
		// Asks the supplier on every call; the game builds the icon once and keeps it.
		return iconGenerator.get();
	}

	public List<ItemStack> getDisplayItems()
	{
		List<ItemStack> items = new ArrayList<>();
		// Runs the generator on every call and keeps duplicates; the game builds the list once and
		// rejects a repeated stack.
		displayItemsGenerator.accept(new ItemDisplayParameters(), items::add);
		return items;
	}

	/** Stand-in for what the game hands the generator (enabled features, operator tab); unused here. */
	public static final class ItemDisplayParameters
	{
	}

	@FunctionalInterface
	public interface Output
	{
		void accept(ItemStack stack);

		default void accept(Item item)
		{
			accept(new ItemStack(item));
		}
	}

	@FunctionalInterface
	public interface DisplayItemsGenerator
	{
		void accept(ItemDisplayParameters parameters, Output output);
	}

	public static final class Builder
	{
		private Component displayName = Component.empty();
		private Supplier<ItemStack> iconGenerator = () -> ItemStack.EMPTY;
		private DisplayItemsGenerator displayItemsGenerator = (parameters, output) -> {};

		public Builder title(Component displayName)
		{
			this.displayName = displayName;
			return this;
		}

		public Builder icon(Supplier<ItemStack> iconGenerator)
		{
			this.iconGenerator = iconGenerator;
			return this;
		}

		public Builder displayItems(DisplayItemsGenerator displayItemsGenerator)
		{
			this.displayItemsGenerator = displayItemsGenerator;
			return this;
		}

		public CreativeModeTab build()
		{
			return new CreativeModeTab(displayName, iconGenerator, displayItemsGenerator);
		}
	}
}
