// Stand-in for the host's net.minecraft.world.item.enchantment.ItemEnchantments: holds only what the mod uses.
package net.minecraft.world.item.enchantment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;

/** The enchantments on a stack, each with its level, and whether the tooltip lists them. */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of(), true);

    private final Map<Holder<Enchantment>, Integer> enchantments;
    private final boolean showInTooltip;

    ItemEnchantments(Map<Holder<Enchantment>, Integer> enchantments, boolean showInTooltip) {
        this.enchantments = Collections.unmodifiableMap(new LinkedHashMap<>(enchantments));
        this.showInTooltip = showInTooltip;
    }

    public int getLevel(Holder<Enchantment> enchantment) {
        return enchantments.getOrDefault(enchantment, 0);
    }

    public Set<Holder<Enchantment>> keySet() {
        return enchantments.keySet();
    }

    public Set<Map.Entry<Holder<Enchantment>, Integer>> entrySet() {
        return enchantments.entrySet();
    }

    public int size() {
        return enchantments.size();
    }

    public boolean isEmpty() {
        return enchantments.isEmpty();
    }

    public ItemEnchantments withTooltip(boolean show) {
        return new ItemEnchantments(enchantments, show);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemEnchantments e && e.enchantments.equals(enchantments) && e.showInTooltip == showInTooltip;
    }

    @Override
    public int hashCode() {
        return enchantments.hashCode() * 31 + (showInTooltip ? 1 : 0);
    }

    @Override
    public String toString() {
        return "ItemEnchantments{" + enchantments + ", showInTooltip=" + showInTooltip + "}";
    }

    /** A working copy that is edited and then turned back into a component value. */
    public static class Mutable {
        private final Map<Holder<Enchantment>, Integer> enchantments = new LinkedHashMap<>();
        private final boolean showInTooltip;

        public Mutable(ItemEnchantments from) {
            this.enchantments.putAll(from.enchantments);
            this.showInTooltip = from.showInTooltip;
        }

        /** Sets a level; 0 or less removes the enchantment. */
        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) {
                enchantments.remove(enchantment);
            } else {
                enchantments.put(enchantment, Math.min(level, 255));
            }
        }

        /** Raises a level to at least the given one. */
        public void upgrade(Holder<Enchantment> enchantment, int level) {
            if (level > 0) {
                enchantments.merge(enchantment, Math.min(level, 255), Math::max);
            }
        }

        public ItemEnchantments toImmutable() {
            return new ItemEnchantments(enchantments, showInTooltip);
        }
    }
}
