package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** Stand-in for the game's Checkbox: a 17 px box and its label; a press toggles it and reports the new state. */
public class Checkbox extends AbstractButton
{
	private static final int BOX_SIZE = 17;

	private final Font font;
	private final OnValueChange onValueChange;
	private boolean selected;

	private Checkbox(int x, int y, Component message, Font font, boolean selected, OnValueChange onValueChange)
	{
		super(x, y, BOX_SIZE + 4 + font.width(message), BOX_SIZE, message);
		this.font = font;
		this.selected = selected;
		this.onValueChange = onValueChange;
	}

	public static Builder builder(Component message, Font font)
	{
		return new Builder(message, font);
	}

	@Override
	public void onPress()
	{
		selected = !selected;
		onValueChange.onValueChange(this, selected);
	}

	public boolean selected()
	{
		return selected;
	}

	@Override
	protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
	{
		graphics.fill(getX(), getY(), getX() + BOX_SIZE, getY() + BOX_SIZE, selected ? 0xFFFFFFFF : 0xFF2F2F2F);
		graphics.drawString(font, getMessage(), getX() + BOX_SIZE + 4, getY() + 4,
			0xFFE0E0E0, false);
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput output)
	{
		// Only the title is narrated here, unlike the game, which also adds a usage hint on
		// checking or unchecking the box while it is active.
		defaultButtonNarrationText(output);
	}

	@FunctionalInterface
	public interface OnValueChange
	{
		OnValueChange NOP = (checkbox, value) -> {
		};

		void onValueChange(Checkbox checkbox, boolean value);
	}

	public static final class Builder
	{
		private final Component message;
		private final Font font;
		private int x;
		private int y;
		private boolean selected;
		private OnValueChange onValueChange = OnValueChange.NOP;

		private Builder(Component message, Font font)
		{
			this.message = message;
			this.font = font;
		}

		public Builder pos(int x, int y)
		{
			this.x = x;
			this.y = y;
			return this;
		}

		public Builder selected(boolean selected)
		{
			this.selected = selected;
			return this;
		}

		public Builder onValueChange(OnValueChange onValueChange)
		{
			this.onValueChange = onValueChange;
			return this;
		}

		public Checkbox build()
		{
			return new Checkbox(x, y, message, font, selected, onValueChange);
		}
	}
}
