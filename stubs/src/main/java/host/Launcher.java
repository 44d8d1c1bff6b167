package host;

import java.nio.file.Path;

import host.client.ClientHalf;
import host.client.ClientInput;

import example.MediaEventsExample;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Stand-in for the game's launcher: loads the mod (ModLoader), sets up the client (ClientHalf),
 * starts the server world (ServerWorld), joins the client to it and reads typed input from stdin
 * until "quit", the end of input or Minecraft.stop(), which log out and save the world (an acceptance
 * probe runs on past the end of input).
 * Usage: Launcher [GAME_DIRECTORY] (default run); after it, --server [PORT] or --connect HOST:PORT --name NAME
 * run a dedicated server or a client that joins one (host.net.Multiplayer).
 */
public final class Launcher
{
	private Launcher()
	{
	}

	public static void main(String[] arguments) throws Exception
	{
		Path gameDirectory = Path.of(arguments.length > 0 ? arguments[0] : "run").toAbsolutePath();
		FMLPaths.setGameDirectory(gameDirectory);
		if (arguments.length > 1)
		{
			host.net.Multiplayer.run(gameDirectory, java.util.Arrays.copyOfRange(arguments, 1, arguments.length));
			return;
		}
		ModLoader loader = new ModLoader(Dist.CLIENT);
		loader.load();
		// The example listener of another mod (the README names it) prints the media events.
		MediaEventsExample.register();
		ClientHalf client = new ClientHalf(loader, gameDirectory);
		client.setup();
		ServerWorld world = new ServerWorld(loader, gameDirectory.resolve("saves").resolve("world"));
		world.start();
		client.join(world);
		client.onStop(() ->
		{
			client.stop();
			world.stop();
			System.exit(0);
		});
		InputDispatcher input = new InputDispatcher(world::print);
		ServerInput.register(input, world);
		ClientInput.register(input, world, client);
		world.print("[host] Ready; type lines (quit to leave)");
		input.readStandardInput();
		// An acceptance probe (VELRIVO_CLIENT_ACCEPTANCE_* set) runs on past the end of input until it calls Minecraft.stop().
		if (!input.stopped() && System.getenv().keySet().stream().anyMatch(name -> name.startsWith("VELRIVO_CLIENT_ACCEPTANCE_")))
		{
			Thread.currentThread().join();
		}
		client.stop();
		world.stop();
		System.exit(0);
	}
}
