package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for the game's Screen: holds its widgets, hands mouse and key input to them (a click
 * focuses the widget that takes it, Escape closes, Tab moves the focus) and draws them each frame.
 */
public abstract class Screen
{
	protected final Component title;
	protected final List<Renderable> renderables = new ArrayList<>();
	private final List<GuiEventListener> children = new ArrayList<>();
	public int width;
	public int height;
	protected Minecraft minecraft;
	protected Font font;
	private GuiEventListener focused;
	private boolean dragging;

	protected Screen(Component title)
	{
		this.title = title;
	}

	/** The host's entry when the screen opens or the window changes size. */
	public final void init(Minecraft minecraft, int width, int height)
	{
		this.minecraft = minecraft;
		this.font = minecraft.font;
		this.width = width;
		this.height = height;
		clearWidgets();
		init();
	}

	protected void init()
	{
	}

	public Component getTitle()
	{
		return title;
	}

	public void tick()
	{
	}

	public boolean isPauseScreen()
	{
		return true;
	}

	public void onClose()
	{
		minecraft.setScreen(null);
	}

	public void removed()
	{
	}

	protected <T extends GuiEventListener & Renderable> T addRenderableWidget(T widget)
	{
		renderables.add(widget);
		children.add(widget);
		return widget;
	}

	/** Removes every widget; the focused one loses its focus. */
	protected void clearWidgets()
	{
		setFocused(null);
		renderables.clear();
		children.clear();
	}

	public List<? extends GuiEventListener> children()
	{
		return Collections.unmodifiableList(children);
	}

	public GuiEventListener getFocused()
	{
		return focused;
	}

	public void setFocused(GuiEventListener listener)
	{
		GuiEventListener previous = focused;
		if (previous == listener)
		{
			return;
		}
		focused = listener;
		if (previous != null)
		{
			previous.setFocused(false);
		}
		if (listener != null)
		{
			listener.setFocused(true);
		}
	}

	public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
	{
		renderBackground(graphics, mouseX, mouseY, partialTick);
		for (Renderable renderable : List.copyOf(renderables))
		{
			renderable.render(graphics, mouseX, mouseY, partialTick);
		}
	}

	public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
	{
		graphics.fill(0, 0, width, height, 0xC0101010);
	}

	/** The first child that takes the click gets the focus. */
	public boolean mouseClicked(double mouseX, double mouseY, int button)
	{
		for (GuiEventListener child : List.copyOf(children))
		{
			if (child.mouseClicked(mouseX, mouseY, button))
			{
				// A press may have rebuilt the widgets; a removed widget does not take the focus.
				if (children.contains(child))
				{
					setFocused(child);
					dragging = button == 0;
				}
				return true;
			}
		}
		return false;
	}

	public boolean mouseReleased(double mouseX, double mouseY, int button)
	{
		// The game hands a release with no drag under way to the child under the mouse; here such
		// a release reaches no child and returns false.
		boolean wasDragging = dragging;
		dragging = false;
		return wasDragging && button == 0 && focused != null && focused.mouseReleased(mouseX, mouseY, button);
	}

	public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY)
	{
		return dragging && button == 0 && focused != null && focused.mouseDragged(mouseX, mouseY, button, dragX, dragY);
	}

	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY)
	{
		for (GuiEventListener child : List.copyOf(children))
		{
			// The game offers the scroll only to the first child under the mouse; here a hovered
			// child that refuses it passes it on to the next hovered one.
			if (child.isMouseOver(mouseX, mouseY) && child.mouseScrolled(mouseX, mouseY, scrollX, scrollY))
			{
				return true;
			}
		}
		return false;
	}

	/** 256 Escape closes; the focused child gets the key next; 258 Tab (with Shift backwards) moves the focus. */
	public boolean keyPressed(int keyCode, int scanCode, int modifiers)
	{
		// Escape always closes here; the game closes only when shouldCloseOnEsc allows it, and it
		// also moves the focus with the arrow keys, which this stub ignores.
		if (keyCode == 256)
		{
			onClose();
			return true;
		}
		if (focused != null && focused.keyPressed(keyCode, scanCode, modifiers))
		{
			return true;
		}
		if (keyCode == 258)
		{
			moveFocus((modifiers & 1) != 0 ? -1 : 1);
			return true;
		}
		return false;
	}

	public boolean charTyped(char codePoint, int modifiers)
	{
		return focused != null && focused.charTyped(codePoint, modifiers);
	}

	private void moveFocus(int direction)
	{
		List<AbstractWidget> candidates = new ArrayList<>();
		for (GuiEventListener child : children)
		{
			if (child instanceof AbstractWidget widget && widget.active && widget.visible)
			{
				candidates.add(widget);
			}
		}
		if (candidates.isEmpty())
		{
			return;
		}
		int index = candidates.indexOf(focused);
		int next = index < 0
			? (direction > 0 ? 0 : candidates.size() - 1)
			: Math.floorMod(index + direction, candidates.size());
		setFocused(candidates.get(next));
	}

	/** For the host: one line per widget with its kind, text, bounds and state. */
	public List<String> describeWidgets()
	{
		List<String> lines = new ArrayList<>();
		for (GuiEventListener child : children)
		{
			if (!(child instanceof AbstractWidget widget))
			{
				lines.add(child.getClass().getSimpleName());
				continue;
			}
			String kind = widget.getClass().getSimpleName();
			String text = widget.getMessage().getString();
			if (widget instanceof EditBox box)
			{
				text = text + ": " + box.getValue();
			}
			else if (widget instanceof Checkbox checkbox)
			{
				text = (checkbox.selected() ? "[x] " : "[ ] ") + text;
			}
			lines.add(String.format(Locale.ROOT, "%s \"%s\" x=%d y=%d w=%d h=%d%s%s%s",
				kind.isEmpty() ? widget.getClass().getSuperclass().getSimpleName() : kind, text,
				widget.getX(), widget.getY(), widget.getWidth(), widget.getHeight(),
				widget.active ? " active" : " inactive", widget.visible ? "" : " hidden",
				widget.isFocused() ? " focused" : ""));
		}
		return lines;
	}
}
