// Stand-in for the host's net.minecraft.world.entity.MoverType: holds only what the mod uses.
package net.minecraft.world.entity;

public enum MoverType {
    SELF,
    PLAYER,
    PISTON,
    SHULKER_BOX,
    SHULKER
}
