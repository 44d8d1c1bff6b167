/*
 * Every call builds a new registrar for that version.
 */
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Stand-in for the loader's RegisterPayloadHandlersEvent (mod bus): hands out a registrar per protocol version. */
public class RegisterPayloadHandlersEvent extends Event implements IModBusEvent
{
	public PayloadRegistrar registrar(String version)
	{
		return new PayloadRegistrar(version);
	}
}
