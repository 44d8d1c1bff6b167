package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/** Stand-in for the game's int-array tag; UUIDs are stored as four ints in one. */
public final class IntArrayTag implements Tag
{
	private final int[] values;

	public IntArrayTag(int[] values)
	{
		this.values = values;
	}

	public int[] getAsIntArray()
	{
		return values;
	}

	@Override
	public byte getId()
	{
		return TAG_INT_ARRAY;
	}

	@Override
	public Tag copy()
	{
		return new IntArrayTag(values.clone());
	}

	@Override
	public void write(DataOutput output) throws IOException
	{
		output.writeInt(values.length);
		for (int value : values)
		{
			output.writeInt(value);
		}
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof IntArrayTag tag && Arrays.equals(tag.values, values);
	}

	@Override
	public int hashCode()
	{
		return Arrays.hashCode(values);
	}

	@Override
	public String toString()
	{
		StringBuilder text = new StringBuilder("[I;");
		for (int index = 0; index < values.length; index++)
		{
			text.append(index == 0 ? "" : ",").append(values[index]);
		}
		return text.append(']').toString();
	}
}
