// Stand-in for the host's net.minecraft.world.level.block.BaseEntityBlock: holds only what the mod uses.
package net.minecraft.world.level.block;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

/** A block with a block entity. */
public abstract class BaseEntityBlock extends Block implements EntityBlock {
    protected BaseEntityBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** The codec that names this block class; entity blocks must give one. */
    protected abstract MapCodec<? extends BaseEntityBlock> codec();

    /** Drawn by its block entity renderer unless the block says otherwise. */
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    /**
     * A codec for a block built from its properties alone. Properties are not data, so decoding
     * builds the block with default properties and encoding writes no field.
     */
    protected static <B extends Block> MapCodec<B> simpleCodec(Function<BlockBehaviour.Properties, B> constructor) {
        return new MapCodec<>() {
            @Override
            public <T> DataResult<B> decode(DynamicOps<T> ops, MapLike<T> input) {
                return DataResult.success(constructor.apply(BlockBehaviour.Properties.of()));
            }

            @Override
            public <T> DataResult<Map<T, T>> encode(B input, DynamicOps<T> ops, Map<T, T> out) {
                return DataResult.success(out);
            }
        };
    }

    /** The ticker when the level asks for the block entity type it was written for, else null. */
    @SuppressWarnings("unchecked")
    protected static <E extends BlockEntity, A extends BlockEntity> BlockEntityTicker<A> createTickerHelper(
            BlockEntityType<A> type, BlockEntityType<E> expectedType, BlockEntityTicker<? super E> ticker) {
        return expectedType == type ? (BlockEntityTicker<A>) ticker : null;
    }
}
