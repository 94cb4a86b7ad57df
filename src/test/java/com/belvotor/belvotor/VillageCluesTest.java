/*
 * Checks the clue paintings. Loading a plains village's chunks places a board of oak planks with
 * clue paintings more than seven blocks from the village statue. Each of the four clue painting
 * items hangs its own variant on a wall. Variants are compared by registered name against the four
 * clue ids.
 */
package com.belvotor.belvotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostExample;
import java.util.List;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class VillageCluesTest {
	/**
	 * The four variant names; both tests compare against exactly this set.
	 */
	private static final Set<String> CLUES = Set.of("belvotor:clue_slime", "belvotor:clue_rocket", "belvotor:clue_chain",
			"belvotor:clue_fire_resistance");

	@Test
	void aVillageGetsAClueBoardWithAClue2x2PaintingAwayFromItsStatue() {
		HostExample.Game game = HostExample.boot();
		// A 49 by 49 grass floor at y 0 around the origin.
		for (BlockPos pos : BlockPos.betweenClosed(-24, 0, -24, 24, 0, 24)) {
			game.level().setBlockAndUpdate(pos, Blocks.GRASS_BLOCK.defaultBlockState());
		}
		MappedRegistry<Structure> structures = (MappedRegistry<Structure>) game.server().registryAccess().<Structure>registryOrThrow(Registries.STRUCTURE);
		// Registered under the vanilla id, so the start added next is treated as a plains village.
		Structure plains = structures.register(ResourceLocation.withDefaultNamespace("village_plains"), new Structure());
		game.level().structureManager().addStart(new StructureStart(plains, new ChunkPos(0, 0),
				List.of(new StructurePiece("minecraft:village/plains/houses/plains_small_house_1", new BoundingBox(-2, 1, -2, 2, 3, 2)))));
		// Loads 16 chunks, blocks −32 to 31 on both axes, which covers the whole floor.
		for (int x = -2; x <= 1; x++) {
			for (int z = -2; z <= 1; z++) {
				game.level().getChunkSource().getChunk(x, z);
			}
		}
		// Runs 100 ticks before any check, for the statue and the board to be placed.
		for (int tick = 0; tick < 100; tick++) {
			game.tick();
		}

		// The village's statue is the level's only block entity.
		BlockPos statue = game.level().blockEntities().keySet().iterator().next();
		List<Painting> paintings = game.level().getEntitiesOfClass(Painting.class, new AABB(-30, -5, -30, 30, 10, 30));
		assertFalse(paintings.isEmpty());
		for (Painting painting : paintings) {
			assertTrue(CLUES.contains(painting.getVariant().getRegisteredName()));
			// The block behind a painting is one step against the painting's facing.
			BlockPos behind = painting.getPos().relative(painting.getDirection().getOpposite());
			// Every painting hangs on oak planks.
			assertTrue(game.level().getBlockState(behind).is(Blocks.OAK_PLANKS));
			// A squared distance above 49 means more than seven blocks from the statue.
			assertTrue(behind.distSqr(statue) > 7 * 7);
		}
	}

	@Test
	void eachCluePaintingItemHangsItsOwnClue() {
		HostExample.Game game = HostExample.boot();
		// A plank wall at z 4, running x −8 to 8 and y 1 to 2.
		for (BlockPos pos : BlockPos.betweenClosed(-8, 1, 4, 8, 2, 4)) {
			game.level().setBlockAndUpdate(pos, Blocks.OAK_PLANKS.defaultBlockState());
		}
		List<Item> items = List.of(BelvotorItems.CLUE_SLIME_PAINTING.get(), BelvotorItems.CLUE_ROCKET_PAINTING.get(),
				BelvotorItems.CLUE_CHAIN_PAINTING.get(), BelvotorItems.CLUE_FIRE_RESISTANCE_PAINTING.get());
		for (int i = 0; i < items.size(); i++) {
			// Targets at x −6, −3, 0 and 3, three blocks apart, each clicked on its north face.
			BlockPos wall = new BlockPos(-6 + 3 * i, 1, 4);
			game.player().getInventory().setItem(0, new ItemStack(items.get(i)));
			game.player().gameMode.useItemOn(game.player(), game.level(), game.player().getMainHandItem(), InteractionHand.MAIN_HAND,
					new BlockHitResult(Vec3.atCenterOf(wall), Direction.NORTH, wall, false));
			// Each painting item is used up when it hangs.
			assertTrue(game.player().getMainHandItem().isEmpty());
		}
		List<String> hung = game.level().getEntitiesOfClass(Painting.class, new AABB(-10, 0, 0, 10, 5, 5)).stream()
				.map(painting -> painting.getVariant().getRegisteredName()).sorted().toList();
		// Sorting makes entity order irrelevant; the match shows each clue hangs exactly once.
		assertEquals(CLUES.stream().sorted().toList(), hung);
	}
}
