package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Stand-in for the game's NarrationElementOutput: where a widget puts what the narrator would say. */
public interface NarrationElementOutput
{
	void add(NarratedElementType type, Component contents);
}
