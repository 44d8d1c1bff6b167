/*
 * Runs enqueued tasks on the given executor through CompletableFuture.runAsync, so the future
 * completes once the task has run there.
 */
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.world.entity.player.Player;

/** Stand-in context for a payload received by the server: the sender, and enqueueWork on the given server-thread executor. */
public final class ServerPayloadContext implements IPayloadContext
{
	private final Player player;
	private final Executor serverThread;

	public ServerPayloadContext(Player player, Executor serverThread)
	{
		this.player = player;
		this.serverThread = serverThread;
	}

	@Override
	public CompletableFuture<Void> enqueueWork(Runnable task)
	{
		return CompletableFuture.runAsync(task, serverThread);
	}

	@Override
	public Player player()
	{
		return player;
	}
}
