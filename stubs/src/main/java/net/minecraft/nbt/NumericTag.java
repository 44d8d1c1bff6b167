package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** Stand-in for the game's numeric tags (byte, int, long, float, double) in one class; the id says which. */
public final class NumericTag implements Tag
{
	private final byte id;
	private final Number value;

	private NumericTag(byte id, Number value)
	{
		this.id = id;
		this.value = value;
	}

	public static NumericTag ofByte(byte value)
	{
		return new NumericTag(TAG_BYTE, value);
	}

	public static NumericTag ofInt(int value)
	{
		return new NumericTag(TAG_INT, value);
	}

	public static NumericTag ofLong(long value)
	{
		return new NumericTag(TAG_LONG, value);
	}

	public static NumericTag ofFloat(float value)
	{
		return new NumericTag(TAG_FLOAT, value);
	}

	public static NumericTag ofDouble(double value)
	{
		return new NumericTag(TAG_DOUBLE, value);
	}

	public byte getAsByte()
	{
		return value.byteValue();
	}

	/**
	 * A negative fractional float or double truncates toward zero here, so -1.5 gives -1, while
	 * the game's float and double tags floor it to -2; getAsByte and getAsLong truncate the same
	 * way.
	 */
	public int getAsInt()
	{
		return value.intValue();
	}

	public long getAsLong()
	{
		return value.longValue();
	}

	public float getAsFloat()
	{
		return value.floatValue();
	}

	public double getAsDouble()
	{
		return value.doubleValue();
	}

	@Override
	public byte getId()
	{
		return id;
	}

	@Override
	public Tag copy()
	{
		return this;
	}

	@Override
	public void write(DataOutput output) throws IOException
	{
		switch (id)
		{
			case TAG_BYTE -> output.writeByte(value.byteValue());
			case TAG_INT -> output.writeInt(value.intValue());
			case TAG_LONG -> output.writeLong(value.longValue());
			case TAG_FLOAT -> output.writeFloat(value.floatValue());
			default -> output.writeDouble(value.doubleValue());
		}
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof NumericTag tag && tag.id == id && tag.value.equals(value);
	}

	@Override
	public int hashCode()
	{
		return 31 * id + value.hashCode();
	}

	@Override
	public String toString()
	{
		return switch (id)
		{
			case TAG_BYTE -> value + "b";
			case TAG_LONG -> value + "L";
			case TAG_FLOAT -> value + "f";
			case TAG_DOUBLE -> value + "d";
			default -> value.toString();
		};
	}
}
