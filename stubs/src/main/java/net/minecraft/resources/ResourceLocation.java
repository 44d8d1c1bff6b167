package net.minecraft.resources;

/** Stand-in for the game's ResourceLocation: a namespace:path id with the game's character rules. */
public final class ResourceLocation
{
	private final String namespace;
	private final String path;

	private ResourceLocation(String namespace, String path)
	{
		this.namespace = namespace;
		this.path = path;
	}

	/** Namespaces allow a-z 0-9 _ - . and paths also /; anything else is refused as in the game. */
	public static ResourceLocation fromNamespaceAndPath(String namespace, String path)
	{
		if (!valid(namespace, false) || !valid(path, true))
		{
			// The game throws its own ResourceLocationException here, so code catching that type
			// will not see this IllegalArgumentException.
			throw new IllegalArgumentException("Non [a-z0-9/._-] character in resource location: " + namespace + ":" + path);
		}
		return new ResourceLocation(namespace, path);
	}

	/** "path" alone means the minecraft namespace. */
	public static ResourceLocation parse(String location)
	{
		int colon = location.indexOf(':');
		return colon < 0
			? fromNamespaceAndPath("minecraft", location)
			: fromNamespaceAndPath(colon == 0 ? "minecraft" : location.substring(0, colon), location.substring(colon + 1));
	}

	private static boolean valid(String text, boolean slashAllowed)
	{
		for (int index = 0; index < text.length(); index++)
		{
			char character = text.charAt(index);
			boolean allowed = character >= 'a' && character <= 'z' || character >= '0' && character <= '9'
				|| character == '_' || character == '-' || character == '.' || slashAllowed && character == '/';
			if (!allowed)
			{
				return false;
			}
		}
		return true;
	}

	public String getNamespace()
	{
		return namespace;
	}

	public String getPath()
	{
		return path;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof ResourceLocation location && location.namespace.equals(namespace) && location.path.equals(path);
	}

	@Override
	public int hashCode()
	{
		return 31 * namespace.hashCode() + path.hashCode();
	}

	@Override
	public String toString()
	{
		return namespace + ":" + path;
	}
}
