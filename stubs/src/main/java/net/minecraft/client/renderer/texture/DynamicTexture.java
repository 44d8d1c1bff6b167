/** Stand-in for the game's DynamicTexture: a texture holding its own RGBA image. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture
{
	private NativeImage pixels;

	public DynamicTexture(NativeImage pixels)
	{
		this.pixels = pixels;
	}

	public DynamicTexture(int width, int height, boolean useCalloc)
	{
		this(new NativeImage(width, height, useCalloc));
	}

	/** The pixels already are the texture here, so there is nothing to send. */
	public void upload()
	{
	}

	public NativeImage getPixels()
	{
		return pixels;
	}

	public void setPixels(NativeImage pixels)
	{
		// The old image is not closed here; the game's setPixels closes it.
		this.pixels = pixels;
	}

	@Override
	public NativeImage image()
	{
		return pixels;
	}
}
