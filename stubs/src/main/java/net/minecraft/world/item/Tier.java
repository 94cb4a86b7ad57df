// Stand-in for the host's net.minecraft.world.item.Tier: holds only what the mod uses.
package net.minecraft.world.item;

/** A tool material: durability, mining speed, attack damage bonus and enchantability. */
public interface Tier {
    int getUses();

    float getSpeed();

    float getAttackDamageBonus();

    int getEnchantmentValue();
}
