package dev.velrivo.api.client;

import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.Nullable;

/**
 * Public registry for client-side rendering hosts that need to share a media timeline.
 *
 * <p>Claimant resolution follows registration order: the first host that claims a display wins.</p>
 */
public final class MediaDisplayHosts
{
	/**
	 * Copy-on-write lets claimantOf iterate without locking while hosts register.
	 */
	private static final List<MediaDisplayHost> HOSTS = new CopyOnWriteArrayList<>();

	private MediaDisplayHosts() { }

	public static void register(final MediaDisplayHost host)
	{
		// Null is rejected; registering the same host twice adds it twice.
		HOSTS.add(Objects.requireNonNull(host, "host"));
	}

	/**
	 * Removes all registered hosts. This is intended only for test isolation.
	 */
	static void clearForTests()
	{
		HOSTS.clear();
	}

	@Nullable
	public static MediaDisplayHost claimantOf(final MediaDisplayBlockEntity display)
	{
		// First claimant in registration order wins; null means nobody claims the display.
		for (final var host : HOSTS)
			if (host.claims(display))
				return host;

		return null;
	}
}
