/*
 * Declares the block entity type for the shovel knight statue in a deferred register and attaches
 * it to the mod bus, so the type exists once the registry event has run.
 */
package com.belvotor.belvotor;

import com.belvotor.belvotor.blockentity.ShovelKnightStatueBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class BelvotorBlockEntities {
	private BelvotorBlockEntities() {
	}

	public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
			DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, Belvotor.MOD_ID);

	/**
	 * The statue block is fetched inside the supplier, so get() runs when block entity types are
	 * registered rather than at class load. The type accepts only that one block, and build(null)
	 * supplies no data-fixer type.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ShovelKnightStatueBlockEntity>> SHOVEL_KNIGHT_STATUE =
			BLOCK_ENTITY_TYPES.register("shovel_knight_statue", () -> BlockEntityType.Builder.of(ShovelKnightStatueBlockEntity::new, BelvotorBlocks.SHOVEL_KNIGHT_STATUE.get())
					.build(null));

	public static void register(IEventBus modBus) {
		BLOCK_ENTITY_TYPES.register(modBus);
	}
}
