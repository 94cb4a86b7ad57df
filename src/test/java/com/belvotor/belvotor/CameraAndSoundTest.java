package com.belvotor.belvotor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvotor.belvotor.network.GroundShakePayload;
import com.belvotor.belvotor.network.RitualFocusPayload;
import host.HostExample;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class CameraAndSoundTest {
	@Test
	void bracedSlamHoldsThePitchNarrowsTheViewMutesTheThudThenShakes() {
		HostExample.Game game = settled(FarGame.boot(7200, 12));
		airborne(game, 85.0F, 46.0);
		game.player().setShiftKeyDown(true);
		Minecraft.getInstance().options.keyUse.click();
		for (int tick = 0; tick < 3; tick++) {
			game.tick();
		}
		// Braced: the view narrows 4.5 degrees, looking up is held at 70 degrees down, the thud is muted.
		assertEquals(65.5, fov(), 1.0E-6);
		game.player().setXRot(20.0F);
		game.tick();
		assertEquals(70.0F, game.clientPlayer().getXRot());
		assertEquals(70.0F, angles(0.0F, 20.0F)[1]);
		assertFalse(plays(game, SoundEvents.PLAYER_BIG_FALL, SoundSource.PLAYERS, 0.0));
		game.player().setXRot(85.0F);

		// The slam shakes the view; the shake dies out, the view and the thud come back.
		for (int tick = 0; tick < 80 && !game.player().onGround(); tick++) {
			game.tick();
		}
		game.tick();
		assertFalse(game.clientPlayer().getMainHandItem().is(Items.IRON_SHOVEL), "planted");
		float[] shaken = angles(0.5F, 20.0F);
		assertTrue(Math.abs(shaken[0]) + Math.abs(shaken[1] - 20.0F) + Math.abs(shaken[2]) > 0.5F);
		for (int tick = 0; tick < 60; tick++) {
			game.tick();
		}
		assertArrayEquals(new float[] {0.0F, 20.0F, 0.0F}, angles(0.5F, 20.0F));
		assertEquals(70.0, fov());
		assertTrue(plays(game, SoundEvents.PLAYER_BIG_FALL, SoundSource.PLAYERS, 0.0));
	}

	@Test
	void fovAndShakeCurvesAtTheirWorkedValues() {
		// A falling shovel holder's view widens 10.5 degrees times the high-fall intensity, a
		// smoothstep of the fall from 18 to 64 blocks: none at 18, half at 41, full at 64.
		HostExample.Game game = settled(HostExample.boot());
		airborne(game, 0.0F, 100.0);
		game.player().setDeltaMovement(0.0, -1.0, 0.0);
		game.tick();
		float[] falls = {18.0F, 41.0F, 64.0F};
		double[] widened = {70.0, 75.25, 80.5};
		for (int i = 0; i < falls.length; i++) {
			game.clientPlayer().fallDistance = falls[i];
			assertEquals(widened[i], fov(), 1.0E-4);
		}

		// A shake starts at its full strength and eases out: amplitude = strength * p * (0.65 + 0.35 p)
		// of the part p left; its yaw swings 0.42 of it, with a phase of 1.2.
		game = settled(HostExample.boot());
		PacketDistributor.sendToPlayer(game.player(), new GroundShakePayload(20, 1.0F));
		game.tick();
		assertEquals(Math.sin(1.2) * 0.42, angles(0.0F, 0.0F)[0], 1.0E-4);
		for (int tick = 0; tick < 10; tick++) {
			game.tick();
		}
		assertEquals(Math.sin(10 * 2.1 + 1.2) * 0.4125 * 0.42, angles(0.0F, 0.0F)[0], 1.0E-4);
		// Shakes merge: 3 ticks at 0.2, then a 5-tick one at 0.1, give 5 ticks at 0.2.
		game = settled(HostExample.boot());
		PacketDistributor.sendToPlayer(game.player(), new GroundShakePayload(3, 0.2F));
		game.tick();
		PacketDistributor.sendToPlayer(game.player(), new GroundShakePayload(5, 0.1F));
		game.tick();
		assertEquals(Math.sin(1.2) * 0.2 * 0.42, angles(0.0F, 0.0F)[0], 1.0E-4);

		// The ritual's gaze narrows the view up to 18 degrees and lets go once its updates stop.
		game = HostExample.boot();
		for (int tick = 0; tick < 60; tick++) {
			PacketDistributor.sendToPlayer(game.player(), new RitualFocusPayload(1.0F, false));
			game.tick();
		}
		assertEquals(52.0, fov(), 1.0E-4);
		for (int tick = 0; tick < 60; tick++) {
			game.tick();
		}
		assertEquals(70.0, fov());
	}

	@Test
	void pitchFloorEasesInAndOnlyNearbyVanillaFallSoundsAreMuted() {
		// Primed at 50 degrees, the floor eases to 70 by a smoothstep over 7 ticks: 60 at 3.5 ticks.
		HostExample.Game game = settled(HostExample.boot());
		airborne(game, 50.0F, 40.0);
		Minecraft.getInstance().options.keyUse.click();
		for (int tick = 0; tick < 4; tick++) {
			game.tick();
		}
		assertEquals(60.0F, angles(0.5F, 50.0F)[1], 1.0E-3);
		// While primed, the player's and the generic fall thuds within 4 blocks are muted; other
		// sounds, other sources and thuds farther off play.
		assertFalse(plays(game, SoundEvents.PLAYER_BIG_FALL, SoundSource.PLAYERS, 0.0));
		assertFalse(plays(game, SoundEvents.GENERIC_SMALL_FALL, SoundSource.PLAYERS, 3.9));
		assertTrue(plays(game, SoundEvents.PLAYER_BIG_FALL, SoundSource.PLAYERS, 4.1));
		assertTrue(plays(game, SoundEvents.PLAYER_BIG_FALL, SoundSource.BLOCKS, 0.0));
		assertTrue(plays(game, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.0));
		// Released, the brace ends and the thud plays again.
		Minecraft.getInstance().options.keyUse.setDown(false);
		game.tick();
		assertTrue(plays(game, SoundEvents.PLAYER_BIG_FALL, SoundSource.PLAYERS, 0.0));

		// After a bounce the thud stays muted for 16 ticks.
		game = HostExample.boot();
		LandingJobsTest.fall(game, 20, new ItemStack(Items.IRON_SHOVEL));
		Minecraft.getInstance().options.keyUse.setDown(false);
		game.tick();
		assertFalse(plays(game, SoundEvents.PLAYER_SMALL_FALL, SoundSource.PLAYERS, 0.0));
		for (int tick = 0; tick < 16; tick++) {
			game.tick();
		}
		assertTrue(plays(game, SoundEvents.PLAYER_SMALL_FALL, SoundSource.PLAYERS, 0.0));
	}

	/**
	 * The game after 50 ticks on the ground: a shake or FOV kick the client still runs from an
	 * earlier game (leaving a world does not stop them, they count down) has run out.
	 */
	private static HostExample.Game settled(HostExample.Game game) {
		for (int tick = 0; tick < 50; tick++) {
			game.tick();
		}
		return game;
	}

	private static void airborne(HostExample.Game game, float pitch, double y) {
		game.player().getInventory().setItem(0, new ItemStack(Items.IRON_SHOVEL));
		game.player().setXRot(pitch);
		game.player().setPos(game.player().getX(), y, game.player().getZ());
		game.player().setOnGround(false);
	}

	/** The camera's yaw, pitch and roll for a frame, from a view at yaw 0, this pitch and roll 0. */
	private static float[] angles(float partialTick, float pitch) {
		ViewportEvent.ComputeCameraAngles event = new ViewportEvent.ComputeCameraAngles(
				Minecraft.getInstance().gameRenderer.getMainCamera(), partialTick, 0.0F, pitch, 0.0F);
		NeoForge.EVENT_BUS.post(event);
		return new float[] {event.getYaw(), event.getPitch(), event.getRoll()};
	}

	/** The field of view for a frame, from a base of 70 degrees. */
	private static double fov() {
		ViewportEvent.ComputeFov event = new ViewportEvent.ComputeFov(Minecraft.getInstance().gameRenderer.getMainCamera(), 0.0, 70.0);
		NeoForge.EVENT_BUS.post(event);
		return event.getFOV();
	}

	/** Whether the client level plays this sound, as vanilla's Player.playSound does, this far east of the player. */
	private static boolean plays(HostExample.Game game, SoundEvent sound, SoundSource source, double away) {
		LocalPlayer player = game.clientPlayer();
		int before = player.level().sounds.size();
		player.level().playSound(player, player.getX() + away, player.getY(), player.getZ(), sound, source, 1.0F, 1.0F);
		return player.level().sounds.size() > before;
	}
}
