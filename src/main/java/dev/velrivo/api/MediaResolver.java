/*
 * supports filters URIs a resolver can handle; resolve turns a request into playable streams.
 */
package dev.velrivo.api;

import java.net.URI;

public interface MediaResolver
{
	boolean supports(URI uri);

	ResolvedMedia resolve(MediaRequest request) throws MediaException, InterruptedException;
}
