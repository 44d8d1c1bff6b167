package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Stand-in for the game's Registry: ids to entries, in registration order. */
public class Registry<T>
{
	private final ResourceKey<? extends Registry<T>> key;
	private final Map<ResourceLocation, T> entries = new LinkedHashMap<>();
	private final Map<T, ResourceLocation> ids = new LinkedHashMap<>();

	public Registry(ResourceKey<? extends Registry<T>> key)
	{
		this.key = key;
	}

	public ResourceKey<? extends Registry<T>> key()
	{
		return key;
	}

	public T register(ResourceLocation id, T entry)
	{
		if (entries.containsKey(id))
		{
			throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
		}
		entries.put(id, entry);
		ids.put(entry, id);
		return entry;
	}

	public T get(ResourceLocation id)
	{
		// A missing id gives null here for every registry, while the game's block and item
		// registries are defaulted and give air instead.
		return entries.get(id);
	}

	public ResourceLocation getKey(T entry)
	{
		return ids.get(entry);
	}

	public boolean containsKey(ResourceLocation id)
	{
		return entries.containsKey(id);
	}

	public Set<ResourceLocation> keySet()
	{
		return entries.keySet();
	}
}
