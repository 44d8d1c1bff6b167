package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import host.client.ClientHalf;
import host.client.ClientInput;

import example.MediaEventsExample;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Stand-in for the game's launcher: loads the mod (ModLoader), sets up the client (ClientHalf),
 * starts the server world (ServerWorld), joins the client to it and reads typed input from stdin
 * until "quit", the end of input or Minecraft.stop(), which log out and save the world.
 * Usage: Launcher [GAME_DIRECTORY] (default run).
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
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while (!input.stopped() && (line = reader.readLine()) != null)
		{
			System.out.println("> " + line);
			input.run(line);
		}
		client.stop();
		world.stop();
		System.exit(0);
	}
}
