/*
 * Runs whole braced falls on a booted host game and checks what each landing leaves behind: blocks
 * broken, restored or powered, mobs hurt, the player's velocity and effects, sounds played, and
 * the payloads the server sent the player. fall sets up an airborne player looking down, clicks
 * use and ticks until the player moves upward or 80 ticks pass. place mirrors each block into the
 * server and client levels, and sent filters everything sent to the player so far by payload type.
 * A game is never rebooted between falls, so route state such as lava bounces carries from one
 * fall to the next.
 */
package com.belvotor.belvotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvotor.belvotor.network.BounceFeedbackPayload;
import com.belvotor.belvotor.network.BounceGooPayload;
import com.belvotor.belvotor.network.GroundRumblePayload;
import com.belvotor.belvotor.network.GroundShakePayload;
import com.belvotor.belvotor.network.ImpactFeedbackPayload;
import com.belvotor.belvotor.network.LilyPadDipPayload;
import host.HostExample;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.TargetBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class LandingJobsTest {
	@Test
	void crouchingBracedFallAbsorbsTheImpactShattersGlassAndHurtsMobs() {
		HostExample.Game game = HostExample.boot();
		// The glass sits directly under the fall column at x 0.5, z 0.5.
		place(game, new BlockPos(0, 0, 0), Blocks.GLASS.defaultBlockState());
		Zombie zombie = new Zombie(game.level());
		// The zombie stands two blocks east at floor height, close enough to be hit by the impact.
		zombie.setPos(2.5, 1.0, 0.5);
		game.level().addFreshEntity(zombie);
		float health = zombie.getHealth();
		// Crouching held through the fall selects the absorbing landing instead of a bounce.
		game.player().setShiftKeyDown(true);

		fall(game, 45, new ItemStack(Items.IRON_SHOVEL));

		assertTrue(game.level().getBlockState(new BlockPos(0, 0, 0)).isAir());
		assertTrue(zombie.getHealth() < health);
		// An absorbed landing leaves no upward speed.
		assertTrue(game.player().getDeltaMovement().y <= 0.0);
		ImpactFeedbackPayload impact = sent(game, ImpactFeedbackPayload.class).get(0);
		assertTrue(impact.absorbing());
		assertFalse(impact.bounced());
		// At 45 blocks a crouched landing sends three rumbles and one shake; compare the 38-block
		// fall below, which sends one rumble and no shake.
		assertEquals(3, sent(game, GroundRumblePayload.class).size());
		assertEquals(1, sent(game, GroundShakePayload.class).size());
	}

	@Test
	void lavaProofShovelBouncesOffLavaTwiceARoute() {
		HostExample.Game game = HostExample.boot();
		fill(game, Blocks.LAVA, 0);
		ItemStack shovel = new ItemStack(Items.IRON_SHOVEL);
		BelvotorUpgradeData.setLavaProof(shovel, true);

		fall(game, 20, shovel);
		assertTrue(game.player().getDeltaMovement().y > 1.0);
		// lavaBouncesUsed counts bounces along the route: 1 after this fall, 2 after the next.
		assertEquals(1, sent(game, ImpactFeedbackPayload.class).get(0).lavaBouncesUsed());
		assertTrue(game.level().sounds.stream().anyMatch(sound -> sound.sound() == SoundEvents.LAVA_POP));

		// Passing null keeps the same shovel, and with it the route's bounce count.
		fall(game, 20, null);
		assertEquals(2, sent(game, ImpactFeedbackPayload.class).get(1).lavaBouncesUsed());
		// The third lava landing of the route finds no surface: the player sinks into the lava.
		fall(game, 20, null);
		// Still two impact payloads, because the third landing sent none.
		assertEquals(2, sent(game, ImpactFeedbackPayload.class).size());
		assertTrue(game.player().getY() < 1.0);
	}

	@Test
	void specialLandingsWaterLilyPadRocketAndRedstone() {
		// Water plunge: a braced dive into deep water reaches the floor and bounces from it.
		HostExample.Game game = HostExample.boot();
		// Water fills y 1 to 7 over a 7 by 7 area, so the dive from 30 must pass through it to
		// reach the floor.
		for (BlockPos pos : BlockPos.betweenClosed(-3, 1, -3, 3, 7, 3)) {
			place(game, pos, Blocks.WATER.defaultBlockState());
		}
		fall(game, 30, new ItemStack(Items.IRON_SHOVEL));
		assertTrue(game.player().getDeltaMovement().y > 0.5);
		assertTrue(game.level().sounds.stream().anyMatch(sound -> sound.sound() == SoundEvents.PLAYER_SPLASH_HIGH_SPEED));

		// Lily pad: the pad dips under and comes back later.
		game = HostExample.boot();
		fill(game, Blocks.WATER, 0);
		place(game, new BlockPos(0, 1, 0), Blocks.LILY_PAD.defaultBlockState());
		fall(game, 20, new ItemStack(Items.IRON_SHOVEL));
		assertEquals(1, sent(game, LilyPadDipPayload.class).size());
		assertTrue(game.level().getBlockState(new BlockPos(0, 1, 0)).isAir());
		// Moves the player away from the pad so the 40 waiting ticks cause no second landing on
		// it.
		game.player().setPos(5.5, 30.0, 5.5);
		for (int tick = 0; tick < 40; tick++) {
			game.tick();
		}
		assertTrue(game.level().getBlockState(new BlockPos(0, 1, 0)).is(Blocks.LILY_PAD));

		// Rocket assist: a loaded rocket adds to the bounce once a route.
		game = HostExample.boot();
		ItemStack rocket = new ItemStack(Items.IRON_SHOVEL);
		BelvotorRocketData.setLoadedRockets(rocket, 1);
		fall(game, 20, rocket);
		ImpactFeedbackPayload assisted = sent(game, ImpactFeedbackPayload.class).get(0);
		assertTrue(assisted.rocketAssisted());
		assertTrue(game.level().sounds.stream().anyMatch(sound -> sound.sound() == SoundEvents.FIREWORK_ROCKET_LAUNCH));
		// A fresh game with an unloaded shovel gives the baseline bounce speed.
		HostExample.Game plain = HostExample.boot();
		fall(plain, 20, new ItemStack(Items.IRON_SHOVEL));
		assertTrue(assisted.velocityY() > sent(plain, ImpactFeedbackPayload.class).get(0).velocityY());

		// Redstone: a landing plays a note block and fully powers a target hit in its centre.
		game = HostExample.boot();
		place(game, new BlockPos(0, 0, 0), Blocks.NOTE_BLOCK.defaultBlockState());
		fall(game, 20, new ItemStack(Items.IRON_SHOVEL));
		assertEquals(Blocks.NOTE_BLOCK, game.level().blockEvents.get(0).block());
		game = HostExample.boot();
		place(game, new BlockPos(0, 0, 0), Blocks.TARGET.defaultBlockState());
		fall(game, 20, new ItemStack(Items.IRON_SHOVEL));
		// 15 is the highest redstone output; the fall column lands at the centre of block (0, 0,
		// 0).
		assertEquals(15, game.level().getBlockState(new BlockPos(0, 0, 0)).getValue(TargetBlock.OUTPUT_POWER));
	}

	@Test
	void landingRulesBySurfaceHeightAndRoute() {
		// A no-bounce surface cancels the brace; a precision surface gives speed.
		HostExample.Game slime = HostExample.boot();
		place(slime, new BlockPos(0, 0, 0), Blocks.SLIME_BLOCK.defaultBlockState());
		fall(slime, 20, new ItemStack(Items.IRON_SHOVEL));
		// A slime block yields exactly the canceled payload and no upward velocity.
		assertEquals(ImpactFeedbackPayload.canceled(), sent(slime, ImpactFeedbackPayload.class).get(0));
		assertFalse(slime.player().getDeltaMovement().y > 0.0);
		HostExample.Game bars = HostExample.boot();
		place(bars, new BlockPos(0, 0, 0), Blocks.IRON_BARS.defaultBlockState());
		fall(bars, 20, new ItemStack(Items.IRON_SHOVEL));
		assertTrue(bars.player().getDeltaMovement().y > 0.0);
		// Iron bars give both a bounce and a speed effect.
		assertTrue(bars.player().hasEffect(MobEffects.MOVEMENT_SPEED));

		// Crouching from 36 to 40 blocks only rumbles; a bounce from 90 shakes the ground.
		HostExample.Game rumble = HostExample.boot();
		rumble.player().setShiftKeyDown(true);
		// 38 lies inside the 36 to 40 band that only rumbles.
		fall(rumble, 38, new ItemStack(Items.IRON_SHOVEL));
		assertTrue(sent(rumble, ImpactFeedbackPayload.class).get(0).absorbing());
		assertEquals(1, sent(rumble, GroundRumblePayload.class).size());
		assertEquals(0, sent(rumble, GroundShakePayload.class).size());
		HostExample.Game quake = HostExample.boot();
		fall(quake, 92, new ItemStack(Items.IRON_SHOVEL));
		assertTrue(sent(quake, ImpactFeedbackPayload.class).get(0).bounced());
		assertEquals(1, sent(quake, GroundShakePayload.class).size());

		// A bounce shovel flying into a wall is thrown back, with goo on the wall, once a route.
		HostExample.Game walls = HostExample.boot();
		// Two stone walls, at x 4 and x 0, spanning y 1 to 6 and z -2 to 2; the player starts
		// between them at x 1.5, moving east.
		for (BlockPos pos : BlockPos.betweenClosed(4, 1, -2, 4, 6, 2)) {
			place(walls, pos, Blocks.STONE.defaultBlockState());
			place(walls, pos.offset(-4, 0, 0), Blocks.STONE.defaultBlockState());
		}
		ItemStack bounce = new ItemStack(Items.IRON_SHOVEL);
		BelvotorUpgradeData.setBounce(bounce, true);
		walls.player().getInventory().setItem(0, bounce);
		walls.player().setPos(1.5, 4.0, 0.5);
		walls.player().setOnGround(false);
		walls.player().setDeltaMovement(1.0, 0.2, 0.0);
		for (int tick = 0; tick < 12; tick++) {
			walls.tick();
		}
		// The rebound is caught by the west wall at x 0. Only one bounce payload is sent, so the
		// second wall contact does not throw the player back.
		assertEquals(0.0, walls.player().getDeltaMovement().x);
		assertEquals(1, sent(walls, BounceFeedbackPayload.class).size());
		assertTrue(sent(walls, BounceFeedbackPayload.class).get(0).velocityX() < -0.4);
		// The goo is reported on the east wall, the one hit first.
		assertEquals(4, sent(walls, BounceGooPayload.class).get(0).x());
	}

	/** Fills the floor layer at y with a block. */
	static void fill(HostExample.Game game, Block block, int y) {
		// Covers a 17 by 17 layer from -8 to 8, so every fall column lands on it.
		for (BlockPos pos : BlockPos.betweenClosed(-8, y, -8, 8, y, 8)) {
			place(game, pos, block.defaultBlockState());
		}
	}

	/** Sets a block in the world, as both the server and the player's client see it. */
	static void place(HostExample.Game game, BlockPos pos, BlockState state) {
		game.level().setBlockAndUpdate(pos, state);
		// The client level gets the same state, so client-side checks see the block.
		game.clientPlayer().level().setBlockAndUpdate(pos, state);
	}

	/** A braced fall from the given height until the player bounces or stops; a null shovel keeps the held one. */
	static void fall(HostExample.Game game, double height, ItemStack shovel) {
		ServerPlayer player = game.player();
		if (shovel != null) {
			player.getInventory().setItem(0, shovel);
		}
		player.setXRot(85.0F);
		// The floor block at y 0 tops out at y 1, so starting at height plus 1 gives a fall of
		// about height blocks.
		player.setPos(0.5, height + 1.0, 0.5);
		// Clears velocity left over from an earlier bounce in the same game.
		player.setDeltaMovement(Vec3.ZERO);
		player.setOnGround(false);
		Minecraft.getInstance().options.keyUse.click();
		// Stops on the first tick with upward velocity, which is a bounce. Absorbed or canceled
		// landings never turn upward, so they run out the 80-tick cap.
		for (int tick = 0; tick < 80 && player.getDeltaMovement().y <= 0.0; tick++) {
			game.tick();
		}
	}

	static <T extends CustomPacketPayload> List<T> sent(HostExample.Game game, Class<T> type) {
		// The list covers every payload sent to the player in this game, across all earlier falls,
		// which is why the lava test reads index 1 after its second fall.
		return NetworkRegistry.sentTo(game.player()).stream().filter(type::isInstance).map(type::cast).toList();
	}
}
