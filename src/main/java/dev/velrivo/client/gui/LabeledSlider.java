/*
 * Slider widget that maps its 0 to 1 position onto a caller-given range, draws a flat background
 * with a filled track and a knob, and labels itself as "label: formatted value". Moving the slider
 * triggers applyValue, which passes the range value to the changed callback. setActualValue moves
 * it from code and refreshes only the label.
 */
package dev.velrivo.client.gui;

import java.util.Objects;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;

final class LabeledSlider extends AbstractSliderButton {
    private final Component label;
    /**
     * The inherited value field holds the position as a fraction from 0 to 1; these bounds map it
     * back to the real range.
     */
    private final double minimum;
    private final double maximum;
    private final DoubleConsumer changed;
    private final DoubleFunction<Component> formatter;

    LabeledSlider(
            int x,
            int y,
            int width,
            Component label,
            double minimum,
            double maximum,
            double initialValue,
            DoubleConsumer changed,
            DoubleFunction<Component> formatter
    ) {
        // Height is fixed at 20 and the message starts empty; updateMessage sets the real text
        // once the fields below are assigned.
        super(x, y, width, 20, Component.empty(), normalized(initialValue, minimum, maximum));
        this.label = Objects.requireNonNull(label, "label");
        this.minimum = minimum;
        this.maximum = maximum;
        this.changed = Objects.requireNonNull(changed, "changed");
        this.formatter = Objects.requireNonNull(formatter, "formatter");
        updateMessage();
    }

    double actualValue() {
        // Maps the fraction back: with range 0 to 200 and value 0.25 this gives 50, and when
        // normalized fell back to 0 it gives minimum.
        return minimum + value * (maximum - minimum);
    }

    void setActualValue(double actualValue) {
        // Does not call changed, so the callback only hears about moves made through the slider
        // itself.
        value = normalized(actualValue, minimum, maximum);
        updateMessage();
    }

    @Override
    public void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        var highlighted = isHoveredOrFocused();
        graphics.fill(getX(), getY(), getX() + width, getY() + height, highlighted ? 0xFF2C444A : 0xFF223039);

        int trackInset = 2;
        int trackWidth = width - trackInset * 2;
        // With width 100 the track is 96 wide, so value 0.5 fills 48 pixels and the knob's left
        // edge sits 47 pixels into the track.
        var fill = (int) Math.round(trackWidth * value);
        graphics.fill(getX() + trackInset, getY() + height - 5, getX() + trackInset + trackWidth, getY() + height - 2, 0xFF30444C);
        graphics.fill(getX() + trackInset, getY() + height - 5, getX() + trackInset + fill, getY() + height - 2, 0xFF2DD4BF);
        // Keeps the knob's left edge between the track start and trackWidth minus 2.
        int knobX = getX() + trackInset + Math.min(trackWidth - 2, Math.max(0, fill - 1));
        graphics.fill(knobX, getY() + height - 8, knobX + 3, getY() + height - 1, 0xFFE7FBF8);

        if (highlighted) {
            graphics.fill(getX(), getY(), getX() + 2, getY() + height, 0xFF2DD4BF);
        }
        renderScrollingString(
                graphics,
                Minecraft.getInstance().font,
                getMessage(),
                getX() + 5,
                getY() - 2,
                getX() + width - 5,
                getY() + height - 4,
                0xFFE3EEF1
        );
    }

    @Override
    protected void updateMessage() {
        // If label or formatter has not been assigned yet, shows an empty message instead of
        // failing.
        if (label == null || formatter == null) {
            setMessage(Component.empty());
            return;
        }
        setMessage(label.copy().append(": ").append(formatter.apply(actualValue())));
    }

    @Override
    protected void applyValue() {
        changed.accept(actualValue());
    }

    private static double normalized(double value, double minimum, double maximum) {
        // NaN, infinities or an empty or reversed range give position 0; otherwise the value is
        // clamped, so 250 in a 0 to 200 range becomes 1.0.
        if (!Double.isFinite(value) || maximum <= minimum) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(1.0D, (value - minimum) / (maximum - minimum)));
    }
}
