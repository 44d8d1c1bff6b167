package net.minecraft.network.chat;

import java.util.Objects;

/** Stand-in for the game's Style: only the text colour (RGB) is kept. */
public final class Style
{
	public static final Style EMPTY = new Style(null);

	private final Integer color;

	private Style(Integer color)
	{
		this.color = color;
	}

	public Style withColor(int rgb)
	{
		return new Style(rgb);
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof Style style && Objects.equals(style.color, color);
	}

	@Override
	public int hashCode()
	{
		return Objects.hashCode(color);
	}
}
