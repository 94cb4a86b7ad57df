// Stand-in for the host's net.minecraft.world.level.block.TargetBlock: holds only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** The target block: it carries the redstone power (0 to 15) that a hit gives it. */
public class TargetBlock extends Block {
    public static final IntegerProperty OUTPUT_POWER = IntegerProperty.create("power", 0, 15);

    public TargetBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(OUTPUT_POWER);
    }
}
