package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

/**
 * Stand-in for the game's FriendlyByteBuf: the game's encodings over a real netty ByteBuf, e.g.
 * new FriendlyByteBuf(Unpooled.buffer()). A block position is its asLong, an enum its ordinal as a
 * VarInt, a string its UTF-8 length as a VarInt then the bytes, NBT a type byte then the unnamed
 * tag (TAG_END alone for null). Bad data fails with IllegalArgumentException.
 */
public class FriendlyByteBuf
{
	/**
	 * Unlike the game's class, which is itself a ByteBuf that passes every call on to the wrapped
	 * buffer, this one is not a ByteBuf, so only the methods written here exist.
	 */
	private final ByteBuf source;

	public FriendlyByteBuf(ByteBuf source)
	{
		this.source = source;
	}

	public int readableBytes()
	{
		return source.readableBytes();
	}

	public FriendlyByteBuf writeBoolean(boolean value)
	{
		source.writeBoolean(value);
		return this;
	}

	public boolean readBoolean()
	{
		return source.readBoolean();
	}

	public FriendlyByteBuf writeVarInt(int value)
	{
		while ((value & ~0x7F) != 0)
		{
			source.writeByte(value & 0x7F | 0x80);
			value >>>= 7;
		}
		source.writeByte(value);
		return this;
	}

	public int readVarInt()
	{
		int value = 0;
		for (int shift = 0; shift < 35; shift += 7)
		{
			byte part = source.readByte();
			value |= (part & 0x7F) << shift;
			if ((part & 0x80) == 0)
			{
				return value;
			}
		}
		throw new IllegalArgumentException("VarInt too big");
	}

	public FriendlyByteBuf writeBlockPos(BlockPos position)
	{
		source.writeLong(position.asLong());
		return this;
	}

	public BlockPos readBlockPos()
	{
		return BlockPos.of(source.readLong());
	}

	public FriendlyByteBuf writeEnum(Enum<?> value)
	{
		return writeVarInt(value.ordinal());
	}

	public <T extends Enum<T>> T readEnum(Class<T> type)
	{
		return type.getEnumConstants()[readVarInt()];
	}

	/** Refuses text longer than maximumLength characters (or 3 bytes a character). */
	public FriendlyByteBuf writeUtf(String text, int maximumLength)
	{
		if (text.length() > maximumLength)
		{
			// The game signals bad strings with netty's EncoderException and DecoderException, so
			// code catching those types will not see this IllegalArgumentException.
			throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maximumLength + ")");
		}
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		if (bytes.length > maximumLength * 3)
		{
			throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maximumLength * 3 + ")");
		}
		writeVarInt(bytes.length);
		source.writeBytes(bytes);
		return this;
	}

	/** Fails on more than maximumLength characters, as the game does. */
	public String readUtf(int maximumLength)
	{
		int length = readVarInt();
		if (length > maximumLength * 3)
		{
			throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maximumLength * 3 + ")");
		}
		if (length < 0 || length > source.readableBytes())
		{
			throw new IllegalArgumentException("The received string length " + length + " does not fit the buffer");
		}
		String text = source.toString(source.readerIndex(), length, StandardCharsets.UTF_8);
		source.skipBytes(length);
		if (text.length() > maximumLength)
		{
			throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + text.length() + " > " + maximumLength + ")");
		}
		return text;
	}

	public FriendlyByteBuf writeNbt(Tag tag)
	{
		try
		{
			NbtIo.writeAnyTag(tag, new ByteBufOutputStream(source));
		}
		catch (IOException failure)
		{
			throw new IllegalArgumentException("Failed to write NBT", failure);
		}
		return this;
	}

	/** Null when TAG_END was written (a null tag). */
	public CompoundTag readNbt()
	{
		Tag tag;
		try
		{
			// The game reads NBT under a size quota of 2 MiB; this read has no limit.
			tag = NbtIo.readAnyTag(new ByteBufInputStream(source));
		}
		catch (IOException failure)
		{
			throw new IllegalArgumentException("Failed to read NBT", failure);
		}
		if (tag != null && !(tag instanceof CompoundTag))
		{
			throw new IllegalArgumentException("Not a compound tag: " + tag);
		}
		return (CompoundTag) tag;
	}
}
