package net.minecraft.network.codec;

/** Stand-in for the game's StreamEncoder: writes a value into a buffer. */
@FunctionalInterface
public interface StreamEncoder<O, T>
{
	void encode(O buffer, T value);
}
