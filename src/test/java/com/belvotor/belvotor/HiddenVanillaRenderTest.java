/*
 * Checks two render-hiding hooks by calling their mixin handlers directly against a booted host
 * game and reading whether the cancellable callback was cancelled. In the first test, short grass
 * is placed in both the server and client levels and a vegetation rumble payload is sent for it;
 * the block-mesh hook should then cancel only at that position, and only until the rumble has run
 * out. In the second test, the player holds an iron shovel in mid-air and clicks use; the
 * held-item layer hook should then hide the shovel in the right arm only. Both helpers build the
 * callback and pass the handler's arguments to LeafPassTest.runHandler.
 */
package com.belvotor.belvotor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvotor.belvotor.mixin.BlockRenderDispatcherMixin;
import com.belvotor.belvotor.mixin.ItemInHandLayerMixin;
import com.belvotor.belvotor.network.VegetationRumblePayload;
import com.mojang.blaze3d.vertex.PoseStack;
import host.HostExample;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class HiddenVanillaRenderTest {
	@Test
	void swayingPlantIsLeftOutOfTheWorldMeshUntilItsRumbleEnds() throws Exception {
		HostExample.Game game = HostExample.boot();
		BlockPos plant = new BlockPos(2, 1, 0);
		// The helper meshes from the client player's level, so the grass must exist there too, not
		// only on the server.
		game.level().setBlockAndUpdate(plant, Blocks.SHORT_GRASS.defaultBlockState());
		game.clientPlayer().level().setBlockAndUpdate(plant, Blocks.SHORT_GRASS.defaultBlockState());
		// What the server sends the player when a gust passes the plant.
		PacketDistributor.sendToPlayer(game.player(), new VegetationRumblePayload(plant.getX(), plant.getY(), plant.getZ(), 50, 1.0F));
		// This tick delivers the sent payload before the first check.
		game.tick();
		assertTrue(meshSkips(game, plant));
		// The neighbouring block was not named in the payload, so its mesh must still be drawn.
		assertFalse(meshSkips(game, plant.east()));
		// Runs 51 ticks, one more than the 50 passed in the payload, so the rumble has ended by
		// the final check.
		for (int tick = 0; tick < 51; tick++) {
			game.tick();
		}
		assertFalse(meshSkips(game, plant));
	}

	@Test
	void vanillaHeldShovelIsHiddenInTheMainArmWhileBraced() throws Exception {
		HostExample.Game game = HostExample.boot();
		game.player().getInventory().setItem(0, new ItemStack(Items.IRON_SHOVEL));
		// Same airborne, nearly straight-down setup as the HUD tests, before any brace starts.
		game.player().setXRot(85.0F);
		game.player().setPos(0.5, 21.0, 0.5);
		game.player().setOnGround(false);
		game.tick();
		ItemStack shovel = game.clientPlayer().getMainHandItem();
		// Before use is clicked, nothing is hidden.
		assertFalse(layerSkips(game, shovel, HumanoidArm.RIGHT));
		Minecraft.getInstance().options.keyUse.click();
		game.tick();
		assertTrue(layerSkips(game, shovel, HumanoidArm.RIGHT));
		// Only the right arm hides the item, and only a shovel: the left arm and a bone in the
		// right arm are still drawn.
		assertFalse(layerSkips(game, shovel, HumanoidArm.LEFT));
		assertFalse(layerSkips(game, new ItemStack(Items.BONE), HumanoidArm.RIGHT));
	}

	/** Whether meshing the client's block at pos, with BlockRenderDispatcherMixin woven in, is cancelled. */
	private static boolean meshSkips(HostExample.Game game, BlockPos pos) throws ReflectiveOperationException {
		// Marked cancellable, so the handler's cancel is recorded and can be read back.
		CallbackInfo callback = new CallbackInfo("renderBatched", true);
		// The empty anonymous subclass gives the handler an instance to run on; the seeded random
		// makes every call repeatable.
		LeafPassTest.runHandler(new BlockRenderDispatcherMixin() {}, game.clientPlayer().level().getBlockState(pos), pos,
				game.clientPlayer().level(), new PoseStack(), null, true, RandomSource.create(42L), ModelData.EMPTY, RenderType.solid(), callback);
		return callback.isCancelled();
	}

	/** Whether the third-person item layer's draw of the client player's arm item, with ItemInHandLayerMixin woven in, is cancelled. */
	private static boolean layerSkips(HostExample.Game game, ItemStack item, HumanoidArm arm) throws ReflectiveOperationException {
		CallbackInfo callback = new CallbackInfo("renderArmWithItem", true);
		// The display context follows the arm, as the third-person layer would pass it.
		LeafPassTest.runHandler(new ItemInHandLayerMixin() {}, game.clientPlayer(), item,
				arm == HumanoidArm.RIGHT ? ItemDisplayContext.THIRD_PERSON_RIGHT_HAND : ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
				arm, new PoseStack(), null, 0x00F000F0, callback);
		return callback.isCancelled();
	}
}
