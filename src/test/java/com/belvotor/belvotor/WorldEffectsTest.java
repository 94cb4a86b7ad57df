package com.belvotor.belvotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvotor.belvotor.network.GroundRumblePayload;
import com.belvotor.belvotor.network.OminousWordPayload;
import com.belvotor.belvotor.network.StuckShovelPayload;
import com.belvotor.belvotor.network.WindGustPayload;
import com.mojang.blaze3d.vertex.PoseStack;
import host.HostExample;
import java.util.List;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockRenderDispatcher.RenderedBlock;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

class WorldEffectsTest {
	@Test
	void crouchedSlamRumblesTheGroundAroundTheStandingShovelUntilTheRumbleEnds() {
		HostExample.Game game = FarGame.boot(7300, 12);
		game.player().getInventory().setItem(0, new ItemStack(Items.IRON_SHOVEL));
		FarGame.bracedFall(game, 45.0, true);
		game.tick();
		Minecraft mc = Minecraft.getInstance();

		List<RenderedBlock> blocks = frame(Vec3.ZERO);
		// The ground around the landing bucks as whole grass blocks, lifted above their places.
		assertTrue(blocks.size() >= 25);
		assertTrue(blocks.stream().allMatch(block -> block.state().is(Blocks.GRASS_BLOCK)
				&& Math.abs(block.x() - 7300.5) <= 7.0 && block.y() > 0.0F && block.y() < 0.7F));
		// The planted shovel stands in the ground block, with pebbles of that block's face around it.
		assertEquals(1, mc.getItemRenderer().rendered.size());
		assertEquals(Items.IRON_SHOVEL, mc.getItemRenderer().rendered.get(0).stack().getItem());
		assertEquals(7300.5F, mc.getItemRenderer().rendered.get(0).x(), 0.1F);
		int shovelAndPebbles = mc.renderBuffers().bufferSource().vertexCount() - blocks.size() * 24;
		assertTrue(shovelAndPebbles > 4);

		game.tick(80);
		assertTrue(frame(Vec3.ZERO).isEmpty());
		assertEquals(1, mc.getItemRenderer().rendered.size());
		// Released (as the server says when the shovel is pulled out or rejected), the shovel goes
		// at once and its pebbles fade out over 30 ticks.
		PacketDistributor.sendToPlayer(game.player(), new StuckShovelPayload(StuckShovelPayload.DROP, 7300, 0, 0, ItemStack.EMPTY));
		game.tick();
		frame(Vec3.ZERO);
		assertTrue(mc.getItemRenderer().rendered.isEmpty());
		assertTrue(mc.renderBuffers().bufferSource().vertexCount() > 0);
		game.tick(30);
		frame(Vec3.ZERO);
		assertEquals(0, mc.renderBuffers().bufferSource().vertexCount());
	}

	@Test
	void eachEffectDrawsFromItsPayloadAsItsRulesSay() {
		// Ground rumbles: the square grows with strength (5, 8 or 12 blocks a side); a ring payload draws its band.
		int[][] rumbles = {{0, 50, 0, 0}, {0, 80, 0, 0}, {0, 100, 0, 0}, {0, 50, 3, 3}};
		int[] columns = {25, 64, 144, 24};
		for (int i = 0; i < rumbles.length; i++) {
			HostExample.Game game = HostExample.boot();
			PacketDistributor.sendToPlayer(game.player(), new GroundRumblePayload(0, 0, 0, 40, rumbles[i][1] / 100.0F, rumbles[i][2], rumbles[i][3]));
			game.tick();
			assertEquals(columns[i], frame(Vec3.ZERO).size());
		}

		// A lily pad a braced fall lands on dips one block under the water and stays there before it rises.
		HostExample.Game game = HostExample.boot();
		LandingJobsTest.fill(game, Blocks.WATER, 0);
		LandingJobsTest.place(game, new BlockPos(0, 1, 0), Blocks.LILY_PAD.defaultBlockState());
		LandingJobsTest.fall(game, 20, new ItemStack(Items.IRON_SHOVEL));
		game.player().setPos(5.5, 30.0, 5.5);
		for (int tick = 0; tick < 12; tick++) {
			game.tick();
		}
		assertEquals(List.of(0.0F), drawn(Blocks.LILY_PAD).stream().map(RenderedBlock::y).toList());

		// A bounce off a wall leaves goo: slime chunks spread flat on the wall's face.
		game = HostExample.boot();
		for (BlockPos pos : BlockPos.betweenClosed(4, 1, -2, 4, 6, 2)) {
			LandingJobsTest.place(game, pos, Blocks.STONE.defaultBlockState());
		}
		ItemStack bounce = new ItemStack(Items.IRON_SHOVEL);
		BelvotorUpgradeData.setBounce(bounce, true);
		game.player().getInventory().setItem(0, bounce);
		game.player().setPos(1.5, 4.0, 0.5);
		game.player().setOnGround(false);
		game.player().setDeltaMovement(1.0, 0.2, 0.0);
		for (int tick = 0; tick < 12; tick++) {
			game.tick();
		}
		List<RenderedBlock> goo = drawn(Blocks.SLIME_BLOCK);
		assertEquals(17, goo.size());
		assertTrue(goo.stream().allMatch(chunk -> Math.abs(chunk.x() - 3.98F) < 0.05F));

		// A gust slides sand off its place and sways the grass it passes, each drawn as a moving copy.
		game = HostExample.boot();
		WindGhustTest.holdGustShovel(game, 1);
		LandingJobsTest.place(game, new BlockPos(0, 1, 5), Blocks.SAND.defaultBlockState());
		LandingJobsTest.place(game, new BlockPos(1, 1, 3), Blocks.SHORT_GRASS.defaultBlockState());
		PacketDistributor.sendToServer(new WindGustPayload(false));
		game.tick();
		game.tick();
		assertEquals(1, drawn(Blocks.SAND).size());
		assertEquals(new BlockPos(1, 1, 3), drawn(Blocks.SHORT_GRASS).get(0).pos());

		// A floating word is drawn within 72 blocks of the camera, and only for its lifetime.
		game = HostExample.boot();
		PacketDistributor.sendToPlayer(game.player(), new OminousWordPayload(0.5, 3.0, 0.5, "FALL", 40));
		for (int tick = 0; tick < 10; tick++) {
			game.tick();
		}
		assertTrue(words(Vec3.ZERO).contains("FALL"));
		assertFalse(words(new Vec3(80.0, 3.0, 0.5)).contains("FALL"));
		for (int tick = 0; tick < 32; tick++) {
			game.tick();
		}
		assertFalse(words(Vec3.ZERO).contains("FALL"));
	}

	/** One frame's world effects, seen from a camera at this position: the blocks they drew. */
	static List<RenderedBlock> frame(Vec3 cameraAt) {
		Minecraft mc = Minecraft.getInstance();
		mc.getBlockRenderer().rendered.clear();
		mc.getItemRenderer().rendered.clear();
		mc.font.drawn.clear();
		mc.renderBuffers().bufferSource().clear();
		Camera camera = mc.gameRenderer.getMainCamera();
		camera.setPosition(cameraAt);
		NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(RenderLevelStageEvent.Stage.AFTER_PARTICLES, new PoseStack(), mc.getTimer(), camera));
		return List.copyOf(mc.getBlockRenderer().rendered);
	}

	private static List<RenderedBlock> drawn(Block block) {
		return frame(Vec3.ZERO).stream().filter(rendered -> rendered.state().is(block)).toList();
	}

	private static List<String> words(Vec3 cameraAt) {
		frame(cameraAt);
		return Minecraft.getInstance().font.drawn.stream().map(text -> text.text()).toList();
	}
}
