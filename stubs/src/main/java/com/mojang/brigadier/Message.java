package com.mojang.brigadier;

/** Stand-in for Brigadier's Message: text shown for a command result or error. */
public interface Message
{
	String getString();
}
