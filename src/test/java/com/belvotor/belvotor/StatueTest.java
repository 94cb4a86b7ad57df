/*
 * Checks the shovel knight statue. Loading a plains village's chunks places one unlit statue
 * facing the village centre and marks the village, so a later load adds no second statue. A statue
 * placed from its item takes up to twenty coins from the player's pouch and lights when the last
 * coin lands. Once lit, it grants a bonus heart through the world data, draws nearby mobs and
 * spawns heart particles, and it withdraws the heart when broken. Every click goes through the
 * player's game mode, aimed at a block face.
 */
package com.belvotor.belvotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvotor.belvotor.block.ShovelKnightStatueBlock;
import com.belvotor.belvotor.blockentity.ShovelKnightStatueBlockEntity;
import host.HostExample;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import org.junit.jupiter.api.Test;

class StatueTest {
	/**
	 * One block north of the fountain's box (z 2 to 4), in line with the box's centre x of 3.
	 */
	private static final BlockPos STATUE = new BlockPos(3, 1, 1);

	@Test
	void loadingAVillageChunkPlacesOneStatueFacingTheVillageCentre() {
		HostExample.Game game = HostExample.boot();
		MappedRegistry<Structure> structures = (MappedRegistry<Structure>) game.server().registryAccess().<Structure>registryOrThrow(Registries.STRUCTURE);
		// The plains structure is registered under the vanilla id, so the start added next is
		// treated as a plains village.
		Structure plains = structures.register(ResourceLocation.withDefaultNamespace("village_plains"), new Structure());
		game.level().structureManager().addStart(new StructureStart(plains, new ChunkPos(0, 0), List.of(new StructurePiece(
				"minecraft:village/plains/town_centers/plains_fountain_01", new BoundingBox(2, 1, 2, 4, 3, 4)))));
		// The four chunks around the origin load, each announced with ChunkEvent.Load.
		for (int x = -1; x <= 0; x++) {
			for (int z = -1; z <= 0; z++) {
				game.level().getChunkSource().getChunk(x, z);
			}
		}
		// The statue appears only after a tick, not during the chunk loads themselves.
		game.tick();
		BlockState statue = game.level().getBlockState(STATUE);
		assertTrue(statue.is(BelvotorBlocks.SHOVEL_KNIGHT_STATUE.get()));
		// South points from z 1 toward the fountain's centre at z 3.
		assertEquals(Direction.SOUTH, statue.getValue(ShovelKnightStatueBlock.FACING));
		assertFalse(statue.getValue(ShovelKnightStatueBlock.LIT));

		// The village is marked: a later load of its chunks places no second statue.
		game.level().removeBlock(STATUE, false);
		// Reposts the load event for chunk (0, 0) alone, the chunk that holds the village start.
		NeoForge.EVENT_BUS.post(new ChunkEvent.Load(game.level().getChunk(0, 0), game.level(), false));
		game.tick();
		assertTrue(game.level().getBlockState(STATUE).isAir());
	}

	@Test
	void twentyCoinsLightTheStatueWhichGivesAHeartDrawsVisitorsAndTakesItsHeartBackWhenBroken() {
		HostExample.Game game = HostExample.boot();
		placeStatueFromItem(game);
		ShovelKnightStatueBlockEntity statue = (ShovelKnightStatueBlockEntity) game.level().getBlockEntity(STATUE);
		// With no coins the click still succeeds and leaves the statue displeased at the current
		// game time.
		assertEquals(InteractionResult.SUCCESS, rightClick(game));
		assertTrue(statue.isDispleased(game.level().getGameTime()));

		Cow cow = new Cow(EntityType.COW, game.level());
		// Nine blocks east of the statue, so the cow's navigation target shows the statue drawing
		// it in.
		cow.setPos(12.5, 1.0, 1.5);
		game.level().addFreshEntity(cow);
		BelvotorPlayerData.setCoinCount(game.player(), 25);
		rightClick(game);
		// Of 25 coins the statue takes 20, leaving 5.
		assertEquals(5, BelvotorPlayerData.getCoinCount(game.player()));
		assertEquals(20, statue.getDepositedCoins());
		// It lights when the 20th coin lands: 19 coins 6 ticks apart, then an 18-tick flight.
		tick(game, 131);
		assertFalse(game.level().getBlockState(STATUE).getValue(ShovelKnightStatueBlock.LIT));
		tick(game, 1);
		assertTrue(game.level().getBlockState(STATUE).getValue(ShovelKnightStatueBlock.LIT));
		assertEquals(1, BelvotorWorldData.get(game.server()).getBonusHearts());
		// One bonus heart adds 2 health to the base 20, giving 22.
		assertEquals(22.0F, game.player().getMaxHealth());

		// Past the ignition hearts, visitors are drawn and ambient hearts rise every 24 ticks.
		tick(game, 80);
		game.level().particles.clear();
		// 48 ticks span two 24-tick heart intervals, hence at least two heart particles.
		tick(game, 48);
		// The cow's path ends at the statue block's centre, (3.5, 1.5, 1.5).
		assertEquals(new Vec3(3.5, 1.5, 1.5), cow.getNavigation().getDestination());
		assertTrue(game.level().particles.stream().filter(p -> p.options() == ParticleTypes.HEART).count() >= 2);

		// A full statue keeps the click but takes no more coins.
		rightClick(game);
		assertEquals(5, BelvotorPlayerData.getCoinCount(game.player()));
		// Breaks with drops, with the player as the breaker; 512 is the recursion limit argument.
		game.level().destroyBlock(STATUE, true, game.player(), 512);
		// Breaking removes the heart from the world data, and max health drops back to 20.
		assertEquals(0, BelvotorWorldData.get(game.server()).getBonusHearts());
		assertEquals(20.0F, game.player().getMaxHealth());
	}

	/** The statue item used on the grass at y=0 by a player looking north: the statue faces the player. */
	private static void placeStatueFromItem(HostExample.Game game) {
		// A yaw of 180 faces north, so a statue facing the player faces south.
		game.player().setYRot(180.0F);
		game.player().getInventory().setItem(0, new ItemStack(BelvotorItems.SHOVEL_KNIGHT_STATUE.get()));
		// Clicks the top face of the grass block under STATUE, so the statue lands on STATUE.
		rightClickFace(game, STATUE.below(), Direction.UP);
		BlockState placed = game.level().getBlockState(STATUE);
		assertTrue(placed.is(BelvotorBlocks.SHOVEL_KNIGHT_STATUE.get()));
		assertEquals(Direction.SOUTH, placed.getValue(ShovelKnightStatueBlock.FACING));
		// Placing uses up the single statue item, leaving the hand empty for later clicks.
		assertTrue(game.player().getMainHandItem().isEmpty());
	}

	private static InteractionResult rightClick(HostExample.Game game) {
		// Hits the statue's north face with whatever the main hand holds, which is empty after
		// placement.
		return rightClickFace(game, STATUE, Direction.NORTH);
	}

	private static InteractionResult rightClickFace(HostExample.Game game, BlockPos pos, Direction face) {
		// The hit point is the block centre, with inside set to false, and the hand's current
		// stack is passed as the used item.
		return game.player().gameMode.useItemOn(game.player(), game.level(), game.player().getMainHandItem(),
				InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false));
	}

	private static void tick(HostExample.Game game, int ticks) {
		for (int tick = 0; tick < ticks; tick++) {
			game.tick();
		}
	}
}
