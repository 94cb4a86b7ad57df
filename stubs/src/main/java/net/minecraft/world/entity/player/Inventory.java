// Stand-in for the host's net.minecraft.world.entity.player.Inventory: holds only what the mod uses.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The player's 36 main slots; slots 0-8 are the hotbar. */
public class Inventory {
    public final Player player;
    public final List<ItemStack> items = new ArrayList<>();
    public int selected;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
        for (int i = 0; i < 36; i++) {
            items.add(ItemStack.EMPTY);
        }
    }

    /** Each stack's inventory tick, as the player's tick runs it. */
    public void tick() {
        for (int i = 0; i < items.size(); i++) {
            ItemStack stack = items.get(i);
            if (!stack.isEmpty()) {
                stack.getItem().inventoryTick(stack, player.level(), player, i, selected == i);
            }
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

    /** The number of the item across the main slots, the armor and the offhand. */
    public int countItem(Item item) {
        int count = 0;
        for (ItemStack stack : allStacks()) {
            if (stack.is(item)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /** True when a stack in the main slots, the armor or the offhand matches. */
    public boolean contains(Predicate<ItemStack> predicate) {
        for (ItemStack stack : allStacks()) {
            if (!stack.isEmpty() && predicate.test(stack)) {
                return true;
            }
        }
        return false;
    }

    private List<ItemStack> allStacks() {
        List<ItemStack> all = new ArrayList<>(items);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot != EquipmentSlot.MAINHAND) {
                all.add(player.getItemBySlot(slot));
            }
        }
        return all;
    }

    public void setChanged() {
        timesChanged++;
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
