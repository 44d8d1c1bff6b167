/*
 * Escape closes this screen here, through Screen.keyPressed; the game's GenericMessageScreen
 * ignores Escape.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** Stand-in for the game's GenericMessageScreen: a plain screen showing one centred message and no widgets. */
public class GenericMessageScreen extends Screen
{
	public GenericMessageScreen(Component message)
	{
		super(message);
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
	{
		super.render(graphics, mouseX, mouseY, partialTick);
		graphics.drawCenteredString(font, title, width / 2, 70, 0xFFFFFFFF);
	}

	@Override
	public boolean isPauseScreen()
	{
		return false;
	}
}
