// Stand-in for the host's net.minecraft.world.item.Item: holds only what the mod uses.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final Map<DataComponentType<?>, Object> components;
    private final boolean fireResistant;

    public Item(Properties properties) {
        // The game checks the components here and throws for an item that takes damage yet stacks
        // above 1; this stub copies them unchecked.
        this.components = Map.copyOf(properties.components);
        this.fireResistant = properties.fireResistant;
    }

    @Override
    public Item asItem() {
        return this;
    }

    /** The components every stack of this item starts with. */
    public Map<DataComponentType<?>, Object> components() {
        return components;
    }

    /** Runs each tick for a stack in an entity's inventory (slotId in that inventory). */
    public void inventoryTick(ItemStack stack, net.minecraft.world.level.Level level, net.minecraft.world.entity.Entity entity,
                              int slotId, boolean isSelected) {
    }

    /** The item used on a block; plain items do nothing there. */
    public net.minecraft.world.InteractionResult useOn(net.minecraft.world.item.context.UseOnContext context) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    public Component getName(ItemStack stack) {
        return Component.translatable(getDescriptionId());
    }

    public String getDescriptionId() {
        return BuiltInRegistries.ITEM.getKey(this).toLanguageKey("item");
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }

    public static class Properties {
        final Map<DataComponentType<?>, Object> components = new HashMap<>();
        boolean fireResistant;

        /**
         * Only a stack size of 64 is set; the game's defaults also hold empty lore, enchantments
         * and attribute modifiers, a repair cost and a rarity.
         */
        public Properties() {
            components.put(DataComponents.MAX_STACK_SIZE, 64);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Properties stacksTo(int size) {
            return component(DataComponents.MAX_STACK_SIZE, size);
        }

        public Properties durability(int maxDamage) {
            component(DataComponents.MAX_DAMAGE, maxDamage);
            component(DataComponents.MAX_STACK_SIZE, 1);
            return component(DataComponents.DAMAGE, 0);
        }

        public Properties attributes(net.minecraft.world.item.component.ItemAttributeModifiers modifiers) {
            return component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
        }

        public Properties fireResistant() {
            this.fireResistant = true;
            return this;
        }
    }
}
