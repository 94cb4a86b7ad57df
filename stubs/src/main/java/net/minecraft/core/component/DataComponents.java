// Stand-in for the host's net.minecraft.core.component.DataComponents: holds only what the mod uses.
package net.minecraft.core.component;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;

public final class DataComponents {
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data");
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size");
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage");
    public static final DataComponentType<Integer> DAMAGE = register("damage");
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = register("custom_model_data");

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String path) {
        return new DataComponentType<>(ResourceLocation.withDefaultNamespace(path));
    }
}
