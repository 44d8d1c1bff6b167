package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** Stand-in for the game's AbstractButton: a widget pressed by a click or by Enter/Space while focused. */
public abstract class AbstractButton extends AbstractWidget
{
	public AbstractButton(int x, int y, int width, int height, Component message)
	{
		super(x, y, width, height, message);
	}

	public abstract void onPress();

	@Override
	public void onClick(double mouseX, double mouseY)
	{
		onPress();
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers)
	{
		// 257 Enter, 32 Space, 335 keypad Enter.
		if (active && visible && (keyCode == 257 || keyCode == 32 || keyCode == 335))
		{
			// No click sound is played here, unlike the game's button.
			onPress();
			return true;
		}
		return false;
	}
}
