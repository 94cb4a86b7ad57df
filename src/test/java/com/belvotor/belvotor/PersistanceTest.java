/*
 * Tests the awakened ominous shovel, which the tests call Persistance, through braced falls run by
 * FarGame.bracedFall. bootHoldingPersistance boots at a given x and puts an awakened shovel in
 * slot 0. spawn sets an entity at y 1, z 0.5 and adds it. area is the box the tests search for
 * entities. The slam test passes true to bracedFall, then checks converted zombies, pacified and
 * launched mobs, hovering Upheaval blocks backed by Interaction proxies, and a block that can be
 * struck. The other tests check ult charge after falls of several heights and the timer on
 * temporary villagers.
 */
package com.belvotor.belvotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvotor.belvotor.network.LooseBlockSlidePayload;
import com.belvotor.belvotor.network.PersistanceUltPayload;
import host.HostExample;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class PersistanceTest {
	/**
	 * Each test boots its own game at an offset from X; the ult test uses X + 200, X + 300 and X +
	 * 400, one per fall.
	 */
	private static final int X = 5000;

	@Test
	void aCrouchedSlamPacifiesCooksAndRaisesTheGroundAndTheFloatingBlocksCanBeHit() {
		HostExample.Game game = bootHoldingPersistance(X);
		Zombie zombie = spawn(game, new Zombie(EntityType.ZOMBIE, game.level()), X + 4.5);
		Cow cow = spawn(game, new Cow(EntityType.COW, game.level()), X - 3.5);
		FarGame.bracedFall(game, 21.0, true);
		assertFalse(zombie.isAlive());
		// The zombie is gone, and exactly one villager stands within the area.
		assertEquals(1, game.level().getEntitiesOfClass(Villager.class, area(X)).size(), "the zombie turned villager");
		assertTrue(cow.hasEffect(MobEffects.WEAKNESS) && cow.getDeltaMovement().y > 1.0, "pacified and launched");
		game.tick(10);
		// The cow is still alive right after the slam and dead 10 ticks later.
		assertTrue(cow.isDead(), "the slammed cow is cooked");

		game.tick(40); // the Upheaval blocks tremble, rise and hover
		List<Interaction> proxies = game.level().getEntitiesOfClass(Interaction.class, area(X),
				proxy -> proxy.getPersistentData().getBoolean("BelvotorUpheavalProxy"));
		assertTrue(proxies.size() >= 5, "floating blocks: " + proxies.size());
		long holes = 0;
		for (BlockPos pos : BlockPos.betweenClosed(X - 8, 0, -8, X + 8, 0, 8)) {
			holes += game.level().getBlockState(pos).isAir() ? 1 : 0;
		}
		// Each floating block leaves one air hole in the y 0 layer, so the counts must match.
		assertEquals(proxies.size(), holes);
		// The hit block flies where the player looks and strikes a mob far along its line.
		Interaction hit = proxies.get(0);
		game.player().setXRot(0.0F);
		game.player().setYRot(0.0F);
		Zombie far = new Zombie(EntityType.ZOMBIE, game.level());
		// With pitch 0 and yaw 0 the player looks along +z, so a zombie 10 blocks +z of the hit
		// block lies on its flight line.
		far.setPos(hit.getX(), 1.0, hit.getZ() + 10.0);
		game.level().addFreshEntity(far);
		List<?> sent = NetworkRegistry.sentTo(game.player());
		// The sent list is measured before the attack, so only packets sent after the hit are
		// searched for the slide payload.
		int sentBefore = sent.size();
		game.player().attack(hit);
		assertTrue(sent.subList(sentBefore, sent.size()).stream().anyMatch(LooseBlockSlidePayload.class::isInstance));
		game.tick(10);
		assertTrue(far.getHealth() < far.getMaxHealth(), "struck: " + far.getHealth());
	}

	@Test
	void perfectJumpsChargeTheUltOnThePlayerUpToFive() {
		HostExample.Game game = bootHoldingPersistance(X + 200);
		FarGame.bracedFall(game, 64.0, false);
		// A 64-block fall raises the charge from 0 to 1 and tells the client through a payload.
		assertEquals(1, BelvotorPlayerData.getPersistanceUltCharge(game.player()));
		assertTrue(NetworkRegistry.sentTo(game.player()).contains(new PersistanceUltPayload(1, false)));

		game = bootHoldingPersistance(X + 300);
		BelvotorPlayerData.setPersistanceUltCharge(game.player(), 5);
		FarGame.bracedFall(game, 80.0, false);
		assertEquals(5, BelvotorPlayerData.getPersistanceUltCharge(game.player()));
		// The charge stays at 5, and the last ult payload sent still reports 5.
		assertEquals(new PersistanceUltPayload(5, false), NetworkRegistry.sentTo(game.player()).stream()
				.filter(PersistanceUltPayload.class::isInstance).reduce((first, second) -> second).orElseThrow());

		game = bootHoldingPersistance(X + 400);
		FarGame.bracedFall(game, 30.0, false); // outside both Persistance bands
		// The charge stays at its start of 0.
		assertEquals(0, BelvotorPlayerData.getPersistanceUltCharge(game.player()));
	}

	@Test
	void temporaryVillagersSickenAndTurnIntoZombieVillagersAfterAMinute() {
		HostExample.Game game = bootHoldingPersistance(X + 100);
		spawn(game, new Zombie(EntityType.ZOMBIE, game.level()), X + 104.5);
		FarGame.bracedFall(game, 10.0, true);
		Villager villager = game.level().getEntitiesOfClass(Villager.class, area(X + 100)).get(0);
		// After 1190 ticks the villager is alive but hurt; 20 more, 1210 in all, pass one minute
		// of 1200 ticks, and it has become a zombie villager.
		game.tick(1190);
		assertTrue(villager.isAlive() && villager.getHealth() < villager.getMaxHealth());
		game.tick(20);
		assertFalse(villager.isAlive());
		assertEquals(1, game.level().getEntitiesOfClass(ZombieVillager.class, area(X + 100)).size());
	}

	private static HostExample.Game bootHoldingPersistance(int x) {
		HostExample.Game game = FarGame.boot(x, 8);
		ItemStack persistance = new ItemStack(BelvotorItems.OMINOUS_SHOVEL.get());
		BelvotorOminousData.awaken(persistance);
		game.player().getInventory().setItem(0, persistance);
		return game;
	}

	private static <T extends Entity> T spawn(HostExample.Game game, T entity, double x) {
		entity.setPos(x, 1.0, 0.5);
		game.level().addFreshEntity(entity);
		return entity;
	}

	private static AABB area(int x) {
		// A box 16 blocks wide in x and z and 8 high from y 0, centred on x in x and on 0 in z.
		return new AABB(x - 8, 0, -8, x + 8, 8, 8);
	}
}
