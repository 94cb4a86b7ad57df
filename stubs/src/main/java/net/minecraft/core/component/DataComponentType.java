// Stand-in for the host's net.minecraft.core.component.DataComponentType: holds only what the mod uses.
package net.minecraft.core.component;

import net.minecraft.resources.ResourceLocation;

public final class DataComponentType<T> {
    private final ResourceLocation id;

    public DataComponentType(ResourceLocation id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
