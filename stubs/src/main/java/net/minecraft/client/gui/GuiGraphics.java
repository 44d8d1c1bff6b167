package net.minecraft.client.gui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * Stand-in for the game's GuiGraphics: draws nothing, keeps the pose and scissor stacks, and
 * records every string drawn (here and by Font.drawInBatch) so the host can print a frame's text.
 */
public class GuiGraphics
{
	private static final List<String> CURRENT_FRAME = new ArrayList<>();
	private static List<String> lastFrame = List.of();

	private final int guiWidth;
	private final int guiHeight;
	private final PoseStack pose = new PoseStack();
	private final Deque<int[]> scissors = new ArrayDeque<>();

	public GuiGraphics(int guiWidth, int guiHeight)
	{
		this.guiWidth = guiWidth;
		this.guiHeight = guiHeight;
	}

	/** Adds a string to the text of the frame being drawn. */
	public static void record(String text)
	{
		synchronized (CURRENT_FRAME)
		{
			CURRENT_FRAME.add(text);
		}
	}

	/** The host calls this after each frame: the recorded text becomes the last frame's and recording starts afresh. */
	public static void endFrame()
	{
		synchronized (CURRENT_FRAME)
		{
			lastFrame = List.copyOf(CURRENT_FRAME);
			CURRENT_FRAME.clear();
		}
	}

	/** Every string drawn in the last finished frame, in drawing order. */
	public static List<String> lastFrameText()
	{
		synchronized (CURRENT_FRAME)
		{
			return lastFrame;
		}
	}

	public int guiWidth()
	{
		return guiWidth;
	}

	public int guiHeight()
	{
		return guiHeight;
	}

	public PoseStack pose()
	{
		return pose;
	}

	public void fill(int minX, int minY, int maxX, int maxY, int color)
	{
	}

	public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
		int uWidth, int vHeight, int textureWidth, int textureHeight)
	{
	}

	public void enableScissor(int minX, int minY, int maxX, int maxY)
	{
		// The box is stored as given, unlike the game, which intersects it with the enclosing
		// scissor area and clips drawing to it.
		scissors.push(new int[] {minX, minY, maxX, maxY});
	}

	public void disableScissor()
	{
		if (scissors.isEmpty())
		{
			throw new IllegalStateException("Scissor stack underflow");
		}
		scissors.pop();
	}

	public void setColor(float red, float green, float blue, float alpha)
	{
	}

	public int drawString(Font font, String text, int x, int y, int color)
	{
		return drawString(font, text, x, y, color, true);
	}

	public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow)
	{
		if (text == null)
		{
			return 0;
		}
		record(text);
		return x + font.width(text);
	}

	public int drawString(Font font, Component text, int x, int y, int color)
	{
		return drawString(font, text.getString(), x, y, color, true);
	}

	public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow)
	{
		return drawString(font, text.getString(), x, y, color, dropShadow);
	}

	public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean dropShadow)
	{
		return drawString(font, text.getString(), x, y, color, dropShadow);
	}

	public void drawCenteredString(Font font, String text, int x, int y, int color)
	{
		drawString(font, text, x - font.width(text) / 2, y, color);
	}

	public void drawCenteredString(Font font, Component text, int x, int y, int color)
	{
		drawCenteredString(font, text.getString(), x, y, color);
	}

	public void drawCenteredString(Font font, FormattedCharSequence text, int x, int y, int color)
	{
		drawCenteredString(font, text.getString(), x, y, color);
	}
}
