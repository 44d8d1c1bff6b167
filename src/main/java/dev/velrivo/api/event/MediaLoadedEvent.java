/*
 * A bus event that pairs a player with the metadata of its loaded media; only the player is
 * null-checked.
 */
package dev.velrivo.api.event;

import dev.velrivo.api.MediaMetadata;
import dev.velrivo.api.MediaPlayer;

public final class MediaLoadedEvent extends MediaPlayerEvent
{
	private final MediaMetadata metadata;

	public MediaLoadedEvent(final MediaPlayer player, final MediaMetadata metadata)
	{
		super(player);
		this.metadata = metadata;
	}

	public MediaMetadata metadata()
	{
		return metadata;
	}
}
