/*
 * Works out where a one-pixel-thick display frame sits inside its block for a given facing. It
 * gives the frame both as a pixel-space box and as world-space bounds, plus offsets from the block
 * centre to the frame's back and front faces. worldBounds builds on bounds by dividing its 0–16
 * pixel coordinates by 16 and adding the anchor's block coordinates. The two offset methods both
 * scale the forward axis of the basis that DisplayTransform gives for the facing.
 */
package dev.velrivo.common.display;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class MediaFrameGeometry {
    public static final double VOXEL_PIXELS_PER_BLOCK = 16.0D;
    public static final double FRAME_THICKNESS_PIXELS = 1.0D;
    /**
     * One pixel over sixteen pixels per block gives 0.0625 blocks.
     */
    public static final double FRAME_THICKNESS_BLOCKS = FRAME_THICKNESS_PIXELS / VOXEL_PIXELS_PER_BLOCK;
    /**
     * 1/2048 of a block, about 0.00049 blocks.
     */
    public static final double RENDER_EPSILON_BLOCKS = 1.0D / 2048.0D;

    private MediaFrameGeometry() {
    }

    public static Vec3 supportFaceCenterOffset(Direction facing) {
        DisplayTransform.Basis basis = DisplayTransform.basis(Objects.requireNonNull(facing, "facing"));
        // Scaling forward by -0.5 moves from the block centre half a block backwards along the
        // basis's forward axis, landing in the middle of the face behind the centre.
        return basis.forward().scale(-0.5D);
    }

    public static Vec3 frameFrontCenterOffset(Direction facing) {
        DisplayTransform.Basis basis = DisplayTransform.basis(Objects.requireNonNull(facing, "facing"));
        // Starts at the back face and steps forward by one pixel of thickness, so for any facing
        // the result lies 0.5 − 0.0625 = 0.4375 blocks behind the centre along forward.
        return supportFaceCenterOffset(facing).add(basis.forward().scale(FRAME_THICKNESS_BLOCKS));
    }

    public static Bounds bounds(Direction facing) {
        // The same thickness as the rendered front face, so the hitbox and the face stay in line.
        double thickness = FRAME_THICKNESS_PIXELS;
        // Each case spans the full 0–16 range on the two in-plane axes and a one-pixel slab on the
        // facing's axis. For example, NORTH covers z 15..16 and SOUTH covers z 0..1. All six
        // directions are listed, so the switch needs no default.
        return switch (Objects.requireNonNull(facing, "facing")) {
            case NORTH -> new Bounds(0.0D, 0.0D, 16.0D - thickness, 16.0D, 16.0D, 16.0D);
            case SOUTH -> new Bounds(0.0D, 0.0D, 0.0D, 16.0D, 16.0D, thickness);
            case EAST -> new Bounds(0.0D, 0.0D, 0.0D, thickness, 16.0D, 16.0D);
            case WEST -> new Bounds(16.0D - thickness, 0.0D, 0.0D, 16.0D, 16.0D, 16.0D);
            case UP -> new Bounds(0.0D, 0.0D, 0.0D, 16.0D, thickness, 16.0D);
            case DOWN -> new Bounds(0.0D, 16.0D - thickness, 0.0D, 16.0D, 16.0D, 16.0D);
        };
    }

    public static AABB worldBounds(BlockPos anchor, Direction facing) {
        Objects.requireNonNull(anchor, "anchor");
        Bounds bounds = bounds(facing);
        // Example: anchor (10, 64, -3) facing NORTH gives x 10..11, y 64..65 and z from -3 + 15/16
        // = -2.0625 to -2.0.
        return new AABB(
            anchor.getX() + bounds.minX() / VOXEL_PIXELS_PER_BLOCK,
            anchor.getY() + bounds.minY() / VOXEL_PIXELS_PER_BLOCK,
            anchor.getZ() + bounds.minZ() / VOXEL_PIXELS_PER_BLOCK,
            anchor.getX() + bounds.maxX() / VOXEL_PIXELS_PER_BLOCK,
            anchor.getY() + bounds.maxY() / VOXEL_PIXELS_PER_BLOCK,
            anchor.getZ() + bounds.maxZ() / VOXEL_PIXELS_PER_BLOCK
        );
    }

    /**
     * A box in pixel units, 0–16 per block axis, with the min value before the max on each axis.
     */
    public record Bounds(
        double minX,
        double minY,
        double minZ,
        double maxX,
        double maxY,
        double maxZ
    ) {
    }
}
