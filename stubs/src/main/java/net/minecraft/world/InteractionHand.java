// Stand-in for the host's net.minecraft.world.InteractionHand: holds only what the mod uses.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
