package dev.velrivo.client.media.resolver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.jupiter.api.Test;

class ResolverQueueTest
{
	private static final long SECOND = 1_000_000_000L;

	@Test
	void cooldownDoublesPerConsecutiveTripUpToTheCap()
	{
		var cooldown = new AntiBotCooldown(SECOND, 8 * SECOND);
		assertEquals(SECOND, cooldown.trip(0));
		// A trip inside the running window only reports what is left.
		assertEquals(SECOND / 2, cooldown.trip(SECOND / 2));
		assertEquals(SECOND / 2, cooldown.remainingNanos(SECOND / 2));
		assertEquals(2 * SECOND, cooldown.trip(SECOND));
		assertEquals(4 * SECOND, cooldown.trip(3 * SECOND));
		assertEquals(8 * SECOND, cooldown.trip(7 * SECOND));
		assertEquals(8 * SECOND, cooldown.trip(15 * SECOND));
		// Success resets the streak but not the window already running.
		cooldown.succeeded();
		assertEquals(8 * SECOND, cooldown.remainingNanos(15 * SECOND));
		assertEquals(0L, cooldown.remainingNanos(23 * SECOND));
		assertEquals(SECOND, cooldown.trip(23 * SECOND));
	}

	@Test
	void tasksRunByPriorityThenSubmissionAndStaleOnesAreCancelled() throws Exception
	{
		var order = Collections.synchronizedList(new ArrayList<String>());
		var gate = new CountDownLatch(1);
		var started = new CountDownLatch(1);
		try (var queue = new ResolveQueue(1, new AntiBotCooldown(SECOND, SECOND), () -> 0L))
		{
			queue.submit(() -> gate.await(5, TimeUnit.SECONDS), () -> 0, () -> false, failure -> false, started::countDown);
			assertTrue(started.await(5, TimeUnit.SECONDS));
			var futures = List.of(record(queue, order, "far", 5, false), record(queue, order, "near", 1, false),
				record(queue, order, "middle", 3, false), record(queue, order, "near-later", 1, false));
			var stale = record(queue, order, "stale", 0, true);
			gate.countDown();
			for (var future : futures)
				future.get(5, TimeUnit.SECONDS);
			assertTrue(stale.isCancelled());
			assertEquals(List.of("near", "near-later", "middle", "far"), order);
		}
	}

	private static CompletableFuture<Boolean> record(ResolveQueue queue, List<String> order, String name, double priority,
		boolean stale)
	{
		return queue.submit(() -> order.add(name), () -> priority, () -> stale, failure -> false, () -> {});
	}

	@Test
	void rateLimitedFailureHoldsLaterTasksUntilTheCooldownEnds() throws Exception
	{
		var clock = new AtomicLong();
		try (var queue = new ResolveQueue(1, new AntiBotCooldown(5_000_000L, 10_000_000L), clock::get))
		{
			var limited = queue.submit(() -> { throw new IOException("HTTP Error 429"); }, () -> 0, () -> false,
				failure -> failure instanceof IOException, () -> {});
			assertThrows(ExecutionException.class, () -> limited.get(5, TimeUnit.SECONDS));
			assertEquals(5_000_000L, queue.cooldownRemainingNanos());
			var next = queue.submit(() -> "ok", () -> 0, () -> false, failure -> false, () -> {});
			Thread.sleep(50);
			assertFalse(next.isDone());
			clock.set(5_000_000L);
			assertEquals("ok", next.get(5, TimeUnit.SECONDS));
		}
	}
}
