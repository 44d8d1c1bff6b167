package net.minecraft.network.codec;

/** Stand-in for the game's StreamDecoder: reads a value from a buffer. */
@FunctionalInterface
public interface StreamDecoder<I, T>
{
	T decode(I buffer);
}
