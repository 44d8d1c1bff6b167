/** Stand-in for the game's RenderType: a named render state with the texture it draws, if any. */
package net.minecraft.client.renderer;

import net.minecraft.resources.ResourceLocation;

public class RenderType
{
	private static final RenderType SOLID = new RenderType("solid", null);

	private final String name;
	private final ResourceLocation texture;

	protected RenderType(String name, ResourceLocation texture)
	{
		this.name = name;
		this.texture = texture;
	}

	public static RenderType solid()
	{
		return SOLID;
	}

	public static RenderType entityTranslucent(ResourceLocation texture)
	{
		// Each call makes a new instance here; the game caches one per texture.
		return new RenderType("entity_translucent", texture);
	}

	/** The texture drawn with this type, or null; lets the host see what a renderer drew. */
	public ResourceLocation texture()
	{
		return texture;
	}

	@Override
	public String toString()
	{
		return texture == null ? name : name + "[" + texture + "]";
	}
}
