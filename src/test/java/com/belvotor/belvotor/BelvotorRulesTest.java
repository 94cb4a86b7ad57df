/*
 * Checks BelvotorRules at worked values: bounce thresholds, perfect-jump windows, durability cost,
 * launch velocity under the entity's gravity, launch angle and chained speed limits.
 */
package com.belvotor.belvotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

class BelvotorRulesTest {
	@Test
	void bounceNeedsTwoBlocksOrPaddingWindow() {
		assertTrue(BelvotorRules.isEnoughForBounce(2.0));
		assertFalse(BelvotorRules.isEnoughForBounce(1.99));
		// The two-argument overload with its flag set refuses 1.5 blocks. The three-argument form
		// with its last flag set accepts heights down to 1.25.
		assertFalse(BelvotorRules.isEnoughForAnyBounce(1.5, true));
		assertTrue(BelvotorRules.isEnoughForAnyBounce(1.25, false, true));
		assertFalse(BelvotorRules.isEnoughForAnyBounce(1.24, false, true));
	}

	@Test
	void perfectJumpWindowsAreInclusive() {
		assertTrue(BelvotorRules.isPerfectJump(62.5));
		assertTrue(BelvotorRules.isPerfectJump(65.0));
		assertFalse(BelvotorRules.isPerfectJump(65.01));
		assertFalse(BelvotorRules.isPerfectJump(62.49));
		// 58.85 and 89 pass but 72 fails, so this window is not one interval spanning both.
		assertTrue(BelvotorRules.isPersistancePerfectJump(58.85));
		assertTrue(BelvotorRules.isPersistancePerfectJump(89.0));
		assertFalse(BelvotorRules.isPersistancePerfectJump(72.0));
	}

	@Test
	void durabilityCostGrowsPastTheSafeFall() {
		assertEquals(2, BelvotorRules.durabilityCost(10.0, false));
		assertEquals(1, BelvotorRules.durabilityCost(1.0, false));
		// A 70-block fall costs 17 without the flag and five times that, 85, with it. A 1-block
		// fall still costs 1.
		assertEquals(17, BelvotorRules.durabilityCost(70.0, false));
		assertEquals(85, BelvotorRules.durabilityCost(70.0, true));
		assertEquals(40.0, BelvotorRules.targetBounceHeight(80.0), 1.0E-9);
	}

	@Test
	void launchVelocityReachesTheTargetHeightUnderTheEntitysGravity() {
		MinecraftServer server = new MinecraftServer();
		ServerPlayer player = new ServerPlayer(server, server.overworld());
		double velocity = BelvotorRules.launchVelocityForHeight(player, 10.0);
		double y = 0.0;
		// Replays upward flight tick by tick: the height gains the velocity, then gravity 0.08 is
		// subtracted and drag 0.98 applied, until the apex.
		for (double v = velocity; v > 0.0; v = (v - 0.08) * 0.98) {
			y += v;
		}
		assertEquals(10.0, y, 1.0E-6);
		assertEquals(BelvotorRules.launchVelocityForHeight(player, 15.0) * 0.33, BelvotorRules.rocketBonusVelocity(player), 1.0E-9);
		// Halving the gravity attribute lowers the needed velocity, so the value is read from the
		// entity, not fixed.
		player.getAttribute(Attributes.GRAVITY).setBaseValue(0.04);
		assertTrue(BelvotorRules.launchVelocityForHeight(player, 10.0) < velocity);
	}

	@Test
	void aimKeepsTheTotalSpeedAndSteepensWithPitch() {
		assertEquals(Math.toRadians(26.0), BelvotorRules.launchAngleRadians(70.0F), 1.0E-9);
		assertEquals(Math.toRadians(56.5), BelvotorRules.launchAngleRadians(80.0F), 1.0E-9);
		assertEquals(Math.toRadians(87.0), BelvotorRules.launchAngleRadians(95.0F), 1.0E-9);
		assertEquals(1.2, BelvotorRules.limitChainedHorizontalSpeed(3.0, 0.8), 1.0E-9);
		assertEquals(0.0, BelvotorRules.limitChainedHorizontalSpeed(3.0, -0.5), 1.0E-9);
	}
}
