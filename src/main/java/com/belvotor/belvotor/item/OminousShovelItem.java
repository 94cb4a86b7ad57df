package com.belvotor.belvotor.item;

import com.belvotor.belvotor.BelvotorOminousData;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.Tier;
import net.minecraft.world.level.Level;

/**
 * The ominous shovel. While it sits in an inventory the server keeps it clean: no enchantments,
 * no upgrades and the stats of its state (see BelvotorOminousData.sanitizeArtifact).
 */
public class OminousShovelItem extends ShovelItem {
    public OminousShovelItem(Tier tier, Item.Properties properties) {
        super(tier, properties);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        super.inventoryTick(stack, level, entity, slotId, isSelected);
        // Only the server changes the stack; the client receives the result.
        if (level.isClientSide()) {
            return;
        }

        if (BelvotorOminousData.isAwakened(stack)) {
            BelvotorOminousData.sanitizeAwakened(stack);
        } else {
            BelvotorOminousData.sanitizeArtifact(stack);
        }
    }
}
