/**
 * Stand-in for the game's Minecraft: the client singleton. The host constructs it once, fills
 * level, player, gameMode, server and connection, and runs the queued tasks on its client thread.
 */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.server.IntegratedServer;

import org.slf4j.Logger;

public class Minecraft
{
	/** The scaled GUI size screens are laid out in. */
	public static final int GUI_WIDTH = 427;
	/**
	 * Both sizes are fixed here, unlike the game, which works the scaled GUI size out from the
	 * window size and the GUI scale setting.
	 */
	public static final int GUI_HEIGHT = 240;

	private static final Logger LOGGER = LogUtils.getLogger();
	private static volatile Minecraft instance;

	public volatile ClientLevel level;
	public volatile LocalPlayer player;
	public volatile MultiPlayerGameMode gameMode;
	public volatile Screen screen;
	public final Font font;
	public final GameRenderer gameRenderer = new GameRenderer();
	public final Options options = new Options();
	public final File gameDirectory;

	private final TextureManager textureManager = new TextureManager();
	private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
	private final RenderTarget mainRenderTarget = new RenderTarget(GUI_WIDTH * 2, GUI_HEIGHT * 2);
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private volatile IntegratedServer singleplayerServer;
	private volatile ClientPacketListener connection;
	private volatile boolean paused;
	private volatile boolean running = true;

	/** Becomes the instance getInstance returns. */
	public Minecraft(File gameDirectory)
	{
		this.gameDirectory = gameDirectory;
		this.font = new Font();
		instance = this;
	}

	public static Minecraft getInstance()
	{
		return instance;
	}

	public IntegratedServer getSingleplayerServer()
	{
		return singleplayerServer;
	}

	public void setSingleplayerServer(IntegratedServer server)
	{
		this.singleplayerServer = server;
	}

	public ClientPacketListener getConnection()
	{
		return connection;
	}

	public void setConnection(ClientPacketListener connection)
	{
		this.connection = connection;
	}

	public TextureManager getTextureManager()
	{
		return textureManager;
	}

	public BlockRenderDispatcher getBlockRenderer()
	{
		return blockRenderer;
	}

	public RenderTarget getMainRenderTarget()
	{
		return mainRenderTarget;
	}

	/** The old screen is removed, then the new one is initialised at the GUI size. */
	public void setScreen(Screen screen)
	{
		Screen previous = this.screen;
		if (previous != null)
		{
			previous.removed();
		}
		this.screen = screen;
		// A null screen stays null here, unlike the game, which puts up the title screen when no
		// level is loaded.
		if (screen != null)
		{
			screen.init(this, GUI_WIDTH, GUI_HEIGHT);
		}
	}

	public boolean isPaused()
	{
		return paused;
	}

	public void setPaused(boolean paused)
	{
		this.paused = paused;
	}

	/** Asks the host to end the game; its client loop watches isRunning. */
	public void stop()
	{
		running = false;
	}

	public boolean isRunning()
	{
		return running;
	}

	/** Queues the task for the client thread. */
	public void execute(Runnable task)
	{
		// The task is always queued here, even when called on the client thread, where the game
		// runs it at once instead.
		tasks.add(task);
	}

	/** Host, on the client (render) thread: runs the tasks from execute, then the recorded render calls. */
	public void runTasks()
	{
		Runnable task;
		while ((task = tasks.poll()) != null)
		{
			try
			{
				task.run();
			}
			catch (RuntimeException failure)
			{
				LOGGER.error("Error executing task on Client", failure);
			}
		}
		RenderSystem.replayQueue();
	}
}
