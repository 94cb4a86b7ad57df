/*
 * Checks the brace pose and the held-item extras that the mod's render hooks draw. It posts the
 * same hand and player render events the game would, then reads the pose translation and
 * per-render-type vertex counts from immediate buffers. The rocket canister is counted in the
 * debug filled-box buffer. The chain and goo overlays are counted in translucent buffers. The
 * tests cover first and third person, the pose's ease in and out, other players seen bracing by
 * their look, display context, light, the awakened shovel, and the rocket's rebuild after it is
 * spent.
 */
package com.belvotor.belvotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvotor.belvotor.mixin.ItemInHandRendererMixin;
import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import host.HostExample;
import java.util.UUID;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class HandsTest {
	/**
	 * A packed light value with both the block and the sky parts at 15.
	 */
	private static final int FULL_LIGHT = 0x00F000F0;
	/**
	 * Overlay textures whose entity-translucent buffers must each get one 4-vertex quad.
	 */
	private static final ResourceLocation CHAIN = ResourceLocation.fromNamespaceAndPath("belvotor", "textures/item/chainmail2.png");
	private static final ResourceLocation GOO = ResourceLocation.fromNamespaceAndPath("belvotor", "textures/item/bouncegoo2.png");

	@Test
	void bracedShovelTakesTheBracePoseInBothViewsWithItsRocketAndOverlays() throws Exception {
		HostExample.Game game = airborne(upgraded(new ItemStack(Items.IRON_SHOVEL)));
		Minecraft.getInstance().options.keyUse.click();
		// After three ticks the pose has fully eased in.
		tick(game, 3);

		MultiBufferSource.BufferSource firstPerson = MultiBufferSource.immediate();
		// While braced, the off hand is not drawn; the main hand is drawn, moved into the pose.
		assertTrue(hand(InteractionHand.OFF_HAND, new PoseStack(), firstPerson).isCanceled());
		PoseStack mainHand = new PoseStack();
		assertFalse(hand(InteractionHand.MAIN_HAND, mainHand, firstPerson).isCanceled());
		// At full ease the shovel sits 0.62 left, 0.045 up and 0.27 forward; the support hand grips the shaft.
		assertEquals("(-0.620, 0.045, -0.270)", translation(mainHand));
		// The support hand is drawn with the player's skin.
		assertTrue(firstPerson.buffers().containsKey(RenderType.entityCutoutNoCull(game.clientPlayer().getSkin().texture())));
		MultiBufferSource.BufferSource held = heldItem(game, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, FULL_LIGHT);
		// The canister draws boxes, and each overlay draws a single quad.
		assertTrue(canister(held) > 0 && overlay(held, CHAIN) == 4 && overlay(held, GOO) == 4);

		// In first person the local player has no third-person braced shovel; in third person it does.
		assertEquals(0, renderPlayer(game.clientPlayer()).vertexCount());
		Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_BACK);
		try {
			MultiBufferSource.BufferSource thirdPerson = renderPlayer(game.clientPlayer());
			// Four vertices go into the block-atlas buffer in third person.
			assertEquals(4, thirdPerson.buffers().get(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS)).vertexCount());
			assertTrue(canister(thirdPerson) > 0 && overlay(thirdPerson, CHAIN) == 4 && overlay(thirdPerson, GOO) == 4);
		} finally {
			Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
		}
	}

	@Test
	void bracePoseEasesInAndOutAndOthersAreSeenBracingByTheirLook() {
		HostExample.Game game = airborne(new ItemStack(Items.IRON_SHOVEL));
		tick(game, 1);
		// Before the key is pressed, the off hand draws normally and the main hand is not moved.
		assertFalse(hand(InteractionHand.OFF_HAND, new PoseStack(), MultiBufferSource.immediate()).isCanceled());
		assertEquals("(0.000, 0.000, 0.000)", mainHandTranslation());
		// The visual rises over 3 ticks (1/3 eases to 0.259) and falls 1.35 times faster (1, 0.55, 0.1, 0).
		Minecraft.getInstance().options.keyUse.click();
		tick(game, 1);
		// Each axis is 0.259 of full: 0.620 × 0.259 ≈ 0.161, 0.045 × 0.259 ≈ 0.012, 0.270 × 0.259
		// ≈ 0.070.
		assertEquals("(-0.161, 0.012, -0.070)", mainHandTranslation());
		tick(game, 2);
		assertEquals("(-0.620, 0.045, -0.270)", mainHandTranslation());
		Minecraft.getInstance().options.keyUse.setDown(false);
		tick(game, 2);
		// Two ticks after release, 0.356 is about 0.574 of 0.620, and the other axes follow the
		// same factor.
		assertEquals("(-0.356, 0.026, -0.155)", mainHandTranslation());
		// The off hand stays hidden until the pose has fully eased out.
		assertTrue(hand(InteractionHand.OFF_HAND, new PoseStack(), MultiBufferSource.immediate()).isCanceled());
		tick(game, 2);
		assertEquals("(0.000, 0.000, 0.000)", mainHandTranslation());
		assertFalse(hand(InteractionHand.OFF_HAND, new PoseStack(), MultiBufferSource.immediate()).isCanceled());

		// Another player counts as bracing while airborne with a shovel, looking at least 67 degrees down.
		LocalPlayer other = new LocalPlayer(game.clientPlayer().clientLevel(), new GameProfile(UUID.randomUUID(), "Other"));
		other.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SHOVEL));
		other.setPos(3.5, 12.0, 0.5);
		other.setOnGround(false);
		other.setXRot(67.0F);
		// 67 degrees counts as bracing and 66 does not. Standing on the ground also stops it.
		assertTrue(renderPlayer(other).vertexCount() > 0);
		other.setXRot(66.0F);
		assertEquals(0, renderPlayer(other).vertexCount());
		other.setXRot(80.0F);
		other.setOnGround(true);
		assertEquals(0, renderPlayer(other).vertexCount());
	}

	@Test
	void heldExtrasFollowContextAwakeningLightAndTheRocketRebuild() throws Exception {
		HostExample.Game game = airborne(upgraded(new ItemStack(Items.IRON_SHOVEL)));
		tick(game, 1);
		// The GUI context draws none of the extras.
		assertEquals(0, heldItem(game, ItemDisplayContext.GUI, FULL_LIGHT).vertexCount());
		// Under block light 3 (sky 0) the canister darkens to 0.65: its base goes from red 51 to 33.
		assertEquals(51, heldItem(game, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, FULL_LIGHT)
				.buffers().get(RenderType.debugFilledBox()).vertices().get(0).red);
		assertEquals(33, heldItem(game, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, 3 << 4)
				.buffers().get(RenderType.debugFilledBox()).vertices().get(0).red);
		// An awakened ominous shovel with the same upgrades draws no extras in first person.
		ItemStack persistance = upgraded(new ItemStack(BelvotorItems.OMINOUS_SHOVEL.get()));
		BelvotorOminousData.awaken(persistance);
		game.player().getInventory().setItem(0, persistance);
		tick(game, 1);
		assertEquals(0, heldItem(game, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, FULL_LIGHT).vertexCount());

		// The rocket-assisted bounce spends the rocket: the canister hides until the player has stood
		// 5 ticks, then rebuilds over 28 ticks in 20 layers.
		ItemStack rocketShovel = new ItemStack(Items.IRON_SHOVEL);
		BelvotorRocketData.setLoadedRockets(rocketShovel, 1);
		HostExample.Game rocket = airborne(rocketShovel);
		// Dropped from 31 so the braced landing uses the rocket.
		rocket.player().setPos(0.5, 31.0, 0.5);
		Minecraft.getInstance().options.keyUse.click();
		// Ticks until the vertical velocity turns upward, which marks the bounce.
		for (int tick = 0; tick < 60 && rocket.player().getDeltaMovement().y <= 0.0; tick++) {
			rocket.tick();
		}
		Minecraft.getInstance().options.keyUse.setDown(false);
		assertEquals(0, canisterInHand(rocket));
		// Waits up to 200 ticks for the canister to reappear.
		for (int tick = 0; tick < 200 && canisterInHand(rocket) == 0; tick++) {
			rocket.tick();
		}
		assertTrue(rocket.player().onGround());
		tick(rocket, 13);
		// Half built: 10 of the 20 layers (a base, a finned layer of 3 boxes, 8 body layers), the lower
		// band, the build edge and two sparks: 16 boxes of 24 vertices.
		assertEquals(16 * 24, canisterInHand(rocket));
		tick(rocket, 14);
		// Built: 22 layer boxes and the two bands.
		assertEquals(24 * 24, canisterInHand(rocket));
	}

	/**
	 * Gives the shovel one rocket, chain binding and bounce; it is not made lava-proof.
	 */
	private static ItemStack upgraded(ItemStack shovel) {
		BelvotorRocketData.setLoadedRockets(shovel, 1);
		BelvotorUpgradeData.setChainBinding(shovel, true);
		BelvotorUpgradeData.setBounce(shovel, true);
		return shovel;
	}

	private static HostExample.Game airborne(ItemStack held) {
		HostExample.Game game = HostExample.boot();
		game.player().getInventory().setItem(0, held);
		game.player().setXRot(85.0F);
		// Pitch 85 is a downward look, so the use key can start a brace from this height.
		game.player().setPos(0.5, 41.0, 0.5);
		game.player().setOnGround(false);
		return game;
	}

	private static void tick(HostExample.Game game, int ticks) {
		for (int tick = 0; tick < ticks; tick++) {
			game.tick();
		}
	}

	/** What the game's first-person renderer posts before drawing a hand of the local player. */
	private static RenderHandEvent hand(InteractionHand hand, PoseStack pose, MultiBufferSource buffers) {
		// Uses full light and a partial tick of 0, and passes the item held in that hand.
		return NeoForge.EVENT_BUS.post(new RenderHandEvent(hand, pose, buffers, FULL_LIGHT, 0.0F,
				hand == InteractionHand.MAIN_HAND ? Minecraft.getInstance().player.getMainHandItem() : Minecraft.getInstance().player.getOffhandItem()));
	}

	private static String mainHandTranslation() {
		PoseStack pose = new PoseStack();
		hand(InteractionHand.MAIN_HAND, pose, MultiBufferSource.immediate());
		return translation(pose);
	}

	private static String translation(PoseStack pose) {
		org.joml.Vector3f t = pose.last().pose().getTranslation(new org.joml.Vector3f());
		// Adding 0.0F turns −0.0 into 0.0, so an unmoved pose formats as 0.000 rather than −0.000.
		return String.format("(%.3f, %.3f, %.3f)", t.x() + 0.0F, t.y() + 0.0F, t.z() + 0.0F);
	}

	/** What the game's player renderer posts after drawing a player in the world. */
	private static MultiBufferSource.BufferSource renderPlayer(AbstractClientPlayer player) {
		MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate();
		// The dispatcher's renderer for a player is cast to PlayerRenderer for the event.
		PlayerRenderer renderer = (PlayerRenderer) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player);
		NeoForge.EVENT_BUS.post(new RenderPlayerEvent.Post(player, renderer, 0.0F, new PoseStack(), buffers, FULL_LIGHT));
		return buffers;
	}

	/** The client player's main-hand item drawn by the held-item renderer with ItemInHandRendererMixin woven in (only its extras kept). */
	private static MultiBufferSource.BufferSource heldItem(HostExample.Game game, ItemDisplayContext context, int light) throws ReflectiveOperationException {
		MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate();
		// The left-hand flag is true for the two left-hand contexts only.
		LeafPassTest.runHandler(new ItemInHandRendererMixin() {}, game.clientPlayer(), game.clientPlayer().getMainHandItem(), context,
				context == ItemDisplayContext.FIRST_PERSON_LEFT_HAND || context == ItemDisplayContext.THIRD_PERSON_LEFT_HAND,
				new PoseStack(), buffers, light, new CallbackInfo("renderItem", false));
		return buffers;
	}

	private static int canisterInHand(HostExample.Game game) throws ReflectiveOperationException {
		return canister(heldItem(game, ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, FULL_LIGHT));
	}

	private static int canister(MultiBufferSource.BufferSource buffers) {
		// Returns 0 when no canister box was drawn at all.
		return buffers.buffers().containsKey(RenderType.debugFilledBox()) ? buffers.buffers().get(RenderType.debugFilledBox()).vertexCount() : 0;
	}

	private static int overlay(MultiBufferSource.BufferSource buffers, ResourceLocation texture) {
		RenderType type = RenderType.entityTranslucent(texture);
		return buffers.buffers().containsKey(type) ? buffers.buffers().get(type).vertexCount() : 0;
	}
}
