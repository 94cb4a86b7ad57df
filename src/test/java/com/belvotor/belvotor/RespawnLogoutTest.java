/*
 * Checks that the mod's per-player data survives a respawn and that removing a player from the
 * server's list clears their brace and chain state and settles a block slide still in flight.
 * Actions reach the server as payloads through PacketDistributor.sendToServer. Chain state is read
 * from BelvotorStateManager by the player's UUID, which stays valid after the player object is
 * gone. Sent slide payloads are found through LandingJobsTest.sent.
 */
package com.belvotor.belvotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvotor.belvotor.network.BraceActionPayload;
import com.belvotor.belvotor.network.LooseBlockSlidePayload;
import com.belvotor.belvotor.network.WindGustPayload;
import com.belvotor.belvotor.state.BelvotorStateManager;
import host.HostExample;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class RespawnLogoutTest {
	@Test
	void theRespawnedPlayerKeepsTheUltChargeTheUsedFlagAndThePouch() {
		HostExample.Game game = HostExample.boot();
		// The ult is consumed before the charge is set, and the test expects both the used flag
		// and the charge of 3 afterwards.
		BelvotorPlayerData.consumePersistanceUlt(game.player());
		BelvotorPlayerData.setPersistanceUltCharge(game.player(), 3);
		BelvotorPlayerData.setCoinCount(game.player(), 7);
		game.player().die(game.level().damageSources().generic());

		// Respawning returns a new player object, which must be the only player in the list and
		// carry the old data.
		ServerPlayer respawned = game.server().getPlayerList().respawn(game.player(), false, Entity.RemovalReason.KILLED);
		assertEquals(List.of(respawned), game.server().getPlayerList().getPlayers());
		assertEquals(3, BelvotorPlayerData.getPersistanceUltCharge(respawned));
		assertTrue(BelvotorPlayerData.hasUsedPersistanceUlt(respawned));
		assertEquals(7, BelvotorPlayerData.getCoinCount(respawned));
	}

	@Test
	void loggingOutMidChainClearsTheBraceAndTheChain() {
		HostExample.Game game = HostExample.boot();
		UUID id = game.player().getUUID();
		game.player().getInventory().setItem(0, new ItemStack(Items.IRON_SHOVEL));
		game.player().setXRot(85.0F);
		game.player().setPos(0.5, 21.0, 0.5);
		game.player().setOnGround(false);
		PacketDistributor.sendToServer(new BraceActionPayload(BraceActionPayload.Action.START));
		// Ticks until the player moves upward, meaning the bounce has come, or until 40 ticks have
		// passed.
		for (int tick = 0; tick < 40 && game.player().getDeltaMovement().y <= 0.0; tick++) {
			game.tick();
		}
		assertTrue(BelvotorStateManager.isChainActive(id));
		// A second start mid-chain leaves a state entry for the player.
		PacketDistributor.sendToServer(new BraceActionPayload(BraceActionPayload.Action.START));
		assertNotNull(BelvotorStateManager.get(id));

		// Removing the player from the list wipes the entry, ends the chain and resets the jump
		// count to 0.
		game.server().getPlayerList().remove(game.player());
		assertNull(BelvotorStateManager.get(id));
		assertFalse(BelvotorStateManager.isChainActive(id));
		assertEquals(0, BelvotorStateManager.getChainJumpCount(id));
	}

	@Test
	void loggingOutMidSlideDropsABlockThatCanGoNeitherToItsTargetNorBack() {
		HostExample.Game game = HostExample.boot();
		WindGhustTest.holdGustShovel(game, 1);
		LandingJobsTest.place(game, new BlockPos(0, 1, 5), Blocks.SAND.defaultBlockState());
		PacketDistributor.sendToServer(new WindGustPayload(false));
		// Waits up to 10 ticks for the gust to send a slide for the sand placed 5 blocks along +z.
		for (int tick = 0; tick < 10 && LandingJobsTest.sent(game, LooseBlockSlidePayload.class).isEmpty(); tick++) {
			game.tick();
		}
		LooseBlockSlidePayload slide = LandingJobsTest.sent(game, LooseBlockSlidePayload.class).get(0);
		BlockPos target = new BlockPos(slide.targetX(), slide.targetY(), slide.targetZ());
		game.level().setBlockAndUpdate(target, Blocks.STONE.defaultBlockState());
		// Stone is set at both the slide's target and its source, so the sand can land at neither.
		game.level().setBlockAndUpdate(new BlockPos(slide.sourceX(), slide.sourceY(), slide.sourceZ()), Blocks.STONE.defaultBlockState());

		game.server().getPlayerList().remove(game.player());
		ItemEntity dropped = (ItemEntity) game.level().entities().stream().filter(ItemEntity.class::isInstance).findFirst().orElseThrow();
		assertTrue(dropped.getItem().is(Items.SAND));
		// On logout the sand drops as an item, at the target position.
		assertEquals(target, dropped.blockPosition());
	}
}
