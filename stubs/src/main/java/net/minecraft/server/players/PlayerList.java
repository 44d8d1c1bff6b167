package net.minecraft.server.players;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

/** Stand-in for the game's PlayerList: the players on the server. */
public class PlayerList
{
	private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

	public List<ServerPlayer> getPlayers()
	{
		return players;
	}

	public ServerPlayer getPlayer(UUID id)
	{
		return players.stream().filter(player -> player.getUUID().equals(id)).findFirst().orElse(null);
	}

	public ServerPlayer getPlayerByName(String name)
	{
		return players.stream().filter(player -> player.getGameProfile().getName().equalsIgnoreCase(name)).findFirst().orElse(null);
	}

	public void placeNewPlayer(ServerPlayer player)
	{
		// Only adds to the list; the game's version takes a connection and logs the player in.
		players.add(player);
	}

	public void remove(ServerPlayer player)
	{
		players.remove(player);
	}
}
