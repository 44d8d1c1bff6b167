package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

/** Stand-in for Brigadier's CommandNode: one literal or argument in the command tree, with its children. */
public abstract class CommandNode<S>
{
	private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
	private final Command<S> command;
	private final Predicate<S> requirement;

	protected CommandNode(Command<S> command, Predicate<S> requirement)
	{
		this.command = command;
		this.requirement = requirement;
	}

	public abstract String getName();

	/** Reads this node's part of the line at the cursor and records an argument value if it has one. */
	public abstract void parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException;

	/** How the node is shown in an "expected" list: the literal itself or &lt;name&gt;. */
	public abstract String getUsageText();

	public Command<S> getCommand()
	{
		return command;
	}

	public boolean canUse(S source)
	{
		return requirement.test(source);
	}

	/** A later child with the same name replaces the earlier one. */
	public void addChild(CommandNode<S> node)
	{
		// Brigadier merges a same-named child instead of replacing it: it takes the new node's
		// command when one is set and adds the new node's children under the old one.
		children.put(node.getName(), node);
	}

	public CommandNode<S> getChild(String name)
	{
		return children.get(name);
	}

	public Collection<CommandNode<S>> getChildren()
	{
		return children.values();
	}
}
