/*
 * Drives the client's brace input through a booted game and checks what reaches the server and the
 * HUD. `airborne` puts an item in hotbar slot 0, sets the pitch and height, and clears the
 * on-ground flag. A click of the use key, followed by ticks, then decides whether START or CANCEL
 * brace payloads are sent. `fall` ticks until landing, a bounce or a tick cap. The tests also
 * check the HUD praise text and the discarding of leftover feedback. The attack-key gust path is
 * checked as well.
 */
package com.belvotor.belvotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvotor.belvotor.network.BraceActionPayload;
import com.belvotor.belvotor.network.ClientFeedbackState;
import com.belvotor.belvotor.network.ImpactFeedbackPayload;
import com.belvotor.belvotor.network.WindGustPayload;
import host.HostExample;
import java.util.List;
import java.util.Set;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class ClientBraceTest {
	/**
	 * Payloads are compared by equality, so one shared START instance can serve as the expected
	 * value in every list.
	 */
	private static final BraceActionPayload START = new BraceActionPayload(BraceActionPayload.Action.START);

	@Test
	void useKeyInTheAirLookingDownWithAShovelSendsStart() {
		// At 85 degrees pitch the player looks almost straight down, 21 blocks up.
		HostExample.Game game = airborne(Items.IRON_SHOVEL, 85.0F, 21.0);
		Minecraft.getInstance().options.keyUse.click();
		game.tick();
		assertEquals(List.of(START), NetworkRegistry.sentToServer());
	}

	@Test
	void useKeySendsNothingWithoutShovelLookingAheadOrOnTheGround() {
		HostExample.Game noShovel = airborne(Items.IRON_INGOT, 85.0F, 21.0);
		Minecraft.getInstance().options.keyUse.click();
		noShovel.tick();
		assertEquals(List.of(), NetworkRegistry.sentToServer());

		// A 30 degree pitch is too shallow to count as looking down, so the click must send
		// nothing.
		HostExample.Game lookingAhead = airborne(Items.IRON_SHOVEL, 30.0F, 21.0);
		Minecraft.getInstance().options.keyUse.click();
		lookingAhead.tick();
		assertEquals(List.of(), NetworkRegistry.sentToServer());

		// Forcing the on-ground flag after `airborne` cleared it makes this the grounded case.
		HostExample.Game grounded = airborne(Items.IRON_SHOVEL, 85.0F, 1.0);
		grounded.player().setOnGround(true);
		Minecraft.getInstance().options.keyUse.click();
		grounded.tick();
		assertEquals(List.of(), NetworkRegistry.sentToServer());
	}

	@Test
	void releasingTheKeyMidFallCancelsAndTheLandingDoesNotBounce() {
		HostExample.Game game = airborne(Items.IRON_SHOVEL, 85.0F, 21.0);
		Minecraft.getInstance().options.keyUse.click();
		game.tick();
		// The click leaves the key held; releasing it mid-fall must produce a CANCEL after the
		// START.
		Minecraft.getInstance().options.keyUse.setDown(false);
		fall(game);
		assertEquals(List.of(START, new BraceActionPayload(BraceActionPayload.Action.CANCEL)), NetworkRegistry.sentToServer());
		// Without an active brace the landing must not turn the fall into upward motion.
		assertFalse(game.player().getDeltaMovement().y > 0.0);
	}

	@Test
	void perfectBracedFallFeedbackReachesTheClientHud() {
		// A 65-block drop is used here because it yields the perfect-jump grade; the 21-block fall
		// below bounces without praise.
		HostExample.Game game = airborne(Items.IRON_SHOVEL, 85.0F, 65.0);
		Minecraft.getInstance().options.keyUse.click();
		fall(game);
		// Only the first impact feedback sent to this player is inspected; any other payloads are
		// filtered out.
		ImpactFeedbackPayload feedback = (ImpactFeedbackPayload) NetworkRegistry.sentTo(game.player()).stream()
				.filter(ImpactFeedbackPayload.class::isInstance).findFirst().orElseThrow();
		assertTrue(feedback.bounced() && feedback.perfectJump());
		// The held key re-primes at the client's predicted landing; the client took the server's feedback.
		assertEquals(List.of(START, START), NetworkRegistry.sentToServer());
		// Nothing is left queued, because the client already took the feedback.
		assertNull(ClientFeedbackState.take());
		// The rendered GUI must draw one of the praise words.
		assertTrue(praises(game.renderGui()));

		// An ordinary 21-block braced fall still bounces, but it earns no praise text.
		HostExample.Game ordinary = airborne(Items.IRON_SHOVEL, 85.0F, 21.0);
		Minecraft.getInstance().options.keyUse.click();
		fall(ordinary);
		assertTrue(ordinary.player().getDeltaMovement().y > 0.0);
		assertFalse(praises(ordinary.renderGui()));
	}

	@Test
	void bounceFeedbackLeftWhenTheWorldIsLeftIsTakenWithoutAPlayer() {
		HostExample.boot();
		// A bounced feedback is queued directly while a player exists.
		ClientFeedbackState.push(new ImpactFeedbackPayload(true, false, 0.0F, false, 0.0, 0.0, 0.0, false, false, false, 1, 0, -1));
		// The next boot leaves this world first: a client tick without a player.
		HostExample.boot();
		// The queue must be empty after the second boot, so stale feedback cannot show up in a
		// fresh world.
		assertNull(ClientFeedbackState.take());
	}

	@Test
	void attackKeyWithAWindGhustShovelFiresTheGust() {
		HostExample.Game game = HostExample.boot();
		// Sets the player up to hold a wind-gust shovel before the first tick.
		WindGhustTest.holdGustShovel(game, 1);
		game.tick();
		InputEvent.InteractionKeyMappingTriggered attack = new InputEvent.InteractionKeyMappingTriggered(
				InputEvent.InteractionKeyMappingTriggered.ATTACK, new KeyMapping("key.attack"), InteractionHand.MAIN_HAND);
		NeoForge.EVENT_BUS.post(attack);
		// The attack key press is consumed by the mod, so the normal attack does not go ahead.
		assertTrue(attack.isCanceled());
		// Exactly one gust payload, with its flag false, goes to the server.
		assertEquals(List.of(new WindGustPayload(false)), NetworkRegistry.sentToServer());
	}

	/**
	 * Boots a fresh game with the item in hotbar slot 0, the given pitch, and the player centred
	 * on block (0, 0) at height y, in the air.
	 */
	private static HostExample.Game airborne(Item held, float pitch, double y) {
		HostExample.Game game = HostExample.boot();
		game.player().getInventory().setItem(0, new ItemStack(held));
		game.player().setXRot(pitch);
		game.player().setPos(0.5, y, 0.5);
		game.player().setOnGround(false);
		return game;
	}

	private static void fall(HostExample.Game game) {
		// The tick > 0 guard skips the on-ground check on the first pass. The loop stops on
		// landing, on any upward velocity (a bounce), or after 80 ticks.
		for (int tick = 0; tick < 80 && !(game.player().onGround() && tick > 0) && game.player().getDeltaMovement().y <= 0.0; tick++) {
			game.tick();
		}
	}

	/**
	 * True when any drawn text element is exactly PERFECT, AWESOME or LEGENDARY.
	 */
	private static boolean praises(GuiGraphics graphics) {
		return graphics.drawn.stream().anyMatch(drawn -> drawn instanceof GuiGraphics.Text text
				&& Set.of("PERFECT", "AWESOME", "LEGENDARY").contains(text.text()));
	}
}
