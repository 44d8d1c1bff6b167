package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import java.util.List;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Stand-in for the game's chat Component: contents (literal text or a translation key with
 * arguments), appended siblings and a style. getString() resolves translation keys through
 * assets/velrivo/lang/en_us.json; an unknown key shows as the key itself.
 */
public interface Component extends Message
{
	ComponentContents getContents();

	List<Component> getSiblings();

	Style getStyle();

	/** The contents' text followed by each sibling's. */
	@Override
	default String getString()
	{
		StringBuilder text = new StringBuilder(getContents().resolve());
		getSiblings().forEach(sibling -> text.append(sibling.getString()));
		return text.toString();
	}

	default MutableComponent copy()
	{
		MutableComponent copy = new MutableComponent(getContents(), getStyle());
		getSiblings().forEach(sibling -> copy.append(sibling.copy()));
		return copy;
	}

	static MutableComponent literal(String text)
	{
		return new MutableComponent(new PlainTextContents(text), Style.EMPTY);
	}

	static MutableComponent empty()
	{
		return literal("");
	}

	static MutableComponent translatable(String key)
	{
		return new MutableComponent(new TranslatableContents(key, new Object[0]), Style.EMPTY);
	}

	static MutableComponent translatable(String key, Object... args)
	{
		return new MutableComponent(new TranslatableContents(key, args), Style.EMPTY);
	}
}
