/*
 * Serves clients through Wire frames instead of the game's packets, working on the server thread.
 * A client gets only the blocks recorded as changed, grouped by chunk, and never whole chunk data.
 * Its player's position is pushed to it from the server each tick, and the client never moves the
 * player itself.
 */
package host.net;

import com.mojang.authlib.GameProfile;

import host.InputDispatcher;
import host.ServerInput;
import host.ServerWorld;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.handling.ServerPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The dedicated server's side of the stand-in connection (stand-in launcher): clients connect on
 * loopback and join as players. Each gets the player list, the blocks and block entity update tags
 * of the chunks within its view distance (unloaded and sent again as it moves), block entity update
 * packets, its chat lines and the menus opened for it. What it sends is done as its player on the
 * server thread: payloads decoded with their StreamCodec, block use, closing the menu, typed lines
 * (commands, place, tp) and chat.
 */
public final class ServerConnections
{
	/** In chunks, the game's default. */
	static final int VIEW_DISTANCE = 10;
	private static final Logger LOGGER = LoggerFactory.getLogger(ServerConnections.class);
	/** The typed lines a client sends to be run as its player (host.net.RemoteServer sends them). */
	static final List<String> CLIENT_LINES = List.of("/", "place", "tp");

	private final ServerWorld world;
	private final ServerSocket socket;
	private final List<Client> clients = new CopyOnWriteArrayList<>();
	private volatile boolean stopping;

	public ServerConnections(ServerWorld world, int port) throws IOException
	{
		this.world = world;
		socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
	}

	public int port()
	{
		return socket.getLocalPort();
	}

	public void start()
	{
		NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, event -> each(client -> client.send(playerAdded(event.getEntity().getGameProfile(), true))));
		NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, event -> each(client -> client.send(frame(Wire.PLAYER_REMOVE, out -> out.writeUTF(event.getEntity().getGameProfile().getName())))));
		world.call(() -> world.level().addBlockUpdateListener((level, pos, oldState, newState) -> each(client -> client.blockUpdated(pos.immutable(), newState))));
		world.server().execute(this::tick);
		Thread accepting = new Thread(this::accept, "Server connections");
		accepting.setDaemon(true);
		accepting.start();
	}

	/** Before the world stops: the players it logs out are not logged out again when their connections close. */
	public void stopping()
	{
		stopping = true;
	}

	/** After the world stopped: each client is told and its connection closed. */
	public void stop()
	{
		stopping = true;
		each(client -> client.send(frame(Wire.DISCONNECT, out -> out.writeUTF("Server closed"))));
		each(Client::close);
		try
		{
			socket.close();
		}
		catch (IOException ignored)
		{
			// Closing anyway.
		}
	}

	private void accept()
	{
		while (!socket.isClosed())
		{
			try
			{
				Client client = new Client(socket.accept());
				Thread reader = new Thread(client, "Server connection " + client.socket.getRemoteSocketAddress());
				reader.setDaemon(true);
				reader.start();
			}
			catch (IOException closed)
			{
				return;
			}
		}
	}

	/** On the server thread, once a tick: each client follows its player's position. */
	private void tick()
	{
		if (!stopping)
		{
			each(Client::follow);
			world.server().execute(this::tick);
		}
	}

	private void each(Consumer<Client> action)
	{
		clients.forEach(action);
	}

	private static Wire.Out playerAdded(GameProfile profile, boolean joinedNow)
	{
		return frame(Wire.PLAYER_ADD, out ->
		{
			out.writeUTF(profile.getName());
			out.writeLong(profile.getId().getMostSignificantBits());
			out.writeLong(profile.getId().getLeastSignificantBits());
			out.writeBoolean(joinedNow);
		});
	}

	static Wire.Out frame(byte kind, Fields fields)
	{
		try
		{
			Wire.Out out = new Wire.Out(kind);
			fields.write(out);
			return out;
		}
		catch (IOException failure)
		{
			throw new java.io.UncheckedIOException(failure);
		}
	}

	@FunctionalInterface
	interface Fields
	{
		void write(Wire.Out out) throws IOException;
	}

	private static long chunk(int chunkX, int chunkZ)
	{
		return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
	}

	private static long chunk(BlockPos pos)
	{
		return chunk(pos.getX() >> 4, pos.getZ() >> 4);
	}

	/** One connected client and its player. */
	private final class Client implements Runnable
	{
		private final Socket socket;
		private final OutputStream out;
		private final InputDispatcher input = new InputDispatcher(line -> send(frame(Wire.PRINT, out -> out.writeUTF(line))));
		/** Server thread only: the chunks holding changed blocks that the client has, and where its player was. */
		private final Set<Long> chunks = new HashSet<>();
		private Vec3 position;
		private long centre;
		private volatile ServerPlayer player;
		private String name;

		Client(Socket socket) throws IOException
		{
			this.socket = socket;
			socket.setTcpNoDelay(true);
			out = new java.io.BufferedOutputStream(socket.getOutputStream());
			ServerInput.register(input, world);
		}

		@Override
		public void run()
		{
			try
			{
				DataInputStream in = Wire.input(socket.getInputStream());
				Wire.In hello = Wire.In.read(in);
				if (hello.kind != Wire.HELLO)
				{
					throw new IOException("The client did not say hello");
				}
				name = hello.readUTF();
				world.call(this::join);
				while (player != null)
				{
					Wire.In frame = Wire.In.read(in);
					if (frame.kind == Wire.BYE)
					{
						break;
					}
					receive(frame);
				}
			}
			catch (EOFException | SocketException gone)
			{
				// The client went away.
			}
			catch (IOException | RuntimeException failure)
			{
				LOGGER.warn("Connection of {} failed", name, failure);
			}
			finally
			{
				leave();
			}
		}

		/** On the server thread: the player joins, then gets the player list and the chunks in view. */
		private void join()
		{
			// A second login under a name already in the game is refused here. The game's server
			// instead disconnects the player already in and lets the new one join.
			if (world.player(name) != null)
			{
				send(frame(Wire.DISCONNECT, out -> out.writeUTF(name + " is already in the game")));
				return;
			}
			ServerPlayer joined = world.join(name);
			joined.addMessageListener(message -> send(frame(Wire.MESSAGE, out -> out.component(message))));
			joined.addMenuListener(this::menuOpened);
			send(frame(Wire.WELCOME, out ->
			{
				out.writeUTF(name);
				out.writeLong(joined.getUUID().getMostSignificantBits());
				out.writeLong(joined.getUUID().getLeastSignificantBits());
			}));
			world.server().getPlayerList().getPlayers().forEach(online -> send(playerAdded(online.getGameProfile(), false)));
			player = joined;
			clients.add(this);
			centre = Long.MIN_VALUE;
			follow();
		}

		private void receive(Wire.In frame) throws IOException
		{
			ServerPlayer sender = player;
			switch (frame.kind)
			{
				case Wire.PAYLOAD -> payload(ResourceLocation.parse(frame.readUTF()), frame.bytes());
				case Wire.USE ->
				{
					BlockHitResult hit = new BlockHitResult(new Vec3(frame.readDouble(), frame.readDouble(), frame.readDouble()),
						Direction.values()[frame.readByte()], frame.pos(), false);
					world.server().execute(() ->
					{
						BlockState state = world.level().getBlockState(hit.getBlockPos());
						state.useWithoutItem(world.level(), sender, hit);
					});
				}
				case Wire.CLOSE_CONTAINER -> world.server().execute(sender::closeContainer);
				case Wire.SYNC ->
				{
					int number = frame.readInt();
					world.server().execute(() -> world.server().execute(() -> send(frame(Wire.SYNC, out -> out.writeInt(number)))));
				}
				case Wire.LINE ->
				{
					String line = frame.readUTF().strip();
					String word = line.startsWith("/") ? "/" : line.split("\\s+", 2)[0];
					if (CLIENT_LINES.contains(word))
					{
						input.run("as " + name + " " + line);
					}
					else
					{
						send(frame(Wire.PRINT, out -> out.writeUTF("[host] A client cannot type " + word)));
					}
				}
				case Wire.CHAT ->
				{
					Component message = Component.literal("<" + name + "> " + frame.readUTF());
					// Chat goes to everyone online as one system message of the form "<name>
					// text". The game sends a signed player chat message instead.
					world.server().execute(() -> world.server().getPlayerList().getPlayers().forEach(online -> online.sendSystemMessage(message)));
				}
				default -> throw new IOException("Unknown frame kind " + frame.kind);
			}
		}

		/** The payload is decoded with its codec; its handler runs on the server thread, as the loader's default. */
		@SuppressWarnings({"unchecked", "rawtypes"})
		private void payload(ResourceLocation id, byte[] bytes)
		{
			NetworkRegistry.ServerboundPayload registration = NetworkRegistry.find(new CustomPacketPayload.Type<>(id));
			if (registration == null)
			{
				LOGGER.warn("{} sent an unknown payload {}", name, id);
				return;
			}
			CustomPacketPayload received = (CustomPacketPayload) registration.codec().decode(new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes)));
			ServerPlayer sender = player;
			world.server().execute(() -> registration.handler().handle(received, new ServerPayloadContext(sender, world.server()::execute)));
		}

		/** On the server thread: the player's position and the chunks in its view. */
		private void follow()
		{
			ServerPlayer followed = player;
			if (followed == null)
			{
				return;
			}
			Vec3 now = followed.position();
			if (!now.equals(position))
			{
				position = now;
				send(frame(Wire.POSITION, out ->
				{
					out.writeDouble(now.x);
					out.writeDouble(now.y);
					out.writeDouble(now.z);
				}));
			}
			long nowCentre = chunk(followed.blockPosition());
			if (nowCentre == centre)
			{
				return;
			}
			centre = nowCentre;
			chunks.removeIf(held ->
			{
				if (inView(held))
				{
					return false;
				}
				send(frame(Wire.UNLOAD_CHUNK, out ->
				{
					out.writeInt((int) (held >> 32));
					out.writeInt((int) (long) held);
				}));
				return true;
			});
			Map<Long, Map<BlockPos, BlockState>> changed = new HashMap<>();
			world.level().changedBlocks().forEach((pos, state) -> changed.computeIfAbsent(chunk(pos), key -> new HashMap<>()).put(pos, state));
			changed.forEach((held, blocks) ->
			{
				if (inView(held) && chunks.add(held))
				{
					blocks.forEach((pos, state) -> sendBlock(pos, state, true));
				}
			});
		}

		private boolean inView(long chunk)
		{
			return Math.abs((int) (chunk >> 32) - (int) (centre >> 32)) <= VIEW_DISTANCE && Math.abs((int) chunk - (int) centre) <= VIEW_DISTANCE;
		}

		/** On the server thread: a block or its block entity changed. */
		void blockUpdated(BlockPos pos, BlockState state)
		{
			if (player != null && inView(chunk(pos)))
			{
				chunks.add(chunk(pos));
				sendBlock(pos, state, false);
			}
		}

		/** The block and its block entity: the update tag when the client gets the chunk, else the update packet. */
		private void sendBlock(BlockPos pos, BlockState state, boolean initial)
		{
			BlockEntity blockEntity = world.level().getBlockEntity(pos);
			CompoundTag data = null;
			if (blockEntity != null && initial)
			{
				data = blockEntity.getUpdateTag(world.level().registryAccess());
			}
			else if (blockEntity != null)
			{
				ClientboundBlockEntityDataPacket packet = blockEntity.getUpdatePacket();
				data = packet == null ? null : packet.getTag();
			}
			CompoundTag sent = data;
			send(frame(Wire.BLOCK, out ->
			{
				out.pos(pos).tag(ServerWorld.state(state));
				out.writeUTF(blockEntity == null ? "" : BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType()).toString());
				out.writeBoolean(initial);
				out.tag(sent);
			}));
		}

		/** On the server thread: the menu's type, id, title and opening data go to the client. */
		private void menuOpened(ServerPlayer opener, AbstractContainerMenu menu, Component title, Consumer<RegistryFriendlyByteBuf> extraData)
		{
			ByteBuf bytes = Unpooled.buffer();
			extraData.accept(new RegistryFriendlyByteBuf(bytes));
			send(frame(Wire.MENU, out ->
			{
				out.writeUTF(BuiltInRegistries.MENU.getKey(menu.getType()).toString());
				out.writeInt(menu.containerId);
				out.component(title);
				out.bytes(ByteBufUtil.getBytes(bytes));
			}));
		}

		void send(Wire.Out frame)
		{
			try
			{
				frame.send(out);
			}
			catch (IOException failure)
			{
				close();
			}
		}

		void close()
		{
			try
			{
				socket.close();
			}
			catch (IOException ignored)
			{
				// Closed anyway.
			}
		}

		/** The player logs out (as the world's stop does for everyone still in). */
		private void leave()
		{
			clients.remove(this);
			close();
			ServerPlayer left = player;
			player = null;
			if (left == null || stopping)
			{
				return;
			}
			world.call(() ->
			{
				if (world.player(name) == left)
				{
					left.closeContainer();
					NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(left));
					world.server().getPlayerList().remove(left);
					world.print("[host] " + name + " left the game");
				}
			});
		}
	}
}
