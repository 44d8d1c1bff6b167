/*
 * The result of resolving a source: a required video URI, an optional audio URI, metadata, a
 * format label and HTTP headers.
 */
package dev.velrivo.api;

import java.net.URI;
import java.util.Map;
import java.util.Objects;

public record ResolvedMedia(MediaSource source, URI videoStream, URI audioStream, MediaMetadata metadata, String formatDescription, Map<String, String> httpHeaders)
{
	public ResolvedMedia
	{
		Objects.requireNonNull(source, "source");
		Objects.requireNonNull(videoStream, "videoStream");
		Objects.requireNonNull(metadata, "metadata");

		// Null format text and headers become empty; the headers are copied into an immutable map,
		// so later changes to the caller's map do not show here.
		formatDescription = formatDescription == null ? "" : formatDescription;
		httpHeaders = httpHeaders == null ? Map.of() : Map.copyOf(httpHeaders);
	}

	public boolean hasSeparateAudio()
	{
		// Audio is separate only when it is present and differs from the video URI; equal URIs
		// count as one stream.
		return audioStream != null && !audioStream.equals(videoStream);
	}
}
