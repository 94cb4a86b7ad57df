// Stand-in for the host's net.minecraft.core.component.DataComponents: holds only what the mod uses.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data");
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size");
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage");
    public static final DataComponentType<Integer> DAMAGE = register("damage");
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = register("custom_model_data");
    public static final DataComponentType<Unbreakable> UNBREAKABLE = register("unbreakable");
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name");
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments");
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = register("stored_enchantments");
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS = register("attribute_modifiers");
    public static final DataComponentType<Boolean> ENCHANTMENT_GLINT_OVERRIDE = register("enchantment_glint_override");
    public static final DataComponentType<DyedItemColor> DYED_COLOR = register("dyed_color");
    public static final DataComponentType<CustomData> ENTITY_DATA = register("entity_data");
    public static final DataComponentType<Fireworks> FIREWORKS = register("fireworks");
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents");

    private DataComponents() {
    }

    /**
     * These types carry only an id: unlike the game's, they have no codec or network codec and go
     * into no registry, so no built-in registry lookup finds them.
     */
    private static <T> DataComponentType<T> register(String path) {
        return new DataComponentType<>(ResourceLocation.withDefaultNamespace(path));
    }
}
