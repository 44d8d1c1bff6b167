package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the game's NbtIo: the binary NBT format (type byte, name, payload). write/read handle
 * a named root compound (files); writeAnyTag/readAnyTag an unnamed tag (network).
 */
public final class NbtIo
{
	private NbtIo()
	{
	}

	public static void write(CompoundTag tag, DataOutput output) throws IOException
	{
		output.writeByte(Tag.TAG_COMPOUND);
		output.writeUTF("");
		tag.write(output);
	}

	public static CompoundTag read(DataInput input) throws IOException
	{
		byte type = input.readByte();
		if (type != Tag.TAG_COMPOUND)
		{
			throw new IOException("Root tag must be a named compound tag, found type " + type);
		}
		input.readUTF();
		return (CompoundTag) readPayload(type, input);
	}

	public static void write(CompoundTag tag, Path file) throws IOException
	{
		try (OutputStream stream = new BufferedOutputStream(Files.newOutputStream(file)))
		{
			write(tag, new DataOutputStream(stream));
		}
	}

	public static CompoundTag read(Path file) throws IOException
	{
		try (InputStream stream = new BufferedInputStream(Files.newInputStream(file)))
		{
			return read(new DataInputStream(stream));
		}
	}

	/** A null tag is written as TAG_END alone. */
	public static void writeAnyTag(Tag tag, DataOutput output) throws IOException
	{
		if (tag == null)
		{
			output.writeByte(Tag.TAG_END);
			return;
		}
		output.writeByte(tag.getId());
		tag.write(output);
	}

	/** Returns null for TAG_END. */
	public static Tag readAnyTag(DataInput input) throws IOException
	{
		byte type = input.readByte();
		return type == Tag.TAG_END ? null : readPayload(type, input);
	}

	private static Tag readPayload(byte type, DataInput input) throws IOException
	{
		switch (type)
		{
			case Tag.TAG_BYTE:
				return NumericTag.ofByte(input.readByte());
			case Tag.TAG_INT:
				return NumericTag.ofInt(input.readInt());
			case Tag.TAG_LONG:
				return NumericTag.ofLong(input.readLong());
			case Tag.TAG_FLOAT:
				return NumericTag.ofFloat(input.readFloat());
			case Tag.TAG_DOUBLE:
				return NumericTag.ofDouble(input.readDouble());
			case Tag.TAG_STRING:
				return StringTag.valueOf(input.readUTF());
			case Tag.TAG_INT_ARRAY:
			{
				int[] values = new int[input.readInt()];
				for (int index = 0; index < values.length; index++)
				{
					values[index] = input.readInt();
				}
				return new IntArrayTag(values);
			}
			case Tag.TAG_LIST:
			{
				byte elementType = input.readByte();
				int size = input.readInt();
				ListTag list = new ListTag();
				for (int index = 0; index < size; index++)
				{
					list.add(readPayload(elementType, input));
				}
				return list;
			}
			case Tag.TAG_COMPOUND:
			{
				CompoundTag compound = new CompoundTag();
				byte entryType;
				while ((entryType = input.readByte()) != Tag.TAG_END)
				{
					String key = input.readUTF();
					compound.put(key, readPayload(entryType, input));
				}
				return compound;
			}
			// Short, byte-array and long-array payloads end here with an IOException, while the
			// game's reader handles every tag type.
			default:
				throw new IOException("Unsupported NBT tag type " + type);
		}
	}
}
