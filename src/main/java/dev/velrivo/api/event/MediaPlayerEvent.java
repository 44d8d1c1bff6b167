/*
 * The base for media player events on the NeoForge bus; the constructor rejects a null player, so
 * player() never returns null.
 */
package dev.velrivo.api.event;

import dev.velrivo.api.MediaPlayer;

import java.util.Objects;

import net.neoforged.bus.api.Event;

public abstract class MediaPlayerEvent extends Event
{
	private final MediaPlayer player;

	protected MediaPlayerEvent(final MediaPlayer player)
	{
		this.player = Objects.requireNonNull(player, "player");
	}

	public MediaPlayer player()
	{
		return player;
	}
}
