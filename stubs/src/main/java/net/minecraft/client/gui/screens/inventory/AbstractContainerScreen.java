package net.minecraft.client.gui.screens.inventory;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Stand-in for the game's AbstractContainerScreen: a screen for a menu with a centred panel of
 * imageWidth x imageHeight at leftPos, topPos. It has no slots here.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T>
{
	protected int imageWidth = 176;
	protected int imageHeight = 166;
	protected int inventoryLabelY = imageHeight - 94;
	protected int leftPos;
	protected int topPos;
	protected final T menu;

	public AbstractContainerScreen(T menu, Inventory inventory, Component title)
	{
		super(title);
		this.menu = menu;
	}

	@Override
	public T getMenu()
	{
		return menu;
	}

	@Override
	protected void init()
	{
		leftPos = (width - imageWidth) / 2;
		topPos = (height - imageHeight) / 2;
	}

	@Override
	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
	{
		renderBackground(graphics, mouseX, mouseY, partialTick);
		renderBg(graphics, partialTick, mouseX, mouseY);
		for (Renderable renderable : List.copyOf(renderables))
		{
			renderable.render(graphics, mouseX, mouseY, partialTick);
		}
		graphics.pose().pushPose();
		graphics.pose().translate(leftPos, topPos, 0.0F);
		renderLabels(graphics, mouseX, mouseY);
		graphics.pose().popPose();
	}

	protected abstract void renderBg(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

	/**
	 * Only the title is drawn here; the game's renderLabels also draws the player inventory title
	 * at inventoryLabelY.
	 */
	protected void renderLabels(GuiGraphics graphics, int mouseX, int mouseY)
	{
		graphics.drawString(font, title, 8, 6, 0xFF404040, false);
	}

	/** The game shows the hovered slot's item here; there are no slots in this stand-in. */
	protected void renderTooltip(GuiGraphics graphics, int mouseX, int mouseY)
	{
	}

	@Override
	public boolean isPauseScreen()
	{
		return false;
	}

	/** Closes the menu on both sides, then the screen. */
	@Override
	public void onClose()
	{
		if (minecraft.player != null)
		{
			minecraft.player.closeContainer();
		}
		super.onClose();
	}
}
