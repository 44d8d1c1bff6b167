package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

/**
 * Stand-in for the game's MinecraftServer: one level, the player list and a queue of work that the
 * server thread runs between ticks (execute always queues, so queued work runs after the caller).
 */
public class MinecraftServer
{
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private final PlayerList playerList = new PlayerList();
	private final ServerLevel overworld = new ServerLevel(this);
	private volatile Thread serverThread;

	public ServerLevel overworld()
	{
		return overworld;
	}

	public PlayerList getPlayerList()
	{
		return playerList;
	}

	public void execute(Runnable task)
	{
		// In the game, a call made on the server thread of a running server runs the task at once
		// instead of queuing it.
		tasks.add(task);
	}

	public <T> CompletableFuture<T> submit(Supplier<T> task)
	{
		CompletableFuture<T> future = new CompletableFuture<>();
		execute(() ->
		{
			try
			{
				future.complete(task.get());
			}
			catch (RuntimeException failure)
			{
				future.completeExceptionally(failure);
			}
		});
		return future;
	}

	public CompletableFuture<Void> submit(Runnable task)
	{
		return submit(() ->
		{
			task.run();
			return null;
		});
	}

	/** Runs the work queued so far; work queued while running waits for the next call. */
	public void runQueuedTasks()
	{
		for (int count = tasks.size(); count > 0; count--)
		{
			Runnable task = tasks.poll();
			if (task == null)
			{
				return;
			}
			task.run();
		}
	}

	public void setServerThread(Thread serverThread)
	{
		this.serverThread = serverThread;
	}

	public boolean isSameThread()
	{
		return Thread.currentThread() == serverThread;
	}
}
