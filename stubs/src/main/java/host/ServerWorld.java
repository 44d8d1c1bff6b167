package host;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.Message;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's part of the start (stand-in launcher): a world with a flat floor, loaded from and
 * saved to the world folder (level.dat: game time, changed blocks, block entities), the server
 * config from the world's serverconfig folder, RegisterCommandsEvent, players joining, and a server
 * thread at 20 ticks a second. Every line it prints (and every chat line a player gets) also goes
 * to a transcript that tests read.
 */
public final class ServerWorld
{
	public static final String HOST_PLAYER = "Dev";
	private static final Logger LOGGER = LoggerFactory.getLogger(ServerWorld.class);
	private static final long TICK_NANOS = 50_000_000L;
	private static final AABB LOADED_AREA = new AABB(-Level.LOADED_RADIUS, Level.MIN_Y, -Level.LOADED_RADIUS,
		Level.LOADED_RADIUS, Level.MAX_Y + 1, Level.LOADED_RADIUS);

	private final ModLoader loader;
	private final Path worldDirectory;
	private final MinecraftServer server = new IntegratedServer();
	private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
	private final List<String> transcript = new ArrayList<>();
	private volatile boolean running;
	private boolean hostPlayer = true;
	private Thread thread;

	public ServerWorld(ModLoader loader, Path worldDirectory)
	{
		this.loader = loader;
		this.worldDirectory = worldDirectory;
	}

	public MinecraftServer server()
	{
		return server;
	}

	public ServerLevel level()
	{
		return server.overworld();
	}

	public Path worldDirectory()
	{
		return worldDirectory;
	}

	/** A dedicated server (host.net.Multiplayer) starts without the host player; call before start(). */
	public void withoutHostPlayer()
	{
		hostPlayer = false;
	}

	/** Step 5: server config, the saved world, commands, the host player, then the server thread. */
	public void start() throws IOException
	{
		loader.loadServerConfigs(worldDirectory.resolve("serverconfig"));
		load();
		level().addBlockUpdateListener((level, pos, oldState, newState) ->
		{
			if (!oldState.equals(newState))
			{
				print("[world] " + pos.toShortString() + " is now " + newState);
			}
		});
		NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
		if (hostPlayer)
		{
			join(HOST_PLAYER);
		}
		running = true;
		thread = new Thread(this::runServer, "Server thread");
		server.setServerThread(thread);
		thread.start();
	}

	private void runServer()
	{
		everyTick(() ->
		{
			if (!running)
			{
				return false;
			}
			try
			{
				// A tick here only advances game time, ticks block entities and runs queued tasks,
				// far less than the game's server tick, which also ticks entities, chunks, weather
				// and random block ticks.
				level().setGameTime(level().getGameTime() + 1);
				level().tickBlockEntities();
				server.runQueuedTasks();
			}
			catch (RuntimeException failure)
			{
				LOGGER.error("Exception ticking the world", failure);
			}
			return true;
		}, true);
	}

	/**
	 * Runs the tick 20 times a second until it returns false or the thread is interrupted. When behind,
	 * it catches up with catchUp (the server), else it starts its pace again (the client thread).
	 */
	public static void everyTick(BooleanSupplier tick, boolean catchUp)
	{
		long next = System.nanoTime();
		while (tick.getAsBoolean())
		{
			next += TICK_NANOS;
			long sleep = next - System.nanoTime();
			// With catchUp the loop runs every missed tick back to back, however far behind it is,
			// while the game's server logs that it can't keep up and skips the missed ticks.
			if (sleep > 0)
			{
				try
				{
					Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
				}
				catch (InterruptedException interrupted)
				{
					return;
				}
			}
			else if (!catchUp)
			{
				next = System.nanoTime();
			}
		}
	}

	/** Runs the work on the server thread (between ticks) and waits for it. */
	public void call(Runnable work)
	{
		if (thread == null || server.isSameThread())
		{
			work.run();
			return;
		}
		try
		{
			server.submit(work).join();
		}
		catch (CompletionException failure)
		{
			throw failure.getCause() instanceof RuntimeException runtime ? runtime : failure;
		}
	}

	public ServerPlayer join(String name)
	{
		if (player(name) != null)
		{
			throw new IllegalArgumentException(name + " is already in the game");
		}
		UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
		ServerPlayer player = new ServerPlayer(server, level(), new GameProfile(id, name));
		player.setPos(0.5, Level.FLOOR_TOP, 0.5);
		player.addMessageListener(message -> record("[" + name + "] " + message.getString()));
		player.addMenuListener(this::menuOpened);
		server.getPlayerList().placeNewPlayer(player);
		NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
		print("[host] " + name + " joined the game");
		return player;
	}

	public ServerPlayer player(String name)
	{
		return server.getPlayerList().getPlayerByName(name);
	}

	/** The opening data is read back through the menu type and printed (the host player's client opens the screen too). */
	private void menuOpened(ServerPlayer player, AbstractContainerMenu menu, Component title, Consumer<RegistryFriendlyByteBuf> extraData)
	{
		RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
		extraData.accept(buffer);
		AbstractContainerMenu opened = menu.getType().create(menu.containerId, player.getInventory(), buffer);
		String details = opened instanceof dev.velrivo.common.menu.MediaDisplayMenu display
			? " pos=" + display.displayPosition().toShortString() + " canEdit=" + display.canEdit()
			: "";
		print("[menu] " + player.getGameProfile().getName() + " opened " + BuiltInRegistries.MENU.getKey(menu.getType())
			+ " \"" + title.getString() + "\"" + details);
	}

	public CommandSourceStack source(ServerPlayer player)
	{
		return CommandSourceStack.forPlayer(player, player.getGameProfile().getName());
	}

	public CommandSourceStack consoleSource()
	{
		return new CommandSourceStack(level(), new Vec3(0.5, Level.FLOOR_TOP, 0.5), null, 4, "Server",
			message -> print("[console] " + message.getString()));
	}

	/** A typed command line (without its slash); errors go back to the source as in the game. */
	public void command(CommandSourceStack source, String line)
	{
		call(() ->
		{
			try
			{
				dispatcher.execute(line, source);
			}
			catch (CommandSyntaxException failure)
			{
				Message message = failure.getRawMessage();
				source.sendFailure(message instanceof Component component ? component : Component.literal(message.getString()));
				if (failure.getContext() != null)
				{
					source.sendFailure(Component.literal(failure.getContext()));
				}
			}
			catch (RuntimeException failure)
			{
				LOGGER.error("Command '{}' failed", line, failure);
				source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command: " + failure));
			}
		});
	}

	/** Runs a change on the server thread and prints the items it dropped. */
	public void withDrops(Runnable change)
	{
		call(() ->
		{
			List<ItemEntity> before = level().getEntitiesOfClass(ItemEntity.class, LOADED_AREA);
			change.run();
			for (ItemEntity item : level().getEntitiesOfClass(ItemEntity.class, LOADED_AREA, item -> !before.contains(item)))
			{
				print("[world] dropped " + item.getItem() + " at " + item.blockPosition().toShortString());
			}
		});
	}

	public void print(String line)
	{
		System.out.println(line);
		record(line);
	}

	private void record(String line)
	{
		synchronized (transcript)
		{
			transcript.add(line);
		}
	}

	public int mark()
	{
		synchronized (transcript)
		{
			return transcript.size();
		}
	}

	public List<String> since(int mark)
	{
		synchronized (transcript)
		{
			return List.copyOf(transcript.subList(mark, transcript.size()));
		}
	}

	/** Game time, every changed block and every block entity (saveWithoutMetadata) into level.dat. */
	public void save()
	{
		call(() ->
		{
			// Changed blocks and block entities go into level.dat here, while the game keeps
			// level.dat for level data and stores blocks and block entities in region files per
			// chunk.
			CompoundTag root = new CompoundTag();
			root.putLong("gameTime", level().getGameTime());
			ListTag blocks = new ListTag();
			for (Map.Entry<BlockPos, BlockState> entry : level().changedBlocks().entrySet())
			{
				blocks.add(position(state(entry.getValue()), entry.getKey()));
			}
			root.put("blocks", blocks);
			ListTag blockEntities = new ListTag();
			for (BlockEntity blockEntity : level().blockEntities())
			{
				CompoundTag saved = position(new CompoundTag(), blockEntity.getBlockPos());
				saved.putString("id", BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(blockEntity.getType()).toString());
				saved.put("data", blockEntity.saveWithoutMetadata(level().registryAccess()));
				blockEntities.add(saved);
			}
			root.put("blockEntities", blockEntities);
			try
			{
				Files.createDirectories(worldDirectory);
				NbtIo.write(root, worldDirectory.resolve("level.dat"));
			}
			catch (IOException failure)
			{
				throw new java.io.UncheckedIOException(failure);
			}
			print("[host] Saved the world (" + blockEntities.size() + " block entities)");
		});
	}

	private void load() throws IOException
	{
		Path file = worldDirectory.resolve("level.dat");
		if (!Files.exists(file))
		{
			return;
		}
		CompoundTag root = NbtIo.read(file);
		level().setGameTime(root.getLong("gameTime"));
		ListTag blocks = root.getList("blocks", Tag.TAG_COMPOUND);
		for (int index = 0; index < blocks.size(); index++)
		{
			CompoundTag block = (CompoundTag) blocks.get(index);
			level().loadBlock(position(block), state(block));
		}
		ListTag blockEntities = root.getList("blockEntities", Tag.TAG_COMPOUND);
		for (int index = 0; index < blockEntities.size(); index++)
		{
			CompoundTag saved = (CompoundTag) blockEntities.get(index);
			BlockPos pos = position(saved);
			BlockEntityType<?> type = BuiltInRegistries.BLOCK_ENTITY_TYPE.get(ResourceLocation.parse(saved.getString("id")));
			if (type == null || !type.isValid(level().getBlockState(pos)))
			{
				LOGGER.warn("Skipping saved block entity {} at {}", saved.getString("id"), pos);
				continue;
			}
			BlockEntity blockEntity = type.create(pos, level().getBlockState(pos));
			blockEntity.loadWithComponents(saved.getCompound("data"), level().registryAccess());
			level().addBlockEntity(blockEntity);
		}
		LOGGER.info("Loaded world {} at game time {} ({} block entities)", worldDirectory, level().getGameTime(), blockEntities.size());
	}

	/** The end of a session: save, log every player out, unload the level, stop the server thread. */
	public void stop()
	{
		save();
		call(() ->
		{
			for (ServerPlayer player : server.getPlayerList().getPlayers())
			{
				NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
				server.getPlayerList().remove(player);
			}
			NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level()));
		});
		running = false;
		if (thread != null)
		{
			try
			{
				thread.join();
			}
			catch (InterruptedException interrupted)
			{
				Thread.currentThread().interrupt();
			}
		}
	}

	private static CompoundTag position(CompoundTag tag, BlockPos pos)
	{
		tag.putInt("x", pos.getX());
		tag.putInt("y", pos.getY());
		tag.putInt("z", pos.getZ());
		return tag;
	}

	private static BlockPos position(CompoundTag tag)
	{
		return new BlockPos(tag.getInt("x"), tag.getInt("y"), tag.getInt("z"));
	}

	/** A block state as its block's id and each property's value name (in level.dat and on the stand-in connection). */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static CompoundTag state(BlockState state)
	{
		CompoundTag tag = new CompoundTag();
		// The keys "block" and "properties" differ from the game's NbtUtils.writeBlockState, which
		// uses "Name" and "Properties", so this tag is not read by the game's block-state reader.
		tag.putString("block", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
		CompoundTag properties = new CompoundTag();
		for (Property property : state.getBlock().getStateDefinition().getProperties())
		{
			properties.putString(property.getName(), property.getName(state.getValue(property)));
		}
		tag.put("properties", properties);
		return tag;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public static BlockState state(CompoundTag saved)
	{
		Block block = BuiltInRegistries.BLOCK.get(ResourceLocation.parse(saved.getString("block")));
		BlockState state = block.defaultBlockState();
		CompoundTag properties = saved.getCompound("properties");
		for (Property property : block.getStateDefinition().getProperties())
		{
			Object value = property.getValue(properties.getString(property.getName())).orElse(null);
			if (value != null)
			{
				state = state.setValue(property, (Comparable) value);
			}
		}
		return state;
	}
}
