/*
 * Resolves a media request by trying resolvers in registration order; the first whose supports
 * check accepts the source URI does all the work, and a failure from it is not retried on later
 * resolvers.
 */
package dev.velrivo.client.media.resolver;

import dev.velrivo.api.MediaErrorCode;
import dev.velrivo.api.MediaException;
import dev.velrivo.api.MediaRequest;
import dev.velrivo.api.MediaResolver;
import dev.velrivo.api.ResolvedMedia;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Ordered registry; the first resolver that supports a source handles it. */
public final class MediaResolverRegistry {
	/**
	 * Copy-on-write, so register may run while a resolve loop is walking the list; each loop sees
	 * the snapshot taken when it began.
	 */
	private final List<MediaResolver> resolvers = new CopyOnWriteArrayList<>();

	public void register(MediaResolver resolver) {
		resolvers.add(resolver);
	}

	public ResolvedMedia resolve(MediaRequest request) throws MediaException, InterruptedException {
		for (MediaResolver resolver : resolvers) {
			if (resolver.supports(request.source().uri())) {
				return resolver.resolve(request);
			}
		}
		throw new MediaException(MediaErrorCode.UNSUPPORTED_URL, "No resolver supports this media source");
	}
}
