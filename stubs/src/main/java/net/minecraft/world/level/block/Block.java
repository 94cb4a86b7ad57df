// Stand-in for the host's net.minecraft.world.level.block.Block: holds only what the mod uses.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public class Block extends BlockBehaviour implements ItemLike {
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;
    private static final List<BlockState> STATE_IDS = new ArrayList<>();
    private static final Map<BlockState, Integer> IDS_BY_STATE = new HashMap<>();
    static final Map<Block, Item> ITEM_BY_BLOCK = new HashMap<>();
    private BlockState defaultState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>();
        createBlockStateDefinition(builder);
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : builder.properties) {
            values.put(property, property.getPossibleValues().iterator().next());
        }
        this.defaultState = new BlockState(this, values);
    }

    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    public final BlockState defaultBlockState() {
        return defaultState;
    }

    /** The state an item places; null cancels the placement. */
    public BlockState getStateForPlacement(net.minecraft.world.item.context.BlockPlaceContext context) {
        return defaultBlockState();
    }

    public static void registerBlockItem(Block block, Item item) {
        ITEM_BY_BLOCK.put(block, item);
    }

    @Override
    public Item asItem() {
        return ITEM_BY_BLOCK.getOrDefault(this, Items.AIR);
    }

    /** The state's network id; ids are handed out in the order states are first asked for. */
    public static synchronized int getId(BlockState state) {
        if (state == null) {
            return 0;
        }
        // Unlike the game, which numbers every state once at startup, ids here depend on which
        // states were asked for first, so they can differ between runs.
        return IDS_BY_STATE.computeIfAbsent(state, s -> {
            STATE_IDS.add(s);
            return STATE_IDS.size() - 1;
        });
    }

    public static synchronized BlockState stateById(int id) {
        return id >= 0 && id < STATE_IDS.size() ? STATE_IDS.get(id) : Blocks.AIR.defaultBlockState();
    }

    /**
     * Drops what breaking the block gives, as item entities at pos. Without loot tables the drop
     * is the block's own item, one of it (nothing for blocks without an item).
     */
    public static void dropResources(BlockState state, net.minecraft.world.level.Level level, BlockPos pos,
                                     net.minecraft.world.level.block.entity.BlockEntity blockEntity,
                                     net.minecraft.world.entity.Entity entity, ItemStack tool) {
        Item item = state.getBlock().asItem();
        if (item != Items.AIR) {
            popResource(level, pos, new ItemStack(item));
        }
    }

    public static void popResource(net.minecraft.world.level.Level level, BlockPos pos, ItemStack stack) {
        if (!level.isClientSide && !stack.isEmpty()) {
            // The item lands exactly at the block centre with no game-rule check; the game adds a
            // small random offset and drops nothing when block drops are turned off.
            net.minecraft.world.entity.item.ItemEntity entity = new net.minecraft.world.entity.item.ItemEntity(
                    level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
            entity.setDefaultPickUpDelay();
            level.addFreshEntity(entity);
        }
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(this) + "}";
    }
}
