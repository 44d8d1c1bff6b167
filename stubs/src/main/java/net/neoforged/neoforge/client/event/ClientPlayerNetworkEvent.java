/** Stand-in for the loader's ClientPlayerNetworkEvent: the client player's connection events. */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/**
 * LoggingOut carries no player, game mode or connection here, unlike the loader's event.
 */
public abstract class ClientPlayerNetworkEvent extends Event
{
	/** Posted when the client player leaves the world. */
	public static class LoggingOut extends ClientPlayerNetworkEvent
	{
	}
}
