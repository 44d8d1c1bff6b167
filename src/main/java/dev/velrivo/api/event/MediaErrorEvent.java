/*
 * A bus event that pairs a player with its MediaException, whose code lets listeners classify the
 * failure.
 */
package dev.velrivo.api.event;

import dev.velrivo.api.MediaException;
import dev.velrivo.api.MediaPlayer;

public final class MediaErrorEvent extends MediaPlayerEvent
{
	private final MediaException error;

	public MediaErrorEvent(final MediaPlayer player, final MediaException error)
	{
		super(player);
		this.error = error;
	}

	public MediaException error()
	{
		return error;
	}
}
