// Stand-in for the host's net.minecraft.world.Container: holds only what the mod uses.
package net.minecraft.world;

import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;

/** Something with numbered item slots (a chest, a barrel, a player's inventory). */
public interface Container {
    int getContainerSize();

    ItemStack getItem(int slot);

    default boolean hasAnyMatching(Predicate<ItemStack> predicate) {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack stack = getItem(slot);
            if (predicate.test(stack)) {
                return true;
            }
        }
        return false;
    }
}
