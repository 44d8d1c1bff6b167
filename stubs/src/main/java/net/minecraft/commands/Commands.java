package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the game's Commands: the server's dispatcher, the builder shortcuts, and
 * performPrefixedCommand, which runs a typed line and reports failures to the source as the game
 * does (a command error's own message, or "An unexpected error occurred..." for a crash).
 */
public class Commands
{
	private static final Logger LOGGER = LoggerFactory.getLogger(Commands.class);

	/**
	 * The dispatcher starts empty here, while the game's Commands constructor registers every
	 * vanilla command into it.
	 */
	private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

	public static LiteralArgumentBuilder<CommandSourceStack> literal(String name)
	{
		return LiteralArgumentBuilder.literal(name);
	}

	public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type)
	{
		return RequiredArgumentBuilder.argument(name, type);
	}

	public CommandDispatcher<CommandSourceStack> getDispatcher()
	{
		return dispatcher;
	}

	/** Runs "/line" or "line"; returns the command's result, 0 when it failed. */
	public int performPrefixedCommand(CommandSourceStack source, String line)
	{
		String command = line.startsWith("/") ? line.substring(1) : line;
		try
		{
			return dispatcher.execute(command, source);
		}
		catch (CommandSyntaxException failure)
		{
			source.sendFailure(failure.getRawMessage() instanceof Component message && failure.getContext() == null
				? message
				: Component.literal(failure.getMessage()));
			return 0;
		}
		catch (RuntimeException crash)
		{
			LOGGER.error("Command exception: /{}", command, crash);
			// The game sends the translatable key command.failed, which shows as this text in
			// English, while this stub sends the English text itself.
			source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
			return 0;
		}
	}
}
