package com.belvotor.belvotor.item;

import net.minecraft.core.Holder;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;

/**
 * The Agility helmet, the reward of the Agility ritual. Its effects are granted by the game
 * events that check for it on the head; the item itself is a plain helmet of its material.
 */
public class AgilityHelmetItem extends ArmorItem {
    public AgilityHelmetItem(Holder<ArmorMaterial> material, ArmorItem.Type type, Item.Properties properties) {
        super(material, type, properties);
    }
}
