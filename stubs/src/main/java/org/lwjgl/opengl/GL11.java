/**
 * Stand-in for LWJGL's GL11 (no GL here): texture uploads and readbacks go to the pixels of the
 * texture bound through GlStateManager.
 */
package org.lwjgl.opengl;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import net.minecraft.client.renderer.texture.AbstractTexture;

public class GL11
{
	public static final int GL_TEXTURE_2D = 0x0DE1;
	public static final int GL_TEXTURE_WIDTH = 0x1000;
	public static final int GL_TEXTURE_HEIGHT = 0x1001;
	public static final int GL_TEXTURE_WRAP_S = 0x2802;
	public static final int GL_TEXTURE_WRAP_T = 0x2803;
	public static final int GL_RGBA = 0x1908;
	public static final int GL_UNSIGNED_BYTE = 0x1401;
	public static final int GL_UNPACK_ROW_LENGTH = 0x0CF2;
	public static final int GL_UNPACK_SKIP_ROWS = 0x0CF3;
	public static final int GL_UNPACK_SKIP_PIXELS = 0x0CF4;
	public static final int GL_UNPACK_ALIGNMENT = 0x0CF5;
	public static final int GL_PACK_ALIGNMENT = 0x0D05;

	protected GL11()
	{
	}

	/** Copies tightly packed RGBA bytes into the bound texture's pixels at (x, y). */
	public static void glTexSubImage2D(int target, int level, int x, int y, int width, int height, int format, int type,
			ByteBuffer pixels)
	{
		NativeImage image = boundImage();
		if (image == null)
		{
			return;
		}
		// Ignores target, level, format, type and the GL_UNPACK_* settings, so each row is read as
		// exactly width packed pixels.
		IntBuffer source = pixels.duplicate().order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
		for (int row = 0; row < height; row++)
		{
			source.get(row * width, image.pixels(), (y + row) * image.getWidth() + x, width);
		}
	}

	public static int glGetTexLevelParameteri(int target, int level, int name)
	{
		NativeImage image = boundImage();
		if (image == null)
		{
			return 0;
		}
		// Answers only width and height, giving 0 for any other name, and ignores target and
		// level.
		return name == GL_TEXTURE_WIDTH ? image.getWidth() : name == GL_TEXTURE_HEIGHT ? image.getHeight() : 0;
	}

	/** Writes the bound texture's pixels as RGBA bytes into the buffer from its position. */
	public static void glGetTexImage(int target, int level, int format, int type, ByteBuffer pixels)
	{
		NativeImage image = boundImage();
		if (image != null)
		{
			pixels.duplicate().order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().put(image.pixels());
		}
	}

	private static NativeImage boundImage()
	{
		AbstractTexture texture = AbstractTexture.byId(GlStateManager.boundTexture());
		return texture == null ? null : texture.image();
	}
}
