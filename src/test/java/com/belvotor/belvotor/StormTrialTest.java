/*
 * Walks the ominous shovel's storm trial from start to finish. A braced fall plants the shovel at
 * (x, 0, 0). Thunder outdoors then starts the trial, which bars the arena, strikes lightning and
 * sends waves of tagged enemies, with Torque in the third wave. Killing Torque and looking down
 * awakens the shovel, after which five hits pull it out with an agility drop and the good ending.
 * The other tests cover a failed trial, a roofed spot and clear weather, read through payloads
 * sent to the player, level sounds and dropped item entities.
 */
package com.belvotor.belvotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvotor.belvotor.network.RitualFocusPayload;
import com.belvotor.belvotor.network.RitualMusicPayload;
import com.belvotor.belvotor.network.StuckShovelPayload;
import host.HostExample;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class StormTrialTest {
	@Test
	void plantedInAStormTheShovelIsTriedAwakenedAndExtracted() {
		HostExample.Game game = plantOminousShovel(4000);
		ServerPlayer player = game.player();
		assertTrue(player.getMainHandItem().isEmpty());
		// The stuck shovel payload with action 0 is sent when the shovel is planted.
		assertTrue(FarGame.sent(player, p -> p instanceof StuckShovelPayload s && s.action() == 0));
		game.level().setWeatherParameters(0, 24000, true, true);
		game.tick(100);
		// Within 100 ticks of thunder, the client is told to play the trial music with action 2.
		assertTrue(FarGame.sent(player, p -> p instanceof RitualMusicPayload m && m.action() == 2), "the trial starts");
		game.tick(700);
		// (4014, 1, 0) lies 14 blocks east of the shovel, on the barred ring.
		assertTrue(game.level().getBlockState(new BlockPos(4014, 1, 0)).is(Blocks.IRON_BARS), "the arena is barred");
		assertEquals(1, game.level().sounds.stream().filter(sound -> sound.sound() == SoundEvents.LIGHTNING_BOLT_THUNDER).count(),
				"lightning strikes the rim");
		// Wave one brings eight enemies for the single participant.
		assertEquals(8, enemies(game, 4000).size(), "wave one: eight enemies for one player");

		LivingEntity torque = null; // waves one and two are slain as they come; wave three is Torque
		// Each tick, every ordinary enemy is killed so the next wave can come. This runs for up to
		// 2000 ticks, until an enemy tagged as Torque appears; Torque is kept alive and killed
		// separately.
		for (int tick = 0; tick < 2000 && torque == null; tick++) {
			for (LivingEntity enemy : enemies(game, 4000)) {
				if (enemy.getPersistentData().getBoolean("BelvotorTorque")) {
					torque = enemy;
				} else {
					enemy.kill();
				}
			}
			game.tick(1);
		}
		assertTrue(torque != null, "Torque comes in the third wave");
		torque.kill();
		player.setXRot(90.0F); // the final gaze down at the shovel
		game.tick(200);
		// The focus payload with 0.0 and true is among the payloads sent during these 200 ticks.
		assertTrue(NetworkRegistry.sentTo(player).contains(new RitualFocusPayload(0.0F, true)));
		// Exactly one allay is in the arena afterwards.
		assertEquals(1, game.level().getEntitiesOfClass(Allay.class, arena(4000)).size());
		// Action 3 marks the awakening.
		assertTrue(FarGame.sent(player, p -> p instanceof StuckShovelPayload s && s.action() == 3), "awakened");
		assertFalse(game.level().getBlockState(new BlockPos(4014, 1, 0)).is(Blocks.IRON_BARS), "the bars decay");

		game.tick(60);
		// Five left-clicks on the shovel's block pull it out once the trial is over.
		for (int hit = 0; hit < 5; hit++) {
			hitShovel(game, 4000);
		}
		assertEquals(1, dropped(game, 4000, BelvotorItems.AGILITY.get()).size());
		// One ominous shovel stack lies in the arena, so the first entry is that shovel.
		ItemStack persistance = shovels(game, 4000).get(0);
		assertTrue(BelvotorOminousData.isAwakened(persistance) && BelvotorOminousData.isAgilityClaimed(persistance));
		assertTrue(player.getAdvancements().getAwarded().contains("belvotor:good_ending#good_ending"));
		game.tick(50);
		// A firework launch at volume 1.0 marks the good ending's wave.
		assertTrue(game.level().sounds.stream().anyMatch(sound -> sound.sound() == SoundEvents.FIREWORK_ROCKET_LAUNCH && sound.volume() == 1.0F),
				"the golden wave of the good ending");
		// Touching the entity that holds this exact stack puts the shovel back into the main hand.
		game.level().getEntitiesOfClass(ItemEntity.class, arena(4000), item -> item.getItem() == persistance).get(0).playerTouch(player);
		assertTrue(BelvotorOminousData.isAwakened(player.getMainHandItem()));
		// Action 1 follows the pickup.
		assertTrue(FarGame.sent(player, p -> p instanceof RitualMusicPayload m && m.action() == 1));
	}

	@Test
	void theTrialFailsWhenEveryParticipantDiesAndTheShovelFallsBack() {
		HostExample.Game game = plantOminousShovel(4100);
		game.level().setWeatherParameters(0, 24000, true, true);
		// 820 ticks, past the 800 at which the first test already sees wave one.
		game.tick(820);
		assertEquals(8, enemies(game, 4100).size());
		hitShovel(game, 4100);
		// A hit while the trial runs leaves the shovel planted.
		assertTrue(shovels(game, 4100).isEmpty(), "while the trial runs, the shovel cannot be pulled out");
		game.player().kill();
		// One tick after the only participant dies, the trial has failed.
		game.tick();
		assertTrue(enemies(game, 4100).isEmpty(), "the enemies vanish");
		// Action 2 marks the failure, and the dropped shovel is not awakened.
		assertTrue(FarGame.sent(game.player(), p -> p instanceof StuckShovelPayload s && s.action() == 2));
		assertFalse(BelvotorOminousData.isAwakened(shovels(game, 4100).get(0)));
	}

	@Test
	void noTrialUnderARoofAndClearWeatherRejectsTheShovelOnceThunderStops() {
		HostExample.Game game = plantOminousShovel(4200);
		// Under a clear sky the shovel is still planted after 150 ticks and has dropped by 210,
		// around the 200 ticks of ten seconds.
		game.tick(150);
		assertTrue(shovels(game, 4200).isEmpty());
		game.tick(60);
		assertEquals(1, shovels(game, 4200).size(), "not impressed after ten seconds of clear sky");

		game = plantOminousShovel(4300);
		// A stone block five above the shovel serves as the roof.
		game.level().setBlockAndUpdate(new BlockPos(4300, 5, 0), Blocks.STONE.defaultBlockState());
		game.level().setWeatherParameters(0, 24000, true, true);
		game.tick(300);
		// No music payload of any kind is sent under the roof.
		assertFalse(FarGame.sent(game.player(), RitualMusicPayload.class::isInstance), "a roof keeps the storm out");
		assertTrue(shovels(game, 4300).isEmpty(), "thunder holds off the rejection");
		// Clearing the weather rejects the shovel within one tick.
		game.level().setWeatherParameters(24000, 0, false, false);
		game.tick();
		assertEquals(1, shovels(game, 4300).size());
	}

	/** A player holding the ominous shovel crouch-slams onto a 49x49 grass floor around (x, 0, 0). */
	private static HostExample.Game plantOminousShovel(int x) {
		HostExample.Game game = FarGame.boot(x, 24);
		game.player().getInventory().setItem(0, new ItemStack(BelvotorItems.OMINOUS_SHOVEL.get()));
		FarGame.bracedFall(game, 10.0, true);
		return game;
	}

	private static void hitShovel(HostExample.Game game, int x) {
		// Left-click start on the top face of the block the shovel is planted in.
		NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(game.player(), new BlockPos(x, 0, 0), Direction.UP,
				PlayerInteractEvent.LeftClickBlock.Action.START));
	}

	private static AABB arena(int x) {
		// Spans x ± 24 and z ± 24 around the shovel, from y −4 to 16.
		return new AABB(x - 24, -4, -24, x + 24, 16, 24);
	}

	private static List<ItemStack> shovels(HostExample.Game game, int x) {
		return dropped(game, x, BelvotorItems.OMINOUS_SHOVEL.get());
	}

	private static List<ItemStack> dropped(HostExample.Game game, int x, Item item) {
		// Returns the stacks of dropped item entities in the arena that hold the given item.
		return game.level().getEntitiesOfClass(ItemEntity.class, arena(x)).stream().map(ItemEntity::getItem).filter(stack -> stack.is(item)).toList();
	}

	private static List<LivingEntity> enemies(HostExample.Game game, int x) {
		return game.level().getEntitiesOfClass(LivingEntity.class, arena(x),
				entity -> entity.isAlive() && entity.getPersistentData().getLong("BelvotorTrialSpawnTick") > 0L);
	}
}
