/*
 * An immutable description of a media item; UNKNOWN holds empty strings, zero sizes and rate, no
 * thumbnail, and not live.
 */
package dev.velrivo.api;

import java.net.URI;
import java.time.Duration;

public record MediaMetadata(String title, Duration duration, int width, int height, double framesPerSecond, String videoCodec, String audioCodec, URI thumbnail,
		boolean live)
{
	public static final MediaMetadata UNKNOWN = new MediaMetadata("", Duration.ZERO, 0, 0, 0.0, "", "", null, false);
}
