/** Example for other mods (not a stand-in): listens to VelriVo's Media*Event classes on the game bus and prints each. */
package example;

import dev.velrivo.api.event.MediaEndedEvent;
import dev.velrivo.api.event.MediaErrorEvent;
import dev.velrivo.api.event.MediaLoadedEvent;
import dev.velrivo.api.event.MediaPausedEvent;
import dev.velrivo.api.event.MediaPlayerEvent;
import dev.velrivo.api.event.MediaSessionCreatedEvent;
import dev.velrivo.api.event.MediaStartedEvent;
import dev.velrivo.api.event.MediaStoppedEvent;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;

public final class MediaEventsExample
{
	private MediaEventsExample()
	{
	}

	/** Registers the static listeners below on NeoForge.EVENT_BUS. */
	public static void register()
	{
		NeoForge.EVENT_BUS.register(MediaEventsExample.class);
	}

	@SubscribeEvent
	public static void onSessionCreated(MediaSessionCreatedEvent event)
	{
		print("session created", event);
	}

	@SubscribeEvent
	public static void onLoaded(MediaLoadedEvent event)
	{
		print("loaded \"" + event.metadata().title() + "\" " + event.metadata().width() + "x" + event.metadata().height()
			+ ", " + event.metadata().duration().toMillis() + " ms", event);
	}

	@SubscribeEvent
	public static void onStarted(MediaStartedEvent event)
	{
		print("started", event);
	}

	@SubscribeEvent
	public static void onPaused(MediaPausedEvent event)
	{
		print("paused", event);
	}

	@SubscribeEvent
	public static void onStopped(MediaStoppedEvent event)
	{
		print("stopped", event);
	}

	@SubscribeEvent
	public static void onEnded(MediaEndedEvent event)
	{
		print("ended", event);
	}

	@SubscribeEvent
	public static void onError(MediaErrorEvent event)
	{
		print("error " + event.error().code() + ": " + event.error().getMessage(), event);
	}

	private static void print(String what, MediaPlayerEvent event)
	{
		System.out.println("[media event] " + what + " (player " + event.player().id() + " at "
			+ event.player().position().toMillis() + " ms)");
	}
}
