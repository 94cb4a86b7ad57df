// Stand-in for the host's net.minecraft.world.entity.monster.Enemy: holds only what the mod uses.
package net.minecraft.world.entity.monster;

/** Marks hostile mobs. */
public interface Enemy {
}
