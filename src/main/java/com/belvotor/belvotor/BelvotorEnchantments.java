/*
 * Builds fixed registry keys that point at data-defined enchantments in the belvotor namespace.
 * Lookups through these keys work only where matching enchantment data is loaded.
 */
package com.belvotor.belvotor;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Registry keys for the mod's enchantments.
 *
 * Enchantments are data-driven; only the keys are defined here.
 */
public final class BelvotorEnchantments {
	private BelvotorEnchantments() {
	}

	/**
	 * The namespace is written as a literal and equals Belvotor.MOD_ID.
	 */
	private static ResourceKey<Enchantment> key(String path) {
		return ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.fromNamespaceAndPath("belvotor", path));
	}

	public static final ResourceKey<Enchantment> ELEGANCE = key("elegance");

	/**
	 * The path must match the enchantment data file name exactly as spelled here, wind_ghust.
	 */
	public static final ResourceKey<Enchantment> WIND_GHUST = key("wind_ghust");

	public static final ResourceKey<Enchantment> PADDING = key("padding");

	public static final ResourceKey<Enchantment> UPHEAVAL = key("upheaval");
}
