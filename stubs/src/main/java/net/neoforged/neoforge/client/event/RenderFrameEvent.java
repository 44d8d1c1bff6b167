/** Stand-in for the loader's RenderFrameEvent: posted on the game bus around each rendered frame. */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class RenderFrameEvent extends Event
{
	/** Posted after the frame is rendered. */
	public static class Post extends RenderFrameEvent
	{
	}
}
