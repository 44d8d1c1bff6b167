/*
 * A bus event that carries only the player that started playing.
 */
package dev.velrivo.api.event;

import dev.velrivo.api.MediaPlayer;

public final class MediaStartedEvent extends MediaPlayerEvent
{
	public MediaStartedEvent(final MediaPlayer player)
	{
		super(player);
	}
}
