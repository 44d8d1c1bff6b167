/** Stand-in for the loader's ClientTickEvent: posted on the game bus once a client tick. */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event
{
	/** Posted after the client tick. */
	public static class Post extends ClientTickEvent
	{
	}
}
