/*
 * Registers the /velrivo command tree and runs its subcommands against a media display block
 * entity chosen by position. Every position argument is resolved through display(), which needs a
 * loaded position that holds a MediaDisplayBlockEntity. Play, pause, stop, seek and seturl all go
 * through apply(), which hands DisplayController the action and a string payload and then reports
 * success or failure. Edit opens the display's menu, audit reports its state, and debug flips its
 * debug flag and syncs it.
 */
package dev.velrivo.common.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import dev.velrivo.api.MediaException;
import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;
import dev.velrivo.common.control.DisplayController;
import dev.velrivo.common.control.TranslatableMediaException;
import dev.velrivo.common.display.MediaDisplayData;
import dev.velrivo.common.menu.MediaDisplayMenu;
import dev.velrivo.common.network.DisplayAction;
import dev.velrivo.common.time.RealtimeClock;

import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class VelriVoCommands {
	private VelriVoCommands() {
	}

	/**
	 * Only audit has a requires filter (permission level 2). Edit and debug check
	 * DisplayController.canEdit themselves, and the other actions do no check here. The time and
	 * url arguments are greedy strings, so they take the rest of the input, spaces and colons
	 * included, and must stay last in their branch.
	 */
	public static void register(RegisterCommandsEvent event) {
		CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
		dispatcher.register(
			Commands.literal("velrivo")
				.then(Commands.literal("help").executes(VelriVoCommands::help))
				.then(Commands.literal("edit")
					.then(Commands.argument("pos", BlockPosArgument.blockPos())
						.executes(VelriVoCommands::edit)))
				.then(simpleAction("play", DisplayAction.PLAY))
				.then(simpleAction("pause", DisplayAction.PAUSE))
				.then(simpleAction("stop", DisplayAction.STOP))
				.then(Commands.literal("seek")
					.then(Commands.argument("pos", BlockPosArgument.blockPos())
						.then(Commands.argument("time", StringArgumentType.greedyString())
							.executes(VelriVoCommands::seek))))
				.then(Commands.literal("seturl")
					.then(Commands.argument("pos", BlockPosArgument.blockPos())
						.then(Commands.argument("url", StringArgumentType.greedyString())
							.executes(VelriVoCommands::setUrl))))
				.then(Commands.literal("audit")
					.requires(source -> source.hasPermission(2))
					.then(Commands.argument("pos", BlockPosArgument.blockPos())
						.executes(VelriVoCommands::audit)))
				.then(Commands.literal("debug")
					.then(Commands.argument("pos", BlockPosArgument.blockPos())
						.executes(VelriVoCommands::toggleDebug)))
		);
	}

	/**
	 * Play, pause and stop carry no extra data, so they pass an empty payload to apply().
	 */
	private static LiteralArgumentBuilder<CommandSourceStack> simpleAction(String name, DisplayAction action) {
		return Commands.literal(name)
			.then(Commands.argument("pos", BlockPosArgument.blockPos())
				.executes(context -> apply(context, action, "")));
	}

	private static int help(CommandContext<CommandSourceStack> context) {
		context.getSource().sendSuccess(() -> Component.translatable("message.velrivo.command.help"), false);
		return 1;
	}

	/**
	 * getPlayerOrException raises a command error for any source that is not a player, so edit
	 * fails from the console or a command block before the position is looked at.
	 */
	private static int edit(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		ServerPlayer player = context.getSource().getPlayerOrException();
		MediaDisplayBlockEntity display = display(context);
		if (!DisplayController.canEdit(player, display)) {
			context.getSource().sendFailure(Component.translatable("message.velrivo.no_permission"));
			return 0;
		}
		player.openMenu(display, buffer -> MediaDisplayMenu.writeOpeningData(buffer, display.getBlockPos(), true));
		return 1;
	}

	/**
	 * The time text becomes a millisecond string payload, e.g. "1:30" gives "90000". This catch
	 * only sees parser errors, because apply() already handles its own IllegalArgumentException.
	 */
	private static int seek(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		try {
			long milliseconds = MediaTimeParser.parseMilliseconds(StringArgumentType.getString(context, "time"));
			return apply(context, DisplayAction.SEEK_MS, Long.toString(milliseconds));
		} catch (IllegalArgumentException invalid) {
			context.getSource().sendFailure(Component.translatable("message.velrivo.command.invalid_time"));
			return 0;
		}
	}

	/**
	 * The URL text is passed on unchanged, with no checks in this class.
	 */
	private static int setUrl(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		return apply(context, DisplayAction.SET_URL, StringArgumentType.getString(context, "url"));
	}

	/**
	 * No canEdit check is made beyond the level-2 requirement on the literal. The reported
	 * position is computed from the playback state at the current real-time clock, and a blank
	 * source URL is shown as the empty placeholder text.
	 */
	private static int audit(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		MediaDisplayBlockEntity display = display(context);
		MediaDisplayData data = display.data();
		context.getSource().sendSuccess(() -> Component.translatable(
			"message.velrivo.command.audit",
			display.getBlockPos().toShortString(),
			data.sourceUrl().isBlank() ? Component.translatable("message.velrivo.command.audit_empty") : Component.literal(data.sourceUrl()),
			Component.translatable(data.playback().playing() ? "screen.velrivo.on" : "screen.velrivo.off"),
			data.playback().positionAt(RealtimeClock.nowMillis()),
			data.playback().revision(),
			data.width() + "x" + data.height(),
			data.volume()
		), false);
		return 1;
	}

	private static int toggleDebug(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		MediaDisplayBlockEntity display = display(context);
		// A non-player source such as the console gets null here and skips the edit check.
		ServerPlayer player = context.getSource().getEntity() instanceof ServerPlayer serverPlayer ? serverPlayer : null;
		if (player != null && !DisplayController.canEdit(player, display)) {
			context.getSource().sendFailure(Component.translatable("message.velrivo.no_permission"));
			return 0;
		}
		// The flag is read and written back inverted before setChangedAndSync is called, and the
		// reply reads the flag again, so it reports the new state.
		display.data().setDebug(!display.data().debug());
		display.setChangedAndSync();
		context.getSource().sendSuccess(() -> Component.translatable("message.velrivo.command.debug",
			Component.translatable(display.data().debug() ? "screen.velrivo.on" : "screen.velrivo.off")), false);
		return 1;
	}

	/**
	 * The player is null for a non-player source and is passed to DisplayController.apply as is.
	 * Every failure returns 0 so the command counts as failed. A TranslatableMediaException
	 * supplies its own message component, while MediaException and IllegalArgumentException are
	 * wrapped with their raw message.
	 */
	private static int apply(CommandContext<CommandSourceStack> context, DisplayAction action, String payload) throws CommandSyntaxException {
		try {
			MediaDisplayBlockEntity display = display(context);
			ServerPlayer player = context.getSource().getEntity() instanceof ServerPlayer serverPlayer ? serverPlayer : null;
			DisplayController.apply(player, display, action, payload);
			// The translation key comes from the enum name in lower case, e.g. SEEK_MS gives
			// "message.velrivo.command.action.seek_ms". Renaming a constant needs a matching
			// lang key. Locale.ROOT keeps the case mapping the same on every system locale.
			context.getSource().sendSuccess(() -> Component.translatable("message.velrivo.command.applied", Component.translatable("message.velrivo.command.action." + action.name().toLowerCase(Locale.ROOT))), false);
			return 1;
		} catch (TranslatableMediaException failure) {
			context.getSource().sendFailure(failure.component());
			return 0;
		} catch (MediaException | IllegalArgumentException failure) {
			context.getSource().sendFailure(Component.translatable("message.velrivo.action_failed", failure.getMessage()));
			return 0;
		}
	}

	/**
	 * getLoadedBlockPos rejects positions that are not loaded or lie outside the world, and that
	 * error is replaced by a translated invalid-position message. A loaded position whose block
	 * entity is missing or of another type raises no_display with the short position text.
	 */
	private static MediaDisplayBlockEntity display(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		BlockPos position;
		try {
			position = BlockPosArgument.getLoadedBlockPos(context, "pos");
		} catch (CommandSyntaxException invalidPosition) {
			throw new SimpleCommandExceptionType(Component.translatable("message.velrivo.command.invalid_position")).create();
		}
		if (context.getSource().getLevel().getBlockEntity(position) instanceof MediaDisplayBlockEntity display) {
			return display;
		}
		throw new SimpleCommandExceptionType(Component.translatable("message.velrivo.command.no_display", position.toShortString())).create();
	}
}
