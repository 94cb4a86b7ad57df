/*
 * Checks the ritual music on the client. In the first test, a storm trial started by a planted
 * ominous shovel plays a record-channel track above the shovel, and a failed trial fades that
 * track out. The second test drives the music directly with payloads sent to the player, then
 * reads each SoundInstance's volume at worked ticks of its fade-in, quick fade and slow fade.
 * Every check takes tracks from the SoundManager's played list in the order they were played, so
 * the newest track is read from the last entry.
 */
package com.belvotor.belvotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvotor.belvotor.network.RitualMusicPayload;
import host.HostExample;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class RitualMusicTest {
	/**
	 * The id the trial track is expected to carry; the relic ending is compared against the
	 * vanilla disc's own location instead.
	 */
	private static final ResourceLocation OMINOUS_TRIAL = ResourceLocation.fromNamespaceAndPath("belvotor", "ominous_trial");

	@Test
	void theStormTrialStartsItsTrackAtTheShovelAndAFailedTrialFadesItQuickly() {
		HostExample.Game game = FarGame.boot(6100, 24);
		game.player().getInventory().setItem(0, new ItemStack(BelvotorItems.OMINOUS_SHOVEL.get()));
		FarGame.bracedFall(game, 10.0, true);
		game.level().setWeatherParameters(0, 24000, true, true);
		SoundManager sounds = Minecraft.getInstance().getSoundManager();
		int before = sounds.played.size();
		// Ticks one at a time, for at most 200 ticks, and stops on the first tick that plays a
		// sound, so the entry read next is the track the trial started.
		for (int tick = 0; tick < 200 && sounds.played.size() == before; tick++) {
			game.tick(1);
		}
		SoundInstance track = sounds.played.get(sounds.played.size() - 1);
		assertEquals(OMINOUS_TRIAL, track.getLocation());
		assertEquals(SoundSource.RECORDS, track.getSource());
		// The shovel stands in block (6100, 0, 0): the block centre plus one up gives 6100.5, 1.0,
		// 0.5.
		assertEquals(List.of(6100.5, 1.0, 0.5), List.of(track.getX(), track.getY(), track.getZ()), "one block above the planted shovel");
		game.tick(100);
		assertTrue(sounds.isActive(track));
		// The fade-in lasts 1640 ticks on a smoothstep curve. At t = 100/1640 ≈ 0.061, smoothstep
		// gives about 0.0107, which is roughly 0.0031 of the full 0.29.
		assertEquals(0.29F * smoothstep(100 / 1640.0F), track.getVolume(), 1.0E-6F, "fading in");

		game.player().kill(); // every participant is dead: the trial fails and its music quickly fades
		// Thirty ticks after the death the track still plays, and five ticks later it has stopped,
		// so the quick fade ends between those two marks.
		game.tick(30);
		assertTrue(sounds.isActive(track));
		game.tick(5);
		assertFalse(sounds.isActive(track));
	}

	@Test
	void fadesRunAtTheirWorkedValues() {
		HostExample.Game game = HostExample.boot();
		SoundManager sounds = Minecraft.getInstance().getSoundManager();
		int before = sounds.played.size();
		// Two start actions arrive in the same tick at the same spot, so the second must reuse the
		// first track.
		send(game, RitualMusicPayload.START_OMINOUS_TRIAL, RitualMusicPayload.START_OMINOUS_TRIAL);
		ticks(game, 820);
		assertEquals(before + 1, sounds.played.size(), "a second start at the same place adds no track");
		SoundInstance ominous = sounds.played.get(before);
		// smoothstep(0.5) = 0.25 × 2 = 0.5, so the volume is half of 0.29.
		assertEquals(0.145F, ominous.getVolume(), 1.0E-6F, "half way through the 82 s fade-in: half the volume");
		ticks(game, 820);
		assertEquals(0.29F, ominous.getVolume(), 1.0E-6F);

		// The ending: the trial track fades in 34 ticks while the relic plays at once.
		send(game, RitualMusicPayload.START_PERSISTANCE);
		SoundInstance ending = sounds.played.get(sounds.played.size() - 1);
		assertEquals(SoundEvents.MUSIC_DISC_RELIC.value().getLocation(), ending.getLocation());
		assertEquals(List.of(0.48F, 0.92F), List.of(ending.getVolume(), ending.getPitch()));
		ticks(game, 17);
		// The quick fade is quadratic in the ticks left: (17/34)² = 0.25.
		assertEquals(0.29F * 0.25F, ominous.getVolume(), 1.0E-6F, "17 of 34 ticks left: a quarter");
		ticks(game, 17);
		assertFalse(sounds.isActive(ominous));

		// A slow fade of the nearest track: 2400 ticks, a quarter left half way; a quick fade leaves the relic alone.
		send(game, RitualMusicPayload.FADE_PERSISTANCE);
		ticks(game, 1200);
		send(game, RitualMusicPayload.QUICK_FADE_OMINOUS);
		ticks(game, 40);
		// The slow fade counts from the tick after its payload's tick. So 1 + 1200 + 1 + 40 ticks
		// leave 2400 − 1241 = 1159, and (1159/2400)² ≈ 0.233 of 0.48 remains.
		assertEquals(0.48F * square(1159 / 2400.0F), ending.getVolume(), 1.0E-6F);
		ticks(game, 1159);
		assertFalse(sounds.isActive(ending));
	}

	/** What the server sends a player for the ritual spot (0, 0, 0), then a tick, whose client tick handles it after the sounds tick. */
	private static void send(HostExample.Game game, int... actions) {
		for (int action : actions) {
			// Every action is queued for the player at (0, 0, 0) before the single tick, so
			// several actions land in the same client tick.
			PacketDistributor.sendToPlayer(game.player(), new RitualMusicPayload(action, 0, 0, 0));
		}
		game.tick();
	}

	private static void ticks(HostExample.Game game, int ticks) {
		for (int tick = 0; tick < ticks; tick++) {
			game.tick();
		}
	}

	/**
	 * The curve the fade-in is expected to follow, used to compute expected volumes.
	 */
	private static float smoothstep(float t) {
		return t * t * (3.0F - 2.0F * t);
	}

	/**
	 * The curve the quick and slow fade-outs are expected to follow on the fraction of ticks left.
	 */
	private static float square(float t) {
		return t * t;
	}
}
