package com.belvotor.belvotor.block;

import com.belvotor.belvotor.BelvotorBlockEntities;
import com.belvotor.belvotor.BelvotorWorldData;
import com.belvotor.belvotor.blockentity.ShovelKnightStatueBlockEntity;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * The statue block. Its block entity holds the deposited coins and the heart it gives; this class
 * only holds the facing and lit state, ticks the block entity on the server and takes the heart
 * back when the statue is removed.
 */
public class ShovelKnightStatueBlock extends BaseEntityBlock {
    public static final MapCodec<ShovelKnightStatueBlock> CODEC = simpleCodec(ShovelKnightStatueBlock::new);

    /**
     * The direction the statue looks. Only the four horizontal directions.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Set by the block entity once the statue holds a full heart of coins. Also drives the light
     * level (BelvotorBlocks).
     */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    public ShovelKnightStatueBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().setValue(FACING, Direction.NORTH).setValue(LIT, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LIT);
    }

    /**
     * The player looks along their horizontal direction, so the statue faces the opposite way,
     * toward the player.
     */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /**
     * The block entity renderer draws the whole statue, so no block model is drawn as well.
     */
    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ShovelKnightStatueBlockEntity(pos, state);
    }

    /**
     * Only the server ticks the statue: lighting after the deposit, ignition hearts, visitors and
     * ambient hearts all run in serverTick.
     */
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide()) {
            return null;
        }
        return createTickerHelper(type, BelvotorBlockEntities.SHOVEL_KNIGHT_STATUE.get(),
                (tickLevel, pos, tickState, statue) -> statue.serverTick((ServerLevel) tickLevel));
    }

    /**
     * When the statue is replaced by another block, its heart leaves the world data with it. A
     * change of FACING or LIT keeps the same block and keeps the heart.
     */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (!state.is(newState.getBlock())
                && level instanceof ServerLevel serverLevel
                && level.getBlockEntity(pos) instanceof ShovelKnightStatueBlockEntity statue) {
            BelvotorWorldData.get(serverLevel.getServer()).removeStatueContribution(
                    serverLevel.getServer(),
                    statue.getStatueId(),
                    serverLevel,
                    pos
            );
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
