package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

/** Stand-in for the game's CustomPacketPayload: a mod packet, named by its Type. */
public interface CustomPacketPayload
{
	Type<? extends CustomPacketPayload> type();

	record Type<T extends CustomPacketPayload>(ResourceLocation id)
	{
	}
}
