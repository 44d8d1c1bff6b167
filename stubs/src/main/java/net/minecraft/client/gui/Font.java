package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Matrix4f;

/** Stand-in for the game's Font: a fixed 6 px per character, 9 px line font that draws nothing but records the text. */
public class Font
{
	public static final int CHARACTER_WIDTH = 6;

	public final int lineHeight = 9;

	public int width(String text)
	{
		return text == null ? 0 : text.codePointCount(0, text.length()) * CHARACTER_WIDTH;
	}

	public int width(Component text)
	{
		return width(text.getString());
	}

	public int width(FormattedCharSequence text)
	{
		return width(text.getString());
	}

	/** The longest start of the text no wider than maxWidth. */
	public String plainSubstrByWidth(String text, int maxWidth)
	{
		int fitting = Math.max(0, maxWidth / CHARACTER_WIDTH);
		int codePoints = text.codePointCount(0, text.length());
		return codePoints <= fitting ? text : text.substring(0, text.offsetByCodePoints(0, fitting));
	}

	/** Wraps at spaces (and inside a word longer than a line) into lines no wider than maxWidth. */
	public List<FormattedCharSequence> split(Component text, int maxWidth)
	{
		int perLine = Math.max(1, maxWidth / CHARACTER_WIDTH);
		List<FormattedCharSequence> lines = new ArrayList<>();
		for (String paragraph : text.getString().split("\n", -1))
		{
			StringBuilder line = new StringBuilder();
			for (String word : paragraph.split(" ", -1))
			{
				if (line.length() > 0 && line.length() + 1 + word.length() > perLine)
				{
					// Every line gets Style.EMPTY, so colours and formatting in the component are
					// lost, unlike the game's split, which keeps each part's style.
					lines.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY));
					line.setLength(0);
				}
				else if (line.length() > 0)
				{
					line.append(' ');
				}
				while (word.length() > perLine)
				{
					lines.add(FormattedCharSequence.forward(word.substring(0, perLine), Style.EMPTY));
					word = word.substring(perLine);
				}
				line.append(word);
			}
			lines.add(FormattedCharSequence.forward(line.toString(), Style.EMPTY));
		}
		return lines;
	}

	/** Records the text as drawn this frame; returns the x after it, as the game does. */
	public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
		MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight)
	{
		GuiGraphics.record(text);
		return (int) x + width(text);
	}

	public enum DisplayMode
	{
		NORMAL,
		SEE_THROUGH,
		POLYGON_OFFSET
	}
}
