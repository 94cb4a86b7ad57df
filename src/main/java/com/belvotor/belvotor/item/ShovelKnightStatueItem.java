package com.belvotor.belvotor.item;

import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/**
 * The statue's item. It places the statue block, which turns to face the player.
 */
public class ShovelKnightStatueItem extends BlockItem {
    public ShovelKnightStatueItem(Block block, Item.Properties properties) {
        super(block, properties);
    }
}
