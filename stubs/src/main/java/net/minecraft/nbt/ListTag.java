package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Stand-in for the game's list tag: an ordered list of tags of one type. */
public final class ListTag implements Tag
{
	private final List<Tag> elements = new ArrayList<>();

	public boolean add(Tag tag)
	{
		if (!elements.isEmpty() && tag.getId() != getElementType())
		{
			throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + getElementType());
		}
		return elements.add(tag);
	}

	public Tag get(int index)
	{
		return elements.get(index);
	}

	public int size()
	{
		return elements.size();
	}

	public boolean isEmpty()
	{
		return elements.isEmpty();
	}

	/** The string at index, or "" when out of range or not a string, as in the game. */
	public String getString(int index)
	{
		if (index >= 0 && index < elements.size() && elements.get(index) instanceof StringTag tag)
		{
			return tag.getAsString();
		}
		return "";
	}

	/** The type id of the elements; TAG_END for an empty list. */
	public byte getElementType()
	{
		return elements.isEmpty() ? TAG_END : elements.get(0).getId();
	}

	@Override
	public byte getId()
	{
		return TAG_LIST;
	}

	@Override
	public ListTag copy()
	{
		ListTag copy = new ListTag();
		elements.forEach(element -> copy.elements.add(element.copy()));
		return copy;
	}

	@Override
	public void write(DataOutput output) throws IOException
	{
		output.writeByte(getElementType());
		output.writeInt(elements.size());
		for (Tag element : elements)
		{
			element.write(output);
		}
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof ListTag tag && tag.elements.equals(elements);
	}

	@Override
	public int hashCode()
	{
		return elements.hashCode();
	}

	@Override
	public String toString()
	{
		return elements.toString();
	}
}
