/*
 * A bus event that carries only the player that was paused.
 */
package dev.velrivo.api.event;

import dev.velrivo.api.MediaPlayer;

public final class MediaPausedEvent extends MediaPlayerEvent
{
	public MediaPausedEvent(final MediaPlayer player)
	{
		super(player);
	}
}
