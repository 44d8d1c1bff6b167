package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;

/** Stand-in for the game's Renderable: something a screen draws each frame. */
public interface Renderable
{
	void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);
}
