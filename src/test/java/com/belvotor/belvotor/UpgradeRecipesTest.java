/*
 * Checks the shovel upgrade recipes through the server's recipe manager. Each upgrade item paired
 * with a vanilla shovel yields an upgraded copy. No recipe is found for a shovel that already has
 * the upgrade, a full rocket load, an extra item, or the ominous shovel. craft lays the stacks on
 * a grid and returns the assembled result when a crafting recipe matches.
 */
package com.belvotor.belvotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.HostExample;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.RecipeType;
import org.junit.jupiter.api.Test;

class UpgradeRecipesTest {
	/**
	 * JUnit creates a new instance per test method, so each test boots its own game.
	 */
	private final HostExample.Game game = HostExample.boot();

	@Test
	void eachRecipeUpgradesTheShovelInTheGrid() {
		ItemStack potion = new ItemStack(Items.POTION);
		potion.set(DataComponents.POTION_CONTENTS, new PotionContents(Potions.FIRE_RESISTANCE));
		// One firework rocket loads one rocket into the shovel.
		ItemStack loaded = craft(new ItemStack(Items.IRON_SHOVEL), new ItemStack(Items.FIREWORK_ROCKET)).orElseThrow();
		assertEquals(1, BelvotorRocketData.getLoadedRockets(loaded));
		// The slime ball goes onto the rocket-loaded result, so the loaded rocket count must carry
		// over.
		ItemStack bouncy = craft(loaded, new ItemStack(Items.SLIME_BALL)).orElseThrow();
		assertTrue(BelvotorUpgradeData.hasBounce(bouncy) && BelvotorRocketData.getLoadedRockets(bouncy) == 1);
		assertTrue(BelvotorUpgradeData.hasChainBinding(craft(new ItemStack(Items.STONE_SHOVEL), new ItemStack(Items.CHAIN)).orElseThrow()));
		assertTrue(BelvotorUpgradeData.isLavaProof(craft(new ItemStack(Items.GOLDEN_SHOVEL), potion).orElseThrow()));
	}

	@Test
	void noMatchWithTheUpgradeThereAnExtraItemOrTheOminousShovel() {
		ItemStack bouncy = new ItemStack(Items.IRON_SHOVEL);
		BelvotorUpgradeData.setBounce(bouncy, true);
		// A shovel that already bounces matches no slime recipe.
		assertTrue(craft(bouncy, new ItemStack(Items.SLIME_BALL)).isEmpty());
		ItemStack full = new ItemStack(Items.IRON_SHOVEL);
		BelvotorRocketData.setLoadedRockets(full, BelvotorRocketData.MAX_ROCKETS);
		// At MAX_ROCKETS loaded, the rocket recipe no longer matches.
		assertTrue(craft(full, new ItemStack(Items.FIREWORK_ROCKET)).isEmpty());
		// A second, different upgrade item blocks the match, and the next line shows a duplicate
		// chain does too.
		assertTrue(craft(new ItemStack(Items.IRON_SHOVEL), new ItemStack(Items.CHAIN), new ItemStack(Items.SLIME_BALL)).isEmpty());
		assertTrue(craft(new ItemStack(Items.IRON_SHOVEL), new ItemStack(Items.CHAIN), new ItemStack(Items.CHAIN)).isEmpty());
		assertTrue(craft(new ItemStack(BelvotorItems.OMINOUS_SHOVEL.get()), new ItemStack(Items.CHAIN)).isEmpty());
	}

	/** The stacks on a 3x3 grid's diagonal, crafted through the game's recipe lookup. */
	private Optional<ItemStack> craft(ItemStack... stacks) {
		// Nine empty slots in row-major order.
		List<ItemStack> grid = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
		for (int i = 0; i < stacks.length; i++) {
			// Index i × 4 walks 0, 4, 8 along the diagonal, so at most three stacks fit; a fourth
			// would go to index 12.
			grid.set(i * 4, stacks[i]);
		}
		CraftingInput input = CraftingInput.of(3, 3, grid);
		// Returns an empty Optional when no crafting recipe matches; otherwise assemble builds the
		// result from the same grid.
		return game.server().getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, game.level())
				.map(holder -> holder.value().assemble(input, game.level().registryAccess()));
	}
}
