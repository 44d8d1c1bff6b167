package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for the game's AbstractSliderButton: a value in 0..1 set from the mouse x by a click or
 * a drag, or stepped by the arrow keys; a change calls applyValue and updateMessage.
 */
public abstract class AbstractSliderButton extends AbstractWidget
{
	protected double value;

	public AbstractSliderButton(int x, int y, int width, int height, Component message, double value)
	{
		super(x, y, width, height, message);
		this.value = value;
	}

	protected abstract void updateMessage();

	protected abstract void applyValue();

	@Override
	public void onClick(double mouseX, double mouseY)
	{
		setValueFromMouse(mouseX);
	}

	@Override
	protected void onDrag(double mouseX, double mouseY, double dragX, double dragY)
	{
		setValueFromMouse(mouseX);
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers)
	{
		// 263 left, 262 right: one pixel of the track per press.
		if (keyCode == 263 || keyCode == 262)
		{
			double step = (keyCode == 263 ? -1.0D : 1.0D) / (width - 8);
			setValue(value + step);
			return true;
		}
		return false;
	}

	private void setValueFromMouse(double mouseX)
	{
		setValue((mouseX - (getX() + 4)) / (width - 8));
	}

	private void setValue(double next)
	{
		double previous = value;
		value = Math.max(0.0D, Math.min(1.0D, next));
		// Here updateMessage runs only when the value changes, unlike the game's slider, which
		// calls it after every set.
		if (previous != value)
		{
			applyValue();
			updateMessage();
		}
	}

	@Override
	protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
	{
		graphics.fill(getX(), getY(), getX() + width, getY() + height, 0xFF2F2F2F);
		renderScrollingString(graphics, Minecraft.getInstance().font, getMessage(), getX() + 2, getY(),
			getX() + width - 2, getY() + height, 0xFFFFFFFF);
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput output)
	{
		defaultButtonNarrationText(output);
	}
}
