package dev.velrivo.client.media.resolver;

/** Exponential cooldown that doubles per consecutive trip up to a maximum. */
public final class AntiBotCooldown {
	private final long initialNanos;
	private final long maxNanos;
	private int consecutive;
	private long until;
	private boolean active;

	public AntiBotCooldown(long initialNanos, long maxNanos) {
		if (initialNanos <= 0 || maxNanos < initialNanos) {
			throw new IllegalArgumentException("Invalid cooldown bounds");
		}
		this.initialNanos = initialNanos;
		this.maxNanos = maxNanos;
	}

	/** Start the cooldown unless one is still running, and return the remaining window. */
	public synchronized long trip(long now) {
		// Comparing by subtraction keeps this right even if the clock value wraps. A trip while a
		// window is still running only returns the time left and does not lengthen the streak.
		if (active && now - until < 0) {
			return until - now;
		}
		consecutive++;
		long window = initialNanos;
		// The window doubles once per earlier consecutive trip and stops at the cap, so it never
		// overflows. With 1 s initial and 8 s max, trips give 1, 2, 4, 8, 8 s.
		for (int i = 1; i < consecutive && window < maxNanos; i++) {
			window = Math.min(maxNanos, window * 2);
		}
		until = now + window;
		active = true;
		return window;
	}

	public synchronized long remainingNanos(long now) {
		return active && now - until < 0 ? until - now : 0L;
	}

	public synchronized void succeeded() {
		// This resets only the streak. A window already running still has to expire.
		consecutive = 0;
	}
}
