/*
 * Registers the shovel knight statue block with stone-like properties and attaches the block
 * register to the mod bus.
 */
package com.belvotor.belvotor;

import com.belvotor.belvotor.block.ShovelKnightStatueBlock;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class BelvotorBlocks {
	private BelvotorBlocks() {
	}

	public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(Belvotor.MOD_ID);

	/**
	 * Light follows the block's LIT state, giving level 13 when true and 0 when false. The block
	 * has hardness 3.5 and blast resistance 6.0, and drops only when mined with the correct tool.
	 * noOcclusion stops it from culling neighbouring faces.
	 */
	public static final DeferredBlock<ShovelKnightStatueBlock> SHOVEL_KNIGHT_STATUE = BLOCKS.registerBlock("shovel_knight_statue",
			ShovelKnightStatueBlock::new,
			BlockBehaviour.Properties.of()
					.mapColor(MapColor.STONE)
					.strength(3.5F, 6.0F)
					.requiresCorrectToolForDrops()
					.sound(SoundType.STONE)
					.lightLevel(state -> state.getValue(ShovelKnightStatueBlock.LIT) ? 13 : 0)
					.noOcclusion());

	public static void register(IEventBus modBus) {
		BLOCKS.register(modBus);
	}
}
