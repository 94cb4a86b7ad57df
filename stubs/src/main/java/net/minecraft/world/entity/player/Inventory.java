// Stand-in for the host's net.minecraft.world.entity.player.Inventory: holds only what the mod uses.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.item.ItemStack;

/** The player's 36 main slots; slots 0-8 are the hotbar. */
public class Inventory {
    public final Player player;
    public final List<ItemStack> items = new ArrayList<>();
    public int selected;

    public Inventory(Player player) {
        this.player = player;
        for (int i = 0; i < 36; i++) {
            items.add(ItemStack.EMPTY);
        }
    }

    public ItemStack getSelected() {
        return items.get(selected);
    }

    public int getContainerSize() {
        return items.size();
    }

    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }

    /** Merges into matching stacks, then the first empty slot; what does not fit stays in the stack. */
    public boolean add(ItemStack stack) {
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack slot = items.get(i);
            if (!slot.isEmpty() && ItemStack.isSameItemSameComponents(slot, stack)) {
                int moved = Math.min(stack.getCount(), slot.getMaxStackSize() - slot.getCount());
                slot.grow(moved);
                stack.shrink(moved);
            }
        }
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                items.set(i, stack.copy());
                stack.setCount(0);
            }
        }
        return stack.isEmpty();
    }
}
