package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for the game's EditBox: a one-line text field with a cursor and a maximum length (32 by
 * default). It takes typed characters and editing keys while focused and editable, and calls its
 * responder with the new text on every change.
 */
public class EditBox extends AbstractWidget
{
	private final Font font;
	private String value = "";
	private int maxLength = 32;
	private int cursorPos;
	private boolean editable = true;
	private Component hint;
	private Consumer<String> responder;

	public EditBox(Font font, int x, int y, int width, int height, Component message)
	{
		super(x, y, width, height, message);
		this.font = font;
	}

	public void setResponder(Consumer<String> responder)
	{
		this.responder = responder;
	}

	public void setValue(String text)
	{
		value = text.length() > maxLength ? text.substring(0, maxLength) : text;
		cursorPos = value.length();
		onValueChange();
	}

	public String getValue()
	{
		return value;
	}

	public void setMaxLength(int maxLength)
	{
		this.maxLength = maxLength;
		if (value.length() > maxLength)
		{
			value = value.substring(0, maxLength);
			cursorPos = Math.min(cursorPos, maxLength);
			onValueChange();
		}
	}

	public void setHint(Component hint)
	{
		this.hint = hint;
	}

	public void setEditable(boolean editable)
	{
		this.editable = editable;
	}

	public int getCursorPosition()
	{
		return cursorPos;
	}

	/** Puts the text at the cursor, cut to what the maximum length leaves room for. */
	public void insertText(String text)
	{
		// The text is inserted as given here, unlike the game, which first drops disallowed
		// characters such as the section sign and control characters and replaces any selection.
		String inserted = text.substring(0, Math.min(text.length(), Math.max(0, maxLength - value.length())));
		if (inserted.isEmpty())
		{
			return;
		}
		value = value.substring(0, cursorPos) + inserted + value.substring(cursorPos);
		cursorPos += inserted.length();
		onValueChange();
	}

	/** Deletes count characters after the cursor, or before it when count is negative. */
	public void deleteChars(int count)
	{
		int start = Math.max(0, Math.min(cursorPos, cursorPos + count));
		int end = Math.min(value.length(), Math.max(cursorPos, cursorPos + count));
		if (start == end)
		{
			return;
		}
		value = value.substring(0, start) + value.substring(end);
		cursorPos = start;
		onValueChange();
	}

	private void onValueChange()
	{
		if (responder != null)
		{
			responder.accept(value);
		}
	}

	@Override
	public boolean charTyped(char codePoint, int modifiers)
	{
		if (!visible || !isFocused() || !editable || codePoint < ' ' || codePoint == 127 || codePoint == '\u00a7')
		{
			return false;
		}
		insertText(Character.toString(codePoint));
		return true;
	}

	@Override
	public boolean keyPressed(int keyCode, int scanCode, int modifiers)
	{
		if (!visible || !isFocused())
		{
			return false;
		}
		// Modifiers are ignored here, unlike the game, which has selection with Shift, word jumps
		// with Ctrl and clipboard shortcuts.
		switch (keyCode)
		{
			case 259 -> {
				if (editable)
				{
					deleteChars(-1);
				}
			}
			case 261 -> {
				if (editable)
				{
					deleteChars(1);
				}
			}
			case 263 -> cursorPos = Math.max(0, cursorPos - 1);
			case 262 -> cursorPos = Math.min(value.length(), cursorPos + 1);
			case 268 -> cursorPos = 0;
			case 269 -> cursorPos = value.length();
			default -> {
				return false;
			}
		}
		return true;
	}

	/** A click puts the cursor at the character under the mouse. */
	@Override
	public void onClick(double mouseX, double mouseY)
	{
		cursorPos = font.plainSubstrByWidth(value, (int) mouseX - getX() - 4).length();
	}

	@Override
	protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
	{
		graphics.fill(getX(), getY(), getX() + width, getY() + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
		graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, 0xFF000000);
		int textY = getY() + (height - 8) / 2;
		if (value.isEmpty() && hint != null && !isFocused())
		{
			graphics.drawString(font, hint, getX() + 4, textY, 0xFF808080);
		}
		else
		{
			// Only the start of the text that fits is shown and no cursor is drawn, unlike the
			// game, which scrolls the text so the cursor stays in view.
			graphics.drawString(font, font.plainSubstrByWidth(value, width - 8), getX() + 4, textY,
				editable ? 0xFFE0E0E0 : 0xFF707070);
		}
	}

	@Override
	protected void updateWidgetNarration(NarrationElementOutput output)
	{
		output.add(NarratedElementType.TITLE, Component.translatable("narration.edit_box", value));
	}
}
