// Stand-in for the host's net.minecraft.world.level.block.entity.ChestBlockEntity: holds only what the mod uses.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A chest's 27 item slots. */
public class ChestBlockEntity extends BlockEntity implements Container {
    /**
     * The game's chest first unpacks any pending loot table in setItem; this stub only stores the
     * stack and marks the entity changed.
     */
    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(27, ItemStack.EMPTY));

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.CHEST, pos, state);
    }

    @Override
    public int getContainerSize() {
        return items.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
        setChanged();
    }
}
