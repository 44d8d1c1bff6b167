package net.minecraft.world.item;

/** Stand-in for the game's ItemStack: an item and a count; an empty stack has no item. */
public final class ItemStack
{
	public static final ItemStack EMPTY = new ItemStack(null, 0);

	private final Item item;
	private int count;

	public ItemStack(Item item)
	{
		this(item, 1);
	}

	public ItemStack(Item item, int count)
	{
		this.item = item;
		this.count = count;
	}

	public Item getItem()
	{
		// Null for an empty stack, where the game gives air.
		return isEmpty() ? null : item;
	}

	public boolean is(Item other)
	{
		return !isEmpty() && item == other;
	}

	public int getCount()
	{
		return isEmpty() ? 0 : count;
	}

	public boolean isEmpty()
	{
		return item == null || count <= 0;
	}

	public void shrink(int amount)
	{
		if (this != EMPTY)
		{
			count -= amount;
		}
	}

	@Override
	public String toString()
	{
		return getCount() + " " + (isEmpty() ? "air" : item);
	}
}
