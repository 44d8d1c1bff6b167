/*
 * Places a display surface relative to its block. of chooses a right, up and forward basis for the
 * block's facing, rotates right and up about forward, and moves the center away from the frame's
 * front center along the unrotated axes. The record then derives the world and render centers, the
 * surface corners relative to the block center, and a render box that also encloses the frame
 * block's bounds.
 */
package dev.velrivo.common.display;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Placement of a display surface relative to its block entity position.
 *
 * <p>{@code +right × +up = +forward}; rotation turns counter-clockwise as seen
 * from the front of the display.</p>
 */
public record DisplayTransform(Vec3 centerOffset, Vec3 right, Vec3 up, Vec3 forward,
                               double widthBlocks, double heightBlocks) {
    public static final double DEFAULT_WIDTH_BLOCKS = 1.0D;
    public static final double DEFAULT_HEIGHT_BLOCKS = 9.0D / 16.0D;
    public static final double MINIMUM_DIMENSION_BLOCKS = 0.1D;

    public DisplayTransform {
        Objects.requireNonNull(centerOffset, "centerOffset");
        Objects.requireNonNull(right, "right");
        Objects.requireNonNull(up, "up");
        Objects.requireNonNull(forward, "forward");
        // Out-of-range sizes are swapped for the defaults rather than raised to the minimum: width
        // 0.05 becomes 1.0 and a NaN height becomes 0.5625.
        widthBlocks = safeDimension(widthBlocks, DEFAULT_WIDTH_BLOCKS);
        heightBlocks = safeDimension(heightBlocks, DEFAULT_HEIGHT_BLOCKS);
    }

    /**
     * Computes the display transform for a facing, size, offsets and rotation in degrees.
     * Non-finite offsets and rotation count as zero.
     */
    public static DisplayTransform of(Direction facing, double displayWidthBlocks, double displayHeightBlocks,
                                      double offsetRight, double offsetUp, double offsetForward,
                                      double rotationDegrees) {
        Basis basis = basis(facing);
        double theta = Math.toRadians(finite(rotationDegrees, 0D));
        double c = Math.cos(theta), s = Math.sin(theta);

        Vec3 baseRight = basis.right();
        Vec3 baseUp = basis.up();
        Vec3 baseForward = basis.forward();

        // Rotate the right and up axes about forward; forward itself is unchanged.
        Vec3 rotatedRight = baseRight.scale(c).add(baseUp.scale(s));
        // At 90 degrees c is 0 and s is 1, so right becomes the old up and up becomes the old
        // right negated.
        Vec3 rotatedUp = baseUp.scale(c).subtract(baseRight.scale(s));

        double safeOffsetRight = finite(offsetRight, 0D);
        double safeOffsetUp = finite(offsetUp, 0D);
        double safeOffsetForward = finite(offsetForward, 0D);
        // Offsets move along the unrotated axes, so rotation turns the surface in place without
        // moving its center.
        Vec3 center = MediaFrameGeometry.frameFrontCenterOffset(facing)
                .add(baseForward.scale(safeOffsetForward))
                .add(baseRight.scale(safeOffsetRight))
                .add(baseUp.scale(safeOffsetUp));
        return new DisplayTransform(center, rotatedRight, rotatedUp, baseForward,
                displayWidthBlocks, displayHeightBlocks);
    }

    /**
     * In every case right × up = forward and forward is the unit vector of the facing, e.g. NORTH
     * gives (-1,0,0) × (0,1,0) = (0,0,-1); side facings keep world up, while UP and DOWN use -Z
     * and +Z as up.
     */
    public static Basis basis(Direction facing) {
        return switch (Objects.requireNonNull(facing, "facing")) {
            case NORTH -> new Basis(new Vec3(-1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, -1));
            case SOUTH -> new Basis(new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1));
            case WEST -> new Basis(new Vec3(0, 0, 1), new Vec3(0, 1, 0), new Vec3(-1, 0, 0));
            case EAST -> new Basis(new Vec3(0, 0, -1), new Vec3(0, 1, 0), new Vec3(1, 0, 0));
            case UP -> new Basis(new Vec3(1, 0, 0), new Vec3(0, 0, -1), new Vec3(0, 1, 0));
            case DOWN -> new Basis(new Vec3(1, 0, 0), new Vec3(0, 0, 1), new Vec3(0, -1, 0));
        };
    }

    public Vec3 worldCenter(BlockPos blockEntityPos) {
        // Unlike the render center, this has no anti-z-fighting push, so it marks the exact
        // surface center.
        return Vec3.atCenterOf(blockEntityPos).add(centerOffset);
    }

    /** Center offset pushed 1/2048 block outward along forward to avoid z-fighting. */
    public Vec3 renderCenterOffset() {
        return centerOffset.add(forward.scale(MediaFrameGeometry.RENDER_EPSILON_BLOCKS));
    }

    /** Absolute world center used for rendering. */
    public Vec3 renderWorldCenter(BlockPos blockEntityPos) {
        return Vec3.atCenterOf(blockEntityPos).add(renderCenterOffset());
    }

    public Vec3 corner(double rightSign, double upSign) {
        // Signs of ±1 pick a corner, e.g. (1, 1) is the top right along the rotated axes; the
        // result is relative to the block center.
        return centerOffset
                .add(right.scale(rightSign * widthBlocks * 0.5D))
                .add(up.scale(upSign * heightBlocks * 0.5D));
    }

    public AABB renderBounds(BlockPos blockEntityPos) {
        Vec3 center = worldCenter(blockEntityPos);
        // Each world-axis half extent adds the absolute projections of both half axes: a 2 by 2
        // surface facing south and rotated 45 degrees spans about 1.414 on either side in x and y.
        double rightX = Math.abs(right.x) * widthBlocks * 0.5D;
        double rightY = Math.abs(right.y) * widthBlocks * 0.5D;
        double rightZ = Math.abs(right.z) * widthBlocks * 0.5D;
        double upX = Math.abs(up.x) * heightBlocks * 0.5D;
        double upY = Math.abs(up.y) * heightBlocks * 0.5D;
        double upZ = Math.abs(up.z) * heightBlocks * 0.5D;
        AABB surfaceBounds = new AABB(center.x - rightX - upX, center.y - rightY - upY, center.z - rightZ - upZ,
                center.x + rightX + upX, center.y + rightY + upY, center.z + rightZ + upZ);
        // For transforms built by of, forward lies on a basis axis, so snapping it to the nearest
        // direction recovers the facing.
        Direction cardinal = Direction.getNearest(forward.x, forward.y, forward.z);
        // minmax takes the union, so the box covers both the surface and the frame's block bounds.
        return surfaceBounds.minmax(MediaFrameGeometry.worldBounds(blockEntityPos, cardinal));
    }

    private static double safeDimension(double value, double fallback) {
        return Double.isFinite(value) && value >= MINIMUM_DIMENSION_BLOCKS ? value : fallback;
    }

    private static double finite(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    public record Basis(Vec3 right, Vec3 up, Vec3 forward) {
    }
}
