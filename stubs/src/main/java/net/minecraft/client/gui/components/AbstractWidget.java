package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Stand-in for the game's AbstractWidget: a rectangle with a message that takes left clicks when
 * active, visible and under the mouse, and reports them through onClick, onDrag and onRelease.
 */
public abstract class AbstractWidget implements Renderable, GuiEventListener
{
	protected int width;
	protected int height;
	public boolean active = true;
	public boolean visible = true;
	protected boolean isHovered;
	private int x;
	private int y;
	private Component message;
	private boolean focused;
	private Tooltip tooltip;

	public AbstractWidget(int x, int y, int width, int height, Component message)
	{
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.message = message;
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
	{
		if (!visible)
		{
			return;
		}
		isHovered = inside(mouseX, mouseY);
		renderWidget(graphics, mouseX, mouseY, partialTick);
		if (isHovered && tooltip != null)
		{
			// The tooltip's message is only recorded as frame text here, unlike the game, which
			// draws the tooltip beside the mouse.
			GuiGraphics.record(tooltip.message().getString());
		}
	}

	protected abstract void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

	protected abstract void updateWidgetNarration(NarrationElementOutput output);

	/** Draws the message centred in the given box (the game scrolls it when it does not fit). */
	protected static void renderScrollingString(GuiGraphics graphics, Font font, Component text,
		int minX, int minY, int maxX, int maxY, int color)
	{
		graphics.drawCenteredString(font, text, (minX + maxX) / 2, (minY + maxY - font.lineHeight) / 2 + 1, color);
	}

	protected MutableComponent createNarrationMessage()
	{
		// A plain copy of the message is returned here, unlike the game, which wraps it in the
		// gui.narrate.button translation.
		return getMessage().copy();
	}

	protected void defaultButtonNarrationText(NarrationElementOutput output)
	{
		output.add(NarratedElementType.TITLE, createNarrationMessage());
	}

	public void onClick(double mouseX, double mouseY)
	{
	}

	public void onRelease(double mouseX, double mouseY)
	{
	}

	protected void onDrag(double mouseX, double mouseY, double dragX, double dragY)
	{
	}

	@Override
	public boolean mouseClicked(double mouseX, double mouseY, int button)
	{
		if (active && visible && button == 0 && inside(mouseX, mouseY))
		{
			onClick(mouseX, mouseY);
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseReleased(double mouseX, double mouseY, int button)
	{
		if (button == 0)
		{
			onRelease(mouseX, mouseY);
			return true;
		}
		return false;
	}

	@Override
	public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY)
	{
		if (button == 0)
		{
			onDrag(mouseX, mouseY, dragX, dragY);
			return true;
		}
		return false;
	}

	@Override
	public boolean isMouseOver(double mouseX, double mouseY)
	{
		return active && visible && inside(mouseX, mouseY);
	}

	private boolean inside(double mouseX, double mouseY)
	{
		return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
	}

	public boolean isHoveredOrFocused()
	{
		return isHovered || focused;
	}

	@Override
	public void setFocused(boolean focused)
	{
		this.focused = focused;
	}

	@Override
	public boolean isFocused()
	{
		return focused;
	}

	public void setTooltip(Tooltip tooltip)
	{
		this.tooltip = tooltip;
	}

	public Component getMessage()
	{
		return message;
	}

	public void setMessage(Component message)
	{
		this.message = message;
	}

	public int getX()
	{
		return x;
	}

	public int getY()
	{
		return y;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}
}
