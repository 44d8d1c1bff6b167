package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/** Stand-in for the game's block state Property: a name and its possible values. */
public abstract class Property<T extends Comparable<T>>
{
	private final String name;
	private final Class<T> valueClass;
	private final List<T> values;

	protected Property(String name, Class<T> valueClass, List<T> values)
	{
		this.name = name;
		this.valueClass = valueClass;
		this.values = List.copyOf(values);
	}

	public String getName()
	{
		return name;
	}

	public Class<T> getValueClass()
	{
		return valueClass;
	}

	public List<T> getPossibleValues()
	{
		return values;
	}

	public abstract String getName(T value);

	public Optional<T> getValue(String text)
	{
		return values.stream().filter(value -> getName(value).equals(text)).findFirst();
	}

	@Override
	public String toString()
	{
		// Only the name; the game's property text also lists its value class and possible values.
		return name;
	}
}
