/*
 * Holds one loaded mod per test JVM in static fields, created lazily under the class lock.
 * loader() makes a temp game folder, points FMLPaths at it and loads the mod for the client side.
 * client() builds and sets up the client half on that same loader. startWorld and type wrap a
 * ServerWorld for the tests, and launcherCommand builds the command line for a separate launcher
 * JVM.
 */
package host;

import host.client.ClientHalf;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The mod as the launcher loads it, once per test JVM (registries, buses and menu screens are
 * global, as in one game run), in a fresh game folder; the client half is set up on first use.
 * Also the launcher in a JVM of its own, as stubs/run starts it.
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
			// Set first, so the folder is in place before the loader is constructed and loaded.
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
			// loader() runs first as the left argument, so gameDirectory is already set when it is
			// read here.
			client = new ClientHalf(loader(), gameDirectory);
			client.setup();
		}
		return client;
	}

	/** A started world in the folder; the server config file is written first when one is given. */
	public static ServerWorld startWorld(Path worldDirectory, String serverConfig) throws IOException
	{
		// With a null config the world writes its own server file on start, as the first server
		// test reads it.
		if (serverConfig != null)
		{
			Files.createDirectories(worldDirectory.resolve("serverconfig"));
			Files.writeString(worldDirectory.resolve("serverconfig/velrivo-server.toml"), serverConfig);
		}
		ServerWorld world = new ServerWorld(loader(), worldDirectory);
		world.start();
		return world;
	}

	/** Types the lines; returns what the world printed meanwhile. */
	public static List<String> type(ServerWorld world, InputDispatcher input, String... lines)
	{
		// Only output printed after this mark is returned, so earlier lines from the same world
		// are left out.
		int mark = world.mark();
		for (String line : lines)
		{
			input.run(line);
		}
		return world.since(mark);
	}

	/** The command line that starts host.Launcher in its own JVM in the game folder, the mode's arguments after it. */
	public static List<String> launcherCommand(Path gameDirectory, String... mode)
	{
		// Uses the running JVM's own java binary and class path and passes its hosts-file property
		// on, so the child sees the same classes and name resolution.
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
			"-Djdk.net.hosts.file=" + System.getProperty("jdk.net.hosts.file"), "-cp", System.getProperty("java.class.path"),
			"host.Launcher", gameDirectory.toString()));
		command.addAll(List.of(mode));
		return command;
	}
}
