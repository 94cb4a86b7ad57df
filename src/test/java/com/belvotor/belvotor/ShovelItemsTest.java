/*
 * Checks how upgrades show on shovels. A plain shovel has no custom name, and an upgraded one is
 * named from its upgrades in a fixed order. The ominous shovel gets no such name. The second test
 * checks that one tick in a player's inventory strips enchantments and bounce from ominous shovels
 * and caps their durability at 64. For an awakened shovel only, that tick also repairs it, makes
 * it unbreakable and names it Persistance.
 */
package com.belvotor.belvotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostExample;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import org.junit.jupiter.api.Test;

class ShovelItemsTest {
	@Test
	void anUpgradedShovelIsNamedByItsUpgradesInAFixedOrder() {
		HostExample.Game game = HostExample.boot();
		ItemStack shovel = new ItemStack(Items.IRON_SHOVEL);
		String plain = shovel.getHoverName().getString();
		assertNull(BelvotorShovelNaming.dynamicName(shovel));

		// The upgrades are applied as chain, gust, slime, then fire. That differs from the naming
		// order, so the assertion below shows the name ignores the order of application.
		BelvotorUpgradeData.setChainBinding(shovel, true);
		shovel.enchant(enchantment(game, BelvotorEnchantments.WIND_GHUST), 1);
		BelvotorUpgradeData.setBounce(shovel, true);
		BelvotorUpgradeData.setLavaProof(shovel, true);
		// Slimed, Gusting and Chain-Bound come before the item's own name, and Fire-Resistant
		// comes after it.
		assertEquals("Slimed, Gusting, Chain-Bound " + plain + ", Fire-Resistant", BelvotorShovelNaming.dynamicName(shovel).getString());

		ItemStack ominous = new ItemStack(BelvotorItems.OMINOUS_SHOVEL.get());
		BelvotorUpgradeData.setBounce(ominous, true);
		// Even with bounce set, the ominous shovel gets no built name.
		assertNull(BelvotorShovelNaming.dynamicName(ominous));
	}

	@Test
	void theOminousShovelIsSanitizedInTheInventoryAndAwakensIntoPersistance() {
		HostExample.Game game = HostExample.boot();
		Holder<Enchantment> gust = enchantment(game, BelvotorEnchantments.WIND_GHUST);
		ItemStack cursed = upgraded(gust);
		ItemStack awakened = upgraded(gust);
		BelvotorOminousData.awaken(awakened);
		BelvotorOminousData.markAgilityClaimed(awakened);
		// Enchantment, bounce and damage are added after awakening, so the tick must strip and
		// repair an awakened stack as well.
		awakened.enchant(gust, 1);
		BelvotorUpgradeData.setBounce(awakened, true);
		awakened.setDamageValue(30);
		game.player().getInventory().setItem(0, cursed);
		game.player().getInventory().setItem(1, awakened);
		game.tick();

		for (ItemStack stack : new ItemStack[] {cursed, awakened}) {
			assertFalse(stack.isEnchanted());
			assertFalse(BelvotorUpgradeData.hasBounce(stack));
			assertEquals(64, stack.getMaxDamage());
		}
		// The cursed stack keeps its damage of 10 and stays breakable; only the awakened flag
		// decides the repair.
		assertFalse(BelvotorOminousData.isAwakened(cursed));
		assertEquals(10, cursed.getDamageValue());
		assertFalse(cursed.has(DataComponents.UNBREAKABLE));

		assertTrue(BelvotorOminousData.isAwakened(awakened));
		assertTrue(BelvotorOminousData.isAgilityClaimed(awakened));
		assertEquals(0, awakened.getDamageValue());
		assertTrue(awakened.has(DataComponents.UNBREAKABLE));
		assertEquals("Persistance", awakened.getHoverName().getString());
	}

	/**
	 * Builds an ominous shovel with one enchantment level, bounce and 10 damage, so each change
	 * made by the inventory tick can be seen.
	 */
	private static ItemStack upgraded(Holder<Enchantment> enchantment) {
		ItemStack stack = new ItemStack(BelvotorItems.OMINOUS_SHOVEL.get());
		stack.enchant(enchantment, 1);
		BelvotorUpgradeData.setBounce(stack, true);
		stack.setDamageValue(10);
		return stack;
	}

	private static Holder<Enchantment> enchantment(HostExample.Game game, ResourceKey<Enchantment> key) {
		// Throws if the enchantment registry or the key is absent, which fails the test during
		// setup.
		return game.server().registryAccess().<Enchantment>registryOrThrow(Registries.ENCHANTMENT).getHolderOrThrow(key);
	}
}
