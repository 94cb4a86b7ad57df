// Stand-in for the host's net.minecraft.world.entity.EquipmentSlot: holds only what the mod uses.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND,
    OFFHAND,
    FEET,
    LEGS,
    CHEST,
    HEAD
}
