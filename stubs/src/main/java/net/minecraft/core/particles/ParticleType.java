// Stand-in for the host's net.minecraft.core.particles.ParticleType: holds only what the mod uses.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

public class ParticleType<T extends ParticleOptions> {
    ResourceLocation id;

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
