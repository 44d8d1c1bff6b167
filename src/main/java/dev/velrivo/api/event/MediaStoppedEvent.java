/*
 * A bus event that carries only the player that was stopped.
 */
package dev.velrivo.api.event;

import dev.velrivo.api.MediaPlayer;

public final class MediaStoppedEvent extends MediaPlayerEvent
{
	public MediaStoppedEvent(final MediaPlayer player)
	{
		super(player);
	}
}
