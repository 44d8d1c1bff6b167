package host;

import host.client.ClientHalf;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The mod as the launcher loads it, once per test JVM (registries, buses and menu screens are
 * global, as in one game run), in a fresh game folder; the client half is set up on first use.
 */
public final class LoadedMod
{
	private static Path gameDirectory;
	private static ModLoader loader;
	private static ClientHalf client;

	private LoadedMod()
	{
	}

	public static synchronized ModLoader loader() throws IOException
	{
		if (loader == null)
		{
			gameDirectory = Files.createTempDirectory("velrivo-game");
			FMLPaths.setGameDirectory(gameDirectory);
			loader = new ModLoader(Dist.CLIENT);
			loader.load();
		}
		return loader;
	}

	public static synchronized Path gameDirectory() throws IOException
	{
		loader();
		return gameDirectory;
	}

	public static synchronized ClientHalf client() throws IOException
	{
		if (client == null)
		{
			client = new ClientHalf(loader(), gameDirectory);
			client.setup();
		}
		return client;
	}
}
