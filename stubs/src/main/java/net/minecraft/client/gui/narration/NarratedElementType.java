package net.minecraft.client.gui.narration;

/** Stand-in for the game's NarratedElementType: the kind of a narrated line. */
public enum NarratedElementType
{
	TITLE,
	POSITION,
	HINT,
	USAGE
}
