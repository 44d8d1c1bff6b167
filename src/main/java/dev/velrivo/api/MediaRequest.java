/*
 * Pairs a source with a height cap, a frame-rate cap and a timeout; the constructor rejects null
 * source or timeout, height below 144, fps below 1, and non-positive timeouts.
 */
package dev.velrivo.api;

import java.time.Duration;
import java.util.Objects;

public record MediaRequest(MediaSource source, int maximumHeight, int maximumFps, Duration timeout)
{
	public MediaRequest
	{
		Objects.requireNonNull(source, "source");
		Objects.requireNonNull(timeout, "timeout");

		if (maximumHeight < 144 || maximumFps < 1 || timeout.isNegative() || timeout.isZero())
			throw new IllegalArgumentException("Invalid media request limits");
	}

	public static MediaRequest automatic(final MediaSource source)
	{
		return new MediaRequest(source, 1080, 60, Duration.ofSeconds(30));
	}
}
