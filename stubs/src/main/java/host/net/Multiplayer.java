/*
 * Runs either a dedicated server that listens only on the loopback address and lets anyone join by
 * name alone, or a client that joins it by host and port. The game's dedicated server binds every
 * interface by default and, in online mode, checks each player's account.
 */
package host.net;

import example.MediaEventsExample;

import host.InputDispatcher;
import host.ModLoader;
import host.ServerInput;
import host.ServerWorld;
import host.client.ClientHalf;
import host.client.ClientInput;

import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;

/**
 * The launcher's multiplayer modes (stand-in launcher). "--server [PORT]": only the server half (a
 * dedicated server: world, configs, commands, console input), listening on loopback (port 25565
 * unless given; 0 picks a free one). "--connect HOST:PORT --name NAME": a client half that joins it.
 */
public final class Multiplayer
{
	private static final int DEFAULT_PORT = 25565;

	private Multiplayer()
	{
	}

	public static void run(Path gameDirectory, String[] arguments) throws Exception
	{
		if (arguments[0].equals("--server") && arguments.length <= 2)
		{
			server(gameDirectory, arguments.length == 2 ? Integer.parseInt(arguments[1]) : DEFAULT_PORT);
		}
		else if (arguments[0].equals("--connect") && arguments.length == 4 && arguments[2].equals("--name"))
		{
			int colon = arguments[1].lastIndexOf(':');
			client(gameDirectory, arguments[1].substring(0, colon), Integer.parseInt(arguments[1].substring(colon + 1)), arguments[3]);
		}
		else
		{
			throw new IllegalArgumentException("Usage: Launcher GAME_DIRECTORY [--server [PORT] | --connect HOST:PORT --name NAME]");
		}
	}

	private static void server(Path gameDirectory, int port) throws Exception
	{
		ModLoader loader = new ModLoader(Dist.DEDICATED_SERVER);
		loader.load();
		ServerWorld world = new ServerWorld(loader, gameDirectory.resolve("world"));
		world.withoutHostPlayer();
		world.start();
		ServerConnections connections = new ServerConnections(world, port);
		connections.start();
		InputDispatcher input = new InputDispatcher(world::print);
		ServerInput.register(input, world);
		world.print("[host] Server listening on 127.0.0.1:" + connections.port() + "; type lines (quit to stop)");
		input.readStandardInput();
		connections.stopping();
		world.stop();
		connections.stop();
		System.exit(0);
	}

	private static void client(Path gameDirectory, String host, int port, String name) throws Exception
	{
		ModLoader loader = new ModLoader(Dist.CLIENT);
		loader.load();
		MediaEventsExample.register();
		ClientHalf client = new ClientHalf(loader, gameDirectory);
		client.setup();
		RemoteServer remote = RemoteServer.join(client, host, port, name);
		client.onStop(() ->
		{
			client.stop();
			remote.leave();
			System.exit(0);
		});
		InputDispatcher input = new InputDispatcher(RemoteServer::print);
		ClientInput.register(input, RemoteServer::print, client);
		remote.register(input);
		RemoteServer.print("[host] Ready; type lines (quit to leave)");
		input.readStandardInput();
		// An acceptance probe runs on past the end of input until it calls Minecraft.stop(), as in single player.
		if (!input.stopped() && System.getenv().keySet().stream().anyMatch(key -> key.startsWith("VELRIVO_MULTIPLAYER_ACCEPTANCE_")
			|| key.startsWith("VELRIVO_CLIENT_ACCEPTANCE_")))
		{
			Thread.currentThread().join();
		}
		client.stop();
		remote.leave();
		System.exit(0);
	}
}
