/*
 * Registers the ominous word entity type in a deferred register and attaches it to the mod bus.
 */
package com.belvotor.belvotor;

import com.belvotor.belvotor.entity.OminousWordEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class BelvotorEntities {
	private BelvotorEntities() {
	}

	public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
			DeferredRegister.create(Registries.ENTITY_TYPE, Belvotor.MOD_ID);

	/**
	 * Its hitbox is 0.05 blocks on each side. Clients track it within 64 chunks and get position
	 * updates every 20 ticks. noSummon blocks the summon command, and noSave keeps it out of saved
	 * chunks, so it disappears on unload.
	 */
	public static final DeferredHolder<EntityType<?>, EntityType<OminousWordEntity>> OMINOUS_WORD =
			ENTITY_TYPES.register("ominous_word", () -> EntityType.Builder.<OminousWordEntity>of(OminousWordEntity::new, MobCategory.MISC)
					.sized(0.05F, 0.05F)
					.clientTrackingRange(64)
					.updateInterval(20)
					.noSummon()
					.noSave()
					.build("belvotor:ominous_word"));

	public static void register(IEventBus modBus) {
		ENTITY_TYPES.register(modBus);
	}
}
