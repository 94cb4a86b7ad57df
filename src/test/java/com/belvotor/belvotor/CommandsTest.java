/*
 * Runs the mod's four commands in order against one booted game, through a permission-level-2
 * source built from the player. The ult fill and add commands set and report the persistance
 * charge. The persistance give command fills slot 0 with an awakened, agility-claimed ominous
 * shovel. The coin command drops a stack the player then picks up. Deposited coins at a statue
 * raise max health, and the hearts reset must undo that. Results are read from command return
 * values, the source's feedback list and the player's state.
 */
package com.belvotor.belvotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvotor.belvotor.block.ShovelKnightStatueBlock;
import com.belvotor.belvotor.blockentity.ShovelKnightStatueBlockEntity;
import com.belvotor.belvotor.network.PersistanceUltPayload;
import host.HostExample;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import org.junit.jupiter.api.Test;

class CommandsTest {
	@Test
	void theFourCommandsSetTheChargeGiveTheShovelDropCoinsAndResetTheHearts() {
		HostExample.Game game = HostExample.boot();
		// Permission level 2 is passed so the commands' permission checks can pass.
		CommandSourceStack source = new CommandSourceStack(game.player(), game.level(), game.server(), 2);

		// The return value is the command's result count, here 1 for the fill.
		assertEquals(1, run(game, source, "/spadeboundult fill"));
		// Fill sets the charge to 5 and syncs it to the client as a payload with the flag false.
		assertEquals(5, BelvotorPlayerData.getPersistanceUltCharge(game.player()));
		assertTrue(NetworkRegistry.sentTo(game.player()).contains(new PersistanceUltPayload(5, false)));
		run(game, source, "/spadeboundult add");
		// Adding while already full still reports the cap, 5/5.
		assertEquals("Potion +1 PERFECT: 5/5.", lastMessage(source));

		run(game, source, "/spadeboundpersistance give");
		ItemStack persistance = game.player().getInventory().getItem(0);
		assertTrue(BelvotorOminousData.isAwakened(persistance));
		assertTrue(BelvotorOminousData.isAgilityClaimed(persistance));

		// Coin give returns the number of coins dropped, and the drop lands as one item entity of
		// that count.
		assertEquals(3, run(game, source, "/spadeboundcoin give 3"));
		// Takes the first item entity within 2 blocks of the player's box.
		ItemEntity coins = game.level().getEntitiesOfClass(ItemEntity.class, game.player().getBoundingBox().inflate(2.0)).get(0);
		assertEquals(3, coins.getItem().getCount());
		// Touching the stack picks it up and adds its count to the player's coin tally.
		coins.playerTouch(game.player());
		assertEquals(3, BelvotorPlayerData.getCoinCount(game.player()));

		// Places a statue, grants 20 coins, and selects empty slot 1 so the statue is used with an
		// empty hand.
		BlockPos statuePos = new BlockPos(3, 1, 3);
		game.level().setBlockAndUpdate(statuePos, BelvotorBlocks.SHOVEL_KNIGHT_STATUE.get().defaultBlockState());
		BelvotorPlayerData.setCoinCount(game.player(), 20);
		game.player().getInventory().selected = 1;
		game.player().gameMode.useItemOn(game.player(), game.level(), ItemStack.EMPTY, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.atCenterOf(statuePos), Direction.NORTH, statuePos, false));
		// Runs 140 ticks so the statue can finish its work after the use.
		for (int tick = 0; tick < 140; tick++) {
			game.tick();
		}
		// One bonus heart is 2 health points, so 20 becomes 22.
		assertEquals(22.0F, game.player().getMaxHealth());
		// Reset reports the one heart it removed. It must also unlight the statue and zero its
		// deposited coins.
		assertEquals(1, run(game, source, "/spadeboundhearts reset"));
		assertEquals("Reset Shovel Knight statue progress and removed 1 Belvotor bonus heart.", lastMessage(source));
		assertEquals(20.0F, game.player().getMaxHealth());
		assertFalse(game.level().getBlockState(statuePos).getValue(ShovelKnightStatueBlock.LIT));
		assertEquals(0, ((ShovelKnightStatueBlockEntity) game.level().getBlockEntity(statuePos)).getDepositedCoins());
	}

	private static int run(HostExample.Game game, CommandSourceStack source, String line) {
		// The line keeps its leading slash, which performPrefixedCommand accepts.
		return game.commands().performPrefixedCommand(source, line);
	}

	private static String lastMessage(CommandSourceStack source) {
		// Reads the newest entry in the source's feedback list as plain text.
		return source.getFeedback().get(source.getFeedback().size() - 1).message().getString();
	}
}
