/*
 * Checks the mod's damage-related effects in booted games. A padding-enchanted shovel in slot 0
 * grants the padding effect on the next tick and stops a 5.5-block fall from hurting. A plain
 * shovel loses 3 health on the same fall. Braced landings hurt only past a height limit, and
 * padding removes even that damage. Concordance needs both the awakened ominous shovel and the
 * agility helmet. Fear lowers attack damage only while it is active.
 */
package com.belvotor.belvotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostExample;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class FallAndEffectsTest {
	@Test
	void paddingShovelGivesThePaddingEffectAndPadsAnOrdinaryFall() {
		HostExample.Game game = HostExample.boot();
		// Holding the padded shovel in slot 0 is enough; the effect appears after a tick.
		game.player().getInventory().setItem(0, padded(game));
		game.tick();
		assertTrue(game.player().hasEffect(BelvotorEffects.PADDING));
		ordinaryFall(game, 5.5);
		// With padding, the 5.5-block fall costs no health.
		assertEquals(20.0F, game.player().getHealth());

		HostExample.Game plain = HostExample.boot();
		plain.player().getInventory().setItem(0, new ItemStack(Items.IRON_SHOVEL));
		ordinaryFall(plain, 5.5);
		// The same fall without padding costs 3 health.
		assertEquals(17.0F, plain.player().getHealth());
		assertFalse(plain.player().hasEffect(BelvotorEffects.PADDING));

		// Putting the padded shovel away takes the effect off.
		game.player().getInventory().setItem(0, ItemStack.EMPTY);
		// One tick after the shovel is removed, the effect is gone.
		game.tick();
		assertFalse(game.player().hasEffect(BelvotorEffects.PADDING));
	}

	@Test
	void bracedImpactsHurtOnlyPastTheSafeLimitWhichPaddingRaises() {
		HostExample.Game underLimit = HostExample.boot();
		LandingJobsTest.fall(underLimit, 60, new ItemStack(Items.IRON_SHOVEL));
		// A braced 60-block fall bounces upward without harm.
		assertTrue(underLimit.player().getDeltaMovement().y > 0.0);
		assertEquals(20.0F, underLimit.player().getHealth());

		// Past the 64-block limit the damage is that of a fall of 3 plus the overload.
		HostExample.Game overLimit = HostExample.boot();
		LandingJobsTest.fall(overLimit, 70, new ItemStack(Items.IRON_SHOVEL));
		float hurt = 20.0F - overLimit.player().getHealth();
		// A small range allows for rounding in the damage.
		assertTrue(hurt >= 6.0F && hurt <= 8.0F, "hurt " + hurt);

		HostExample.Game padded = HostExample.boot();
		LandingJobsTest.fall(padded, 70, padded(padded));
		// A padded shovel brings the same 70-block braced fall down to no damage.
		assertEquals(20.0F, padded.player().getHealth());
	}

	@Test
	void concordanceNeedsTheAwakenedShovelWithTheAgilityHelmetAndPadsUpTo32() {
		HostExample.Game game = HostExample.boot();
		ItemStack persistance = new ItemStack(BelvotorItems.OMINOUS_SHOVEL.get());
		BelvotorOminousData.awaken(persistance);
		game.player().getInventory().setItem(0, persistance);
		game.tick();
		// The awakened shovel alone grants neither effect.
		assertFalse(game.player().hasEffect(BelvotorEffects.CONCORDANCE));
		assertFalse(game.player().hasEffect(BelvotorEffects.PADDING));

		game.player().setItemSlot(EquipmentSlot.HEAD, new ItemStack(BelvotorItems.AGILITY.get()));
		game.tick();
		// Adding the helmet grants concordance and, with it, padding.
		assertTrue(game.player().hasEffect(BelvotorEffects.CONCORDANCE));
		assertTrue(game.player().hasEffect(BelvotorEffects.PADDING));
		// A 30-block unbraced fall costs no health under concordance.
		ordinaryFall(game, 30.0);
		assertEquals(20.0F, game.player().getHealth());
	}

	@Test
	void fearTakesFourAttackDamageWhileItLasts() {
		HostExample.Game game = HostExample.boot();
		double before = game.player().getAttributeValue(Attributes.ATTACK_DAMAGE);
		// Fear at amplifier 0 for 100 ticks must take exactly 4 off the attack damage, and
		// removing it must restore the old value.
		game.player().addEffect(new MobEffectInstance(BelvotorEffects.FEAR, 100, 0));
		assertEquals(before - 4.0, game.player().getAttributeValue(Attributes.ATTACK_DAMAGE));
		game.player().removeEffect(BelvotorEffects.FEAR);
		assertEquals(before, game.player().getAttributeValue(Attributes.ATTACK_DAMAGE));
	}

	private static ItemStack padded(HostExample.Game game) {
		ItemStack shovel = new ItemStack(Items.IRON_SHOVEL);
		// The enchantment is looked up in the player's registry access and applied at level 1.
		shovel.enchant(game.player().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
				.get(BelvotorEnchantments.PADDING).orElseThrow(), 1);
		return shovel;
	}

	/** An unbraced fall from the given height onto the grass floor. */
	private static void ordinaryFall(HostExample.Game game, double height) {
		// Starting at height + 1 puts the feet height blocks above y 1.
		game.player().setPos(0.5, height + 1.0, 0.5);
		game.player().setOnGround(false);
		// The loop stops on landing or after 40 ticks.
		for (int tick = 0; tick < 40 && !game.player().onGround(); tick++) {
			game.tick();
		}
	}
}
