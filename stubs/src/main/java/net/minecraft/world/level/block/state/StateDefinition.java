package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.world.level.block.state.properties.Property;

/**
 * Stand-in for the game's StateDefinition: the properties an owner's states have. any() is the
 * state with every property at its first value.
 */
public class StateDefinition<O, S>
{
	private final List<Property<?>> properties;
	private final S any;

	private StateDefinition(O owner, List<Property<?>> properties, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory)
	{
		this.properties = List.copyOf(properties);
		Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
		for (Property<?> property : properties)
		{
			values.put(property, property.getPossibleValues().get(0));
		}
		this.any = factory.apply(owner, values);
	}

	public S any()
	{
		return any;
	}

	public Collection<Property<?>> getProperties()
	{
		return properties;
	}

	public Property<?> getProperty(String name)
	{
		return properties.stream().filter(property -> property.getName().equals(name)).findFirst().orElse(null);
	}

	public static class Builder<O, S>
	{
		private final O owner;
		private final List<Property<?>> properties = new ArrayList<>();

		public Builder(O owner)
		{
			this.owner = owner;
		}

		public Builder<O, S> add(Property<?>... added)
		{
			for (Property<?> property : added)
			{
				// Only a repeated name is rejected here; the game's builder also rejects badly
				// formed names and properties with fewer than two values.
				if (properties.stream().anyMatch(known -> known.getName().equals(property.getName())))
				{
					throw new IllegalArgumentException(owner + " has duplicate property: " + property.getName());
				}
				properties.add(property);
			}
			return this;
		}

		public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory)
		{
			return new StateDefinition<>(owner, properties, factory);
		}
	}
}
