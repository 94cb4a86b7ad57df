// Stand-in for the host's net.minecraft.core.particles.ParticleOptions: holds only what the mod uses.
package net.minecraft.core.particles;

public interface ParticleOptions {
    ParticleType<?> getType();
}
