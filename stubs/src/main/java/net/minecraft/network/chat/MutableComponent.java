package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/** Stand-in for the game's MutableComponent: a component that can take siblings and a style. */
public final class MutableComponent implements Component
{
	private final ComponentContents contents;
	private final List<Component> siblings = new ArrayList<>();
	private Style style;

	public MutableComponent(ComponentContents contents, Style style)
	{
		this.contents = contents;
		this.style = style;
	}

	public MutableComponent append(Component sibling)
	{
		siblings.add(sibling);
		return this;
	}

	public MutableComponent append(String text)
	{
		return append(Component.literal(text));
	}

	public MutableComponent withStyle(UnaryOperator<Style> change)
	{
		style = change.apply(style);
		return this;
	}

	@Override
	public ComponentContents getContents()
	{
		return contents;
	}

	@Override
	public List<Component> getSiblings()
	{
		return siblings;
	}

	@Override
	public Style getStyle()
	{
		return style;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof MutableComponent component && component.contents.equals(contents)
			&& component.siblings.equals(siblings) && component.style.equals(style);
	}

	@Override
	public int hashCode()
	{
		return (contents.hashCode() * 31 + siblings.hashCode()) * 31 + style.hashCode();
	}

	/** The resolved text, so a component in a log line reads as it would in chat. */
	@Override
	public String toString()
	{
		// The game's toString prints the structure (contents, siblings, style), not the resolved
		// text.
		return getString();
	}
}
