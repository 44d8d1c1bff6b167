package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** Stand-in for the game's string tag. */
public final class StringTag implements Tag
{
	private final String value;

	private StringTag(String value)
	{
		this.value = value;
	}

	public static StringTag valueOf(String value)
	{
		return new StringTag(value);
	}

	public String getAsString()
	{
		return value;
	}

	@Override
	public byte getId()
	{
		return TAG_STRING;
	}

	@Override
	public Tag copy()
	{
		return this;
	}

	@Override
	public void write(DataOutput output) throws IOException
	{
		output.writeUTF(value);
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof StringTag tag && tag.value.equals(value);
	}

	@Override
	public int hashCode()
	{
		return value.hashCode();
	}

	@Override
	public String toString()
	{
		// Always double-quotes; the game single-quotes text whose first quote mark is double.
		return '"' + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}
}
