/** Stand-in for the game's AbstractTexture: a texture id (no GL here) and the pixels it holds, if any. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractTexture implements AutoCloseable
{
	private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
	private static final Map<Integer, AbstractTexture> BY_ID = new ConcurrentHashMap<>();

	protected int id = -1;
	protected boolean blur;
	protected boolean mipmap;

	public int getId()
	{
		if (id == -1)
		{
			id = NEXT_ID.getAndIncrement();
			BY_ID.put(id, this);
		}
		return id;
	}

	public void releaseId()
	{
		if (id != -1)
		{
			BY_ID.remove(id);
			id = -1;
		}
	}

	public void setFilter(boolean blur, boolean mipmap)
	{
		this.blur = blur;
		this.mipmap = mipmap;
	}

	public void bind()
	{
		GlStateManager._bindTexture(getId());
	}

	/** The pixels the texture holds, or null while it has none; the stand-in GL reads and writes them. */
	public abstract NativeImage image();

	/** The texture with this id, or null; lets the stand-in GL find the bound texture. */
	public static AbstractTexture byId(int id)
	{
		return BY_ID.get(id);
	}

	@Override
	public void close()
	{
		releaseId();
	}
}
