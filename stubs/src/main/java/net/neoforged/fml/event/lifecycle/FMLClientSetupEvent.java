/** Stand-in for the loader's FMLClientSetupEvent: client setup on the mod bus; enqueued work is kept for the host. */
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends Event implements IModBusEvent
{
	private final List<Runnable> work = new ArrayList<>();
	private final List<CompletableFuture<Void>> futures = new ArrayList<>();

	public synchronized CompletableFuture<Void> enqueueWork(Runnable task)
	{
		CompletableFuture<Void> future = new CompletableFuture<>();
		work.add(task);
		futures.add(future);
		return future;
	}

	/** Runs the enqueued work in order on the calling thread (the host's main thread) and completes its futures. */
	public synchronized void runEnqueuedWork()
	{
		for (int index = 0; index < work.size(); index++)
		{
			try
			{
				work.get(index).run();
				futures.get(index).complete(null);
			}
			catch (RuntimeException failure)
			{
				futures.get(index).completeExceptionally(failure);
			}
		}
		work.clear();
		futures.clear();
	}
}
