package net.minecraft.resources;

/**
 * Stand-in for the game's ResourceKey: a location within a registry (for example a dimension).
 * create(registryKey, location) takes the registry's own key, as in the game.
 */
public final class ResourceKey<T>
{
	private static final ResourceLocation ROOT = ResourceLocation.fromNamespaceAndPath("minecraft", "root");

	private final ResourceLocation registry;
	private final ResourceLocation location;

	private ResourceKey(ResourceLocation registry, ResourceLocation location)
	{
		this.registry = registry;
		this.location = location;
	}

	public static <T> ResourceKey<T> create(ResourceKey<?> registryKey, ResourceLocation location)
	{
		// The game interns keys, so equal keys are one object; here each call makes a new one, and
		// only equals matches them.
		return new ResourceKey<>(registryKey.location, location);
	}

	/** The key of a registry itself; T is the registry type, e.g. Registry&lt;Block&gt;. */
	public static <T> ResourceKey<T> createRegistryKey(ResourceLocation location)
	{
		return new ResourceKey<>(ROOT, location);
	}

	public ResourceLocation location()
	{
		return location;
	}

	public ResourceLocation registry()
	{
		return registry;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof ResourceKey<?> key && key.registry.equals(registry) && key.location.equals(location);
	}

	@Override
	public int hashCode()
	{
		return 31 * registry.hashCode() + location.hashCode();
	}

	@Override
	public String toString()
	{
		return "ResourceKey[" + registry + " / " + location + "]";
	}
}
