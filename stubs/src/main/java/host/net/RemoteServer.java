/*
 * Keeps the client in step through Wire frames instead of the game's packets. It never receives
 * whole chunks, only the blocks the server reports as changed. Its player's position is set from
 * each POSITION frame, rather than moved by the client and reported to the server as in the game.
 */
package host.net;

import com.mojang.authlib.GameProfile;

import dev.velrivo.common.network.VelriVoNetwork;

import host.InputDispatcher;
import host.ServerInput;
import host.ServerWorld;
import host.client.ClientHalf;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A client's side of the stand-in connection (stand-in launcher): joins a server by name, and
 * keeps the client half's level, player list, position, screen and chat as the server says.
 * Payloads go out through their StreamCodec, block use and closing the menu as the game's client
 * sends them; typed lines (commands, place, tp) and chat go to the server as this player.
 */
public final class RemoteServer
{
	private static final Logger LOGGER = LoggerFactory.getLogger(RemoteServer.class);

	private final ClientHalf client;
	private final Minecraft minecraft;
	private final Socket socket;
	private final OutputStream out;
	private final DataInputStream in;
	private final ClientPacketListener listener = new ClientPacketListener();
	private String name;
	private final Object synced = new Object();
	private int syncsSent;
	private int syncsAnswered;
	private volatile boolean leaving;

	private RemoteServer(ClientHalf client, Socket socket) throws IOException
	{
		this.client = client;
		this.minecraft = client.minecraft();
		this.socket = socket;
		socket.setTcpNoDelay(true);
		out = new java.io.BufferedOutputStream(socket.getOutputStream());
		in = Wire.input(socket.getInputStream());
	}

	/** Connects, joins as the named player and starts the client thread and the connection's reader. */
	public static RemoteServer join(ClientHalf client, String host, int port, String name) throws IOException
	{
		RemoteServer remote = new RemoteServer(client, new Socket(host, port));
		remote.send(ServerConnections.frame(Wire.HELLO, frame -> frame.writeUTF(name)));
		Wire.In welcome = Wire.In.read(remote.in);
		if (welcome.kind != Wire.WELCOME)
		{
			throw new IOException("The server refused the connection: " + (welcome.kind == Wire.DISCONNECT ? welcome.readUTF() : "frame " + welcome.kind));
		}
		String joined = welcome.readUTF();
		GameProfile profile = new GameProfile(new UUID(welcome.readLong(), welcome.readLong()), joined);
		remote.name = joined;
		PacketDistributor.setServerSender(remote::sendPayload);
		client.joinRemote(profile, remote.listener, new MultiPlayerGameMode((player, hand, hit) -> remote.use(hit)),
			() -> remote.send(ServerConnections.frame(Wire.CLOSE_CONTAINER, frame -> {})));
		Thread reader = new Thread(remote::read, "Client connection");
		reader.setDaemon(true);
		reader.start();
		print("[host] Joined " + host + ":" + port + " as " + profile.getName());
		return remote;
	}

	/** The client's typed words that go to the server, beside the client half's own. */
	public void register(InputDispatcher input)
	{
		for (String word : ServerConnections.CLIENT_LINES)
		{
			input.register(word, line ->
			{
				send(ServerConnections.frame(Wire.LINE, frame -> frame.writeUTF((word.equals("/") ? "/" : word + " ") + line.arguments())));
				sync();
			});
		}
		input.register("say", line ->
		{
			send(ServerConnections.frame(Wire.CHAT, frame -> frame.writeUTF(line.arguments())));
			sync();
		});
		input.register("use", line ->
		{
			BlockPos pos = ServerInput.position(line.words(3, "use X Y Z"), 0);
			client.run(() -> minecraft.gameMode.useItemOn(minecraft.player, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false)));
			sync();
		});
		input.register("action", line ->
		{
			VelriVoNetwork.sendDisplayAction(ServerInput.actionPacket(line));
			sync();
		});
		input.register("wait", ServerInput::pause);
		input.register("quit", line -> input.stop());
	}

	/** Waits until the server has done what this client sent so far, then for the client's next frame. */
	private void sync() throws InterruptedException
	{
		int number;
		synchronized (synced)
		{
			number = ++syncsSent;
		}
		// SYNC has no counterpart in the game's protocol. If no answer arrives within ten seconds,
		// the wait ends silently and the client carries on as if it had been answered.
		send(ServerConnections.frame(Wire.SYNC, frame -> frame.writeInt(number)));
		long deadline = System.currentTimeMillis() + 10_000L;
		synchronized (synced)
		{
			while (syncsAnswered < number && System.currentTimeMillis() < deadline)
			{
				synced.wait(100L);
			}
		}
		client.awaitFrame();
	}

	public static void print(String line)
	{
		System.out.println(line);
	}

	/** Leaves the server (the client half logs out by itself). */
	public void leave()
	{
		leaving = true;
		send(ServerConnections.frame(Wire.BYE, frame -> {}));
		try
		{
			socket.close();
		}
		catch (IOException ignored)
		{
			// Closed anyway.
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void sendPayload(CustomPacketPayload payload)
	{
		NetworkRegistry.ServerboundPayload registration = NetworkRegistry.find(payload.type());
		if (registration == null)
		{
			throw new IllegalStateException("No server-bound payload registered as " + payload.type().id());
		}
		ByteBuf bytes = Unpooled.buffer();
		registration.codec().encode(new RegistryFriendlyByteBuf(bytes), payload);
		LOGGER.info("Payload {} to the server", payload.type().id());
		send(ServerConnections.frame(Wire.PAYLOAD, frame ->
		{
			frame.writeUTF(payload.type().id().toString());
			frame.bytes(ByteBufUtil.getBytes(bytes));
		}));
	}

	/** The game's client sends the use and predicts nothing here; the server's answer comes as a menu or block updates. */
	private InteractionResult use(BlockHitResult hit)
	{
		send(ServerConnections.frame(Wire.USE, frame ->
		{
			frame.writeDouble(hit.getLocation().x);
			frame.writeDouble(hit.getLocation().y);
			frame.writeDouble(hit.getLocation().z);
			frame.writeByte(hit.getDirection().ordinal());
			frame.pos(hit.getBlockPos());
		}));
		return InteractionResult.SUCCESS;
	}

	private void send(Wire.Out frame)
	{
		try
		{
			frame.send(out);
		}
		catch (IOException failure)
		{
			throw new IllegalStateException("Not connected to the server: " + failure.getMessage());
		}
	}

	private void read()
	{
		String reason = "Lost connection to the server";
		try
		{
			while (true)
			{
				Wire.In frame = Wire.In.read(in);
				if (frame.kind == Wire.DISCONNECT)
				{
					reason = "Disconnected: " + frame.readUTF();
					break;
				}
				receive(frame);
			}
		}
		catch (IOException | RuntimeException failure)
		{
			LOGGER.debug("Connection ended", failure);
		}
		if (!leaving && minecraft.isRunning())
		{
			print("[host] " + reason);
			minecraft.stop();
		}
	}

	private void receive(Wire.In frame) throws IOException
	{
		switch (frame.kind)
		{
			case Wire.PLAYER_ADD ->
			{
				String name = frame.readUTF();
				listener.addPlayer(new PlayerInfo(new GameProfile(new UUID(frame.readLong(), frame.readLong()), name)));
				if (frame.readBoolean())
				{
					print("[host] " + name + " joined the game");
				}
			}
			case Wire.PLAYER_REMOVE ->
			{
				String name = frame.readUTF();
				listener.removePlayer(name);
				print("[host] " + name + " left the game");
			}
			case Wire.BLOCK ->
			{
				BlockPos pos = frame.pos();
				BlockState state = ServerWorld.state(frame.tag());
				String typeId = frame.readUTF();
				BlockEntityType<?> type = typeId.isEmpty() ? null : BuiltInRegistries.BLOCK_ENTITY_TYPE.get(ResourceLocation.parse(typeId));
				boolean initial = frame.readBoolean();
				CompoundTag data = frame.tag();
				ClientboundBlockEntityDataPacket packet = initial || data == null ? null : new ClientboundBlockEntityDataPacket(pos, data);
				minecraft.execute(() -> client.mirror(pos, state, type, initial ? data : null, packet));
			}
			case Wire.UNLOAD_CHUNK ->
			{
				int chunkX = frame.readInt();
				int chunkZ = frame.readInt();
				minecraft.execute(() -> unload(chunkX, chunkZ));
			}
			case Wire.POSITION ->
			{
				Vec3 position = new Vec3(frame.readDouble(), frame.readDouble(), frame.readDouble());
				minecraft.execute(() ->
				{
					if (minecraft.player != null)
					{
						minecraft.player.setPos(position.x, position.y, position.z);
					}
				});
			}
			case Wire.MENU ->
			{
				var type = BuiltInRegistries.MENU.get(ResourceLocation.parse(frame.readUTF()));
				int containerId = frame.readInt();
				Component title = frame.component();
				client.openScreen(type, containerId, title, new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(frame.bytes())));
			}
			case Wire.MESSAGE ->
			{
				Component message = frame.component();
				print("[" + name + "] " + message.getString());
				minecraft.execute(() -> NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent(message)));
			}
			case Wire.PRINT -> print(frame.readUTF());
			case Wire.SYNC ->
			{
				int number = frame.readInt();
				synchronized (synced)
				{
					syncsAnswered = Math.max(syncsAnswered, number);
					synced.notifyAll();
				}
			}
			default -> throw new IOException("Unknown frame kind " + frame.kind);
		}
	}

	/** On the client thread: the chunk's blocks go back to the plain floor and its block entities are removed. */
	private void unload(int chunkX, int chunkZ)
	{
		// The game's client drops an unloaded chunk from its level entirely. Here only the changed
		// blocks inside the chunk are reset, to stone below Level.FLOOR_TOP and air from there up,
		// set with flags 0.
		Level level = minecraft.level;
		if (level == null)
		{
			return;
		}
		level.changedBlocks().forEach((pos, state) ->
		{
			if (pos.getX() >> 4 == chunkX && pos.getZ() >> 4 == chunkZ)
			{
				level.setBlock(pos, (pos.getY() < Level.FLOOR_TOP ? Blocks.STONE : Blocks.AIR).defaultBlockState(), 0);
			}
		});
		LOGGER.info("Chunk {} {} unloaded", chunkX, chunkZ);
	}
}
