/** Stand-in for the game's VertexConsumer: the calls a renderer makes for each vertex. */
package com.mojang.blaze3d.vertex;

public interface VertexConsumer
{
	VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z);

	VertexConsumer setColor(float red, float green, float blue, float alpha);

	VertexConsumer setUv(float u, float v);

	VertexConsumer setOverlay(int overlay);

	VertexConsumer setLight(int light);

	VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z);
}
