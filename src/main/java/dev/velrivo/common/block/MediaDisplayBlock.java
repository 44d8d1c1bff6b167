/*
 * Defines the media display block: its state holds a facing and a waterlogged flag, its hitbox
 * comes per direction from MediaFrameGeometry, and each placed block owns a
 * MediaDisplayBlockEntity. Placement takes the facing from the clicked face, and updateShape
 * removes the block once its support can no longer hold it. The server ticker, menu opening and
 * redstone forwarding all hand off to the block entity, and client-side calls change nothing, so
 * display state changes only on the server.
 */
package dev.velrivo.common.block;

import dev.velrivo.common.blockentity.MediaDisplayBlockEntity;
import dev.velrivo.common.control.DisplayController;
import dev.velrivo.common.display.MediaFrameGeometry;
import dev.velrivo.common.menu.MediaDisplayMenu;
import dev.velrivo.common.registry.ModBlockEntities;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Media Frame: a thin panel against one face of its support block, which sits at
 * pos.relative(FACING.getOpposite()). The frame stays only while that face is sturdy.
 */
public final class MediaDisplayBlock extends Block implements EntityBlock, SimpleWaterloggedBlock {
    /**
     * The full six-direction facing, so frames can lie on floors and hang under ceilings as well
     * as sit on walls.
     */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;

    /**
     * The hitbox comes from the same bounds the renderer uses, so both stay in line.
     */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

    static {
        // Built once at class load for every direction, so getShape is a plain lookup and never
        // meets a missing key.
        for (Direction facing : Direction.values()) {
            MediaFrameGeometry.Bounds bounds = MediaFrameGeometry.bounds(facing);
            // Block.box takes sixteenths of a block, so the Bounds are in pixel units.
            SHAPES.put(facing, Block.box(bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX(), bounds.maxY(), bounds.maxZ()));
        }
    }

    public MediaDisplayBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // North and dry is only the registered default; placement overrides both.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(WATERLOGGED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Runs from the Block constructor, before registerDefaultState, which can only set
        // properties added here.
        builder.add(FACING, WATERLOGGED);
    }

    /**
     * The frame faces out of the clicked face and takes over any water in the cell.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Only water counts; another fluid in the cell leaves the frame dry.
        boolean water = context.getLevel().getFluidState(context.getClickedPos()).is(Fluids.WATER);
        return defaultBlockState().setValue(FACING, context.getClickedFace()).setValue(WATERLOGGED, water);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        // Example: a frame facing EAST has its support one block west, and that block's east face
        // must be sturdy.
        BlockPos support = pos.relative(facing.getOpposite());
        return level.getBlockState(support).isFaceSturdy(level, support, facing);
    }

    /**
     * Returning air when the support is gone makes the world break the frame, which drops its loot
     * and leaves its water behind.
     */
    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos) {
        if (state.getValue(WATERLOGGED)) {
            // A waterlogged frame reschedules its water on every neighbour update, so the water
            // keeps spreading as source water would.
            level.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        }
        // Only an update from the support side can remove the frame; other neighbour changes fall
        // through to the default.
        if (direction == state.getValue(FACING).getOpposite() && !state.canSurvive(level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, direction, neighborState, level, pos, neighborPos);
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        return state.getValue(WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.get(state.getValue(FACING));
    }

    /**
     * Not MODEL: MediaDisplayRenderer draws the block model itself, and only while modelVisible
     * is on.
     */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MediaDisplayBlockEntity(pos, state);
    }

    /**
     * Only the server ticks; serverTick sends the periodic sync.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Any other type gets no ticker, which is also what makes the cast below sound.
        if (level.isClientSide || type != ModBlockEntities.MEDIA_DISPLAY.get()) {
            return null;
        }
        // The cast passes through the concrete ticker type because serverTick takes a
        // MediaDisplayBlockEntity; it holds only because type was just matched.
        return (BlockEntityTicker<T>) (BlockEntityTicker<MediaDisplayBlockEntity>) MediaDisplayBlockEntity::serverTick;
    }

    /**
     * Opens the menu on the server. The real edit flag travels, so players who may not edit get
     * the read-only screen; opening claims nothing.
     */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!level.isClientSide
            && player instanceof ServerPlayer serverPlayer
            && level.getBlockEntity(pos) instanceof MediaDisplayBlockEntity display) {
            // The block entity is the menu provider, and the writer puts the position and the edit
            // flag into the opening data the client menu reads.
            serverPlayer.openMenu(display, buf -> MediaDisplayMenu.writeOpeningData(buf, pos, DisplayController.canEdit(serverPlayer, display)));
        }
        // sidedSuccess gives SUCCESS on the client, swinging the arm, and CONSUME on the server,
        // even when no menu opened.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Hands the current signal to the display, which keeps the last powered state for rising
     * edges.
     */
    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos,
            boolean movedByPiston) {
        super.neighborChanged(state, level, pos, neighborBlock, neighborPos, movedByPiston);
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof MediaDisplayBlockEntity display) {
            // Every neighbour change forwards the current level, powered or not, so the display
            // sees repeated equal levels and must find edges itself.
            display.onRedstoneChanged(level.hasNeighborSignal(pos));
        }
    }
}
