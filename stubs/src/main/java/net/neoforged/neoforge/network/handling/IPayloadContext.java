/*
 * Offers only enqueueWork and player of the loader's context.
 */
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

/** Stand-in for the loader's IPayloadContext: the sending player and a way onto the receiving side's main thread. */
public interface IPayloadContext
{
	CompletableFuture<Void> enqueueWork(Runnable task);

	Player player();
}
