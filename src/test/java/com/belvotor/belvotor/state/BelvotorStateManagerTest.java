/*
 * Checks the chain, cooldown and lava-bounce counters that BelvotorStateManager keeps per player
 * through static methods keyed by UUID. Each test takes a fresh random id, so entries left by
 * other tests cannot affect it.
 */
package com.belvotor.belvotor.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import org.junit.jupiter.api.Test;

class BelvotorStateManagerTest {
	@Test
	void chainStopsAtItsCapAndStartsTheCooldown() {
		UUID id = UUID.randomUUID();
		BelvotorStateManager.markChainActive(id);
		// markChainActive counts as the first jump, so the first recorded jump already returns 2.
		assertEquals(2, BelvotorStateManager.recordChainJump(id, 100L, 4));
		assertEquals(3, BelvotorStateManager.recordChainJump(id, 110L, 4));
		assertTrue(BelvotorStateManager.canContinueChain(id, 4));
		assertFalse(BelvotorStateManager.isOnCooldown(id, 110L));
		// This jump reaches the cap of 4 at tick 120. The cooldown it starts is still on at 179
		// with one tick left and off at 180, so it lasts 60 ticks.
		assertEquals(4, BelvotorStateManager.recordChainJump(id, 120L, 4));
		assertFalse(BelvotorStateManager.canContinueChain(id, 4));
		assertTrue(BelvotorStateManager.canContinueChain(id, 5));
		assertTrue(BelvotorStateManager.isOnCooldown(id, 179L));
		assertEquals(1, BelvotorStateManager.cooldownTicksRemaining(id, 179L));
		assertFalse(BelvotorStateManager.isOnCooldown(id, 180L));
	}

	@Test
	void clearingTheChainKeepsTheCooldown() {
		UUID id = UUID.randomUUID();
		// Without markChainActive the count starts at 0, so one jump meets a cap of 1 and starts
		// the cooldown at tick 0.
		BelvotorStateManager.recordChainJump(id, 0L, 1);
		BelvotorStateManager.clearChain(id);
		assertEquals(0, BelvotorStateManager.getChainJumpCount(id));
		assertTrue(BelvotorStateManager.isOnCooldown(id, 10L));
		BelvotorStateManager.clearAll(id);
		assertFalse(BelvotorStateManager.isOnCooldown(id, 10L));
	}

	@Test
	void lavaBouncesAreTwoARoute() {
		UUID id = UUID.randomUUID();
		assertTrue(BelvotorStateManager.canUseLavaBounce(id));
		assertEquals(1, BelvotorStateManager.recordLavaBounce(id));
		assertEquals(2, BelvotorStateManager.recordLavaBounce(id));
		assertFalse(BelvotorStateManager.canUseLavaBounce(id));
		// A third bounce is not counted: the count stays at 2 until clearChain resets it.
		assertEquals(2, BelvotorStateManager.recordLavaBounce(id));
		BelvotorStateManager.clearChain(id);
		assertTrue(BelvotorStateManager.canUseLavaBounce(id));
	}
}
