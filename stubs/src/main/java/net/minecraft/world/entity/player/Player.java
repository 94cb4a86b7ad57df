// Stand-in for the host's net.minecraft.world.entity.player.Player: holds only what the mod uses.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    public static final EntityType<Player> TYPE = EntityType.Builder.<Player>of((type, level) -> null, net.minecraft.world.entity.MobCategory.MISC)
            .sized(0.6F, 1.8F).build("player");
    private final Inventory inventory = new Inventory(this);

    protected Player(Level level) {
        super(TYPE, level);
    }

    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelected() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) {
            inventory.setItem(inventory.selected, stack);
        } else {
            super.setItemSlot(slot, stack);
        }
    }

    public boolean isCreative() {
        return false;
    }
}
