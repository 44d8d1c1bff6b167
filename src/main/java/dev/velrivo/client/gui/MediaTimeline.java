/*
 * Seek bar that reads the playback position and duration from suppliers every frame, draws a
 * progress track with a knob and an "elapsed / total" label, and enables itself only when the
 * duration is positive. A click starts a drag, each drag moves a held preview time that replaces
 * the live position on screen, and release reports that time in milliseconds to seekReleased.
 * Rendering and drag handling derive the track width the same way, so mouse positions map onto the
 * drawn track.
 */
package dev.velrivo.client.gui;

import java.time.Duration;
import java.util.Locale;
import java.util.function.LongConsumer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

final class MediaTimeline extends AbstractWidget {
    private final Supplier<Duration> position;
    private final Supplier<Duration> duration;
    private final LongConsumer seekReleased;
    /**
     * Set between click and release; while set, draggedMillis is drawn instead of the supplied
     * position.
     */
    private boolean dragging;
    private long draggedMillis;

    MediaTimeline(
            int x,
            int y,
            int width,
            Supplier<Duration> position,
            Supplier<Duration> duration,
            LongConsumer seekReleased
    ) {
        super(x, y, width, 20, Component.translatable("screen.velrivo.timeline"));
        this.position = position;
        this.duration = duration;
        this.seekReleased = seekReleased;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        var totalMillis = durationMillis();
        // active is refreshed only here, so clicks are ignored until a frame has been drawn with a
        // positive duration.
        active = totalMillis > 0L;
        var shownMillis = dragging ? draggedMillis : clampedPosition(totalMillis);
        var labelWidth = labelWidth(totalMillis);
        int trackLeft = getX() + 2;
        int trackTop = getY() + 8;
        // The label's width is reserved on the right, and at least 10 pixels remain for the track.
        int trackWidth = Math.max(10, width - labelWidth - 6);
        graphics.fill(trackLeft, trackTop, trackLeft + trackWidth, trackTop + 4, active ? 0xFF30444C : 0xFF263138);
        if (active) {
            // Only reached with a positive total, so the divisor is never zero; a 134 pixel track
            // at 30 s of 120 s gives 33.5, rounded to 34.
            var fill = (int) Math.round(trackWidth * ((double) shownMillis / totalMillis));
            graphics.fill(trackLeft, trackTop, trackLeft + fill, trackTop + 4, 0xFF2DD4BF);
            // Knob is about 4 pixels wide around the fill end, clipped to the track's ends.
            graphics.fill(trackLeft + Math.max(0, fill - 2), trackTop - 3, trackLeft + Math.min(trackWidth, fill + 2), trackTop + 7, 0xFFE7FBF8);
        }
        var label = formatTime(shownMillis) + " / " + formatTime(totalMillis);
        graphics.drawString(
                Minecraft.getInstance().font,
                label,
                getX() + width - labelWidth,
                getY() + 6,
                active ? 0xFFE3EEF1 : 0xFF738087,
                false
        );
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        if (!active) {
            return;
        }
        dragging = true;
        updateDragged(mouseX);
    }

    @Override
    protected void onDrag(double mouseX, double mouseY, double dragX, double dragY) {
        if (dragging) {
            updateDragged(mouseX);
        }
    }

    @Override
    public void onRelease(double mouseX, double mouseY) {
        if (!dragging) {
            return;
        }
        updateDragged(mouseX);
        // Clears the drag before notifying, so the next frame shows the supplied position again.
        dragging = false;
        seekReleased.accept(draggedMillis);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }

    private void updateDragged(double mouseX) {
        var totalMillis = durationMillis();
        int trackWidth = Math.max(10, width - labelWidth(totalMillis) - 6);
        // With a 134 pixel track and the mouse 69 pixels right of the widget's left edge, ratio is
        // 67/134 = 0.5, so a 120000 ms total gives 60000.
        var ratio = Math.max(0.0D, Math.min(1.0D, (mouseX - getX() - 2.0D) / trackWidth));
        draggedMillis = Math.round(totalMillis * ratio);
    }

    private int labelWidth(long totalMillis) {
        // Formats the total twice so the reserved width depends only on the duration and the track
        // does not shift as elapsed time changes.
        var widestLabel = formatTime(totalMillis) + " / " + formatTime(totalMillis);
        return Minecraft.getInstance().font.width(widestLabel) + 4;
    }

    private long durationMillis() {
        var value = duration.get();
        // A null or negative duration counts as 0, which disables the widget.
        return value == null ? 0L : Math.max(0L, value.toMillis());
    }

    private long clampedPosition(long totalMillis) {
        var value = position.get();
        long current = value == null ? 0L : Math.max(0L, value.toMillis());
        // A position of 130 s with a 120 s total shows 120 s; a zero total always shows 0.
        return totalMillis <= 0L ? 0L : Math.min(totalMillis, current);
    }

    static String formatTime(long millis) {
        // Sub-second parts are dropped: 3725000 ms gives 1:02:05 and 65000 ms gives 01:05, with
        // hours shown only when non-zero.
        long totalSeconds = Math.max(0L, millis) / 1_000L;
        long seconds = totalSeconds % 60L;
        long minutes = (totalSeconds / 60L) % 60L;
        long hours = totalSeconds / 3_600L;
        return hours > 0L
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.ROOT, "%02d:%02d", minutes, seconds);
    }
}
