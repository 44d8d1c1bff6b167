package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for Brigadier's CommandDispatcher: register() adds literal trees; execute() walks a line
 * (without the leading slash) through them, word by word, and runs the command of the last node.
 * A word naming a literal child goes to that literal only; otherwise the argument children are
 * tried in order. Children whose requires() refuses the source are invisible. Parse errors are
 * CommandSyntaxExceptions; the one that got furthest into the line is thrown.
 */
public class CommandDispatcher<S>
{
	private final RootCommandNode<S> root = new RootCommandNode<>();

	public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command)
	{
		LiteralCommandNode<S> node = command.build();
		root.addChild(node);
		return node;
	}

	public int execute(String input, S source) throws CommandSyntaxException
	{
		StringReader reader = new StringReader(input);
		Map<String, Object> arguments = new LinkedHashMap<>();
		Command<S> command = parse(root, reader, source, arguments);
		return command.run(new CommandContext<>(source, arguments));
	}

	private Command<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments) throws CommandSyntaxException
	{
		if (!reader.canRead())
		{
			if (node.getCommand() != null)
			{
				return node.getCommand();
			}
			String expected = node.getChildren().stream().filter(child -> child.canUse(source))
				.map(CommandNode::getUsageText).collect(Collectors.joining(", "));
			// Brigadier's dispatcher throws "Unknown command" at this point whichever node it
			// stopped on. The "Incomplete command, expected ..." text with the usage list belongs
			// to this stub alone.
			throw reader.error(node == root || expected.isEmpty() ? "Unknown command" : "Incomplete command, expected " + expected);
		}
		if (node != root)
		{
			reader.skip();
		}
		int start = reader.getCursor();
		CommandSyntaxException furthest = null;
		for (CommandNode<S> child : relevantChildren(node, reader))
		{
			if (!child.canUse(source))
			{
				continue;
			}
			reader.setCursor(start);
			Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
			try
			{
				child.parse(reader, childArguments);
				if (reader.canRead() && reader.peek() != ' ')
				{
					throw reader.error("Expected whitespace to end one argument, but found trailing data");
				}
				Command<S> command = parse(child, reader, source, childArguments);
				arguments.putAll(childArguments);
				return command;
			}
			catch (CommandSyntaxException failure)
			{
				if (furthest == null || failure.getCursor() > furthest.getCursor())
				{
					furthest = failure;
				}
			}
		}
		if (furthest != null)
		{
			throw furthest;
		}
		reader.setCursor(start);
		throw reader.error(node == root ? "Unknown command" : "Incorrect argument for command");
	}

	/** As in Brigadier: a literal named by the next word if there is one, else every argument child. */
	private List<CommandNode<S>> relevantChildren(CommandNode<S> node, StringReader reader)
	{
		String remaining = reader.getRemaining();
		int end = remaining.indexOf(' ');
		CommandNode<S> literal = node.getChild(end < 0 ? remaining : remaining.substring(0, end));
		if (literal instanceof LiteralCommandNode)
		{
			return List.of(literal);
		}
		List<CommandNode<S>> candidates = new ArrayList<>();
		for (CommandNode<S> child : node.getChildren())
		{
			if (!(child instanceof LiteralCommandNode))
			{
				candidates.add(child);
			}
		}
		return candidates;
	}
}
