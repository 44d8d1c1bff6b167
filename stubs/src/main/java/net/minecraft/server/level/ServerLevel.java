package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for the game's ServerLevel: the server's world, which tells listeners about changed blocks. */
public class ServerLevel extends Level
{
	private final MinecraftServer server;
	private final List<BlockUpdateListener> listeners = new CopyOnWriteArrayList<>();

	public ServerLevel(MinecraftServer server)
	{
		super(false, OVERWORLD);
		this.server = server;
	}

	public MinecraftServer getServer()
	{
		return server;
	}

	public List<ServerPlayer> players()
	{
		return server.getPlayerList().getPlayers().stream().filter(player -> player.level() == this).toList();
	}

	/** Where the game sends block and block entity updates to players; here listeners get them. */
	@Override
	public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags)
	{
		for (BlockUpdateListener listener : listeners)
		{
			listener.blockUpdated(this, pos, oldState, newState);
		}
	}

	public void addBlockUpdateListener(BlockUpdateListener listener)
	{
		listeners.add(listener);
	}

	@FunctionalInterface
	public interface BlockUpdateListener
	{
		void blockUpdated(ServerLevel level, BlockPos pos, BlockState oldState, BlockState newState);
	}
}
