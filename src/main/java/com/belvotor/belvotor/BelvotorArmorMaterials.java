/*
 * Registers a single armor material, agility, through a deferred register that only reaches the
 * game once register is called with the mod event bus.
 */
package com.belvotor.belvotor;

import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class BelvotorArmorMaterials {
	private BelvotorArmorMaterials() {
	}

	private static final DeferredRegister<ArmorMaterial> MATERIALS =
			DeferredRegister.create(Registries.ARMOR_MATERIAL, Belvotor.MOD_ID);

	/**
	 * Only the helmet slot gets a defense value (3). The other arguments are enchantability 9, the
	 * iron equip sound, iron ingots as repair ingredient, the vanilla iron armor layer texture,
	 * toughness 2.0 and knockback resistance 0.
	 */
	public static final DeferredHolder<ArmorMaterial, ArmorMaterial> AGILITY = MATERIALS.register(
			"agility", id -> new ArmorMaterial(
					Map.of(ArmorItem.Type.HELMET, 3),
					9,
					SoundEvents.ARMOR_EQUIP_IRON,
					() -> Ingredient.of(Items.IRON_INGOT),
					List.of(new ArmorMaterial.Layer(
							ResourceLocation.fromNamespaceAndPath("minecraft", "iron"))),
					2.0F,
					0.0F));

	public static void register(IEventBus modBus) {
		MATERIALS.register(modBus);
	}
}
