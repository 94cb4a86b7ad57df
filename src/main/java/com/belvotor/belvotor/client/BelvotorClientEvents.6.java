package com.belvotor.belvotor.client;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

@EventBusSubscriber(modid = "belvotor", value = Dist.CLIENT)
public final class BelvotorClientEvents {

	private static ClientPhase phase = ClientPhase.IDLE;
	private static final List<ClientGroundRumble> ACTIVE_GROUND_RUMBLES = new ArrayList<>();
	private static final List<ClientVegetationRumble> ACTIVE_VEGETATION_RUMBLES = new ArrayList<>();
	private static final List<ClientLooseBlockSlide> ACTIVE_LOOSE_BLOCK_SLIDES = new ArrayList<>();
	private static final List<ClientLilyPadDip> ACTIVE_LILY_PAD_DIPS = new ArrayList<>();
	private static final List<ClientStuckShovel> ACTIVE_STUCK_SHOVELS = new ArrayList<>();
	private static final List<ClientBounceGoo> ACTIVE_BOUNCE_GOO = new ArrayList<>();
	private static final List<ClientOminousWord> ACTIVE_OMINOUS_WORDS = new ArrayList<>();

	private static final class ClientOminousWord {
		final Vec3 pos;
		final String word;
		final int lifetime;
		int age;

		/**
		 * The lifetime is at least 20 ticks, even when the payload asks for less.
		 */
		ClientOminousWord(com.belvotor.belvotor.network.OminousWordPayload payload) {
			this.pos = new Vec3(payload.x(), payload.y(), payload.z());
			this.word = payload.word();
			this.lifetime = Math.max(20, payload.lifetimeTicks());
		}
	}

	private static final class ClientGroundRumble {
		final BlockPos center;
		final int lifetime;
		final float strength;
		final int innerRadius;
		final int outerRadius;
		int age;

		ClientGroundRumble(BlockPos center, int lifetime, float strength, int innerRadius, int outerRadius) {
			this.center = center.immutable();
			this.lifetime = Math.max(1, lifetime);
			this.strength = Math.max(0.1F, strength);
			this.innerRadius = Math.max(0, innerRadius);
			this.outerRadius = Math.max(0, outerRadius);
		}

		/**
		 * An outerRadius of 0 means no explicit ring. The render loop then uses a square sized by
		 * strength instead.
		 */
		boolean isExplicitRing() {
			return this.outerRadius > 0;
		}
	}

	private static final class ClientVegetationRumble {
		final BlockPos pos;
		final int lifetime;
		final float strength;
		int age;

		ClientVegetationRumble(BlockPos pos, int lifetime, float strength) {
			this.pos = pos.immutable();
			this.lifetime = Math.max(1, lifetime);
			this.strength = Math.max(0.1F, strength);
		}
	}

	private static final class ClientLooseBlockSlide {
		final BlockPos source;
		final BlockPos target;
		final BlockState state;
		final int durationTicks;
		int age;

		ClientLooseBlockSlide(BlockPos source, BlockPos target, BlockState state, int durationTicks) {
			this.source = source.immutable();
			this.target = target.immutable();
			this.state = state;
			this.durationTicks = Math.max(1, durationTicks);
		}
	}

	private static final class ClientLilyPadDip {
		final BlockPos pos;
		final int downTicks;
		final int holdTicks;
		final int upTicks;
		final int totalTicks;
		int age;

		ClientLilyPadDip(BlockPos pos, int downTicks, int holdTicks, int upTicks) {
			this.pos = pos.immutable();
			this.downTicks = Math.max(1, downTicks);
			this.holdTicks = Math.max(0, holdTicks);
			this.upTicks = Math.max(1, upTicks);
			this.totalTicks = this.downTicks + this.holdTicks + this.upTicks;
		}
	}

	private static final class ClientStuckShovel {
		final BlockPos pos;
		ItemStack shovel;
		final BlockState groundState;
		int shakeTicks;
		int dropTicks;
		int ritualSkullTicks;
		boolean released;

		ClientStuckShovel(BlockPos pos, ItemStack shovel, BlockState groundState) {
			this.pos = pos.immutable();
			// The stack is copied and its count forced to 1. Later changes to the caller's stack
			// do not affect the render, and the item always draws as a single shovel.
			this.shovel = shovel.copy();
			this.shovel.setCount(1);
			this.groundState = groundState;
		}
	}

	private static final class ClientBounceGoo {
		final BlockPos pos;
		final int stepX;
		final int stepZ;
		final int lifetime;
		int age;

		ClientBounceGoo(BlockPos pos, int stepX, int stepZ, int lifetime) {
			this.pos = pos.immutable();
			// signum reduces each step to -1, 0 or 1.
			this.stepX = Integer.signum(stepX);
			this.stepZ = Integer.signum(stepZ);
			this.lifetime = Math.max(20, lifetime);
		}
	}

	@SubscribeEvent
	public static void onRenderGroundRumble(RenderLevelStageEvent event) {
		// Drawing happens only at the after-particles stage, and only while at least one effect
		// list has entries, so idle frames cost nothing.
		if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES
				|| (ACTIVE_GROUND_RUMBLES.isEmpty()
						&& ACTIVE_VEGETATION_RUMBLES.isEmpty()
						&& ACTIVE_LOOSE_BLOCK_SLIDES.isEmpty()
						&& ACTIVE_LILY_PAD_DIPS.isEmpty()
						&& ACTIVE_STUCK_SHOVELS.isEmpty()
						&& ACTIVE_BOUNCE_GOO.isEmpty()
						&& ACTIVE_OMINOUS_WORDS.isEmpty())) {
			return;
		}

		Minecraft mc = Minecraft.getInstance();
		// There is no level while no world is loaded, and the later block and light lookups need
		// one.
		if (mc.level == null || event.getPoseStack() == null) {
			return;
		}

		var pose = event.getPoseStack();
		Vec3 camera = event.getCamera().getPosition();
		var buffers = mc.renderBuffers().bufferSource();
		var blockRenderer = mc.getBlockRenderer();

		for (ClientGroundRumble rumble : ACTIVE_GROUND_RUMBLES) {
			// Adding the partial tick makes motion smooth between ticks instead of stepping once
			// per tick.
			float renderAge = rumble.age + event.getPartialTick().getGameTimeDeltaPartialTick(false);
			float fade = 1.0F - Mth.clamp(renderAge / rumble.lifetime, 0.0F, 1.0F);
			// Smoothstep eases the linear fade. From 68% of the lifetime on, it is also multiplied
			// by tail squared, which reaches zero at the end. At 84%: fade 0.16 → 0.0686, tail
			// 0.5, final ≈ 0.017.
			fade = fade * fade * (3.0F - 2.0F * fade);
			float tail = Mth.clamp((1.0F - renderAge / rumble.lifetime) / 0.32F, 0.0F, 1.0F);
			if ((renderAge / rumble.lifetime) > 0.68F) {
				fade *= tail * tail;
			}

			// Strength is at least 0.1 from the constructor. At or near 1.0 it counts as a huge
			// slam, and from 0.80 as a medium one.
			boolean hugeSlam = rumble.strength >= 0.995F;
			boolean mediumSlam = !hugeSlam && rumble.strength >= 0.80F;
			int minOffset;
			int maxOffset;
			if (rumble.isExplicitRing()) {
				minOffset = -rumble.outerRadius;
				maxOffset = rumble.outerRadius;
			} else {
				// Without an explicit ring the square is sized by strength: huge spans -6..5
				// (12×12 columns), medium -4..3 (8×8), light -2..2 (5×5).
				minOffset = hugeSlam ? -6 : mediumSlam ? -4 : -2;
				maxOffset = hugeSlam ? 5 : mediumSlam ? 3 : 2;
			}

			for (int dx = minOffset; dx <= maxOffset; dx++) {
				for (int dz = minOffset; dz <= maxOffset; dz++) {
					// The Chebyshev distance keeps explicit rings square, so
					// innerRadius..outerRadius selects a square band of columns.
					int chebyshev = Math.max(Math.abs(dx), Math.abs(dz));
					if (rumble.isExplicitRing()) {
						if (chebyshev < rumble.innerRadius || chebyshev > rumble.outerRadius) {
							continue;
						}
					}
					double distance = Math.sqrt(dx * dx + dz * dz);
					// Phase uses the Euclidean distance, so the ripple is round inside the square.
					// It travels outward at about 0.92/1.30 ≈ 0.71 blocks per tick.
					double phase = (renderAge * 0.92) - (distance * 1.30);
					double wave = 0.5 + 0.5 * Math.sin(phase);
					// Falls by 0.11 per block but never below 0.52, reached at about 4.4 blocks
					// out.
					double radial = 1.0 - Math.min(0.48, distance * 0.11);
					BlockPos sample = findRumbleSurface(mc, rumble.center.offset(dx, 0, dz));
					if (sample == null) {
						continue;
					}

					BlockState state = mc.level.getBlockState(sample);
					if (state.isAir()) {
						continue;
					}

					// Rendered as full world blocks so every chunk keeps its real geometry/texture.
					// Stronger hits lift higher and tilt more.
					double buck = Math.abs(Math.sin(phase * 1.55));
					double lift = (0.09 + buck * 0.40) * rumble.strength * fade * radial;
					// Strength has no upper bound, so the lift is capped at 0.62 of a block.
					lift = Math.min(0.62, lift);
					double jitterX = Math.sin((renderAge + dx * 3 + dz) * 2.35) * 0.035 * fade * radial;
					double jitterZ = Math.cos((renderAge + dz * 3 - dx) * 2.20) * 0.035 * fade * radial;
					float tiltX = (float) (Math.sin(phase * 1.55) * 6.2 * rumble.strength * fade * radial);
					float tiltZ = (float) (Math.cos(phase * 1.45) * 6.2 * rumble.strength * fade * radial);

					pose.pushPose();
					pose.translate(sample.getX() - camera.x + jitterX, sample.getY() - camera.y + lift,
							sample.getZ() - camera.z + jitterZ);
					// Rotation and scale are applied about the block centre rather than its
					// corner.
					pose.translate(0.5, 0.5, 0.5);
					pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(tiltX));
					pose.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(tiltZ));
					pose.scale(0.9F, 0.9F, 0.9F);
					pose.translate(-0.5, -0.5, -0.5);

					int packedLight = bestNearbyPackedLight(mc, sample);
					blockRenderer.renderSingleBlock(state, pose, buffers, packedLight, OverlayTexture.NO_OVERLAY);
					pose.popPose();
				}
			}
		}


		for (ClientLooseBlockSlide slide : ACTIVE_LOOSE_BLOCK_SLIDES) {
			float renderAge = slide.age + event.getPartialTick().getGameTimeDeltaPartialTick(false);
			float t = Mth.clamp(renderAge / slide.durationTicks, 0.0F, 1.0F);
			float eased = t * t * (3.0F - 2.0F * t);
			double x = Mth.lerp(eased, slide.source.getX(), slide.target.getX());
			double y = Mth.lerp(eased, slide.source.getY(), slide.target.getY());
			double z = Mth.lerp(eased, slide.source.getZ(), slide.target.getZ());
			// A slide with equal ends and exactly 20 ticks is drawn as an in-place shake. The
			// shake starts at tick 4 and reaches full strength at tick 20.
			if (slide.source.equals(slide.target) && slide.durationTicks == 20) {
				float rumbleRamp = Mth.clamp((renderAge - 4.0F) / 16.0F, 0.0F, 1.0F);
				rumbleRamp = rumbleRamp * rumbleRamp * (3.0F - 2.0F * rumbleRamp);
				// Seeding from the packed position keeps neighbouring blocks out of step with each
				// other.
				double seed = slide.source.asLong() * 0.000013;
				x += Math.sin(renderAge * 2.95 + seed) * 0.050 * rumbleRamp;
				z += Math.cos(renderAge * 3.35 + seed * 1.7) * 0.050 * rumbleRamp;
				y += Math.abs(Math.sin(renderAge * 2.55 + seed * 0.7)) * 0.040 * rumbleRamp;
			}

			pose.pushPose();
			pose.translate(x - camera.x, y - camera.y, z - camera.z);
			// Light is sampled at the centre of the interpolated position, not at the source or
			// the target.
			BlockPos lightSample = BlockPos.containing(x + 0.5, y + 0.5, z + 0.5);
			int packedLight = bestNearbyPackedLight(mc, lightSample, 1);
			blockRenderer.renderSingleBlock(slide.state, pose, buffers, packedLight, OverlayTexture.NO_OVERLAY);
			pose.popPose();
		}


		for (ClientLilyPadDip dip : ACTIVE_LILY_PAD_DIPS) {
			float renderAge = dip.age + event.getPartialTick().getGameTimeDeltaPartialTick(false);
			double offsetY;
			// The pad sinks one full block over downTicks, stays at -1 for holdTicks, then rises
			// over upTicks. downTicks and upTicks are at least 1, so the divisions never divide by
			// zero.
			if (renderAge < dip.downTicks) {
				float t = Mth.clamp(renderAge / (float) dip.downTicks, 0.0F, 1.0F);
				float eased = t * t * (3.0F - 2.0F * t);
				offsetY = -eased;
			} else if (renderAge < dip.downTicks + dip.holdTicks) {
				offsetY = -1.0D;
			} else {
				float upAge = renderAge - dip.downTicks - dip.holdTicks;
				float t = Mth.clamp(upAge / (float) dip.upTicks, 0.0F, 1.0F);
				float eased = t * t * (3.0F - 2.0F * t);
				offsetY = -1.0D + eased;
			}

			pose.pushPose();
			pose.translate(dip.pos.getX() - camera.x, dip.pos.getY() - camera.y + offsetY,
					dip.pos.getZ() - camera.z);
			int packedLight = bestNearbyPackedLight(mc, dip.pos, 0);
			blockRenderer.renderSingleBlock(Blocks.LILY_PAD.defaultBlockState(), pose, buffers, packedLight,
					OverlayTexture.NO_OVERLAY);
			pose.popPose();
		}

		for (ClientStuckShovel stuck : ACTIVE_STUCK_SHOVELS) {
			float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
			// Once released, the pebble alpha is dropTicks over 30, clamped. It stays full at 30
			// or more and is gone at 0.
			float pebbleFade = stuck.released
					? Mth.clamp((stuck.dropTicks - partial) / 30.0F, 0.0F, 1.0F)
					: 1.0F;
			renderStuckShovelPebbles(mc, pose, buffers, camera, stuck, pebbleFade);

			if (stuck.released) {
				continue;
			}

			// Shake amplitude scales with the remaining shakeTicks over 8 ticks.
			float shakeLife = stuck.shakeTicks > 0 ? (stuck.shakeTicks - partial) / 8.0F : 0.0F;
			double shakeOffset = stuck.shakeTicks > 0
					? Mth.sin((stuck.shakeTicks + partial) * 4.4F) * 0.035D * shakeLife
					: 0.0D;
			double stuckSurfaceY = stuckSurfaceY(mc, stuck);

			pose.pushPose();
			pose.translate(stuck.pos.getX() + 0.5 - camera.x + shakeOffset,
					stuckSurfaceY + 0.25 - camera.y,
					stuck.pos.getZ() + 0.5 - camera.z);
			pose.mulPose(com.mojang.math.Axis.YP.rotationDegrees(45.0F));
			pose.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(135.0F));
			pose.scale(1.38F, 1.38F, 1.38F);
			int packedLight = bestNearbyPackedLight(mc, stuck.pos.above(), 1);
			mc.getItemRenderer().renderStatic(stuck.shovel, ItemDisplayContext.FIXED, packedLight,
					OverlayTexture.NO_OVERLAY, pose, buffers, mc.level, 0);
			if (mc.player != null) {
				com.belvotor.belvotor.client.BelvotorUpgradeOverlayRenderer.renderOverlays(mc.player, stuck.shovel,
						ItemDisplayContext.FIXED, false, pose, buffers, packedLight);
			}
			pose.popPose();
			// This is called after popPose, so the skull and helmet get their own transform rather
			// than the shovel's rotation and 1.38 scale.
			renderRitualSkullAndHelmet(mc, pose, buffers, camera, stuck, packedLight);
		}

		for (ClientBounceGoo goo : ACTIVE_BOUNCE_GOO) {
			float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
			float remaining = Math.max(0.0F, goo.lifetime - (goo.age + partial));
			// Goo fades over its last 100 ticks. Lifetime can be as low as 20, so a 40-tick goo
			// starts at alpha 0.4.
			float fade = remaining >= 100.0F ? 1.0F : Mth.clamp(remaining / 100.0F, 0.0F, 1.0F);
			renderBounceGoo(mc, pose, buffers, camera, goo, fade);
		}


		for (ClientVegetationRumble rumble : ACTIVE_VEGETATION_RUMBLES) {
			BlockState state = mc.level.getBlockState(rumble.pos);
			if (state.isAir()) {
				continue;
			}

			float renderAge = rumble.age + event.getPartialTick().getGameTimeDeltaPartialTick(false);
			float life = Mth.clamp(renderAge / rumble.lifetime, 0.0F, 1.0F);
			float fade = 1.0F - life;
			fade = fade * fade * (3.0F - 2.0F * fade);
			// Uses the same late tail as the ground rumble, so vegetation settles alongside the
			// ground.
			if (life > 0.68F) {
				float tail = Mth.clamp((1.0F - life) / 0.32F, 0.0F, 1.0F);
				fade *= tail * tail;
			}

			double seed = rumble.pos.asLong() * 0.000031;
			boolean leafy = state.is(net.minecraft.tags.BlockTags.LEAVES);
			boolean vineLike = state.is(Blocks.VINE) || state.is(Blocks.CAVE_VINES) || state.is(Blocks.CAVE_VINES_PLANT);
			double swayAmount = leafy ? 0.070 : vineLike ? 0.082 : 0.110;
			double chatterAmount = leafy ? 0.040 : vineLike ? 0.036 : 0.048;
			double sway = Math.sin(renderAge * 0.88 + seed) * swayAmount * rumble.strength * fade;
			double chatter = Math.cos(renderAge * 1.17 + seed * 1.7) * chatterAmount * rumble.strength * fade;
			Vec3 vineSeparation = vineLike ? vineRenderSeparation(state) : Vec3.ZERO;
			double verticalBob = vineLike ? Math.sin(renderAge * 0.74 + seed * 2.1) * 0.024 * rumble.strength * fade : 0.0;

			pose.pushPose();
			pose.translate(rumble.pos.getX() - camera.x + sway + vineSeparation.x,
					rumble.pos.getY() - camera.y + 0.004 + verticalBob + vineSeparation.y,
					rumble.pos.getZ() - camera.z + chatter + vineSeparation.z);
			pose.translate(0.5, 0.5, 0.5);
			float uniformScale = leafy ? 1.030F : vineLike ? 1.025F : 1.032F;
			pose.scale(uniformScale, uniformScale, uniformScale);
			pose.translate(-0.5, -0.5, -0.5);
			renderWorldLitVegetationModel(mc, state, rumble.pos, pose, buffers);
			pose.popPose();
		}

		for (ClientOminousWord word : ACTIVE_OMINOUS_WORDS) {
			renderOminousWorldWord(mc, pose, buffers, camera, word, event.getPartialTick().getGameTimeDeltaPartialTick(false));
		}

		// Every effect queues into the shared buffer source, and this one flush draws all of it.
		buffers.endBatch();
	}

	private static void renderOminousWorldWord(Minecraft mc, PoseStack pose,
			MultiBufferSource.BufferSource buffers, Vec3 camera,
			ClientOminousWord active, float partialTick) {
		if (active == null || active.word == null || active.word.isBlank()) {
			return;
		}
		double distanceSqr = active.pos.distanceToSqr(camera);
		// Words farther than 72 blocks are skipped. Comparing squared distances avoids a square
		// root.
		if (distanceSqr > 72.0D * 72.0D) {
			return;
		}
		float renderAge = active.age + partialTick;
		float life = Mth.clamp(renderAge / active.lifetime, 0.0F, 1.0F);
		// The word fades in over the first 6 ticks and out over the last eighth of its lifetime. A
		// lifetime of 80 fades out over its last 10 ticks.
		float fadeIn = Mth.clamp(renderAge / 6.0F, 0.0F, 1.0F);
		float fadeOut = Mth.clamp((1.0F - life) * 8.0F, 0.0F, 1.0F);
		float alpha = fadeIn * fadeOut;
		if (alpha <= 0.01F) {
			return;
		}

		float pulse = 1.0F + 0.055F * (float) Math.sin(renderAge * 0.22F);
		double bob = 0.035D * Math.sin(renderAge * 0.14D + active.pos.x * 0.7D + active.pos.z * 0.4D);
		pose.pushPose();
		pose.translate(active.pos.x - camera.x, active.pos.y - camera.y + bob, active.pos.z - camera.z);
		pose.mulPose(mc.gameRenderer.getMainCamera().rotation());
		// Negative X and Y flip the font's y-down glyphs to face the camera upright. Each font
		// pixel is 0.028 of a block.
		pose.scale(-0.028F * pulse, -0.028F * pulse, 0.028F * pulse);

		var text = Component.literal(active.word).getVisualOrderText();
		float x = -mc.font.width(text) * 0.5F;
		// Alpha goes in the top byte of the ARGB colour. The outline is capped at 220 so it stays
		// a little fainter than the letters.
		int main = ((int) (alpha * 255.0F) << 24) | 0xF6A13A;
		int outline = ((int) (alpha * 220.0F) << 24) | 0x6A2309;
		// The outline is drawn first and the main text on top of it, both at full brightness
		// regardless of world light.
		mc.font.drawInBatch8xOutline(text, x, 0, main, outline, pose.last().pose(), buffers, LightTexture.FULL_BRIGHT);
		mc.font.drawInBatch(text, x, 0, main, false, pose.last().pose(), buffers, net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0,
				LightTexture.FULL_BRIGHT);
		pose.popPose();
	}

}
