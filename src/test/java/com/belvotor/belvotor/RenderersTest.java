package com.belvotor.belvotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvotor.belvotor.entity.OminousWordEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import host.HostExample;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class RenderersTest {
	@Test
	void theStatueTheWordTheItemsTheHelmetAndTheCoinTintAreDrawnFromTheBoot() {
		HostExample.Game game = FarGame.boot(6000, 8);
		Minecraft mc = Minecraft.getInstance();
		// A statue placed from its item and given three coins: its client copy draws the statue and the first coin falling.
		feedStatue(game, new BlockPos(6003, 1, 0), 3);
		game.tick();
		Map<String, Integer> frame = drawn(game.renderLevel(0.0F));
		assertEquals(24, frame.get("statue/mossy_cobblestone.png"), "the statue's one-cube placeholder: six faces");
		assertEquals(24, frame.get("statue/verdant_coin_green.png"), "coin slot 0");

		// Walking with the cursed shovel leaves a story word behind; the client draws it in orange, outlined.
		OminousWordEntity word = storyWord(game);
		Entity copy = game.spawnOnClient(word);
		tick(copy, 10);
		mc.font.drawn.clear();
		// The Agility item on the head: the player renderer's helmet layer draws the helmet (seen in third person).
		game.player().setItemSlot(EquipmentSlot.HEAD, new ItemStack(BelvotorItems.AGILITY.get()));
		game.tick();
		frame = thirdPersonFrame(game);
		assertTrue(mc.font.drawn.contains(new Font.DrawnText(word.getWord(), -3.0F * word.getWord().length(), 0.0F, 0xFFF29A32, 0xDC66220B,
				false, Font.DisplayMode.NORMAL, LightTexture.FULL_BRIGHT)), mc.font.drawn.toString());
		assertEquals(24, frame.get("ritual/agilitynew/gilded_blackstone.png"));

		// The two items drawn by code, through the item renderer; the coin's tint from the item colours.
		frame = drawn(renderItem(new ItemStack(BelvotorItems.OMINOUS_SHOVEL.get())));
		assertTrue(frame.get("item/ominous_shovel.png") > 8, "an extruded sprite: front, back and edges");
		assertEquals(24, drawn(renderItem(new ItemStack(BelvotorItems.SHOVEL_KNIGHT_STATUE.get()))).get("statue/mossy_cobblestone.png"));
		ItemStack coin = new ItemStack(BelvotorItems.VERDANT_COIN.get());
		assertEquals(0xFFFFFFFF, mc.getItemColors().getColor(coin, 0));
		assertEquals(0xFFFFFFFF, mc.getItemColors().getColor(coin, 1));
	}

	@Test
	void coinsLandSixTicksApartEachWithARisingChimeAndWordsAndHelmetFollowTheirRules() {
		HostExample.Game game = FarGame.boot(6050, 8);
		feedStatue(game, new BlockPos(6053, 1, 0), 3);
		List<Long> landings = new java.util.ArrayList<>();
		long start = game.level().getGameTime();
		for (int tick = 0; tick < 40; tick++) {
			game.tick();
			int chimes = game.clientPlayer().level().sounds.size();
			game.renderLevel(0.0F);
			if (game.clientPlayer().level().sounds.size() > chimes) {
				landings.add(game.level().getGameTime() - start);
			}
		}
		// Coin i starts 6 ticks after coin i-1 and falls for 18 ticks; the pitch climbs 0.055 a coin.
		assertEquals(List.of(18L, 24L, 30L), landings);
		assertEquals(List.of(1.535F, 1.59F, 1.645F), game.clientPlayer().level().sounds.stream()
				.filter(sound -> sound.sound() == SoundEvents.EXPERIENCE_ORB_PICKUP).map(sound -> sound.pitch()).toList());
		Map<String, Integer> frame = drawn(game.renderLevel(0.0F));
		assertEquals(48, frame.get("statue/verdant_coin_green.png"), "slots 0 and 2 are green");
		assertEquals(24, frame.get("statue/verdant_coin_bronze.png"), "slot 1 is bronze");

		// A word fades out over its last 40 ticks: with 20 left it is half opaque; past its lifetime it is not drawn.
		Entity copy = game.spawnOnClient(storyWord(game));
		tick(copy, 180);
		Minecraft.getInstance().font.drawn.clear();
		game.renderLevel(0.0F);
		assertTrue(Minecraft.getInstance().font.drawn.stream().anyMatch(text -> text.color() == 0x7FF29A32));
		tick(copy, 20);
		Minecraft.getInstance().font.drawn.clear();
		game.renderLevel(0.0F);
		assertTrue(Minecraft.getInstance().font.drawn.isEmpty());

		// Another helmet on the head draws no Agility helmet; an awakened shovel draws the Persistance icon.
		game.player().setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
		game.tick();
		assertNull(thirdPersonFrame(game).get("ritual/agilitynew/gilded_blackstone.png"));
		ItemStack awakened = new ItemStack(BelvotorItems.OMINOUS_SHOVEL.get());
		BelvotorOminousData.awaken(awakened);
		frame = drawn(renderItem(awakened));
		assertTrue(frame.containsKey("item/persistance.png") && !frame.containsKey("item/ominous_shovel.png"), frame.toString());
	}

	/** The statue placed from its item on the grass below pos, then clicked by a player carrying that many coins. */
	private static void feedStatue(HostExample.Game game, BlockPos pos, int coins) {
		game.player().getInventory().setItem(0, new ItemStack(BelvotorItems.SHOVEL_KNIGHT_STATUE.get()));
		click(game, pos.below(), Direction.UP);
		BelvotorPlayerData.setCoinCount(game.player(), coins);
		click(game, pos, Direction.NORTH);
	}

	private static void click(HostExample.Game game, BlockPos pos, Direction face) {
		game.player().gameMode.useItemOn(game.player(), game.level(), game.player().getMainHandItem(),
				InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(pos), face, pos, false));
	}

	/** Sprinting on the floor with the unawakened ominous shovel until the story's next word appears; the server's word entity. */
	private static OminousWordEntity storyWord(HostExample.Game game) {
		game.player().getInventory().setItem(0, new ItemStack(BelvotorItems.OMINOUS_SHOVEL.get()));
		game.player().setSprinting(true);
		for (int tick = 0; tick < 48; tick++) {
			game.tick();
		}
		game.player().setSprinting(false);
		return game.level().entities().stream().filter(OminousWordEntity.class::isInstance).map(OminousWordEntity.class::cast)
				.reduce((first, second) -> second).orElseThrow();
	}

	/** The client ticks its copy of an entity. */
	private static void tick(Entity entity, int ticks) {
		for (int tick = 0; tick < ticks; tick++) {
			entity.tick();
		}
	}

	private static Map<String, Integer> thirdPersonFrame(HostExample.Game game) {
		Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_BACK);
		try {
			return drawn(game.renderLevel(0.0F));
		} finally {
			Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
		}
	}

	private static MultiBufferSource.BufferSource renderItem(ItemStack stack) {
		MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
		Minecraft.getInstance().getItemRenderer().renderStatic(stack, ItemDisplayContext.GUI, LightTexture.FULL_BRIGHT,
				OverlayTexture.NO_OVERLAY, new PoseStack(), buffers, Minecraft.getInstance().level, 0);
		return buffers;
	}

	/** Vertices drawn, by texture path under textures/ (all render types of a texture together). */
	private static Map<String, Integer> drawn(MultiBufferSource.BufferSource buffers) {
		Map<String, Integer> out = new HashMap<>();
		buffers.buffers().forEach((type, buffer) -> {
			if (type.texture() != null) {
				out.merge(type.texture().getPath().replaceFirst("^textures/", ""), buffer.vertexCount(), Integer::sum);
			}
		});
		return out;
	}
}
