/**
 * Stand-in for the game's TextureManager: textures by location; an unknown location is read from
 * the classpath assets as PNG, or gets the missing texture.
 */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;

public class TextureManager
{
	private final Map<ResourceLocation, AbstractTexture> byPath = new ConcurrentHashMap<>();
	private DynamicTexture missing;

	public void register(ResourceLocation location, AbstractTexture texture)
	{
		AbstractTexture previous = byPath.put(location, texture);
		if (previous != null && previous != texture)
		{
			previous.close();
		}
		// Only an HttpTexture is loaded here; the game loads every texture it registers.
		if (texture instanceof HttpTexture http)
		{
			http.load();
		}
	}

	public void release(ResourceLocation location)
	{
		AbstractTexture texture = byPath.remove(location);
		if (texture != null)
		{
			texture.close();
		}
	}

	public AbstractTexture getTexture(ResourceLocation location)
	{
		AbstractTexture texture = byPath.get(location);
		if (texture != null)
		{
			return texture;
		}
		String resource = "assets/" + location.getNamespace() + "/" + location.getPath();
		try (InputStream input = TextureManager.class.getClassLoader().getResourceAsStream(resource))
		{
			if (input != null)
			{
				texture = new DynamicTexture(NativeImage.read(input));
				register(location, texture);
				return texture;
			}
		}
		catch (IOException unreadable)
		{
			// Falls through to the missing texture, as the game does.
		}
		// The location stays unregistered, so each later call searches the classpath again, unlike
		// the game.
		return missingTexture();
	}

	private synchronized DynamicTexture missingTexture()
	{
		if (missing == null)
		{
			NativeImage image = new NativeImage(16, 16, false);
			image.fillRect(0, 0, 16, 16, 0xff000000);
			image.fillRect(0, 0, 8, 8, 0xfff800f8);
			image.fillRect(8, 8, 8, 8, 0xfff800f8);
			missing = new DynamicTexture(image);
		}
		return missing;
	}
}
