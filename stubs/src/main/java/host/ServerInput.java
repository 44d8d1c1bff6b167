package host;

import java.util.Locale;

import dev.velrivo.common.network.DisplayAction;
import dev.velrivo.common.network.DisplayActionPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * The server side's typed input (stand-in launcher), each line run on the server thread. "action"
 * sends the mod's display action payload as the player, as the client's screen does.
 */
public final class ServerInput
{
	private static final ResourceLocation MEDIA_FRAME = ResourceLocation.fromNamespaceAndPath("velrivo", "media_frame");

	private ServerInput()
	{
	}

	public static void register(InputDispatcher input, ServerWorld world)
	{
		input.register("/", line -> world.command(world.source(player(world, line)), line.arguments()));
		input.register("console", line ->
		{
			if (!line.arguments().startsWith("/"))
			{
				throw new IllegalArgumentException("Usage: console /COMMAND");
			}
			world.command(world.consoleSource(), line.arguments().substring(1));
		});
		input.register("op", line ->
		{
			boolean on = onOff(line.words(1, "op on|off")[0]);
			ServerPlayer player = player(world, line);
			world.call(() -> player.setPermissionLevel(on ? 4 : 0));
			world.print("[host] " + name(player) + (on ? " is now an operator (level 4)" : " is no longer an operator"));
		});
		input.register("gamemode", line ->
		{
			String mode = line.words(1, "gamemode creative|survival")[0];
			if (!mode.equals("creative") && !mode.equals("survival"))
			{
				throw new IllegalArgumentException("Usage: gamemode creative|survival");
			}
			ServerPlayer player = player(world, line);
			world.call(() -> player.setGameMode(GameType.valueOf(mode.toUpperCase(Locale.ROOT))));
			world.print("[host] " + name(player) + "'s game mode is now " + mode);
		});
		input.register("join", line ->
		{
			String name = line.words(1, "join NAME")[0];
			world.call(() -> world.join(name));
		});
		input.register("setblock", line ->
		{
			String[] words = line.words(4, "setblock X Y Z stone|air|water");
			BlockPos pos = position(words, 0);
			Block block = switch (words[3])
			{
				case "stone" -> Blocks.STONE;
				case "air" -> Blocks.AIR;
				case "water" -> Blocks.WATER;
				default -> throw new IllegalArgumentException("Usage: setblock X Y Z stone|air|water");
			};
			world.withDrops(() ->
			{
				if (!world.level().setBlockAndUpdate(pos, block.defaultBlockState()))
				{
					world.print("[host] Could not set the block at " + pos.toShortString());
				}
			});
		});
		input.register("place", line ->
		{
			String[] words = line.words(4, "place X Y Z FACE");
			BlockPos pos = position(words, 0);
			Direction face = Direction.byName(words[3].toLowerCase(Locale.ROOT));
			if (face == null)
			{
				throw new IllegalArgumentException("FACE is one of down up north south west east, not " + words[3]);
			}
			ServerPlayer player = player(world, line);
			BlockItem item = (BlockItem) BuiltInRegistries.ITEM.get(MEDIA_FRAME);
			world.withDrops(() ->
			{
				Vec3 hit = Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(face.getNormal()).scale(0.5));
				BlockPlaceContext context = new BlockPlaceContext(player, InteractionHand.MAIN_HAND, new ItemStack(item),
					new BlockHitResult(hit, face, pos, false));
				InteractionResult result = item.place(context);
				if (!result.consumesAction())
				{
					world.print("[host] " + name(player) + " could not place a Media Frame at " + context.getClickedPos().toShortString());
				}
			});
		});
		input.register("use", line ->
		{
			// Calls useWithoutItem directly, so the held item plays no part, unlike a right click
			// in the game, which first offers the block the held item (useItemOn) and falls back
			// to useWithoutItem only when that passes.
			BlockPos pos = position(line.words(3, "use X Y Z"), 0);
			ServerPlayer player = player(world, line);
			world.call(() ->
			{
				BlockState state = world.level().getBlockState(pos);
				InteractionResult result = state.useWithoutItem(world.level(), player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
				if (!result.consumesAction())
				{
					world.print("[host] Nothing to use at " + pos.toShortString() + " (" + state + ")");
				}
			});
		});
		input.register("action", line ->
		{
			DisplayActionPacket packet = actionPacket(line);
			ServerPlayer player = player(world, line);
			world.print("[host] " + name(player) + " sends " + packet.action() + " \"" + packet.payload() + "\" for " + packet.position().toShortString());
			world.call(() -> NetworkRegistry.receiveOnServer(packet, player, world.server()::execute));
			// The handler queued its work; this waits until that work has run.
			world.call(() -> {});
		});
		input.register("power", line ->
		{
			String[] words = line.words(4, "power X Y Z on|off");
			BlockPos pos = position(words, 0);
			boolean on = onOff(words[3]);
			world.call(() -> world.level().setSignal(pos, on));
			world.print("[world] redstone signal beside " + pos.toShortString() + " is " + (on ? "on" : "off"));
		});
		input.register("tp", line ->
		{
			String[] words = line.words(3, "tp X Y Z");
			double[] target = new double[3];
			for (int index = 0; index < 3; index++)
			{
				target[index] = number(words[index]);
			}
			ServerPlayer player = player(world, line);
			world.call(() -> player.teleportTo(target[0], target[1], target[2]));
			world.print("[host] " + name(player) + " is at " + player.position());
		});
		input.register("wait", ServerInput::pause);
		input.register("save", line -> world.save());
		input.register("quit", line -> input.stop());
	}

	private static ServerPlayer player(ServerWorld world, InputDispatcher.Input line)
	{
		String name = line.playerName() == null ? ServerWorld.HOST_PLAYER : line.playerName();
		ServerPlayer player = world.player(name);
		if (player == null)
		{
			throw new IllegalArgumentException("No player named " + name + " (join NAME adds one)");
		}
		return player;
	}

	private static String name(ServerPlayer player)
	{
		return player.getGameProfile().getName();
	}

	/** "action X Y Z ACTION [VALUE]" as the display action payload (a remote client's input sends it too). */
	public static DisplayActionPacket actionPacket(InputDispatcher.Input line)
	{
		String[] words = line.arguments().split("\\s+", 5);
		if (words.length < 4)
		{
			throw new IllegalArgumentException("Usage: action X Y Z ACTION [VALUE]");
		}
		BlockPos pos = position(words, 0);
		DisplayAction action;
		try
		{
			action = DisplayAction.valueOf(words[3].toUpperCase(Locale.ROOT));
		}
		catch (IllegalArgumentException unknown)
		{
			throw new IllegalArgumentException("Unknown action " + words[3] + "; one of " + java.util.Arrays.toString(DisplayAction.values()));
		}
		return new DisplayActionPacket(pos, action, words.length > 4 ? words[4] : "");
	}

	/** "wait SECONDS": the typed input waits. */
	public static void pause(InputDispatcher.Input line) throws InterruptedException
	{
		double seconds = number(line.words(1, "wait SECONDS")[0]);
		if (seconds < 0)
		{
			throw new IllegalArgumentException("wait takes a number of seconds of 0 or more");
		}
		Thread.sleep((long) (seconds * 1000.0));
	}

	/** X Y Z from words[start] on, whole numbers. */
	public static BlockPos position(String[] words, int start)
	{
		try
		{
			return new BlockPos(Integer.parseInt(words[start]), Integer.parseInt(words[start + 1]), Integer.parseInt(words[start + 2]));
		}
		catch (NumberFormatException mistake)
		{
			throw new IllegalArgumentException("X Y Z must be whole numbers: " + String.join(" ", words));
		}
	}

	private static double number(String word)
	{
		try
		{
			return Double.parseDouble(word);
		}
		catch (NumberFormatException mistake)
		{
			throw new IllegalArgumentException("Not a number: " + word);
		}
	}

	private static boolean onOff(String word)
	{
		return switch (word)
		{
			case "on" -> true;
			case "off" -> false;
			default -> throw new IllegalArgumentException("Expected on or off, not " + word);
		};
	}
}
