/*
 * Puts each entry straight into the registry in the event and binds its holder as it goes.
 */
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

/**
 * Stand-in for the loader's DeferredRegister: collects entries of one registry and, when that
 * registry's RegisterEvent comes on the mod bus, creates them in order and binds their holders.
 */
public class DeferredRegister<T>
{
	private final ResourceKey<? extends Registry<T>> registryKey;
	private final String namespace;
	private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
	private boolean registered;

	protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace)
	{
		this.registryKey = registryKey;
		this.namespace = namespace;
	}

	public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> registryKey, String namespace)
	{
		return new DeferredRegister<>(registryKey, namespace);
	}

	public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> supplier)
	{
		if (registered)
		{
			throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
		}
		DeferredHolder<T, I> holder = DeferredHolder.create(registryKey, ResourceLocation.fromNamespaceAndPath(namespace, name));
		if (entries.keySet().stream().anyMatch(known -> known.getId().equals(holder.getId())))
		{
			throw new IllegalArgumentException("Duplicate registration " + name);
		}
		entries.put(holder, supplier);
		return holder;
	}

	/**
	 * There is no guard against a second call here, while the loader's DeferredRegister throws
	 * when registered to a second bus.
	 */
	public void register(IEventBus bus)
	{
		bus.addListener(RegisterEvent.class, this::addEntries);
	}

	@SuppressWarnings("unchecked")
	private void addEntries(RegisterEvent event)
	{
		if (!event.getRegistryKey().equals(registryKey))
		{
			return;
		}
		registered = true;
		Registry<T> registry = (Registry<T>) event.getRegistry();
		for (Map.Entry<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entry : entries.entrySet())
		{
			T value = registry.register(entry.getKey().getId(), entry.getValue().get());
			((DeferredHolder<T, T>) entry.getKey()).bind(value);
		}
	}

	/**
	 * Returns the live key set, where the loader's returns an unmodifiable view.
	 */
	public Set<DeferredHolder<T, ? extends T>> getEntries()
	{
		return entries.keySet();
	}

	public String getNamespace()
	{
		return namespace;
	}

	public ResourceKey<? extends Registry<T>> getRegistryKey()
	{
		return registryKey;
	}
}
