package host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Stand-in for the game's launcher: loads the mod (ModLoader), starts the server world
 * (ServerWorld) and reads typed input from stdin until "quit" or the end of input, which save
 * the world. Usage: Launcher [GAME_DIRECTORY] (default run).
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
		ModLoader loader = new ModLoader(Dist.DEDICATED_SERVER);
		loader.load();
		ServerWorld world = new ServerWorld(loader, gameDirectory.resolve("saves").resolve("world"));
		world.start();
		InputDispatcher input = new InputDispatcher(world::print);
		ServerInput.register(input, world);
		world.print("[host] Ready; type lines (quit to leave)");
		BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while (!input.stopped() && (line = reader.readLine()) != null)
		{
			System.out.println("> " + line);
			input.run(line);
		}
		world.stop();
		System.exit(0);
	}
}
