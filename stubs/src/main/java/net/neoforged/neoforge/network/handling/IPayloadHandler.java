/*
 * Called with each decoded payload and its context.
 */
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Stand-in for the loader's IPayloadHandler: what runs when a payload arrives. */
@FunctionalInterface
public interface IPayloadHandler<T extends CustomPacketPayload>
{
	void handle(T payload, IPayloadContext context);
}
