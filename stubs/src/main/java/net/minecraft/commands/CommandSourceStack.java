package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Stand-in for the game's CommandSourceStack: who runs a command, where (for ~ coordinates), with
 * which permission level, and where the replies go. The launcher makes one with
 * new CommandSourceStack(level, position, entity, permissionLevel, name, output), or with
 * forPlayer(player, name) / console(level, position). sendSuccess and sendFailure hand their
 * component to output: player::sendSystemMessage for a player, a "[console] text" line for the
 * console. A player's permission comes from the player itself (ServerPlayer.hasPermissions).
 */
public class CommandSourceStack
{
	private static final SimpleCommandExceptionType NOT_PLAYER = new SimpleCommandExceptionType(Component.literal("A player is required to run this command here"));

	private final ServerLevel level;
	private final Vec3 position;
	private final Entity entity;
	private final int permissionLevel;
	private final String name;
	private final Consumer<Component> output;

	public CommandSourceStack(ServerLevel level, Vec3 position, @Nullable Entity entity, int permissionLevel, String name, Consumer<Component> output)
	{
		this.level = level;
		this.position = position;
		this.entity = entity;
		this.permissionLevel = permissionLevel;
		this.name = name;
		this.output = output;
	}

	/** The player's own source: at the player, replies in the player's chat. */
	public static CommandSourceStack forPlayer(ServerPlayer player, String name)
	{
		return new CommandSourceStack(player.serverLevel(), player.position(), player, 0, name, player::sendSystemMessage);
	}

	/** The server console: permission level 4, replies printed as "[console] text". */
	public static CommandSourceStack console(ServerLevel level, Vec3 position)
	{
		return new CommandSourceStack(level, position, null, 4, "Server", component -> System.out.println("[console] " + component.getString()));
	}

	public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins)
	{
		// broadcastToAdmins is ignored here; in the game a true value also sends the message to
		// operators.
		output.accept(message.get());
	}

	public void sendFailure(Component message)
	{
		// The message goes out as given here; the game shows a failure in red.
		output.accept(message);
	}

	public ServerPlayer getPlayerOrException() throws CommandSyntaxException
	{
		if (entity instanceof ServerPlayer player)
		{
			return player;
		}
		throw NOT_PLAYER.create();
	}

	public @Nullable Entity getEntity()
	{
		return entity;
	}

	public ServerLevel getLevel()
	{
		return level;
	}

	public Vec3 getPosition()
	{
		return position;
	}

	public String getTextName()
	{
		return name;
	}

	public boolean hasPermission(int level)
	{
		return entity instanceof ServerPlayer player ? player.hasPermissions(level) : permissionLevel >= level;
	}
}
