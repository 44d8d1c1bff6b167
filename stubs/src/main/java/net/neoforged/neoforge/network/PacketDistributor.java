/*
 * Uses whatever sender was last set, instead of writing to the client connection as the loader's
 * method does.
 */
package net.neoforged.neoforge.network;

import java.util.function.Consumer;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Stand-in for the loader's PacketDistributor (client to server only). sendToServer hands the
 * payload to the sender the launcher sets with setServerSender (for example one that calls
 * NetworkRegistry.receiveOnServer for the local player); before that there is no connection and it throws.
 */
public final class PacketDistributor
{
	private static volatile Consumer<CustomPacketPayload> serverSender;

	private PacketDistributor()
	{
	}

	public static void setServerSender(Consumer<CustomPacketPayload> sender)
	{
		serverSender = sender;
	}

	public static void sendToServer(CustomPacketPayload payload)
	{
		Consumer<CustomPacketPayload> sender = serverSender;
		if (sender == null)
		{
			throw new IllegalStateException("Cannot send " + payload.type().id() + ": not connected to a server");
		}
		sender.accept(payload);
	}
}
