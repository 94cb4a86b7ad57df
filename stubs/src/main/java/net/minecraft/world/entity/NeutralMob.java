// Stand-in for the host's net.minecraft.world.entity.NeutralMob: holds only what the mod uses.
package net.minecraft.world.entity;

/** A mob that turns hostile only when provoked. */
public interface NeutralMob {
}
