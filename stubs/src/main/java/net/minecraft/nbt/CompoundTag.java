package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the game's compound tag: named tags of any type. A missing key or a key of another
 * type reads as the game's default (0, "", false, an empty compound or list).
 */
public final class CompoundTag implements Tag
{
	private final Map<String, Tag> tags = new HashMap<>();

	public Tag put(String key, Tag tag)
	{
		if (tag == null)
		{
			throw new IllegalArgumentException("Invalid null NBT value with key " + key);
		}
		return tags.put(key, tag);
	}

	public Tag get(String key)
	{
		return tags.get(key);
	}

	public Set<String> getAllKeys()
	{
		return tags.keySet();
	}

	public void remove(String key)
	{
		tags.remove(key);
	}

	public boolean contains(String key)
	{
		return tags.containsKey(key);
	}

	/** Type TAG_ANY_NUMERIC (99) matches byte, short, int, long, float and double. */
	public boolean contains(String key, int type)
	{
		int id = getTagType(key);
		if (id == type)
		{
			return true;
		}
		return type == TAG_ANY_NUMERIC && id >= TAG_BYTE && id <= TAG_DOUBLE;
	}

	/** The type id stored under key, or TAG_END when there is none. */
	public byte getTagType(String key)
	{
		Tag tag = tags.get(key);
		return tag == null ? TAG_END : tag.getId();
	}

	public void putByte(String key, byte value)
	{
		tags.put(key, NumericTag.ofByte(value));
	}

	public void putBoolean(String key, boolean value)
	{
		putByte(key, (byte) (value ? 1 : 0));
	}

	public void putInt(String key, int value)
	{
		tags.put(key, NumericTag.ofInt(value));
	}

	public void putLong(String key, long value)
	{
		tags.put(key, NumericTag.ofLong(value));
	}

	public void putFloat(String key, float value)
	{
		tags.put(key, NumericTag.ofFloat(value));
	}

	public void putDouble(String key, double value)
	{
		tags.put(key, NumericTag.ofDouble(value));
	}

	public void putString(String key, String value)
	{
		tags.put(key, StringTag.valueOf(value));
	}

	/** Stored as an int array of four, as the game does. */
	public void putUUID(String key, UUID value)
	{
		long most = value.getMostSignificantBits();
		long least = value.getLeastSignificantBits();
		tags.put(key, new IntArrayTag(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
	}

	public boolean hasUUID(String key)
	{
		return tags.get(key) instanceof IntArrayTag tag && tag.getAsIntArray().length == 4;
	}

	public UUID getUUID(String key)
	{
		if (!hasUUID(key))
		{
			throw new IllegalArgumentException("Expected UUID-Array to be of length 4 under " + key);
		}
		int[] values = ((IntArrayTag) tags.get(key)).getAsIntArray();
		return new UUID((long) values[0] << 32 | values[1] & 0xFFFFFFFFL, (long) values[2] << 32 | values[3] & 0xFFFFFFFFL);
	}

	public byte getByte(String key)
	{
		return tags.get(key) instanceof NumericTag tag ? tag.getAsByte() : 0;
	}

	public boolean getBoolean(String key)
	{
		return getByte(key) != 0;
	}

	public int getInt(String key)
	{
		return tags.get(key) instanceof NumericTag tag ? tag.getAsInt() : 0;
	}

	public long getLong(String key)
	{
		return tags.get(key) instanceof NumericTag tag ? tag.getAsLong() : 0L;
	}

	public float getFloat(String key)
	{
		return tags.get(key) instanceof NumericTag tag ? tag.getAsFloat() : 0.0F;
	}

	public double getDouble(String key)
	{
		return tags.get(key) instanceof NumericTag tag ? tag.getAsDouble() : 0.0D;
	}

	public String getString(String key)
	{
		return tags.get(key) instanceof StringTag tag ? tag.getAsString() : "";
	}

	/** The stored compound, or a new empty one that is not stored. */
	public CompoundTag getCompound(String key)
	{
		return tags.get(key) instanceof CompoundTag tag ? tag : new CompoundTag();
	}

	/** The stored list when its elements are of the given type (or it is empty), else a new empty list. */
	public ListTag getList(String key, int type)
	{
		if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == type))
		{
			return list;
		}
		return new ListTag();
	}

	@Override
	public byte getId()
	{
		return TAG_COMPOUND;
	}

	@Override
	public CompoundTag copy()
	{
		CompoundTag copy = new CompoundTag();
		tags.forEach((key, tag) -> copy.tags.put(key, tag.copy()));
		return copy;
	}

	@Override
	public void write(DataOutput output) throws IOException
	{
		for (Map.Entry<String, Tag> entry : tags.entrySet())
		{
			output.writeByte(entry.getValue().getId());
			output.writeUTF(entry.getKey());
			entry.getValue().write(output);
		}
		output.writeByte(TAG_END);
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof CompoundTag tag && tag.tags.equals(tags);
	}

	@Override
	public int hashCode()
	{
		return tags.hashCode();
	}

	@Override
	public String toString()
	{
		StringBuilder text = new StringBuilder("{");
		tags.keySet().stream().sorted().forEach(key -> text.append(text.length() == 1 ? "" : ",").append(key).append(':').append(tags.get(key)));
		return text.append('}').toString();
	}
}
