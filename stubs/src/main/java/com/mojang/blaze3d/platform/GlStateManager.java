/** Stand-in for the game's GlStateManager: there is no GL here, it only remembers the bound texture. */
package com.mojang.blaze3d.platform;

public final class GlStateManager
{
	private static volatile int boundTexture;

	private GlStateManager()
	{
	}

	public static void _bindTexture(int id)
	{
		boundTexture = id;
	}

	/**
	 * Empty here; the game's version sets this texture parameter through GL.
	 */
	public static void _texParameter(int target, int name, int value)
	{
	}

	/** The id last given to _bindTexture (0 = none); the stand-in GL11 reads and writes that texture. */
	public static int boundTexture()
	{
		return boundTexture;
	}
}
