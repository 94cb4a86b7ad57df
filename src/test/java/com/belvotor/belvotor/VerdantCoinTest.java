/*
 * Checks the coin pouch and one advancement. Coins the player touches go into the pouch counter
 * rather than the inventory, a coin pouch payload reports the counts, and the first pickup earns
 * an advancement. Coins past the cap are refused and thrown back out over later ticks. The last
 * test breaks glass in a braced fall while holding the awakened shovel, then picks up the dropped
 * glass for a second advancement.
 */
package com.belvotor.belvotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvotor.belvotor.network.BraceActionPayload;
import com.belvotor.belvotor.network.CoinPouchPayload;
import host.HostExample;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class VerdantCoinTest {
	@Test
	void pickedUpCoinsGoIntoThePouchAndGiveTheFirstCoinAdvancement() {
		HostExample.Game game = HostExample.boot();
		pickUpCoins(game, 3);
		// All three coins are counted in the pouch, and none reach the inventory.
		assertEquals(3, BelvotorPlayerData.getCoinCount(game.player()));
		assertEquals(0, game.player().getInventory().countItem(BelvotorItems.VERDANT_COIN.get()));
		// After three coins the payload carries 3, 3, 3 and 0.
		assertEquals(new CoinPouchPayload(3, 3, 3, 0), lastPouch(game));
		assertTrue(game.player().getAdvancements().getAwarded().contains("belvotor:what_are_these_for#first_verdant_coin"));
	}

	@Test
	void pouchKeepsEveryCoinBelowTwentyAndRefusesAndRedropsPastItsCap() {
		HostExample.Game game = HostExample.boot();
		pickUpCoins(game, 20);
		// Twenty coins are all kept, and the payload carries 20 in its first three values.
		assertEquals(new CoinPouchPayload(20, 20, 20, 0), lastPouch(game));

		// Filling the pouch to COIN_POUCH_CAPACITY before the pickup leaves no room for the next
		// five coins.
		BelvotorPlayerData.setCoinCount(game.player(), BelvotorPlayerData.COIN_POUCH_CAPACITY);
		pickUpCoins(game, 5);
		// The third value is 0, since none of the five coins is kept.
		assertEquals(new CoinPouchPayload(38, 5, 0, 0), lastPouch(game));
		// The refused coins leave two at a time, 44 ticks after the pickup and then every 6 ticks.
		assertEquals(0, droppedCoins(game, 43));
		assertEquals(2, droppedCoins(game, 1));
		// Of five refused coins, two leave at tick 44, two at tick 50 and the last at tick 56, so
		// the next 12 ticks give 3.
		assertEquals(3, droppedCoins(game, 12));
		// Refused coins never reach the inventory either.
		assertEquals(0, game.player().getInventory().countItem(BelvotorItems.VERDANT_COIN.get()));
	}

	@Test
	void silkShatteredGlassPickedUpGivesIllTakeThat() {
		HostExample.Game game = HostExample.boot();
		ItemStack persistance = new ItemStack(BelvotorItems.OMINOUS_SHOVEL.get());
		// The shovel is awakened before it goes into the hand.
		BelvotorOminousData.awaken(persistance);
		game.player().getInventory().setItem(0, persistance);
		game.level().setBlockAndUpdate(BlockPos.ZERO, Blocks.GLASS.defaultBlockState());
		game.player().setXRot(85.0F);
		// Ten blocks above the glass at the origin, looking almost straight down.
		game.player().setPos(0.5, 11.0, 0.5);
		game.player().setOnGround(false);
		PacketDistributor.sendToServer(new BraceActionPayload(BraceActionPayload.Action.START));
		// Ticks until the glass is gone, for at most 40 ticks.
		for (int tick = 0; tick < 40 && game.level().getBlockState(BlockPos.ZERO).is(Blocks.GLASS); tick++) {
			game.tick();
		}
		// The first item entity in the level is the dropped glass.
		ItemEntity glass = (ItemEntity) game.level().entities().stream().filter(ItemEntity.class::isInstance).findFirst().get();
		// Ticks only the item until its pickup delay ends, since playerTouch ignores an item that
		// is still delayed.
		while (glass.hasPickUpDelay()) {
			glass.tick();
		}
		glass.playerTouch(game.player());
		// The glass came back whole as a block item, which earns the advancement below.
		assertEquals(1, game.player().getInventory().countItem(Blocks.GLASS.asItem()));
		assertTrue(game.player().getAdvancements().getAwarded().contains("belvotor:ill_take_that#ill_take_that"));
	}

	private static void pickUpCoins(HostExample.Game game, int count) {
		ItemEntity coins = new ItemEntity(game.level(), game.player().getX(), game.player().getY(), game.player().getZ(),
				new ItemStack(BelvotorItems.VERDANT_COIN.get(), count));
		game.level().addFreshEntity(coins);
		coins.playerTouch(game.player());
	}

	private static CoinPouchPayload lastPouch(HostExample.Game game) {
		List<CoinPouchPayload> pouches = NetworkRegistry.sentTo(game.player()).stream()
				.filter(CoinPouchPayload.class::isInstance).map(CoinPouchPayload.class::cast).toList();
		// Returns the last pouch payload sent; the lookup throws if none was sent.
		return pouches.get(pouches.size() - 1);
	}

	/** Runs the ticks and counts the coins thrown into the level meanwhile. */
	private static int droppedCoins(HostExample.Game game, int ticks) {
		int before = coinsInLevel(game);
		for (int tick = 0; tick < ticks; tick++) {
			game.tick();
		}
		// Counts stack sizes, not entities, so a dropped stack of two counts as two.
		return coinsInLevel(game) - before;
	}

	private static int coinsInLevel(HostExample.Game game) {
		return game.level().entities().stream().filter(ItemEntity.class::isInstance).map(ItemEntity.class::cast)
				.filter(item -> item.getItem().is(BelvotorItems.VERDANT_COIN.get())).mapToInt(item -> item.getItem().getCount()).sum();
	}
}
