/** Stand-in for the loader's ClientChatReceivedEvent: a chat line that reached the client. */
package net.neoforged.neoforge.client.event;

import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.Event;

public class ClientChatReceivedEvent extends Event
{
	/**
	 * Fixed here; NeoForge's event lets subscribers replace or cancel it.
	 */
	private final Component message;

	public ClientChatReceivedEvent(Component message)
	{
		this.message = message;
	}

	public Component getMessage()
	{
		return message;
	}
}
