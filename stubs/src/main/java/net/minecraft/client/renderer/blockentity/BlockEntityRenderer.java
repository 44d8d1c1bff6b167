/** Stand-in for the game's BlockEntityRenderer, with the loader's render bounding box extension. */
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public interface BlockEntityRenderer<T extends BlockEntity>
{
	void render(T blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
			int packedOverlay);

	default boolean shouldRenderOffScreen(T blockEntity)
	{
		return false;
	}

	default int getViewDistance()
	{
		return 64;
	}

	/** True when the block's centre is within the view distance of the camera. */
	default boolean shouldRender(T blockEntity, Vec3 camera)
	{
		double x = blockEntity.getBlockPos().getX() + 0.5D - camera.x;
		double y = blockEntity.getBlockPos().getY() + 0.5D - camera.y;
		double z = blockEntity.getBlockPos().getZ() + 0.5D - camera.z;
		double distance = getViewDistance();
		return x * x + y * y + z * z < distance * distance;
	}

	default AABB getRenderBoundingBox(T blockEntity)
	{
		return new AABB(blockEntity.getBlockPos());
	}
}
