package net.minecraft.client.gui.components;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** Stand-in for the game's Button: runs its OnPress action when pressed. */
public class Button extends AbstractButton
{
	public static final CreateNarration DEFAULT_NARRATION = Supplier::get;

	protected final OnPress onPress;
	protected final CreateNarration createNarration;

	/**
	 * The constructor is the only way to make a Button here, unlike the game, which also offers
	 * Button.builder.
	 */
	protected Button(int x, int y, int width, int height, Component message, OnPress onPress,
		CreateNarration createNarration)
	{
		super(x, y, width, height, message);
		this.onPress = onPress;
		this.createNarration = createNarration;
	}

	@Override
	public void onPress()
	{
		onPress.onPress(this);
	}

	@Override
	protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
	{
		graphics.fill(getX(), getY(), getX() + width, getY() + height, active ? 0xFF6F6F6F : 0xFF2F2F2F);
		renderScrollingString(graphics, Minecraft.getInstance().font, getMessage(), getX() + 2, getY(),
			getX() + width - 2, getY() + height, active ? 0xFFFFFFFF : 0xFFA0A0A0);
	}

	@Override
	protected MutableComponent createNarrationMessage()
	{
		return createNarration.createNarrationMessage(super::createNarrationMessage);
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput output)
	{
		defaultButtonNarrationText(output);
	}

	@FunctionalInterface
	public interface OnPress
	{
		void onPress(Button button);
	}

	@FunctionalInterface
	public interface CreateNarration
	{
		MutableComponent createNarrationMessage(Supplier<MutableComponent> defaultMessage);
	}
}
