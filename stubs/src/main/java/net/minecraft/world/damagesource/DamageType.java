// Stand-in for the host's net.minecraft.world.damagesource.DamageType: holds only what the mod uses.
package net.minecraft.world.damagesource;

/** A kind of damage: its message id and the hunger it costs. */
public record DamageType(String msgId, float exhaustion) {
}
