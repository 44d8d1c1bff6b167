package net.minecraft.network.chat;

/** Stand-in for the game's ComponentContents: what a component holds before its siblings. */
public interface ComponentContents
{
	/** The contents as text, with translation keys resolved. */
	String resolve();
}
