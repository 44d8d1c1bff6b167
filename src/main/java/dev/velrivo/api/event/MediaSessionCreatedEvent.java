/*
 * A bus event that carries only the player of a newly created session.
 */
package dev.velrivo.api.event;

import dev.velrivo.api.MediaPlayer;

public final class MediaSessionCreatedEvent extends MediaPlayerEvent
{
	public MediaSessionCreatedEvent(final MediaPlayer player)
	{
		super(player);
	}
}
