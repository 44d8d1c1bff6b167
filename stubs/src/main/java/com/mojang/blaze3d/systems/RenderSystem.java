/** Stand-in for the game's RenderSystem: the render thread mark and the queue of render calls. */
package com.mojang.blaze3d.systems;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class RenderSystem
{
	private static final Queue<Runnable> RECORDED = new ConcurrentLinkedQueue<>();
	private static volatile Thread renderThread;

	private RenderSystem()
	{
	}

	/** The host marks the calling thread (its client thread) as the render thread. */
	public static void initRenderThread()
	{
		renderThread = Thread.currentThread();
	}

	public static boolean isOnRenderThread()
	{
		return Thread.currentThread() == renderThread;
	}

	public static void assertOnRenderThread()
	{
		if (!isOnRenderThread())
		{
			throw new IllegalStateException("Rendersystem called from wrong thread");
		}
	}

	/**
	 * Empty here; the game's version passes this pixel store setting on to GL.
	 */
	public static void pixelStore(int name, int value)
	{
	}

	public static void recordRenderCall(Runnable call)
	{
		RECORDED.add(call);
	}

	/** Runs the recorded calls; Minecraft.runTasks calls it on the render thread. */
	public static void replayQueue()
	{
		Runnable call;
		while ((call = RECORDED.poll()) != null)
		{
			call.run();
		}
	}
}
