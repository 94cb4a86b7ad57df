// Stand-in for the host's net.minecraft.core.particles.DustParticleOptions: holds only what the mod uses.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public record DustParticleOptions(Vector3f color, float scale) implements ParticleOptions {
    public static final ParticleType<DustParticleOptions> DUST = new ParticleType<>();

    @Override
    public ParticleType<DustParticleOptions> getType() {
        return DUST;
    }
}
