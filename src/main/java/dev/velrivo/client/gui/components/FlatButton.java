/*
 * Flat 20-pixel-high button drawn with solid fills instead of textures, used either as a plain
 * action button or as a tab. Both factories wrap a Runnable as the press handler. For tabs,
 * deactivating the button marks it selected, so it draws with the selected fill, the accent bar
 * and white text instead of the disabled look.
 */
package dev.velrivo.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class FlatButton extends Button {
    private static final int BACKGROUND = 0xFF223039;
    private static final int HOVERED = 0xFF2C444A;
    private static final int SELECTED = 0xFF17665D;
    private static final int ACCENT = 0xFF2DD4BF;
    private static final int DISABLED = 0xFF182229;
    private static final int DISABLED_TEXT = 0xFF66767C;

    /**
     * Only affects drawing: it decides whether an inactive button is shown as selected or as
     * disabled.
     */
    private final boolean tab;

    private FlatButton(int x, int y, int width, Component message, OnPress onPress, boolean tab) {
        super(x, y, width, 20, message, onPress, Button.DEFAULT_NARRATION);
        this.tab = tab;
    }

    public static Button createTab(int x, int y, int width, Component message, Runnable action) {
        // The button passed to the press handler is ignored; only the action runs.
        return new FlatButton(x, y, width, message, ignored -> action.run(), true);
    }

    public static Button create(int x, int y, int width, Component message, Runnable action) {
        return new FlatButton(x, y, width, message, ignored -> action.run(), false);
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // A disabled tab is the currently selected one.
        boolean selected = tab && !active;
        // Priority is selected, then hovered or focused while active, then the plain background,
        // otherwise the disabled fill.
        int background = selected
                ? SELECTED
                : (active ? (isHoveredOrFocused() ? HOVERED : BACKGROUND) : DISABLED);
        graphics.fill(getX(), getY(), getX() + getWidth(), getY() + getHeight(), background);
        // A 2 pixel accent strip on the left edge marks hover, focus or selection.
        if ((active && isHoveredOrFocused()) || selected) {
            graphics.fill(getX(), getY(), getX() + 2, getY() + getHeight(), ACCENT);
        }
        // Selected tabs use white text, active buttons a light tint and inactive plain buttons the
        // dimmed disabled colour.
        int color = selected ? 0xFFFFFFFF : (active ? 0xFFE3EEF1 : DISABLED_TEXT);
        renderScrollingString(
                graphics,
                Minecraft.getInstance().font,
                getMessage(),
                getX() + 5,
                getY(),
                getX() + getWidth() - 4,
                getY() + getHeight(),
                color
        );
    }
}
