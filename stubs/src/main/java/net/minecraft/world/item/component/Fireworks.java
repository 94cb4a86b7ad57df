// Stand-in for the host's net.minecraft.world.item.component.Fireworks: holds only what the mod uses.
package net.minecraft.world.item.component;

import java.util.List;

/** A rocket's flight duration and the stars it bursts into. */
public record Fireworks(int flightDuration, List<FireworkExplosion> explosions) {
    public Fireworks {
        explosions = List.copyOf(explosions);
    }
}
