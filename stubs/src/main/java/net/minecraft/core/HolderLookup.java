package net.minecraft.core;

/** Stand-in for the game's HolderLookup: only the Provider handed to save and load calls. */
public interface HolderLookup
{
	/** Stand-in for the registry access handed to block entity save/load; nothing reads it here. */
	interface Provider
	{
	}
}
