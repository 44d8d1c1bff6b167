package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Map;
import java.util.function.Predicate;

/** Stand-in for Brigadier's LiteralCommandNode: a fixed word. */
public final class LiteralCommandNode<S> extends CommandNode<S>
{
	private final String literal;

	public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement)
	{
		super(command, requirement);
		this.literal = literal;
	}

	@Override
	public String getName()
	{
		return literal;
	}

	@Override
	public void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException
	{
		String remaining = reader.getRemaining();
		if (!remaining.startsWith(literal) || remaining.length() > literal.length() && remaining.charAt(literal.length()) != ' ')
		{
			throw reader.error("Expected literal " + literal);
		}
		// Only the cursor moves; Brigadier also records this node and its range in the context it
		// builds.
		reader.setCursor(reader.getCursor() + literal.length());
	}

	@Override
	public String getUsageText()
	{
		return literal;
	}
}
