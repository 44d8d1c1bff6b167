package net.minecraft.util;

import net.minecraft.network.chat.Style;

/**
 * Stand-in for the game's FormattedCharSequence: one run of text ready to draw (a line from
 * Font.split). Nothing is drawn here, so it keeps the plain text; getString() gives it back.
 */
@FunctionalInterface
public interface FormattedCharSequence
{
	String getString();

	static FormattedCharSequence forward(String text, Style style)
	{
		// The style is dropped here; the game's sequence keeps one per character.
		return () -> text;
	}
}
