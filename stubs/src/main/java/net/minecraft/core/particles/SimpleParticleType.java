// Stand-in for the host's net.minecraft.core.particles.SimpleParticleType: holds only what the mod uses.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    @Override
    public SimpleParticleType getType() {
        return this;
    }
}
