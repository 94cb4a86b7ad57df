// Stand-in for the host's net.minecraft.tags.FluidTags: holds only what the mod uses.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class FluidTags {
    /**
     * Both tags are typed on Object here, while vanilla's FluidTags gives TagKey<Fluid> on
     * Registries.FLUID.
     */
    private static final ResourceKey<Registry<Object>> FLUID = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("fluid"));
    public static final TagKey<Object> WATER = TagKey.create(FLUID, ResourceLocation.withDefaultNamespace("water"));
    public static final TagKey<Object> LAVA = TagKey.create(FLUID, ResourceLocation.withDefaultNamespace("lava"));

    private FluidTags() {
    }
}
