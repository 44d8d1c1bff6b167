/*
 * Stands in for the game client beside the launcher's server. setup posts the client mod-bus
 * events and builds one renderer per block entity type; join or joinRemote then gives the
 * Minecraft singleton a fresh client level, local player and connection, and starts the render
 * thread. Server-thread callbacks for block updates, menus and chat only queue work through
 * minecraft.execute, so the client level and screens change only on that thread. call and run use
 * the same queue to wait for a result and a following frame. stop needs a join before it: it
 * unloads on the render thread, then ends the loop.
 */
package host.client;

import host.ModLoader;
import host.ServerWorld;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import io.netty.buffer.Unpooled;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client's part of the start (stand-in launcher): client setup events, the Minecraft
 * singleton with a client level that mirrors the server's blocks and block entities, the host
 * player's connection (payloads, menus, chat), and a client thread at 20 ticks a second that posts
 * ClientTickEvent.Post and renders a frame (block entity renderers in view distance, the open
 * screen, RenderFrameEvent.Post).
 */
public final class ClientHalf
{
	private static final Logger LOGGER = LoggerFactory.getLogger(ClientHalf.class);
	private static final int FULL_BRIGHT = 0xF000F0;

	private final ModLoader loader;
	private final Minecraft minecraft;
	private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();
	private final MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
	private final Connection connection = new Connection();
	private final Object frameLock = new Object();
	private ServerWorld world;
	private ServerPlayer serverPlayer;
	private ClientLevel level;
	private Thread thread;
	private volatile boolean running;
	private Runnable onStop = () ->
	{
	};
	private long frames;
	private int mouseX = -1;
	private int mouseY = -1;

	public ClientHalf(ModLoader loader, Path gameDirectory)
	{
		this.loader = loader;
		this.minecraft = new Minecraft(gameDirectory.toFile());
	}

	public Minecraft minecraft()
	{
		return minecraft;
	}

	/** Step 4, client side: client setup (its enqueued work runs here), menu screens, renderers. */
	public void setup()
	{
		FMLClientSetupEvent setup = new FMLClientSetupEvent();
		loader.modBus().post(setup);
		setup.runEnqueuedWork();
		loader.modBus().post(new RegisterMenuScreensEvent());
		EntityRenderersEvent.RegisterRenderers registration = new EntityRenderersEvent.RegisterRenderers();
		loader.modBus().post(registration);
		registration.providers().forEach((type, provider) -> renderers.put(type, provider.create(new BlockEntityRendererProvider.Context())));
	}

	/** Step 5, client side: the host player's client joins the started world; the client thread starts. */
	public void join(ServerWorld world)
	{
		this.world = world;
		serverPlayer = world.player(ServerWorld.HOST_PLAYER);
		ClientPacketListener listener = new ClientPacketListener();
		world.server().getPlayerList().getPlayers().forEach(joined -> listener.addPlayer(new PlayerInfo(joined.getGameProfile())));
		NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, event -> listener.addPlayer(new PlayerInfo(event.getEntity().getGameProfile())));
		NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedOutEvent.class, event -> listener.removePlayer(event.getEntity().getGameProfile().getName()));
		enter(serverPlayer.getGameProfile(), listener, new MultiPlayerGameMode((user, hand, hit) -> useOnServer(hit)),
			() -> world.server().execute(serverPlayer::closeContainer));
		minecraft.player.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
		if (world.server() instanceof IntegratedServer integrated)
		{
			minecraft.setSingleplayerServer(integrated);
		}
		// Payloads cross through their codec at once; the handlers put their work on the server thread.
		PacketDistributor.setServerSender(payload ->
		{
			LOGGER.info("Payload {} to the server", payload.type().id());
			NetworkRegistry.receiveOnServer(payload, serverPlayer, world.server()::execute);
		});
		serverPlayer.addMessageListener(message -> minecraft.execute(() -> NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent(message))));
		serverPlayer.addMenuListener(this::menuOpened);
		world.call(() ->
		{
			ServerLevel serverLevel = world.level();
			serverLevel.addBlockUpdateListener((updated, pos, oldState, newState) -> blockUpdated(pos, newState, updated.getBlockEntity(pos), false));
			serverLevel.changedBlocks().forEach((pos, state) -> blockUpdated(pos, state, serverLevel.getBlockEntity(pos), true));
		});
		startThread();
	}

	/** A client of a server elsewhere (host.net.RemoteServer) joins: the connection keeps the level and the player's position. */
	public void joinRemote(GameProfile profile, ClientPacketListener listener, MultiPlayerGameMode gameMode, Runnable closeContainer)
	{
		enter(profile, listener, gameMode, closeContainer);
		startThread();
	}

	/** Either join: a new client level, the local player, the game mode and the connection. */
	private void enter(GameProfile profile, ClientPacketListener listener, MultiPlayerGameMode gameMode, Runnable closeContainer)
	{
		level = new ClientLevel(Level.OVERWORLD);
		LocalPlayer player = new LocalPlayer(level, profile);
		player.setCloseContainerHandler(closeContainer);
		minecraft.level = level;
		minecraft.player = player;
		minecraft.gameMode = gameMode;
		minecraft.setConnection(listener);
	}

	private void startThread()
	{
		running = true;
		thread = new Thread(this::runClient, "Render thread");
		thread.start();
	}

	private InteractionResult useOnServer(BlockHitResult hit)
	{
		InteractionResult[] result = {InteractionResult.PASS};
		// The game's server path reaches this through a packet and tries the held item's useItemOn
		// before useWithoutItem. Here only useWithoutItem runs, directly on the server thread
		// through world.call, and the hand and item are ignored.
		world.call(() -> result[0] = world.level().getBlockState(hit.getBlockPos()).useWithoutItem(world.level(), serverPlayer, hit));
		return result[0];
	}

	/** On the server thread: a block or its block entity changed; the client level follows on the client thread. */
	private void blockUpdated(BlockPos pos, BlockState state, BlockEntity serverEntity, boolean initial)
	{
		BlockEntityType<?> type = serverEntity == null ? null : serverEntity.getType();
		CompoundTag tag = null;
		ClientboundBlockEntityDataPacket packet = null;
		if (serverEntity != null && initial)
		{
			tag = serverEntity.getUpdateTag(world.level().registryAccess());
		}
		else if (serverEntity != null)
		{
			packet = serverEntity.getUpdatePacket();
		}
		BlockPos at = pos.immutable();
		CompoundTag initialTag = tag;
		ClientboundBlockEntityDataPacket update = packet;
		minecraft.execute(() -> mirror(at, state, type, initialTag, update));
	}

	/** On the client thread: the client level takes the block and its block entity (update tag when new, else the update packet). */
	public void mirror(BlockPos pos, BlockState state, BlockEntityType<?> type, CompoundTag tag, ClientboundBlockEntityDataPacket packet)
	{
		if (level == null)
		{
			return;
		}
		BlockEntity existing = level.getBlockEntity(pos);
		if (type == null)
		{
			// Flags 0: no updates; a block entity that is no longer there is removed (setRemoved).
			level.setBlock(pos, state, 0);
		}
		else if (existing != null && existing.getType() == type && tag == null)
		{
			level.setBlock(pos, state, 0);
			if (packet != null)
			{
				existing.onDataPacket(connection, packet, level.registryAccess());
			}
		}
		else
		{
			// A new one: created on the client, given the update tag, then added (onLoad).
			level.loadBlock(pos, state);
			BlockEntity created = type.create(pos, state);
			created.setLevel(level);
			CompoundTag data = tag != null ? tag : packet != null ? packet.getTag() : null;
			if (data != null)
			{
				created.handleUpdateTag(data, level.registryAccess());
			}
			level.addBlockEntity(created);
		}
	}

	/** On the server thread: a menu opened for the host player; its screen opens on the client. */
	private void menuOpened(ServerPlayer player, AbstractContainerMenu menu, Component title, Consumer<RegistryFriendlyByteBuf> extraData)
	{
		RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
		extraData.accept(buffer);
		openScreen(menu.getType(), menu.containerId, title, buffer);
	}

	/** A menu opened for this client's player (its opening data in the buffer): its screen opens on the client thread. */
	public void openScreen(MenuType<?> type, int containerId, Component title, RegistryFriendlyByteBuf buffer)
	{
		minecraft.execute(() ->
		{
			LocalPlayer local = minecraft.player;
			AbstractContainerMenu opened = type.create(containerId, local.getInventory(), buffer);
			Screen screen = MenuScreens.create(type, opened, local.getInventory(), title);
			if (screen == null)
			{
				LOGGER.warn("No screen registered for the menu {}", type);
				return;
			}
			local.containerMenu = opened;
			minecraft.setScreen(screen);
		});
	}

	private void runClient()
	{
		RenderSystem.initRenderThread();
		// The game draws as many frames as its frame limit allows and fits ticks at 20 a second
		// between them. This loop draws exactly one frame per tick.
		ServerWorld.everyTick(() ->
		{
			if (!running)
			{
				return false;
			}
			if (!minecraft.isRunning())
			{
				// Minecraft.stop(): the launcher saves and quits.
				running = false;
				new Thread(onStop, "Client stop").start();
				return false;
			}
			tick();
			return true;
		}, false);
	}

	/** What runs when the mod calls Minecraft.stop() (the launcher's save and quit). */
	public void onStop(Runnable onStop)
	{
		this.onStop = onStop;
	}

	private void tick()
	{
		isolated("running client tasks", minecraft::runTasks);
		LocalPlayer player = minecraft.player;
		if (player != null && serverPlayer != null)
		{
			player.setPos(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ());
		}
		if (minecraft.screen != null)
		{
			isolated("ticking the screen", minecraft.screen::tick);
		}
		isolated("posting ClientTickEvent.Post", () -> NeoForge.EVENT_BUS.post(new ClientTickEvent.Post()));
		isolated("rendering", this::renderFrame);
		isolated("posting RenderFrameEvent.Post", () -> NeoForge.EVENT_BUS.post(new RenderFrameEvent.Post()));
		GuiGraphics.endFrame();
		synchronized (frameLock)
		{
			frames++;
			frameLock.notifyAll();
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void renderFrame()
	{
		if (level != null && minecraft.player != null)
		{
			Vec3 camera = minecraft.player.getEyePosition();
			minecraft.gameRenderer.getMainCamera().setPosition(camera);
			for (BlockEntity blockEntity : level.blockEntities())
			{
				BlockEntityRenderer renderer = renderers.get(blockEntity.getType());
				if (renderer != null && !blockEntity.isRemoved() && renderer.shouldRender(blockEntity, camera))
				{
					isolated("rendering " + blockEntity.getBlockPos().toShortString(),
						() -> renderer.render(blockEntity, 0.0F, new PoseStack(), buffers, FULL_BRIGHT, OverlayTexture.NO_OVERLAY));
				}
			}
			buffers.endBatch();
		}
		Screen screen = minecraft.screen;
		if (screen != null)
		{
			// The game renders screens at the window's scaled size with the frame's partial tick.
			// Here the size is fixed to Minecraft.GUI_WIDTH by GUI_HEIGHT, and the tick is 0.
			screen.render(new GuiGraphics(Minecraft.GUI_WIDTH, Minecraft.GUI_HEIGHT), mouseX, mouseY, 0.0F);
		}
	}

	private static void isolated(String what, Runnable step)
	{
		try
		{
			step.run();
		}
		catch (RuntimeException failure)
		{
			LOGGER.error("Exception {}", what, failure);
		}
	}

	void moveMouse(int x, int y)
	{
		mouseX = x;
		mouseY = y;
	}

	/** Runs the work on the client thread between ticks and waits for it (and for the frame after it). */
	public <T> T call(Supplier<T> work)
	{
		if (Thread.currentThread() == thread || thread == null || !running)
		{
			return work.get();
		}
		CompletableFuture<T> result = new CompletableFuture<>();
		minecraft.execute(() ->
		{
			try
			{
				result.complete(work.get());
			}
			catch (RuntimeException failure)
			{
				result.completeExceptionally(failure);
			}
		});
		try
		{
			T value = result.get(30, TimeUnit.SECONDS);
			awaitFrame();
			return value;
		}
		catch (ExecutionException failure)
		{
			throw failure.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(failure.getCause());
		}
		catch (InterruptedException | TimeoutException failure)
		{
			throw new IllegalStateException("The client thread did not answer: " + failure);
		}
	}

	public void run(Runnable work)
	{
		call(() ->
		{
			work.run();
			return null;
		});
	}

	/** Waits until one whole frame has been drawn after this call. */
	public void awaitFrame()
	{
		synchronized (frameLock)
		{
			long target = frames + 2;
			long deadline = System.currentTimeMillis() + 5_000L;
			while (running && frames < target && System.currentTimeMillis() < deadline)
			{
				try
				{
					frameLock.wait(100L);
				}
				catch (InterruptedException interrupted)
				{
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	/** Quit, client side: the screen closes, logout, the block entities unload, the level unloads. */
	public void stop()
	{
		if (level == null)
		{
			return;
		}
		run(() ->
		{
			if (minecraft.screen != null)
			{
				minecraft.setScreen(null);
			}
			NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
			for (BlockEntity blockEntity : level.blockEntities())
			{
				blockEntity.setRemoved();
			}
			NeoForge.EVENT_BUS.post(new LevelEvent.Unload(level));
			minecraft.level = null;
			minecraft.player = null;
			minecraft.gameMode = null;
		});
		running = false;
		if (thread != null && thread != Thread.currentThread())
		{
			try
			{
				thread.join(5_000L);
			}
			catch (InterruptedException interrupted)
			{
				Thread.currentThread().interrupt();
			}
		}
		PacketDistributor.setServerSender(null);
	}
}
