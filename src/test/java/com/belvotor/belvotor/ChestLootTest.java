/*
 * Checks that the global loot modifiers add items to loot tables. Each test boots the host game
 * and loads the modifiers from the test class path before any roll. `roll` builds a seeded context
 * for a named table and applies the modifiers to a base list holding one chain. Village house
 * chests must gain a shovel carrying exactly two upgrades and then single-enchantment books. Other
 * chests must follow their configured book chances. The ominous shovel may appear only in end city
 * treasure.
 */
package com.belvotor.belvotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostExample;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.LongStream;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.neoforged.neoforge.common.loot.LootModifierManager;
import org.junit.jupiter.api.Test;

class ChestLootTest {
	/**
	 * One manager is shared by both tests, and each test reloads it from the class loader before
	 * rolling.
	 */
	private final LootModifierManager modifiers = new LootModifierManager();

	@Test
	void villageChestsGetAShovelWithTwoUpgradesAndBooksEndChestsTheOminousShovel() {
		HostExample.Game game = HostExample.boot();
		modifiers.load(getClass().getClassLoader());
		int books = 0;
		// Forty fixed seeds give the same rolls on every run.
		for (long seed = 1; seed <= 40; seed++) {
			List<ItemStack> loot = roll(game.level(), "chests/village/village_plains_house", seed);
			// Index 0 holds the chain that `roll` seeds, so the first added item is at index 1.
			ItemStack shovel = loot.get(1);
			assertTrue(shovel.is(ItemTags.SHOVELS));
			// Upgrades are counted across enchantments, loaded rockets and three boolean flags.
			// For example, one enchantment plus one rocket gives 2.
			assertEquals(2, shovel.getEnchantments().size() + BelvotorRocketData.getLoadedRockets(shovel) + (BelvotorUpgradeData.hasBounce(shovel) ? 1 : 0)
					+ (BelvotorUpgradeData.hasChainBinding(shovel) ? 1 : 0) + (BelvotorUpgradeData.isLavaProof(shovel) ? 1 : 0));
			// Everything after the shovel is treated as a book and must store exactly one
			// enchantment.
			for (ItemStack book : loot.subList(2, loot.size())) {
				assertEquals(1, book.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY).size());
				books++;
			}
		}
		// Books are optional per chest, but at least one of the forty rolls must produce one.
		assertTrue(books > 0);
		// Counts how many of 200 seeds drop the ominous shovel from end city treasure; more than
		// five must do so.
		assertTrue(ominousShovels(game.server().getLevel(Level.END), "chests/end_city_treasure") > 5);
	}

	@Test
	void otherChestsUseTheFileChancesAndTheOminousShovelOnlyComesFromEndChests() {
		HostExample.Game game = HostExample.boot();
		modifiers.load(getClass().getClassLoader());
		// Subtracting 1 drops the seeded chain, so the sum counts only added items across 400
		// dungeon rolls.
		long books = LongStream.rangeClosed(1, 400).map(seed -> roll(game.level(), "chests/simple_dungeon", seed).size() - 1).sum();
		// Four books at 5% in each of 400 chests average 4 × 0.05 × 400 = 80, so the window is 40
		// to 130.
		assertTrue(books > 40 && books < 130, "four books at 5% in 400 chests: " + books);
		assertEquals(0, ominousShovels(game.level(), "chests/simple_dungeon"));
		assertEquals(0, ominousShovels(game.server().getLevel(Level.END), "entities/enderman"));
	}

	/** The table's own loot (one chain) with the global loot modifiers applied, as the game rolls it. */
	private List<ItemStack> roll(ServerLevel level, String table, long seed) {
		// The seed makes each roll reproducible. The queried table id is what tells the modifiers
		// which table is being rolled.
		LootContext context = new LootContext.Builder(new LootParams.Builder(level).create()).withOptionalRandomSeed(seed)
				.withQueriedLootTableId(ResourceLocation.withDefaultNamespace(table)).create(Optional.empty());
		ObjectArrayList<ItemStack> loot = new ObjectArrayList<>();
		// Pre-filling one chain shows the modifiers add to existing loot rather than replace it,
		// and it fixes the added items' start at index 1.
		loot.add(new ItemStack(Items.CHAIN));
		return modifiers.apply(loot, context);
	}

	/**
	 * Returns how many of seeds 1 to 200 produce at least one ominous shovel from the given table
	 * in the given level.
	 */
	private long ominousShovels(ServerLevel level, String table) {
		return LongStream.rangeClosed(1, 200)
				.filter(seed -> roll(level, table, seed).stream().anyMatch(stack -> stack.is(BelvotorItems.OMINOUS_SHOVEL.get()))).count();
	}
}
