package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** Stand-in for the game's RegistryFriendlyByteBuf: a FriendlyByteBuf (the stand-in has no registry data to carry). */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf
{
	/**
	 * The game's constructor also takes a RegistryAccess.
	 */
	public RegistryFriendlyByteBuf(ByteBuf source)
	{
		super(source);
	}
}
