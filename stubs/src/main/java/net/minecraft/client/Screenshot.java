/**
 * Stand-in for the game's Screenshot: writes a PNG of the render target's size into the game
 * directory's screenshots folder (nothing is drawn here, so the picture is blank) and reports it.
 */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class Screenshot
{
	private Screenshot()
	{
	}

	public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> messageConsumer)
	{
		File folder = new File(gameDirectory, "screenshots");
		// A null name does not get a timestamped file name here, unlike the game's grab; new File
		// throws on it, and that is outside the try.
		File file = new File(folder, name);
		try (NativeImage image = new NativeImage(target.width, target.height, false))
		{
			image.fillRect(0, 0, target.width, target.height, 0xff000000);
			folder.mkdirs();
			image.writeToFile(file);
			messageConsumer.accept(Component.literal("Saved screenshot as " + file.getName()));
		}
		catch (IOException | RuntimeException failure)
		{
			messageConsumer.accept(Component.literal("Couldn't save screenshot: " + failure.getMessage()));
		}
	}
}
