// Stand-in for the host's net.minecraft.world.level.block.state.properties.BlockStateProperties: holds only what the mod uses.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public final class BlockStateProperties {
    public static final DirectionProperty HORIZONTAL_FACING =
            DirectionProperty.create("facing", Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    private BlockStateProperties() {
    }
}
