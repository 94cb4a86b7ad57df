// Stand-in for the host's net.minecraft.world.level.material.FluidState: holds only what the mod uses.
package net.minecraft.world.level.material;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** The fluid a block holds: none, water or lava. */
public final class FluidState {
    public static final FluidState EMPTY = new FluidState(null);
    public static final FluidState WATER = new FluidState(ResourceLocation.withDefaultNamespace("water"));
    public static final FluidState LAVA = new FluidState(ResourceLocation.withDefaultNamespace("lava"));

    private final ResourceLocation fluid;

    private FluidState(ResourceLocation fluid) {
        this.fluid = fluid;
    }

    public boolean isEmpty() {
        return fluid == null;
    }

    public boolean is(TagKey<?> tag) {
        return fluid != null && fluid.equals(tag.location());
    }
}
