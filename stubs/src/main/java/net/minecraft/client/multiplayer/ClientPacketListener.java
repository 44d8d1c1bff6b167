/** Stand-in for the game's ClientPacketListener: the client's connection; here only its player list, kept by the host. */
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ClientPacketListener
{
	/**
	 * Players are keyed by name here; the game keys them by UUID.
	 */
	private final Map<String, PlayerInfo> players = new ConcurrentHashMap<>();

	public Collection<PlayerInfo> getOnlinePlayers()
	{
		return List.copyOf(players.values());
	}

	/** Host: a player joined. */
	public void addPlayer(PlayerInfo info)
	{
		players.put(info.getProfile().getName(), info);
	}

	/** Host: a player left. */
	public void removePlayer(String name)
	{
		players.remove(name);
	}
}
