/*
 * A bus event that carries only the player whose media ended.
 */
package dev.velrivo.api.event;

import dev.velrivo.api.MediaPlayer;

public final class MediaEndedEvent extends MediaPlayerEvent
{
	public MediaEndedEvent(final MediaPlayer player)
	{
		super(player);
	}
}
