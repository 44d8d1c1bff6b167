/** Stand-in for the game's MultiBufferSource: hands out a vertex consumer per render type. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

public interface MultiBufferSource
{
	VertexConsumer getBuffer(RenderType type);

	/**
	 * Draws nothing; records the render types asked for and counts the vertices added since the
	 * last endBatch, so the host can tell what was drawn in a frame.
	 */
	class BufferSource implements MultiBufferSource, VertexConsumer
	{
		private final List<RenderType> types = new ArrayList<>();
		private int vertices;

		@Override
		public VertexConsumer getBuffer(RenderType type)
		{
			types.add(type);
			return this;
		}

		public List<RenderType> types()
		{
			return List.copyOf(types);
		}

		public int vertices()
		{
			return vertices;
		}

		public void endBatch()
		{
			types.clear();
			vertices = 0;
		}

		@Override
		public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z)
		{
			vertices++;
			return this;
		}

		@Override
		public VertexConsumer setColor(float red, float green, float blue, float alpha)
		{
			return this;
		}

		@Override
		public VertexConsumer setUv(float u, float v)
		{
			return this;
		}

		@Override
		public VertexConsumer setOverlay(int overlay)
		{
			return this;
		}

		@Override
		public VertexConsumer setLight(int light)
		{
			return this;
		}

		@Override
		public VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z)
		{
			return this;
		}
	}
}
