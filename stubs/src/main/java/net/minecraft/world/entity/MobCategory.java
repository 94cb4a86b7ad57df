// Stand-in for the host's net.minecraft.world.entity.MobCategory: holds only what the mod uses.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER,
    CREATURE,
    AMBIENT,
    WATER_CREATURE,
    WATER_AMBIENT,
    MISC
}
