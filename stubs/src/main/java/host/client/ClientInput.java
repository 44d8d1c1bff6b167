/*
 * Registers console commands that drive the client's open screen and report on the client media
 * runtime. Each command hands its work to ClientHalf.call, so it runs on the render thread and
 * returns after a following frame. Results go out through the print consumer, and onScreen fails
 * when no screen is open.
 */
package host.client;

import host.InputDispatcher;
import host.ServerWorld;

import dev.velrivo.client.ClientMediaRuntime;
import dev.velrivo.client.media.DefaultMediaPlayer;
import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;
import dev.velrivo.common.time.RealtimeClock;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * The client side's typed input (stand-in launcher): the open screen (screen, click, drag, scroll,
 * key, type, close) and the client media runtime (status, texture), each run on the client thread.
 */
public final class ClientInput
{
	/** Key names and their key codes, as the game's window library numbers them. */
	private static final Map<String, Integer> KEYS = Map.ofEntries(Map.entry("enter", 257), Map.entry("escape", 256),
		Map.entry("tab", 258), Map.entry("backspace", 259), Map.entry("delete", 261), Map.entry("right", 262),
		Map.entry("left", 263), Map.entry("down", 264), Map.entry("up", 265), Map.entry("page_up", 266),
		Map.entry("page_down", 267), Map.entry("home", 268), Map.entry("end", 269), Map.entry("space", 32));
	private static final int DRAG_STEPS = 8;

	private ClientInput()
	{
	}

	public static void register(InputDispatcher input, ServerWorld world, ClientHalf client)
	{
		register(input, world::print, client);
	}

	/** The same for a client without a server in its process (host.net.Multiplayer): lines go to print. */
	public static void register(InputDispatcher input, Consumer<String> print, ClientHalf client)
	{
		input.register("screen", line ->
		{
			client.awaitFrame();
			List<String> lines = client.call(() ->
			{
				Screen screen = client.minecraft().screen;
				List<String> described = new ArrayList<>();
				described.add(screen == null ? "[screen] no screen open"
					: "[screen] " + screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"");
				if (screen != null)
				{
					screen.describeWidgets().forEach(widget -> described.add("[screen]   " + widget));
				}
				return described;
			});
			lines.forEach(print);
			GuiGraphics.lastFrameText().forEach(text -> print.accept("[frame] " + text));
		});
		input.register("click", line ->
		{
			int[] at = numbers(line.words(2, "click X Y"));
			boolean taken = onScreen(client, screen ->
			{
				client.moveMouse(at[0], at[1]);
				// In GLFW, button 0 is the left button. The game sends press and release as
				// separate events as the user acts, while this command sends both at one point
				// within a single call.
				boolean clicked = screen.mouseClicked(at[0], at[1], 0);
				screen.mouseReleased(at[0], at[1], 0);
				return clicked;
			});
			if (!taken)
			{
				print.accept("[host] Nothing on the screen takes a click at " + at[0] + " " + at[1]);
			}
		});
		input.register("drag", line ->
		{
			int[] at = numbers(line.words(4, "drag X1 Y1 X2 Y2"));
			onScreen(client, screen ->
			{
				client.moveMouse(at[0], at[1]);
				boolean taken = screen.mouseClicked(at[0], at[1], 0);
				double lastX = at[0];
				double lastY = at[1];
				// The game sends one drag event for each cursor movement while the button is held.
				// This sends DRAG_STEPS even steps instead: drag 0 0 80 40 moves 10 and 5 each
				// step, with those same deltas.
				for (int step = 1; step <= DRAG_STEPS; step++)
				{
					double x = at[0] + (at[2] - at[0]) * step / (double) DRAG_STEPS;
					double y = at[1] + (at[3] - at[1]) * step / (double) DRAG_STEPS;
					screen.mouseDragged(x, y, 0, x - lastX, y - lastY);
					lastX = x;
					lastY = y;
				}
				client.moveMouse(at[2], at[3]);
				screen.mouseReleased(at[2], at[3], 0);
				return taken;
			});
		});
		input.register("scroll", line ->
		{
			int[] at = numbers(line.words(3, "scroll X Y N"));
			onScreen(client, screen -> screen.mouseScrolled(at[0], at[1], 0.0, at[2]));
		});
		input.register("key", line ->
		{
			String name = line.words(1, "key NAME")[0].toLowerCase(Locale.ROOT);
			boolean shift = name.startsWith("shift+");
			Integer code = KEYS.get(shift ? name.substring(6) : name);
			if (code == null)
			{
				throw new IllegalArgumentException("Unknown key " + name + "; known: " + String.join(" ", KEYS.keySet().stream().sorted().toList())
					+ " (shift+ before one adds Shift)");
			}
			onScreen(client, screen -> screen.keyPressed(code, 0, shift ? 1 : 0));
		});
		input.register("type", line ->
		{
			if (line.arguments().isEmpty())
			{
				throw new IllegalArgumentException("Usage: type TEXT");
			}
			onScreen(client, screen ->
			{
				line.arguments().chars().forEach(character -> screen.charTyped((char) character, 0));
				return true;
			});
		});
		input.register("close", line -> onScreen(client, screen ->
		{
			screen.onClose();
			return true;
		}));
		input.register("status", line -> client.call(ClientInput::statusLines).forEach(print));
		input.register("texture", line ->
		{
			String[] words = line.words(4, "texture X Y Z FILE.png");
			int[] at = numbers(Arrays.copyOf(words, 3));
			File file = Path.of(words[3]).toAbsolutePath().toFile();
			print.accept(client.call(() -> writeTexture(new BlockPos(at[0], at[1], at[2]), file)));
		});
	}

	private static boolean onScreen(ClientHalf client, Function<Screen, Boolean> action)
	{
		Boolean result = client.call(() ->
		{
			Screen screen = client.minecraft().screen;
			return screen == null ? null : action.apply(screen);
		});
		if (result == null)
		{
			throw new IllegalStateException("No screen is open (use X Y Z opens one)");
		}
		return result;
	}

	/** On the client thread: each display the client level holds, with its runtime status and player. */
	private static List<String> statusLines()
	{
		List<String> lines = new ArrayList<>();
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null)
		{
			lines.add("[status] no client level");
			return lines;
		}
		lines.add("[status] " + ClientMediaRuntime.trackedDisplayCount() + " tracked, " + ClientMediaRuntime.activeSessionCount() + " sessions");
		for (BlockEntity blockEntity : minecraft.level.blockEntities())
		{
			if (blockEntity instanceof MediaDisplayBlockEntity display)
			{
				ClientMediaRuntime.DisplayStatus status = ClientMediaRuntime.status(display);
				StringBuilder text = new StringBuilder("[status] " + display.getBlockPos().toShortString() + " " + status.kind());
				if (!status.detail().isEmpty())
				{
					text.append(" (").append(status.detail()).append(')');
				}
				if (status.code() != null)
				{
					text.append(" code=").append(status.code()).append(" retry=").append(status.seconds()).append('s');
				}
				DefaultMediaPlayer player = ClientMediaRuntime.existingPlayerFor(display);
				if (player != null)
				{
					text.append(" player=").append(player.state()).append(' ').append(player.position().toMillis()).append("ms/")
						.append(player.duration().toMillis()).append("ms gain=").append(String.format(Locale.ROOT, "%.3f", gain(player)))
						.append(" size=").append(player.metadata().width()).append('x').append(player.metadata().height());
				}
				// The server's timeline as this client has it (the block entity's synced playback).
				text.append(" timeline=").append(display.data().playback().playing() ? "playing " : "paused ")
					.append(display.data().playback().positionAt(RealtimeClock.nowMillis())).append("ms");
				text.append(" url=").append(display.data().sourceUrl().isBlank() ? "-" : display.data().sourceUrl());
				lines.add(text.toString());
			}
		}
		return lines;
	}

	/** The volume the runtime last gave the session's player (the loudest binding's effective gain). */
	private static float gain(DefaultMediaPlayer player)
	{
		try
		{
			Field volume = DefaultMediaPlayer.class.getDeclaredField("volume");
			volume.setAccessible(true);
			return volume.getFloat(player);
		}
		catch (ReflectiveOperationException unreadable)
		{
			return Float.NaN;
		}
	}

	/** On the client thread: the pixels the last glTexSubImage2D left in the display's texture, as a PNG. */
	private static String writeTexture(BlockPos pos, File file)
	{
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.level == null || !(minecraft.level.getBlockEntity(pos) instanceof MediaDisplayBlockEntity display))
		{
			return "[texture] no media frame at " + pos.toShortString();
		}
		DefaultMediaPlayer player = ClientMediaRuntime.existingPlayerFor(display);
		AbstractTexture texture = player == null || !player.hasVideoFrame() ? null : minecraft.getTextureManager().getTexture(player.texture());
		if (texture == null || texture.image() == null)
		{
			return "[texture] " + pos.toShortString() + " has no texture yet";
		}
		try
		{
			texture.image().writeToFile(file);
		}
		catch (IOException failure)
		{
			return "[texture] cannot write " + file + ": " + failure.getMessage();
		}
		return "[texture] " + pos.toShortString() + " " + texture.image().getWidth() + "x" + texture.image().getHeight() + " written to " + file;
	}

	private static int[] numbers(String[] words)
	{
		int[] numbers = new int[words.length];
		for (int index = 0; index < words.length; index++)
		{
			try
			{
				numbers[index] = Integer.parseInt(words[index]);
			}
			catch (NumberFormatException mistake)
			{
				throw new IllegalArgumentException("Not a whole number: " + words[index]);
			}
		}
		return numbers;
	}
}
