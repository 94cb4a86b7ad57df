package com.belvotor.belvotor;

import com.belvotor.belvotor.network.BelvotorNetworking;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

/**
 * Main mod class. Wires the deferred registries, networking and game event
 * handlers into the mod and game event buses.
 */
@Mod(Belvotor.MOD_ID)
public final class Belvotor {
	public static final String MOD_ID = "belvotor";

	/**
	 * NeoForge passes the mod event bus to this constructor. Each deferred register must be
	 * attached to that bus here, or its entries are never added to the game registries.
	 */
	public Belvotor(IEventBus modBus) {
		modBus.addListener(BelvotorNetworking::register);
		BelvotorBlocks.register(modBus);
		BelvotorBlockEntities.register(modBus);
		BelvotorEntities.register(modBus);
		BelvotorArmorMaterials.register(modBus);
		BelvotorItems.register(modBus);
		BelvotorEffects.register(modBus);
		BelvotorSounds.register(modBus);
		BelvotorRecipes.register(modBus);
		BelvotorLootModifiers.register(modBus);
		// Registering the class rather than an instance subscribes only its static event handlers
		// to the game bus.
		NeoForge.EVENT_BUS.register(BelvotorEvents.class);
	}
}
