/*
 * Wraps a non-null URI; of parses text with URI.create, which throws IllegalArgumentException when
 * the text is malformed.
 */
package dev.velrivo.api;

import java.net.URI;
import java.util.Objects;

public record MediaSource(URI uri)
{
	public MediaSource
	{
		Objects.requireNonNull(uri, "uri");
	}

	public static MediaSource of(final String value)
	{
		return new MediaSource(URI.create(value));
	}
}
