// Stand-in for the host's net.minecraft.client.color.item.ItemColors: holds only what the mod uses.
package net.minecraft.client.color.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

/** Tint colours by item; -1 (no tint) for an item that has none. */
public class ItemColors {
    private final Map<Item, ItemColor> colors = new HashMap<>();

    public void register(ItemColor color, ItemLike... items) {
        for (ItemLike item : items) {
            colors.put(item.asItem(), color);
        }
    }

    public int getColor(ItemStack stack, int tintIndex) {
        ItemColor color = colors.get(stack.getItem());
        return color == null ? -1 : color.getColor(stack, tintIndex);
    }
}
