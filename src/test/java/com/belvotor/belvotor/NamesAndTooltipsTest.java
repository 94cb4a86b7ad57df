/*
 * Checks the names and tooltip lines the mod gives shovels by calling the naming helper directly
 * and by posting tooltip events on the NeoForge bus. hoverName follows the naming rule: the built
 * name from BelvotorShovelNaming.dynamicName when it is non-null, otherwise the stack's vanilla
 * hover name. tooltip hands a fresh event an empty line list, so only lines added by listeners
 * come back, read as plain strings. Each test boots a host game first, and the tooltip event takes
 * its player.
 */
package com.belvotor.belvotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import host.HostExample;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import org.junit.jupiter.api.Test;

class NamesAndTooltipsTest {
	@Test
	void upgradedShovelIsNamedByItsUpgradesAndListsThemInItsTooltip() {
		HostExample.Game game = HostExample.boot();
		ItemStack shovel = new ItemStack(Items.IRON_SHOVEL);
		BelvotorUpgradeData.setBounce(shovel, true);
		BelvotorUpgradeData.setChainBinding(shovel, true);
		BelvotorUpgradeData.setLavaProof(shovel, true);
		BelvotorRocketData.setLoadedRockets(shovel, 1);
		shovel.enchant(game.player().registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
				.get(BelvotorEnchantments.WIND_GHUST).orElseThrow(), 1);

		// The name's order differs from the order the upgrades were set in: the Slimed,
		// Rocket-Powered, Gusting and Chain-Bound prefixes come before the item's key, and
		// Fire-Resistant follows it after a comma.
		assertEquals("Slimed, Rocket-Powered, Gusting, Chain-Bound item.minecraft.iron_shovel, Fire-Resistant", hoverName(shovel));
		// Tooltip lines have an order of their own: rockets, chain, lava proof, then bounce. The
		// wind enchantment adds no line here.
		assertEquals(List.of("tooltip.belvotor.rocket_loaded", "tooltip.belvotor.chain_bound", "tooltip.belvotor.lava_proof",
				"tooltip.belvotor.bounce"), tooltip(game, shovel));
		// The statue's line is a literal sentence, not a translation key.
		assertEquals(List.of("Only meant to be crafted if this can't spawn in your world."),
				tooltip(game, new ItemStack(BelvotorItems.SHOVEL_KNIGHT_STATUE.get())));
	}

	@Test
	void plainNamedOminousAndOtherItemsKeepTheirNamesAndOminousTooltipsFollowAwakening() {
		HostExample.Game game = HostExample.boot();
		assertEquals("item.minecraft.iron_shovel", hoverName(new ItemStack(Items.IRON_SHOVEL)));
		ItemStack named = new ItemStack(Items.IRON_SHOVEL);
		BelvotorUpgradeData.setBounce(named, true);
		named.set(DataComponents.CUSTOM_NAME, Component.literal("Digger"));
		// A custom name is what comes out, even though the stack also carries the bounce upgrade.
		assertEquals("Digger", hoverName(named));
		ItemStack lavaProof = new ItemStack(Items.IRON_SHOVEL);
		BelvotorUpgradeData.setLavaProof(lavaProof, true);
		// Lava proofing alone adds no prefix, only the trailing suffix.
		assertEquals("item.minecraft.iron_shovel, Fire-Resistant", hoverName(lavaProof));
		// A non-shovel item gets null, so hoverName falls back to the vanilla name.
		assertNull(BelvotorShovelNaming.dynamicName(new ItemStack(Items.IRON_INGOT)));

		ItemStack ominous = new ItemStack(BelvotorItems.OMINOUS_SHOVEL.get());
		BelvotorUpgradeData.setBounce(ominous, true);
		// The ominous shovel gets no built name, even with an upgrade set.
		assertNull(BelvotorShovelNaming.dynamicName(ominous));
		// Before awakening, the ominous shovel lists its aura key, then a literal quest line, then
		// its upgrade lines.
		assertEquals(List.of("tooltip.belvotor.ominous_aura", "Seems to be a quest item", "tooltip.belvotor.bounce"),
				tooltip(game, ominous));
		BelvotorOminousData.awaken(ominous);
		List<String> awakened = tooltip(game, ominous);
		// Awakening grows the tooltip to six lines, with the literal jump limit last.
		assertEquals(6, awakened.size());
		assertEquals("Max 85 block jump", awakened.get(5));
		// An ordinary item gets no lines at all, because the event started with an empty list.
		assertEquals(List.of(), tooltip(game, new ItemStack(Items.IRON_INGOT)));
	}

	/** The hover name as ItemStackNameMixin gives it: the shovel's built name, or the vanilla one when there is none. */
	private static String hoverName(ItemStack stack) {
		Component dynamic = BelvotorShovelNaming.dynamicName(stack);
		return (dynamic != null ? dynamic : stack.getHoverName()).getString();
	}

	/** The lines the mod adds when the game builds the stack's tooltip. */
	private static List<String> tooltip(HostExample.Game game, ItemStack stack) {
		ItemTooltipEvent event = new ItemTooltipEvent(stack, game.player(), new ArrayList<>());
		NeoForge.EVENT_BUS.post(event);
		return event.getToolTip().stream().map(Component::getString).toList();
	}
}
