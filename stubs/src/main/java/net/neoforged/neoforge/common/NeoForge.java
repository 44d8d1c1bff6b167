/*
 * Holds the game bus, whose class checker rejects mod-bus event types as the loader's does.
 */
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.event.IModBusEvent;

/** Stand-in for the loader's NeoForge class: holds the game bus, which refuses mod-bus events. */
public final class NeoForge
{
	public static final IEventBus EVENT_BUS = BusBuilder.builder()
		.classChecker(type ->
		{
			if (IModBusEvent.class.isAssignableFrom(type))
			{
				throw new IllegalArgumentException(type + " belongs on a mod bus, not the game bus");
			}
		})
		.build();

	private NeoForge()
	{
	}
}
