/*
 * Delivers payloads in-process, with no connection; the version stored with each registration is
 * never compared with anything.
 */
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.handling.ServerPayloadContext;

/**
 * Stand-in for the loader's payload table: what PayloadRegistrar.playToServer recorded, by type (a later registration replaces one of the same type).
 * The launcher looks a payload up with find(type), or lets receiveOnServer do the whole crossing:
 * encode with the payload's codec, decode a fresh copy, and call its handler for the sender.
 */
public final class NetworkRegistry
{
	private static final Map<CustomPacketPayload.Type<?>, ServerboundPayload<?>> SERVERBOUND = new ConcurrentHashMap<>();

	private NetworkRegistry()
	{
	}

	static void register(ServerboundPayload<?> payload)
	{
		SERVERBOUND.put(payload.type(), payload);
	}

	/** The registration for a type, or null when none was made. */
	@SuppressWarnings("unchecked")
	public static <T extends CustomPacketPayload> ServerboundPayload<T> find(CustomPacketPayload.Type<T> type)
	{
		return (ServerboundPayload<T>) SERVERBOUND.get(type);
	}

	/** Sends the payload through its codec and hands the decoded copy to its handler; enqueued work runs on serverThread. */
	@SuppressWarnings("unchecked")
	public static <T extends CustomPacketPayload> void receiveOnServer(T payload, ServerPlayer sender, Executor serverThread)
	{
		ServerboundPayload<T> registration = find((CustomPacketPayload.Type<T>) payload.type());
		if (registration == null)
		{
			throw new IllegalStateException("No server-bound payload registered as " + payload.type().id());
		}
		RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
		registration.codec().encode(buffer, payload);
		T received = registration.codec().decode(buffer);
		// The handler itself runs on the calling thread; only work passed to enqueueWork moves to
		// serverThread.
		registration.handler().handle(received, new ServerPayloadContext(sender, serverThread));
	}

	public record ServerboundPayload<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
		StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version)
	{
	}
}
