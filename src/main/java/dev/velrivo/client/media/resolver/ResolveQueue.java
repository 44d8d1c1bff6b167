/*
 * Schedules resolver jobs on a fixed pool of daemon worker threads that share this object's
 * monitor. submit appends a task and wakes the workers. Each worker then drops stale tasks, waits
 * while the shared cooldown runs, takes the best task and runs it outside the lock. A failure that
 * the caller's predicate flags as rate limited trips the cooldown, and a success resets its trip
 * count. close cancels every pending future and interrupts the workers.
 */
package dev.velrivo.client.media.resolver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

/**
 * Owns the bounded resolver concurrency. Tasks run lowest priority value first,
 * then in submission order; no task starts while the cooldown is active.
 */
public final class ResolveQueue implements AutoCloseable {
	private final AntiBotCooldown cooldown;
	private final LongSupplier clock;
	private final List<Task<?>> pending = new ArrayList<>();
	private final List<Thread> threads = new ArrayList<>();
	private boolean closed;
	private long sequence;
	private int running;

	public ResolveQueue(int workers, AntiBotCooldown cooldown, LongSupplier clock) {
		this.cooldown = cooldown;
		this.clock = clock;
		for (int index = 0; index < workers; index++) {
			Thread thread = new Thread(this::work, "velrivo-resolver-" + index);
			thread.setDaemon(true);
			threads.add(thread);
			thread.start();
		}
	}

	public <T> CompletableFuture<T> submit(Callable<T> work, DoubleSupplier priority, BooleanSupplier stale,
			Predicate<Throwable> rateLimited, Runnable onStart) {
		Task<T> task = new Task<>(work, priority, stale, rateLimited, onStart);
		synchronized (this) {
			// After close, submit does not throw; it returns a future that is already cancelled.
			if (closed) {
				task.future.cancel(false);
				return task.future;
			}
			task.sequence = sequence++;
			pending.add(task);
			notifyAll();
		}
		return task.future;
	}

	public long cooldownRemainingNanos() {
		return cooldown.remainingNanos(clock.getAsLong());
	}

	public synchronized int queued() {
		return pending.size();
	}

	public synchronized int running() {
		return running;
	}

	@Override
	public synchronized void close() {
		closed = true;
		for (Task<?> task : pending) {
			task.future.cancel(false);
		}
		pending.clear();
		notifyAll();
		threads.forEach(Thread::interrupt);
	}

	private void work() {
		while (true) {
			Task<?> task;
			synchronized (this) {
				while (true) {
					if (closed) {
						return;
					}
					removeStale();
					// The cooldown is read again on each pass, so a trip caused by one worker's
					// failure holds back every worker until it expires.
					long remaining = cooldown.remainingNanos(clock.getAsLong());
					if (!pending.isEmpty() && remaining == 0L) {
						task = take();
						running++;
						break;
					}
					try {
						if (pending.isEmpty()) {
							wait();
						} else {
							// Nanoseconds are converted to milliseconds and clamped to 1..1000. A
							// long cooldown is therefore rechecked at least once a second, and a
							// sub-millisecond remainder (0 after division) still waits 1 ms rather
							// than calling wait(0), which would block until notified.
							wait(Math.max(1L, Math.min(remaining / 1_000_000L, 1_000L)));
						}
					} catch (InterruptedException interrupted) {
						if (closed) {
							return;
						}
					}
				}
			}
			try {
				// Task.run catches every Throwable itself; the finally makes sure the running
				// count drops and that waiting workers recheck.
				task.run(cooldown, clock);
			} finally {
				synchronized (this) {
					running--;
					notifyAll();
				}
			}
		}
	}

	private void removeStale() {
		// Staleness is checked only when a worker passes through this loop, so a stale task can
		// stay queued while every worker is busy or waiting.
		pending.removeIf(task -> {
			if (task.stale.getAsBoolean()) {
				task.future.cancel(false);
				return true;
			}
			return false;
		});
	}

	private Task<?> take() {
		Task<?> best = null;
		double bestPriority = Double.POSITIVE_INFINITY;
		for (Task<?> candidate : pending) {
			// Priority is read from the supplier when the task is taken, not when it is submitted,
			// so it can change while the task waits.
			double priority = candidate.priority.getAsDouble();
			if (best == null || priority < bestPriority
					|| priority == bestPriority && candidate.sequence < best.sequence) {
				best = candidate;
				bestPriority = priority;
			}
		}
		pending.remove(best);
		return best;
	}

	private static final class Task<T> {
		private final Callable<T> work;
		private final DoubleSupplier priority;
		private final BooleanSupplier stale;
		private final Predicate<Throwable> rateLimited;
		private final Runnable onStart;
		private final CompletableFuture<T> future = new CompletableFuture<>();
		private long sequence;

		private Task(Callable<T> work, DoubleSupplier priority, BooleanSupplier stale,
				Predicate<Throwable> rateLimited, Runnable onStart) {
			this.work = work;
			this.priority = priority;
			this.stale = stale;
			this.rateLimited = rateLimited;
			this.onStart = onStart;
		}

		private void run(AntiBotCooldown cooldown, LongSupplier clock) {
			// The caller may cancel the returned future after the task was taken; in that case
			// both onStart and the work are skipped.
			if (future.isDone()) {
				return;
			}
			onStart.run();
			try {
				T result = work.call();
				cooldown.succeeded();
				future.complete(result);
			} catch (Throwable failure) {
				if (rateLimited.test(failure)) {
					cooldown.trip(clock.getAsLong());
				}
				future.completeExceptionally(failure);
			}
		}
	}
}
