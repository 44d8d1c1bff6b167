/** Stand-in for the game's NativeImage: an RGBA image held in memory, read from and written to PNG. */
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable
{
	private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};

	private final int width;
	private final int height;
	// One int a pixel in the game's layout: the bytes R, G, B, A in memory, read as 0xAABBGGRR.
	private final int[] pixels;

	/**
	 * useCalloc is ignored: the pixels are a Java int array, so they always start as zero. The
	 * game allocates native memory, which is zeroed only when calloc is asked for.
	 */
	public NativeImage(int width, int height, boolean useCalloc)
	{
		if (width <= 0 || height <= 0)
		{
			throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
		}
		this.width = width;
		this.height = height;
		this.pixels = new int[width * height];
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public int getPixelRGBA(int x, int y)
	{
		return pixels[index(x, y)];
	}

	public void setPixelRGBA(int x, int y, int abgr)
	{
		pixels[index(x, y)] = abgr;
	}

	/** The pixel array itself, row by row, for the stand-in GL calls. */
	public int[] pixels()
	{
		return pixels;
	}

	public void fillRect(int x, int y, int width, int height, int abgr)
	{
		for (int row = y; row < y + height; row++)
		{
			Arrays.fill(pixels, index(x, row), index(x, row) + width, abgr);
		}
	}

	/** Reads a PNG image; like the game's decoder, other formats are refused. */
	public static NativeImage read(InputStream input) throws IOException
	{
		byte[] bytes = input.readAllBytes();
		if (bytes.length < PNG_SIGNATURE.length || !Arrays.equals(Arrays.copyOf(bytes, PNG_SIGNATURE.length), PNG_SIGNATURE))
		{
			throw new IOException("Bad PNG Signature");
		}
		BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(bytes));
		if (decoded == null)
		{
			throw new IOException("Could not load image");
		}
		NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
		for (int y = 0; y < image.height; y++)
		{
			for (int x = 0; x < image.width; x++)
			{
				int argb = decoded.getRGB(x, y);
				image.pixels[image.index(x, y)] = (argb & 0xff00ff00) | (argb >> 16 & 0xff) | (argb & 0xff) << 16;
			}
		}
		return image;
	}

	public void writeToFile(File file) throws IOException
	{
		BufferedImage encoded = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				int abgr = pixels[index(x, y)];
				encoded.setRGB(x, y, (abgr & 0xff00ff00) | (abgr >> 16 & 0xff) | (abgr & 0xff) << 16);
			}
		}
		if (!ImageIO.write(encoded, "png", file))
		{
			throw new IOException("No PNG writer");
		}
	}

	/**
	 * Empty here, as there is no native memory to free; the game's close frees the image's native
	 * pixel memory.
	 */
	@Override
	public void close()
	{
	}

	private int index(int x, int y)
	{
		if (x < 0 || y < 0 || x >= width || y >= height)
		{
			throw new IllegalArgumentException("(" + x + ", " + y + ") outside of " + width + "x" + height);
		}
		return y * width + x;
	}
}
