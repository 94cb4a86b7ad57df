/*
 * Drives the unawakened ominous shovel's effects in a host game from FarGame.boot, with every x
 * coordinate given relative to X. pickUp spawns the item at the player's spot and touches it
 * straight away, and rottedFloor counts the floor blocks that are no longer grass. Each test then
 * ticks the game and checks fear on the player, a fleeing cow, rotted ground, story words, a
 * dropped shovel creeping back, an armour stand that stalks the player, and glyph particles at a
 * chest.
 */
package com.belvotor.belvotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvotor.belvotor.entity.OminousWordEntity;
import host.HostExample;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class OminousCurseTest {
	private static final int X = 6000;

	@Test
	void pickingUpAndCarryingTheOminousShovel() {
		HostExample.Game game = FarGame.boot(X, 8);
		ServerPlayer player = game.player();
		pickUp(game, new ItemStack(BelvotorItems.OMINOUS_SHOVEL.get()));
		// The fear effect is already present right after pickup, before any tick has run.
		assertTrue(player.hasEffect(BelvotorEffects.FEAR));
		Cow cow = new Cow(EntityType.COW, game.level());
		cow.setPos(X + 3.5, 1.0, 0.5);
		game.level().addFreshEntity(cow);
		player.setDeltaMovement(0.2, 0.0, 0.0); // walking east with the shovel in hand
		game.tick(50);
		assertTrue(player.hasEffect(BelvotorEffects.FEAR));
		// The cow starts 3 blocks east of X and the player walks east toward it, so a destination
		// past X + 9 lies beyond the cow's start, away from the player.
		assertTrue(cow.getNavigation().getDestination().x > X + 9.0, "the cow flees away from the player");
		assertTrue(rottedFloor(game) > 0);
		List<OminousWordEntity> words = game.level().getEntitiesOfClass(OminousWordEntity.class, player.getBoundingBox().inflate(4.0));
		// Only one word lies within 4 blocks of the player after 50 ticks, and it is "Agility".
		assertEquals(List.of("Agility"), words.stream().map(OminousWordEntity::getWord).toList());
	}

	@Test
	void theDroppedShovelCreepsBackAndArmourStandsStalkFromBehind() {
		HostExample.Game game = FarGame.boot(X, 8);
		ServerPlayer player = game.player();
		// The shovel is only carried in inventory slot 1; the one on the ground is a separate
		// stack 6 blocks east.
		player.getInventory().setItem(1, new ItemStack(BelvotorItems.OMINOUS_SHOVEL.get()));
		ItemEntity dropped = new ItemEntity(game.level(), X + 6.5, 1.0, 0.5, new ItemStack(BelvotorItems.OMINOUS_SHOVEL.get()));
		game.level().addFreshEntity(dropped);
		ArmorStand stand = new ArmorStand(game.level(), X + 0.5, 1.0, 5.5);
		game.level().addFreshEntity(stand);
		// Yaw 0 faces +z, toward the stand at z 5.5.
		player.setYRot(0.0F); // looking at the stand
		game.tick(25);
		// The drop has gravity turned off and moves west, toward the player at X + 0.5.
		assertTrue(dropped.isNoGravity() && dropped.getDeltaMovement().x < 0.0, "the drop creeps toward the player");
		assertEquals(5.5, stand.getZ(), "a seen stand stays still");
		// Each round turns away to yaw 180 for 40 ticks, in which the stand must move closer, then
		// turns back for 12 ticks, in which its z must stay fixed.
		for (int catches = 1; catches <= 3; catches++) {
			player.setYRot(180.0F);
			game.tick(40);
			assertTrue(stand.getZ() < 5.5, "unseen, it creeps closer");
			double crept = stand.getZ();
			player.setYRot(0.0F);
			game.tick(12);
			assertEquals(crept, stand.getZ(), "caught, it freezes");
		}
		assertFalse(stand.isAlive(), "caught three times, it collapses");
		// The collapsed stand leaves an armour stand item within 8 blocks of the player.
		assertTrue(game.level().getEntitiesOfClass(ItemEntity.class, player.getBoundingBox().inflate(8.0)).stream()
				.anyMatch(item -> item.getItem().is(Items.ARMOR_STAND)));
	}

	@Test
	void aShovelInAChestDrawsGlyphsAndFearAndAnAwakenedOneDoesNot() {
		HostExample.Game game = FarGame.boot(X, 8);
		ServerPlayer player = game.player();
		ItemStack awakened = new ItemStack(BelvotorItems.OMINOUS_SHOVEL.get());
		BelvotorOminousData.awaken(awakened);
		pickUp(game, awakened);
		// An awakened shovel gives no fear when picked up.
		assertFalse(player.hasEffect(BelvotorEffects.FEAR));
		BlockPos chestPos = new BlockPos(X + 5, 1, 5);
		game.level().setBlockAndUpdate(chestPos, Blocks.CHEST.defaultBlockState());
		ChestBlockEntity chest = (ChestBlockEntity) game.level().getBlockEntity(chestPos);
		// Slot 13 is the centre slot of a single chest's 27 slots.
		chest.setItem(13, new ItemStack(BelvotorItems.OMINOUS_SHOVEL.get()));
		game.tick(10);
		assertTrue(player.hasEffect(BelvotorEffects.FEAR));
		// Only enchant particles sent to this player within 0.5 of the chest's centre count as
		// glyphs.
		assertTrue(game.level().particles.stream().anyMatch(shown -> shown.viewer() == player && shown.options() == ParticleTypes.ENCHANT
				&& Vec3.atCenterOf(chestPos).distanceTo(new Vec3(shown.x(), shown.y(), shown.z())) < 0.5), "glyphs at the chest");

		chest.setItem(13, ItemStack.EMPTY);
		player.setDeltaMovement(0.2, 0.0, 0.0);
		// After the chest is emptied, 60 ticks of walking let the fear lapse, and the carried
		// awakened shovel leaves the grass intact.
		game.tick(60);
		assertFalse(player.hasEffect(BelvotorEffects.FEAR));
		assertEquals(0, rottedFloor(game), "only a carried cursed shovel rots the ground");
	}

	private static void pickUp(HostExample.Game game, ItemStack stack) {
		ItemEntity item = new ItemEntity(game.level(), X + 0.5, 1.0, 0.5, stack);
		game.level().addFreshEntity(item);
		// playerTouch runs the pickup at once instead of waiting for a tick.
		item.playerTouch(game.player());
	}

	private static int rottedFloor(HostExample.Game game) {
		int rotted = 0;
		// Only the y 0 layer is scanned, 17 by 17 blocks around X, so at most 289 count; any block
		// other than grass, air included, counts as rotted.
		for (BlockPos pos : BlockPos.betweenClosed(X - 8, 0, -8, X + 8, 0, 8)) {
			rotted += game.level().getBlockState(pos).is(Blocks.GRASS_BLOCK) ? 0 : 1;
		}
		return rotted;
	}
}
