package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in for Brigadier's Command: what executes() runs; returns the command's result. */
@FunctionalInterface
public interface Command<S>
{
	int run(CommandContext<S> context) throws CommandSyntaxException;
}
