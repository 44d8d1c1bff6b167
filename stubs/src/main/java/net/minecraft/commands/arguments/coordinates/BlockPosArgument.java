package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

/**
 * Stand-in for the game's BlockPosArgument: "X Y Z", each an integer or ~ / ~N relative to the
 * source position. getLoadedBlockPos refuses positions outside the world, then those the level has
 * not loaded.
 */
public class BlockPosArgument implements ArgumentType<Coordinates>
{
	/**
	 * The game builds these messages from the translatable keys argument.pos.unloaded and
	 * argument.pos.outofworld, while this stub uses fixed English text.
	 */
	private static final SimpleCommandExceptionType NOT_LOADED = new SimpleCommandExceptionType(Component.literal("That position is not loaded"));
	private static final SimpleCommandExceptionType OUT_OF_WORLD = new SimpleCommandExceptionType(Component.literal("That position is out of this world!"));

	public static BlockPosArgument blockPos()
	{
		return new BlockPosArgument();
	}

	public static BlockPos getLoadedBlockPos(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException
	{
		BlockPos position = context.getArgument(name, Coordinates.class).getBlockPos(context.getSource());
		ServerLevel level = context.getSource().getLevel();
		if (!level.isInWorldBounds(position))
		{
			throw OUT_OF_WORLD.create();
		}
		if (!level.isLoaded(position))
		{
			throw NOT_LOADED.create();
		}
		return position;
	}

	@Override
	public Coordinates parse(StringReader reader) throws CommandSyntaxException
	{
		int start = reader.getCursor();
		double[] values = new double[3];
		boolean[] relative = new boolean[3];
		for (int axis = 0; axis < 3; axis++)
		{
			if (axis > 0)
			{
				if (!reader.canRead() || reader.peek() != ' ')
				{
					reader.setCursor(start);
					throw reader.error("Incomplete (expected 3 coordinates)");
				}
				reader.skip();
			}
			if (!reader.canRead())
			{
				throw reader.error("Expected integer");
			}
			// Only absolute and ~ values are read here, so a local ^ value fails at readInt, while
			// the game's parser also accepts ^ coordinates.
			relative[axis] = reader.peek() == '~';
			if (relative[axis])
			{
				reader.skip();
				values[axis] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0D;
			}
			else
			{
				values[axis] = reader.readInt();
			}
		}
		return new Coordinates(values, relative);
	}
}
