// Stand-in for the host's net.minecraft.world.item.crafting.CraftingInput: holds only what the mod uses.
package net.minecraft.world.item.crafting;

import java.util.List;
import net.minecraft.world.item.ItemStack;

/** A crafting grid: width × height stacks, row by row (empty slots hold ItemStack.EMPTY). */
public final class CraftingInput implements RecipeInput {
    public static final CraftingInput EMPTY = new CraftingInput(0, 0, List.of());

    private final int width;
    private final int height;
    private final List<ItemStack> items;

    private CraftingInput(int width, int height, List<ItemStack> items) {
        this.width = width;
        this.height = height;
        this.items = items;
    }

    public static CraftingInput of(int width, int height, List<ItemStack> items) {
        if (items.size() != width * height) {
            throw new IllegalArgumentException("A " + width + "x" + height + " grid holds " + width * height + " stacks, not " + items.size());
        }
        return width == 0 || height == 0 ? EMPTY : new CraftingInput(width, height, List.copyOf(items));
    }

    @Override
    public ItemStack getItem(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }
}
