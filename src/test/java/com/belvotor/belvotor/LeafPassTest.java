package com.belvotor.belvotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvotor.belvotor.mixin.BlockBehaviourMixin;
import host.HostExample;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

class LeafPassTest {
	private static final SoundEvent RUSTLE = SoundType.GRASS.getStepSound();

	@Test
	void bracedFallGrazingLeavesPassesThemRustlesAndLandsWithLessFall() throws Exception {
		HostExample.Game plain = bracedFall(false);
		HostExample.Game leafy = bracedFall(true);
		// The server rustles each leaf once for everyone but the player; the client drains each
		// contact once and rustles it for the player.
		assertEquals(3, rustles(leafy.level(), leafy.player()));
		assertEquals(3, rustles(leafy.clientPlayer().level(), null));
		// On the client the three contacts take 6 blocks off the fall: the bounce it predicts off
		// the grass is lower.
		assertTrue(leafy.clientPlayer().getDeltaMovement().y < plain.clientPlayer().getDeltaMovement().y - 0.2);
	}

	@Test
	void leavesHoldUnlessBracedAndFallingOrNearAFreshBounce() throws Exception {
		HostExample.Game game = HostExample.boot();
		Player unbraced = game.player();
		unbraced.setPos(0.5, 12.0, 0.5);
		unbraced.setOnGround(false);
		unbraced.setDeltaMovement(0.0, -0.5, 0.0);
		assertFalse(collisionShape(game.level(), leaves(game, new BlockPos(0, 11, 0)), unbraced).isEmpty());

		// Just after a bounce the player rises: leaves within 2.75 blocks give way for the grace
		// window and rustle once in it; farther leaves and other blocks hold.
		HostExample.Game bounced = bracedFall(false);
		bounced.tick();
		Player rising = bounced.player();
		assertTrue(rising.getDeltaMovement().y > 1.0);
		BlockPos near = leaves(bounced, BlockPos.containing(rising.position()).above(2));
		BlockPos far = leaves(bounced, near.above(3));
		assertTrue(collisionShape(bounced.level(), near, rising).isEmpty());
		assertTrue(collisionShape(bounced.level(), near, rising).isEmpty());
		assertFalse(collisionShape(bounced.level(), far, rising).isEmpty());
		assertFalse(collisionShape(bounced.level(), new BlockPos(0, 0, 0), rising).isEmpty());
		assertEquals(1, rustles(bounced.level(), rising));
	}

	/**
	 * A fall of 20 blocks braced with the use key, at x=0.72, up to the client's bounce: the
	 * player's box grazes a column of three leaves at x=1 that the mod's landing rays pass beside.
	 * Before each tick the host's collision check runs for the blocks the box sweeps, on the
	 * server and on the client.
	 */
	private static HostExample.Game bracedFall(boolean withLeaves) throws Exception {
		HostExample.Game game = HostExample.boot();
		if (withLeaves) {
			for (int y = 8; y <= 10; y++) {
				leaves(game, new BlockPos(1, y, 0));
			}
		}
		ServerPlayer player = game.player();
		player.getInventory().setItem(0, new ItemStack(Items.IRON_SHOVEL));
		player.setXRot(85.0F);
		player.setPos(0.72, 21.0, 0.5);
		player.setOnGround(false);
		Minecraft.getInstance().options.keyUse.click();
		for (int tick = 0; tick < 40 && game.clientPlayer().getDeltaMovement().y <= 0.0; tick++) {
			for (Player side : List.of(player, game.clientPlayer())) {
				double nextY = side.getY() + side.getDeltaMovement().y;
				for (BlockPos pos : BlockPos.betweenClosed(Mth.floor(side.getX() - 0.3), Mth.floor(nextY), Mth.floor(side.getZ() - 0.3),
						Mth.floor(side.getX() + 0.3), Mth.floor(side.getY() + 1.8), Mth.floor(side.getZ() + 0.3))) {
					if (side.level().getBlockState(pos).is(BlockTags.LEAVES)) {
						assertTrue(collisionShape(side.level(), pos, side).isEmpty(), "leaf at " + pos + " holds " + side);
					}
				}
			}
			game.tick();
		}
		return game;
	}

	/** Oak leaves at pos, on the server and in the client's copy of the level. */
	private static BlockPos leaves(HostExample.Game game, BlockPos pos) {
		game.level().setBlockAndUpdate(pos, Blocks.OAK_LEAVES.defaultBlockState());
		game.clientPlayer().level().setBlockAndUpdate(pos, Blocks.OAK_LEAVES.defaultBlockState());
		return pos;
	}

	private static long rustles(Level level, Player except) {
		return level.sounds.stream().filter(sound -> sound.sound() == RUSTLE && sound.except() == except).count();
	}

	/** The host's collision check with BlockBehaviourMixin woven in: its handler first, the block's own shape unless it cancels. */
	static VoxelShape collisionShape(Level level, BlockPos pos, Player player) throws ReflectiveOperationException {
		BlockState state = level.getBlockState(pos);
		CollisionContext context = CollisionContext.of(player);
		CallbackInfoReturnable<VoxelShape> callback = new CallbackInfoReturnable<>("getCollisionShape", true);
		runHandler(new BlockBehaviourMixin() {}, state, level, pos, context, callback);
		return callback.isCancelled() ? callback.getReturnValue() : state.getCollisionShape(level, pos, context);
	}

	/** Runs a mixin's handler as its woven target would: with the target's arguments and callback. */
	static void runHandler(Object mixin, Object... arguments) throws ReflectiveOperationException {
		Method handler = Arrays.stream(mixin.getClass().getSuperclass().getDeclaredMethods())
				.filter(method -> method.getName().startsWith("belvotor$")).findFirst().orElseThrow();
		handler.setAccessible(true);
		handler.invoke(mixin, arguments);
	}
}
