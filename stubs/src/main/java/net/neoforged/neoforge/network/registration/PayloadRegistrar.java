/*
 * Writes registrations at once into NetworkRegistry's shared static table instead of tying them to
 * one event.
 */
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Stand-in for the loader's PayloadRegistrar: records each payload in NetworkRegistry under one protocol version. */
public class PayloadRegistrar
{
	private final String version;

	public PayloadRegistrar(String version)
	{
		this.version = version;
	}

	public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
		StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler)
	{
		NetworkRegistry.register(new NetworkRegistry.ServerboundPayload<>(type, codec, handler, version));
		return this;
	}
}
