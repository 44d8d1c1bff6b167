package com.mojang.brigadier.context;

import java.util.Map;

/** Stand-in for Brigadier's CommandContext: the source and the parsed arguments of one executed line. */
public final class CommandContext<S>
{
	private final S source;
	private final Map<String, Object> arguments;

	public CommandContext(S source, Map<String, Object> arguments)
	{
		this.source = source;
		this.arguments = arguments;
	}

	public S getSource()
	{
		return source;
	}

	public <V> V getArgument(String name, Class<V> type)
	{
		if (!arguments.containsKey(name))
		{
			throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
		}
		Object value = arguments.get(name);
		// Brigadier first maps a primitive class to its wrapper, so int.class finds a stored
		// Integer there. Here int.class never matches and always throws.
		if (!type.isInstance(value))
		{
			throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName() + ", not " + type);
		}
		return type.cast(value);
	}
}
