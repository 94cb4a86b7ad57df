// Stand-in for the host's net.minecraft.world.entity.EquipmentSlotGroup: holds only what the mod uses.
package net.minecraft.world.entity;

/** A group of equipment slots an item's attribute modifiers apply in. */
public enum EquipmentSlotGroup {
    ANY,
    MAINHAND,
    OFFHAND,
    HAND,
    FEET,
    LEGS,
    CHEST,
    HEAD,
    ARMOR;

    public boolean test(EquipmentSlot slot) {
        return switch (this) {
            case ANY -> true;
            case MAINHAND -> slot == EquipmentSlot.MAINHAND;
            case OFFHAND -> slot == EquipmentSlot.OFFHAND;
            case HAND -> slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND;
            case FEET -> slot == EquipmentSlot.FEET;
            case LEGS -> slot == EquipmentSlot.LEGS;
            case CHEST -> slot == EquipmentSlot.CHEST;
            case HEAD -> slot == EquipmentSlot.HEAD;
            case ARMOR -> slot != EquipmentSlot.MAINHAND && slot != EquipmentSlot.OFFHAND;
        };
    }
}
