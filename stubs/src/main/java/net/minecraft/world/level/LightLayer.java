// Stand-in for the host's net.minecraft.world.level.LightLayer: holds only what the mod uses.
package net.minecraft.world.level;

public enum LightLayer {
    SKY,
    BLOCK
}
