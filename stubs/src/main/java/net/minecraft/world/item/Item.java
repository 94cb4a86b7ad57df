// Stand-in for the host's net.minecraft.world.item.Item: holds only what the mod uses.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private final Map<DataComponentType<?>, Object> components;
    private final boolean fireResistant;

    public Item(Properties properties) {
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

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public boolean isFireResistant() {
        return fireResistant;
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

        public Properties fireResistant() {
            this.fireResistant = true;
            return this;
        }
    }
}
