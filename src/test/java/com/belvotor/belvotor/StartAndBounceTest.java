/*
 * Checks mod start-up and the braced landing. The first test confirms that the registers are
 * bound, counts the payload types in each direction and reads the creative tab contents. The other
 * two drop a player holding an iron shovel from y 21, with and without a brace start payload, then
 * read the vertical speed and the payloads sent back.
 */
package com.belvotor.belvotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvotor.belvotor.network.BraceActionPayload;
import com.belvotor.belvotor.network.ImpactFeedbackPayload;
import host.HostExample;
import java.util.List;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class StartAndBounceTest {
	@Test
	void startFillsEveryRegisterAndRegistersEveryPayload() {
		HostExample.Game game = HostExample.boot();
		assertTrue(BelvotorBlocks.SHOVEL_KNIGHT_STATUE.isBound());
		assertTrue(BelvotorBlockEntities.SHOVEL_KNIGHT_STATUE.isBound());
		assertTrue(BelvotorEntities.OMINOUS_WORD.isBound());
		assertTrue(BelvotorArmorMaterials.AGILITY.isBound());
		assertTrue(BelvotorItems.VERDANT_COIN.isBound());
		assertTrue(BelvotorEffects.FEAR.isBound());
		assertTrue(BelvotorSounds.TORQUE_ROAR.isBound());
		assertTrue(BelvotorRecipes.ROCKET_LOADING.isBound());
		// Only the first serializer entry is checked; its being bound shows the register was
		// filled.
		assertTrue(BelvotorLootModifiers.SERIALIZERS.getEntries().iterator().next().isBound());
		// 14 payload types go to clients and 2 go to the server, so adding or removing a payload
		// changes these counts.
		assertEquals(14, NetworkRegistry.registeredTypes(NetworkRegistry.Direction.TO_CLIENT).size());
		assertEquals(2, NetworkRegistry.registeredTypes(NetworkRegistry.Direction.TO_SERVER).size());
		// The tools and utilities tab holds exactly these two items, in this order.
		assertEquals(List.of(BelvotorItems.OMINOUS_SHOVEL.get(), BelvotorItems.AGILITY.get()),
				game.creativeTabs().get(CreativeModeTabs.TOOLS_AND_UTILITIES).stream().map(ItemStack::getItem).toList());
		assertEquals(5, game.creativeTabs().get(CreativeModeTabs.FUNCTIONAL_BLOCKS).size());
	}

	@Test
	void bracedFallOntoGrassBouncesAndSendsImpactFeedback() {
		HostExample.Game game = HostExample.boot();
		fallTwentyBlocks(game, true);
		// An upward speed above 1.0 shows a bounce rather than a landing at rest.
		assertTrue(game.player().getDeltaMovement().y > 1.0);
		// The impact feedback must be the first payload sent to the player.
		ImpactFeedbackPayload feedback = (ImpactFeedbackPayload) NetworkRegistry.sentTo(game.player()).get(0);
		assertTrue(feedback.bounced());
		// The single bounce counts as one chain jump.
		assertEquals(1, feedback.chainJumps());
	}

	@Test
	void unbracedFallDoesNotBounce() {
		HostExample.Game game = HostExample.boot();
		fallTwentyBlocks(game, false);
		// A speed that is not positive means the player is at rest or still falling.
		assertFalse(game.player().getDeltaMovement().y > 0.0);
		assertTrue(NetworkRegistry.sentTo(game.player()).stream().map(CustomPacketPayload::type)
				.noneMatch(ImpactFeedbackPayload.TYPE::equals));
	}

	private static void fallTwentyBlocks(HostExample.Game game, boolean braced) {
		game.player().getInventory().setItem(0, new ItemStack(Items.IRON_SHOVEL));
		// A pitch of 85 looks almost straight down at the floor.
		game.player().setXRot(85.0F);
		game.player().setPos(0.5, 21.0, 0.5);
		game.player().setOnGround(false);
		if (braced) {
			// The brace start reaches the server before the first tick, so the whole fall is
			// braced.
			PacketDistributor.sendToServer(new BraceActionPayload(BraceActionPayload.Action.START));
		}
		// Stops on the first tick with upward speed, or after 40 ticks, so a bounce is read before
		// gravity turns it back.
		for (int tick = 0; tick < 40 && game.player().getDeltaMovement().y <= 0.0; tick++) {
			game.tick();
		}
	}
}
