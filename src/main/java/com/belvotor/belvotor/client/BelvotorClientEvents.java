/*
 * Runs the client side of the shovel brace: a use press while airborne, looking down with a
 * shovel, enters the braced phase and tells the server, and each tick predicts the landing so the
 * bounce velocity is applied locally before the server answers. Server feedback is read from
 * ClientFeedbackState in the post-tick handler, in a fixed order. It updates chain counts, the
 * rocket, lava and wall-bounce HUD state, ult charge and the coin pouch, and starts short-lived
 * world animations such as ground rumbles, plant sway, sliding blocks, lily pad dips, stuck
 * shovels, goo and floating words. Render events then draw all of this: camera shake and FOV in
 * the viewport events, the first-person brace pose in the hand event, the third-person shovel
 * after the player render, animated blocks after particles, and HUD parts in the GUI post event.
 * All state is static and shared between these handlers. resetLocal returns the brace to IDLE, and
 * a tick without a player or level clears everything.
 */
package com.belvotor.belvotor.client;

import com.belvotor.belvotor.BelvotorEffects;
import com.belvotor.belvotor.BelvotorEnchantments;
import com.belvotor.belvotor.BelvotorItems;
import com.belvotor.belvotor.BelvotorLeafPass;
import com.belvotor.belvotor.BelvotorOminousData;
import com.belvotor.belvotor.BelvotorPlayerData;
import com.belvotor.belvotor.BelvotorRocketData;
import com.belvotor.belvotor.BelvotorRules;
import com.belvotor.belvotor.BelvotorTags;
import com.belvotor.belvotor.BelvotorUpgradeData;
import com.belvotor.belvotor.network.BounceFeedbackPayload;
import com.belvotor.belvotor.network.BounceGooPayload;
import com.belvotor.belvotor.network.BraceActionPayload;
import com.belvotor.belvotor.network.ClientFeedbackState;
import com.belvotor.belvotor.network.CoinPouchPayload;
import com.belvotor.belvotor.network.GroundRumblePayload;
import com.belvotor.belvotor.network.GroundShakePayload;
import com.belvotor.belvotor.network.ImpactFeedbackPayload;
import com.belvotor.belvotor.network.LilyPadDipPayload;
import com.belvotor.belvotor.network.LooseBlockSlidePayload;
import com.belvotor.belvotor.network.OminousWordPayload;
import com.belvotor.belvotor.network.PersistanceUltPayload;
import com.belvotor.belvotor.network.RitualFocusPayload;
import com.belvotor.belvotor.network.RitualMusicPayload;
import com.belvotor.belvotor.network.StuckShovelPayload;
import com.belvotor.belvotor.network.VegetationRumblePayload;
import com.belvotor.belvotor.network.WindGustPayload;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.RenderTypeHelper;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ContainerScreenEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderPlayerEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.event.PlayLevelSoundEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "belvotor", value = Dist.CLIENT)
public final class BelvotorClientEvents {
	private BelvotorClientEvents() {
	}

	/**
	 * Brace state of the local player. Any phase other than IDLE counts as braced: the crosshair
	 * is hidden, attack presses are cancelled, the pitch floor is enforced, fall sounds are muted
	 * and the first-person brace pose is drawn.
	 */
	private enum ClientPhase {
		IDLE, PRIMING, PRIMED
	}

	/**
	 * Result of a local landing prediction. BOUNCE means predictLandingAt or predictWaterLanding
	 * has already set the launch velocity on the player, so the caller only ends the brace with
	 * resetLocal(false) and does not send a cancel.
	 */
	private enum LandingPrediction {
		NONE, BOUNCE
	}

	private static ClientPhase phase = ClientPhase.IDLE;
	private static int primeTicks = 0;
	/**
	 * Hotbar slot that was selected when the brace began. If the selection changes while braced,
	 * the post tick cancels the brace. The value is -1 while idle.
	 */
	private static int hotbarSlot = -1;
	private static float anchorYaw = 0.0F;
	/**
	 * Use-key state from the previous post tick; a key that is down now and was up then is a fresh
	 * press that may start a brace.
	 */
	private static boolean useWasDown = false;
	/**
	 * While set, every use-key interaction is cancelled without a swing. It is set when a brace
	 * starts, when the ult fires, when a chain is exhausted and when the cooldown ends with the
	 * key still held, and it clears only when the post tick sees the use key released.
	 */
	private static boolean suppressUseUntilRelease = false;
	/**
	 * Counts braced ticks spent on the ground after a landing that did not bounce. At three the
	 * brace ends quietly, without a cancel sent to the server.
	 */
	private static int groundedGraceTicks = 0;
	/**
	 * Armed when a bounce happens with the use key still held and chain jumps remain. On a later
	 * idle tick, with the key still down, no cooldown and canStart true, a new brace begins
	 * without a fresh press.
	 */
	private static boolean autoChainRequested = false;
	/**
	 * While above zero, vanilla fall thuds at or near the local player are cancelled. Each bounce
	 * sets it to at least 16 ticks.
	 */
	private static int normalFallSoundSuppressionTicks = 0;

	// Predicted bounce/fall awareness
	private static float trackedFallDistance = 0.0F;
	/**
	 * Extra fall energy added in effectiveClientFallDistance. Leaf contacts that drain energy
	 * subtract from it, so it can go below zero. beginPrime and resetLocal both set it back to
	 * zero.
	 */
	private static float carriedFallDistance = 0.0F;
	/**
	 * Velocity from the last braced airborne tick. Landing prediction and the water plunge read
	 * these instead of the velocity at the moment of contact when hasAirborneVelocity is set.
	 */
	private static double lastAirborneX = 0.0;
	private static double lastAirborneY = 0.0;
	private static double lastAirborneZ = 0.0;
	private static boolean hasAirborneVelocity = false;
	/**
	 * Horizontal velocity inherited from the air session when the brace began (see
	 * currentAirborneBank). Its speed is a floor for the speed kept through a bounce.
	 */
	private static double bankedHorizontalX = 0.0;
	private static double bankedHorizontalZ = 0.0;
	/**
	 * Fastest planar velocity seen while braced, stored as components and squared speed. Its speed
	 * competes with the banked speed for the horizontal speed kept through the bounce.
	 */
	private static double peakHorizontalX = 0.0;
	private static double peakHorizontalZ = 0.0;
	private static double peakHorizontalSpeedSqr = 0.0;
	private static boolean hasPeakHorizontalVelocity = false;
	/**
	 * Set after a grounded landing check that found no bounce, so the check runs once per
	 * touchdown; every airborne braced tick clears it again.
	 */
	private static boolean predictedImpact = false;
	/**
	 * Set when the server reports a bounce. While PRIMED, a confirmed bounce plus upward velocity
	 * ends the brace locally. beginPrime does not clear it, so applyImpactFeedback clears it
	 * itself when the brace is already idle.
	 */
	private static boolean serverBounceConfirmed = false;
	// Highest Y of the current air session
	private static double braceHighestY = 0.0;
	/**
	 * Whether the last air-session tick was on the ground; the first airborne tick after that
	 * starts a new session.
	 */
	private static boolean airWasGrounded = true;

	// Air-session tracking
	private static boolean airSessionActive = false;
	/**
	 * Air-session tracking runs every tick whether braced or not, recording take-off and peak
	 * planar velocity, so a brace started late in a jump can still bank the speed the jump began
	 * with.
	 */
	private static double airStartX = 0.0;
	private static double airStartZ = 0.0;
	private static double airPeakX = 0.0;
	private static double airPeakZ = 0.0;
	private static double airPeakSpeedSqr = 0.0;

	// Water plunge state
	private static boolean waterPlunging = false;
	/**
	 * Ticks spent in the current water plunge, compared against the rule's maximum plunge length.
	 */
	private static int waterPlungeTicks = 0;
	/**
	 * Fall energy carried into the water. It shrinks by a fixed loss each tick, and the bounce off
	 * the bottom is sized from what remains.
	 */
	private static double waterStoredFallDistance = 0.0;
	/**
	 * Whether the next bounce is chained. Chained bounces aim along the player's yaw at full
	 * horizontal multiplier; the first bounce of a chain uses the first-jump multiplier.
	 */
	private static boolean clientChainActive = false;
	/**
	 * Bounces in the current chain. It gates canStart against clientMaxChainJumps, starts the
	 * cooldown when it reaches the maximum and drives the chain icons. Server impact feedback
	 * overwrites it with its own count.
	 */
	private static int clientChainJumpCount = 0;
	/**
	 * Idle ticks on the ground since the last chain bounce; reaching the rule's reset count ends
	 * the chain.
	 */
	private static int clientChainGroundedTicks = 0;

	/**
	 * Camera shake countdown, its starting length and its peak strength. startShake merges
	 * overlapping shakes by taking the larger of each value.
	 */
	private static int shakeTicks = 0;
	private static int shakeDuration = 0;
	private static float shakeStrength = 0.0F;

	// Fall distances where high-fall feedback starts and reaches full strength.
	private static final double HIGH_FALL_FEEDBACK_START = 18.0;
	/**
	 * Example of the span between these two: a fall of 41 is halfway from 18 to 64 and gives a raw
	 * intensity of 0.5.
	 */
	private static final double HIGH_FALL_FEEDBACK_FULL = 64.0;
	/**
	 * FOV punch countdown, its length and its signed strength in degrees; negative strengths
	 * narrow the view.
	 */
	private static int fovKickTicks = 0;
	private static int fovKickDuration = 0;
	private static float fovKickStrength = 0.0F;
	/**
	 * chainFovActive is the target and chainFovBlend eases toward it each tick; onFov widens the
	 * view by up to CHAIN_FOV_BOOST degrees times the blend.
	 */
	private static boolean chainFovActive = false;
	private static float chainFovBlend = 0.0F;
	private static final float CHAIN_FOV_BOOST = 13.0F;
	/**
	 * Cooldown after a chain reaches its maximum. While it is above zero canStart fails. When it
	 * reaches zero with the use key still held, input stays suppressed until the key is released.
	 */
	private static int clientCooldownTicks = 0;

	/**
	 * Length of the chain-break icon animation and the delay before its sound; chainBreakSlot
	 * picks which of the two chain icons is breaking.
	 */
	private static final int CHAIN_BREAK_VISUAL_TICKS = 20;
	private static final int CHAIN_BREAK_SOUND_DELAY_TICKS = 7;
	private static int chainBreakTicks = 0;
	private static int chainBreakSlot = 0;
	private static int chainBreakSoundDelayTicks = 0;
	/**
	 * Length of the perfect-bounce confirmation on the meter, including a short full-screen flash
	 * during its first three ticks.
	 */
	private static final int PERFECT_CONFIRM_TICKS = 40;
	private static int perfectConfirmTicks = 0;

	private static final String[] PERFECT_PRAISE_OPTIONS = { "PERFECT", "AWESOME", "LEGENDARY" };
	/**
	 * Praise word drawn with a confirmed perfect bounce. It is rerolled at most once per five game
	 * ticks, so feedback that arrives twice in quick succession keeps the same word.
	 */
	private static String perfectPraise = "PERFECT";
	private static long perfectPraiseRollGameTime = Long.MIN_VALUE;
	/**
	 * Makes the crouch-slam impact effects play once per brace, although the landing check can run
	 * on more than one tick.
	 */
	private static boolean predictedCrouchImpactFeedback = false;

	/**
	 * After the last active frame the fall meter stays fully visible for 20 ticks and then fades
	 * out over 10.
	 */
	private static final int HUD_METER_LINGER_TICKS = 20;
	private static final int HUD_METER_FADE_TICKS = 10;
	/**
	 * Snapshot of the meter from its last active frame, drawn during the linger and fade.
	 * Long.MIN_VALUE for the time means there is no snapshot.
	 */
	private static long hudMeterLastActiveGameTime = Long.MIN_VALUE;
	private static float hudMeterLastProgress = 0.0F;
	private static float hudMeterLastDangerBlend = 0.0F;
	private static boolean hudMeterLastPerfect = false;
	/**
	 * Ult bottle timings: fade-in, hold and fade-out after a charge gain, how long the ready hint
	 * stays, and the flicker when the bottle becomes full.
	 */
	private static final int PERSISTANCE_ULT_FADE_IN_TICKS = 6;
	private static final int PERSISTANCE_ULT_LINGER_TICKS = 100;
	private static final int PERSISTANCE_ULT_FADE_OUT_TICKS = 18;
	private static final int PERSISTANCE_ULT_READY_TEXT_TICKS = 300;
	private static final int PERSISTANCE_ULT_FULL_FLASH_TICKS = 34;
	/**
	 * Charge last reported by the server, clamped to the maximum. Firing the ult zeroes it locally
	 * so the HUD reacts before the server replies.
	 */
	private static int clientPersistanceUltCharge = 0;
	/**
	 * Server flag; once true, the ULT READY hint is no longer drawn.
	 */
	private static boolean clientPersistanceUltUsedOnce = false;
	/**
	 * Game time of the last charge gain; the bottle's fade-in, hold and fade-out are measured from
	 * it.
	 */
	private static long persistanceUltLastPerfectGameTime = Long.MIN_VALUE;
	private static final int PERSISTANCE_ULT_GAIN_ANIM_TICKS = 34;
	private static final int PERSISTANCE_ULT_PERFECT_GLOW_TICKS = 56;
	private static int persistanceUltGainAnimTicks = 0;
	private static int persistanceUltPerfectGlowTicks = 0;
	/**
	 * For 20 ticks after the ult fires locally, the bottle draws empty even if the stored charge
	 * has not been updated yet; any ult payload from the server clears it.
	 */
	private static int persistanceUltPredictedConsumedTicks = 0;
	private static final int PERSISTANCE_ULT_CONSUME_FADE_TICKS = 16;
	/**
	 * Charge shown while the bottle fades out after firing, and the countdown of that fade; the
	 * charge is cleared when the countdown reaches zero.
	 */
	private static int persistanceUltConsumeFadeTicks = 0;
	private static int persistanceUltConsumeFadeCharge = 0;
	private static int persistanceUltReadyTextTicks = 0;
	private static int persistanceUltFullFlashTicks = 0;
	private static final int COIN_POUCH_COMFORT_CAPACITY = 38;
	/**
	 * Coin pouch timings: visible 140 ticks after the last change and then fading over 18, fading
	 * in over 16, opening over 4, and a gain animation of 40 ticks.
	 */
	private static final int COIN_POUCH_LINGER_TICKS = 140;
	private static final int COIN_POUCH_FADE_IN_TICKS = 16;
	private static final int COIN_POUCH_OPEN_TICKS = 4;
	private static final int COIN_POUCH_FADE_TICKS = 18;
	private static final int COIN_POUCH_GAIN_ANIM_TICKS = 40;
	private static final int COIN_POUCH_INTRO_TICKS = 20;
	/**
	 * Coin total from the server, clamped between zero and the pouch capacity.
	 */
	private static int clientCoinCount = 0;
	private static int coinPouchGainAnimTicks = 0;
	private static int coinPouchGainAmount = 0;
	/**
	 * Game times of the last coin change and of when the pouch last became visible. While either
	 * is Long.MIN_VALUE the pouch alpha is zero.
	 */
	private static long coinPouchLastChangeGameTime = Long.MIN_VALUE;
	private static long coinPouchFirstVisibleGameTime = Long.MIN_VALUE;
	/**
	 * Coins animating into the HUD pouch, advanced in tickCoinHudDrops and drawn in
	 * drawCoinPouchVariant. Accepted coins still in this list are already counted in
	 * clientCoinCount, so the pile subtracts them until they land.
	 */
	private static final List<CoinHudDrop> COIN_HUD_DROPS = new ArrayList<>();

	/**
	 * One animated HUD coin, 7 by 5 GUI pixels, positioned by its top-left corner. It falls toward
	 * the pouch slit until its bottom reaches the rim. Accepted coins then drop in and spring onto
	 * their slot, refused coins are thrown off to one side, and risky coins bounce once on the rim
	 * before either.
	 */
	private static final class CoinHudDrop {
		float x;
		float y;
		float vx;
		float vy;
		float rotation;
		float rotationSpeed;
		final float targetX;
		final float targetY;
		final float targetRotation;
		int delayTicks;
		int age;
		int bounces;
		int settleTicks;
		int ejectTicks;
		boolean settling;
		boolean ejecting;
		final boolean accepted;
		final boolean risky;
		boolean riskyRimBounceDone;
		final float ejectSide;
		final int hudVariant;

		CoinHudDrop(
			float x,
			float y,
			float vx,
			float vy,
			float rotation,
			float rotationSpeed,
			float targetX,
			float targetY,
			float targetRotation,
			int delayTicks,
			boolean accepted,
			boolean risky,
			float ejectSide,
			int hudVariant
		) {
			this.x = x;
			this.y = y;
			this.vx = vx;
			this.vy = vy;
			this.rotation = rotation;
			this.rotationSpeed = rotationSpeed;
			this.targetX = targetX;
			this.targetY = targetY;
			this.targetRotation = targetRotation;
			this.delayTicks = delayTicks;
			this.accepted = accepted;
			this.risky = risky;
			// Only the sign is kept so eject speeds have a fixed size per side; a zero side would
			// give no sideways motion, so it becomes +1.
			this.ejectSide = ejectSide == 0.0F ? 1.0F : Math.signum(ejectSide);
			this.hudVariant = hudVariant;
		}
	}

	/**
	 * Lines shown one after another while an unawakened ominous shovel is held; the index wraps
	 * around to the first line after the last.
	 */
	private static final String[] OMINOUS_HELD_LORE = {
		"Agility grew stronger with every fall.",
		"Pride carried him where clouds could see.",
		"He planted the shovel beneath the storm.",
		"He called to Zeus.",
		"Agility fell.",
		"The shovel awakened."
	};
	/**
	 * Ticks held toward the next line, index of the next line, ticks left and age of the line
	 * being shown, and its text; an empty string means nothing is shown.
	 */
	private static int ominousLoreHoldTicks = 0;
	private static int ominousLoreIndex = 0;
	private static int ominousLoreVisibleTicks = 0;
	private static int ominousLoreVisibleAge = 0;
	private static String ominousLoreCurrent = "";
	/**
	 * Ritual focus progress from the server (target) and its eased value (blend), which narrows
	 * the FOV and shakes the camera. If no update arrives for more than five ticks the target
	 * drops to zero.
	 */
	private static float ritualFocusTarget = 0.0F;
	private static float ritualFocusBlend = 0.0F;
	private static long ritualFocusLastUpdateGameTime = Long.MIN_VALUE;

	/**
	 * Local cooldown between wind gust requests; the ult shares it. It is also the length of the
	 * recharge icon animation.
	 */
	private static final int WIND_GUST_COOLDOWN_TICKS = 40;
	private static int windGustCooldownTicks = 0;
	private static final int UPGRADE_HUD_EFFECT_TICKS = 14;
	/**
	 * Ticks over which the rocket attachment model regrows after a spent rocket is replenished.
	 */
	private static final int ROCKET_MODEL_REBUILD_TICKS = 28;
	/**
	 * Countdown of the 14-tick fly-off of the rocket HUD icon when the rocket bonus is spent.
	 */
	private static int rocketHudFlyTicks = 0;
	private static final int PERSISTANCE_ROCKET_TINGLE_TICKS = 14;
	private static int persistanceRocketTingleTicks = 0;
	/**
	 * After a wall bounce the slime icon waits out slimeHudDelayTicks and then plays a 14-tick
	 * splat fade.
	 */
	private static int slimeHudDelayTicks = 0;
	private static int slimeHudFadeTicks = 0;
	private static int rocketModelRebuildTicks = 0;
	/**
	 * clientRocketUsed means the rocket bonus is spent for this chain; clientRocketVisualSpent
	 * hides the HUD icon. An awakened shovel keeps its icon until the chain is full.
	 */
	private static boolean clientRocketUsed = false;
	private static boolean clientRocketVisualSpent = false;
	/**
	 * Wall bounces since the chain last reset, compared against clientWallBounceMax to decide
	 * whether the slime icon is still drawn.
	 */
	private static int clientWallBounceCount = 0;
	private static int slimeHudShakeTicks = 0;
	/**
	 * Lava bounces used on this route, never above the per-route limit; one use shakes the flame
	 * icon, two turn it to ash.
	 */
	private static int clientLavaBouncesUsed = 0;
	private static int lavaHudFlameTicks = 0;
	private static int lavaHudAshTransitionTicks = 0;
	/**
	 * Pitch when the brace started, capped at 70, and the game time it started;
	 * currentBracePitchFloor eases the floor from that pitch to 70 over BRACE_PITCH_EASE_TICKS.
	 */
	private static float bracePitchEaseStart = 70.0F;
	private static long bracePitchEaseStartGameTime = Long.MIN_VALUE;
	private static final float BRACE_PITCH_EASE_TICKS = 7.0F;

	/**
	 * Ticks left of the speed-line gust particles after a launch.
	 */
	private static int speedParticleTicks = 0;

	/**
	 * World animations started from server payloads. Each list is aged in the post tick, entries
	 * are removed when their lifetime ends, and onRenderGroundRumble draws what remains.
	 */
	private static final List<ClientGroundRumble> ACTIVE_GROUND_RUMBLES = new ArrayList<>();
	private static final List<ClientVegetationRumble> ACTIVE_VEGETATION_RUMBLES = new ArrayList<>();
	/**
	 * Packed positions of plant blocks whose normal render is hidden while an animated copy is
	 * drawn. It is a concurrent set and is read through the public shouldSuppressVegetationBlock.
	 */
	private static final Set<Long> SUPPRESSED_VEGETATION_BLOCKS = ConcurrentHashMap.newKeySet();
	/**
	 * True only while renderWorldLitVegetationModel draws an animated plant copy, so code asking
	 * isRenderingAnimatedVegetationCopy can tell the copy from the hidden block. It is per thread
	 * and always reset in a finally block.
	 */
	private static final ThreadLocal<Boolean> RENDERING_VEGETATION_COPY = ThreadLocal.withInitial(() -> false);
	private static final List<ClientLooseBlockSlide> ACTIVE_LOOSE_BLOCK_SLIDES = new ArrayList<>();
	private static final List<ClientLilyPadDip> ACTIVE_LILY_PAD_DIPS = new ArrayList<>();
	private static final List<ClientStuckShovel> ACTIVE_STUCK_SHOVELS = new ArrayList<>();
	private static final List<ClientBounceGoo> ACTIVE_BOUNCE_GOO = new ArrayList<>();
	private static final List<ClientOminousWord> ACTIVE_OMINOUS_WORDS = new ArrayList<>();

	/**
	 * Vanilla's alt font, used for the letters that circle cursed shovels in the hotbar.
	 */
	private static final ResourceLocation ENCHANTMENT_ALT_FONT = ResourceLocation.withDefaultNamespace("alt");
	private static final ResourceLocation PERSISTANCE_ULT_BOTTLE_TEXTURE = ResourceLocation.fromNamespaceAndPath(
		"belvotor",
		"textures/gui/persistance_ult_bottle.png"
	);
	private static final ResourceLocation PERSISTANCE_ULT_CLICK_TEXTURE = ResourceLocation.fromNamespaceAndPath(
		"belvotor",
		"textures/gui/hud_click.png"
	);
	private static final ResourceLocation STARTUP_TITLE_TEXTURE = ResourceLocation.fromNamespaceAndPath(
		"belvotor",
		"textures/gui/belvotor_startup_title.png"
	);
	/**
	 * The startup title fades in for 40 ticks and out for 40, once per launch, starting on the
	 * first tick that has both a player and a level.
	 */
	private static final int STARTUP_TITLE_FADE_IN_TICKS = 40;
	private static final int STARTUP_TITLE_FADE_OUT_TICKS = 40;
	private static final int STARTUP_TITLE_TOTAL_TICKS =
		STARTUP_TITLE_FADE_IN_TICKS + STARTUP_TITLE_FADE_OUT_TICKS;
	private static boolean startupTitleConsumedThisLaunch = false;
	private static int startupTitleTicksRemaining = 0;
	private static final ResourceLocation VERDANT_COIN_POUCH_STATE1_TEXTURE = ResourceLocation.fromNamespaceAndPath(
		"belvotor",
		"textures/gui/verdant_coin_pouch_state1.png"
	);
	private static final ResourceLocation VERDANT_COIN_POUCH_STATE1_GREY_TEXTURE = ResourceLocation.fromNamespaceAndPath(
		"belvotor",
		"textures/gui/verdant_coin_pouch_state1_grey.png"
	);
	private static final ResourceLocation VERDANT_COIN_POUCH_STATE2_INTERIOR_TEXTURE = ResourceLocation.fromNamespaceAndPath(
		"belvotor",
		"textures/gui/verdant_coin_pouch_state2_interior.png"
	);
	private static final ResourceLocation VERDANT_COIN_POUCH_STATE2_FRAME_TEXTURE = ResourceLocation.fromNamespaceAndPath(
		"belvotor",
		"textures/gui/verdant_coin_pouch_state2_frame.png"
	);
	private static final ResourceLocation VERDANT_COIN_POUCH_STATE2_INTERIOR_GREY_TEXTURE = ResourceLocation.fromNamespaceAndPath(
		"belvotor",
		"textures/gui/verdant_coin_pouch_state2_interior_grey.png"
	);
	private static final ResourceLocation VERDANT_COIN_POUCH_STATE2_FRAME_GREY_TEXTURE = ResourceLocation.fromNamespaceAndPath(
		"belvotor",
		"textures/gui/verdant_coin_pouch_state2_frame_grey.png"
	);
	private static final ResourceLocation VERDANT_COIN_TEXTURE = ResourceLocation.fromNamespaceAndPath(
		"belvotor",
		"textures/item/verdant_coin.png"
	);
	/**
	 * Coin colour variants. coinHudVariant picks them per slot with weights of 42, 20, 17, 16 and
	 * 5 out of 100.
	 */
	private static final ResourceLocation[] VERDANT_COIN_UI_VARIANTS = {
		ResourceLocation.fromNamespaceAndPath("belvotor", "textures/gui/verdant_coin_ui_green.png"),
		ResourceLocation.fromNamespaceAndPath("belvotor", "textures/gui/verdant_coin_ui_yellow.png"),
		ResourceLocation.fromNamespaceAndPath("belvotor", "textures/gui/verdant_coin_ui_bronze.png"),
		ResourceLocation.fromNamespaceAndPath("belvotor", "textures/gui/verdant_coin_ui_purple.png"),
		ResourceLocation.fromNamespaceAndPath("belvotor", "textures/gui/verdant_coin_ui_blue.png")
	};
	private static final ResourceLocation VERDANT_COIN_UI_GREY_TEXTURE = ResourceLocation.fromNamespaceAndPath(
		"belvotor",
		"textures/gui/verdant_coin_ui_grey.png"
	);
	/**
	 * Letters cycled through by the glyph ring, drawn in the alt font.
	 */
	private static final String CURSED_GLYPH_CHARS = "abcdefghijklmnopqrstuvwxyz";
	/**
	 * With an interval of 1 the world glyph spawner runs on every tick.
	 */
	private static final int CURSED_WORLD_GLYPH_INTERVAL = 1;

	/**
	 * Word drawn in the world at a fixed position. Its lifetime is at least 20 ticks whatever the
	 * payload asks for.
	 */
	private static final class ClientOminousWord {
		final Vec3 pos;
		final String word;
		final int lifetime;
		int age;

		ClientOminousWord(OminousWordPayload payload) {
			this.pos = new Vec3(payload.x(), payload.y(), payload.z());
			this.word = payload.word();
			this.lifetime = Math.max(20, payload.lifetimeTicks());
		}
	}

	/**
	 * Shockwave of block copies around a centre. Lifetime is at least 1 tick and strength at least
	 * 0.1. With an outer radius above zero it draws the square ring whose Chebyshev distance lies
	 * between innerRadius and outerRadius; otherwise the patch size comes from strength.
	 */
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

		boolean isExplicitRing() {
			return this.outerRadius > 0;
		}
	}

	/**
	 * Sway animation for one plant block while its normal render is suppressed; lifetime at least
	 * 1 tick and strength at least 0.1.
	 */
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

	/**
	 * Copy of a block moving from source to target with smoothstep easing over durationTicks. It
	 * is kept two ticks past its duration before removal.
	 */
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

	/**
	 * Lily pad that sinks one block over downTicks, holds for holdTicks and rises over upTicks.
	 * Down and up are at least 1 so the easing never divides by zero.
	 */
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

	/**
	 * Shovel planted at a position and drawn with pebbles and, for the ominous shovel, a skull.
	 * The stored copy has count 1. shakeTicks plays an 8-tick wobble, dropTicks counts 30 ticks
	 * down after release, and ritualSkullTicks grows while the shovel is awakened and not
	 * released.
	 */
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
			this.shovel = shovel.copy();
			this.shovel.setCount(1);
			this.groundState = groundState;
		}
	}

	/**
	 * Slime splat on one face of a block. The step is reduced to a sign on each axis, and the goo
	 * only renders when exactly one axis is non-zero. Lifetime is at least 20 ticks.
	 */
	private static final class ClientBounceGoo {
		final BlockPos pos;
		final int stepX;
		final int stepZ;
		final int lifetime;
		int age;

		ClientBounceGoo(BlockPos pos, int stepX, int stepZ, int lifetime) {
			this.pos = pos.immutable();
			this.stepX = Integer.signum(stepX);
			this.stepZ = Integer.signum(stepZ);
			this.lifetime = Math.max(20, lifetime);
		}
	}

	/**
	 * Any dip already running at the same position is dropped first, so a repeated payload
	 * restarts the animation instead of stacking two copies.
	 */
	private static void startLilyPadDip(LilyPadDipPayload payload) {
		BlockPos pos = new BlockPos(payload.x(), payload.y(), payload.z());
		ACTIVE_LILY_PAD_DIPS.removeIf(active -> active.pos.equals(pos));
		ACTIVE_LILY_PAD_DIPS.add(new ClientLilyPadDip(pos, payload.downTicks(), payload.holdTicks(), payload.upTicks()));
	}

	// Actions: 0 = place, 1 = shake, 2 = release, 3 = update the shovel stack.
	private static void handleStuckShovelPayload(StuckShovelPayload payload) {
		// Action 0 always removes any shovel at the position first and then adds a new one only if
		// the payload stack is not empty, so an empty stack clears the spot. The other actions
		// only change an existing entry and are ignored when there is none.
		BlockPos pos = new BlockPos(payload.x(), payload.y(), payload.z());
		ClientStuckShovel existing = null;
		for (ClientStuckShovel candidate : ACTIVE_STUCK_SHOVELS) {
			if (candidate.pos.equals(pos)) {
				existing = candidate;
				break;
			}
		}

		if (payload.action() == 0) {
			ACTIVE_STUCK_SHOVELS.removeIf(active -> active.pos.equals(pos));
			if (!payload.shovel().isEmpty()) {
				Minecraft mc = Minecraft.getInstance();
				// Ground state for the pebbles: the block at the position, or the one below it if
				// that is air, or stone if both are air or no level is loaded.
				BlockState groundState = mc.level != null ? mc.level.getBlockState(pos) : Blocks.STONE.defaultBlockState();
				if (groundState.isAir() && mc.level != null) {
					groundState = mc.level.getBlockState(pos.below());
				}
				if (groundState.isAir()) {
					groundState = Blocks.STONE.defaultBlockState();
				}
				ACTIVE_STUCK_SHOVELS.add(new ClientStuckShovel(pos, payload.shovel(), groundState));
			}
		} else if (existing != null && payload.action() == 3) {
			if (!payload.shovel().isEmpty()) {
				// When this update is the one that awakens the shovel, the skull timer restarts
				// from zero.
				boolean wasAwakened = BelvotorOminousData.isAwakened(existing.shovel);
				existing.shovel = payload.shovel().copyWithCount(1);
				if (!wasAwakened && BelvotorOminousData.isAwakened(existing.shovel)) {
					existing.ritualSkullTicks = 0;
				}
			}
		} else if (existing != null && payload.action() == 1) {
			existing.shakeTicks = 8;
		} else if (existing != null && payload.action() == 2) {
			existing.released = true;
			existing.dropTicks = 30;
		}
	}

    /**
     * Unknown or air state ids are ignored. An old slide is dropped if it shares the source, or if
     * it is a vertical slide of the same state in the same column whose span, widened by one block
     * at each end, contains the new source. A block that keeps moving down the column therefore
     * replaces its earlier slide rather than drawing a second copy. The duration is at least 2
     * ticks.
     */
    private static void startLooseBlockSlide(LooseBlockSlidePayload payload) {
        BlockState state = Block.stateById(payload.blockStateId());
        if (state == null || state.isAir()) {
            return;
        }
        BlockPos source = new BlockPos(payload.sourceX(), payload.sourceY(), payload.sourceZ());
        BlockPos target = new BlockPos(payload.targetX(), payload.targetY(), payload.targetZ());
        ACTIVE_LOOSE_BLOCK_SLIDES.removeIf(active -> active.source.equals(source)
                || (active.state.equals(state)
                && active.source.getX() == active.target.getX()
                && active.source.getZ() == active.target.getZ()
                && active.source.getX() == source.getX()
                && active.source.getZ() == source.getZ()
                && source.getY() >= Math.min(active.source.getY(), active.target.getY()) - 1
                && source.getY() <= Math.max(active.source.getY(), active.target.getY()) + 1));
        ACTIVE_LOOSE_BLOCK_SLIDES.add(new ClientLooseBlockSlide(source, target, state, Math.max(2, payload.durationTicks())));
    }

    /**
     * Null-safe test of whether a block is hidden while its animated copy is drawn.
     */
    public static boolean shouldSuppressVegetationBlock(BlockPos pos) {
        return pos != null && SUPPRESSED_VEGETATION_BLOCKS.contains(pos.asLong());
    }

    public static boolean isRenderingAnimatedVegetationCopy() {
        return RENDERING_VEGETATION_COPY.get();
    }

    /**
     * Adds or removes the position and marks only that single block for re-render, and only when
     * the set actually changed, so repeated calls for the same state cause no extra rebuilds.
     */
    private static void setVegetationSuppressed(BlockPos pos, boolean suppressed) {
        if (pos == null) {
            return;
        }
        boolean changed = suppressed
                ? SUPPRESSED_VEGETATION_BLOCKS.add(pos.asLong())
                : SUPPRESSED_VEGETATION_BLOCKS.remove(pos.asLong());
        if (!changed) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.levelRenderer != null) {
            mc.levelRenderer.setBlocksDirty(pos.getX(), pos.getY(), pos.getZ(),
                    pos.getX(), pos.getY(), pos.getZ());
        }
    }

    /**
     * Every hidden block is marked for re-render before the set is cleared, so each one is drawn
     * normally again.
     */
    private static void clearSuppressedVegetation() {
        if (SUPPRESSED_VEGETATION_BLOCKS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.levelRenderer != null) {
            for (long packed : SUPPRESSED_VEGETATION_BLOCKS) {
                BlockPos pos = BlockPos.of(packed);
                mc.levelRenderer.setBlocksDirty(pos.getX(), pos.getY(), pos.getZ(),
                        pos.getX(), pos.getY(), pos.getZ());
            }
        }
        SUPPRESSED_VEGETATION_BLOCKS.clear();
    }

    /**
     * One rumble per position: a new payload replaces the old one. Lifetime is at least 6 ticks,
     * and the block is hidden until the rumble is removed in the post tick.
     */
    private static void startVegetationRumble(BlockPos pos, int lifetime, float strength) {
        if (pos == null) {
            return;
        }
        ACTIVE_VEGETATION_RUMBLES.removeIf(active -> active.pos.equals(pos));
        ACTIVE_VEGETATION_RUMBLES.add(new ClientVegetationRumble(pos, Math.max(6, lifetime), strength));
        setVegetationSuppressed(pos, true);
    }

    private static void startGroundRumble(BlockPos center, int lifetime, float strength) {
        startGroundRumble(center, lifetime, strength, 0, 0);
    }

    /**
     * Replaces any rumble whose centre is within one block on each axis and whose clamped ring
     * radii match, so near-duplicate payloads do not stack. Lifetime is at least 12 ticks.
     */
    private static void startGroundRumble(BlockPos center, int lifetime, float strength,
                                          int innerRadius, int outerRadius) {
        if (center == null) {
            return;
        }
        ACTIVE_GROUND_RUMBLES.removeIf(active ->
                Math.abs(active.center.getX() - center.getX()) <= 1
                        && Math.abs(active.center.getY() - center.getY()) <= 1
                        && Math.abs(active.center.getZ() - center.getZ()) <= 1
                        && active.innerRadius == Math.max(0, innerRadius)
                        && active.outerRadius == Math.max(0, outerRadius));
        ACTIVE_GROUND_RUMBLES.add(new ClientGroundRumble(center, Math.max(12, lifetime), strength,
                innerRadius, outerRadius));
    }

    /**
     * Replaces goo at the same position facing the same way; goo on a different face of that block
     * stays.
     */
    private static void startBounceGoo(BounceGooPayload payload) {
        BlockPos pos = new BlockPos(payload.x(), payload.y(), payload.z());
        ACTIVE_BOUNCE_GOO.removeIf(active -> active.pos.equals(pos)
                && active.stepX == Integer.signum(payload.stepX())
                && active.stepZ == Integer.signum(payload.stepZ()));
        ACTIVE_BOUNCE_GOO.add(new ClientBounceGoo(pos, payload.stepX(), payload.stepZ(), payload.lifetimeTicks()));
    }

    /**
     * Ticks since the brace began; the ready sound plays once when it reaches the rule's ready
     * tick.
     */
    private static int braceSettleTicks = 0;
    private static boolean braceReadySoundPlayed = false;

    private static int impactRecoilDuration = 0;

    /**
     * Filters vanilla use and attack key actions. A use press is swallowed while suppressed or
     * while elytra-flying with a shovel. A grounded, crouching idle player with an awakened
     * shovel, full charge and no gust cooldown fires the ult instead. Otherwise the press may
     * start a brace, and any braced phase swallows the vanilla use. An attack press is swallowed
     * while braced, or becomes a wind gust request near the ground.
     */
    @SubscribeEvent
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Nothing is filtered with no player or while a screen is open.
        if (player == null || mc.screen != null) {
            return;
        }

        if (event.isUseItem()) {
            if (suppressUseUntilRelease) {
                event.setCanceled(true);
                event.setSwingHand(false);
                return;
            }
            // Elytra flight with a shovel swallows the use press and keeps swallowing until the
            // key is released.
            if (player.isFallFlying() && player.getMainHandItem().is(ItemTags.SHOVELS)) {
                suppressUseUntilRelease = true;
                event.setCanceled(true);
                event.setSwingHand(false);
                return;
            }
            boolean requestsPersistanceUlt = phase == ClientPhase.IDLE
                    && player.onGround()
                    && player.isShiftKeyDown()
                    && BelvotorOminousData.isAwakened(player.getMainHandItem())
                    && clientPersistanceUltCharge >= BelvotorOminousData.PERSISTANCE_ULT_MAX_CHARGE
                    && windGustCooldownTicks <= 0;
            // The ult is predicted locally: the charge display goes to zero, a 16-tick fade of the
            // old charge starts and gain effects are cleared before the server replies. The gust
            // cooldown is shared, and the swing is kept as visible feedback.
            if (requestsPersistanceUlt) {
                PacketDistributor.sendToServer(new WindGustPayload(true));
                windGustCooldownTicks = WIND_GUST_COOLDOWN_TICKS;
                persistanceUltConsumeFadeCharge = clientPersistanceUltCharge;
                persistanceUltConsumeFadeTicks = PERSISTANCE_ULT_CONSUME_FADE_TICKS;
                clientPersistanceUltCharge = 0;
                persistanceUltLastPerfectGameTime = Long.MIN_VALUE;
                persistanceUltGainAnimTicks = 0;
                persistanceUltReadyTextTicks = 0;
                persistanceUltFullFlashTicks = 0;
                persistanceUltPredictedConsumedTicks = 20;
                suppressUseUntilRelease = true;
                event.setCanceled(true);
                event.setSwingHand(true);
                return;
            }
            if (phase == ClientPhase.IDLE && canStart(player)) {
                beginPrime(player);
            }
            // Once braced, the vanilla use action is cancelled and held off until the key is
            // released, so the shovel's own use does not run alongside the brace.
            if (phase != ClientPhase.IDLE) {
                suppressUseUntilRelease = true;
                event.setCanceled(true);
                event.setSwingHand(false);
            }
        }

        if (event.isAttack()) {
            if (phase != ClientPhase.IDLE) {
                event.setCanceled(true);
                event.setSwingHand(false);
                return;
            }
            // With a wind-gust shovel, ground within reach and no cooldown, the attack becomes a
            // gust request and a local 40-tick cooldown starts.
            if (hasWindGhustShovel(player) && canUseWindGustNearGround(player) && windGustCooldownTicks <= 0) {
                PacketDistributor.sendToServer(new WindGustPayload(false));
                windGustCooldownTicks = WIND_GUST_COOLDOWN_TICKS;
                event.setCanceled(true);
                event.setSwingHand(true);
            }
        }
    }

    /**
     * Runs before this tick's movement. For a primed, falling player it looks for a solid or lava
     * surface that this tick's movement would reach. If one is found, the player is placed just
     * above it and the landing prediction runs there, so the launch velocity is set before the
     * tick's movement carries the player into the surface.
     */
    @SubscribeEvent
    public static void onClientTickPre(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.level == null) {
            return;
        }
        if (phase != ClientPhase.PRIMED || waterPlunging) {
            return;
        }
        // Only while falling faster than 0.01 blocks per tick.
        if (player.getDeltaMovement().y >= -0.01) {
            return;
        }
        // Use whichever surface, solid or lava, is reached first.
        ClientPreImpactHit solidHit = findClientPreImpactSurface(player);
        // Lava counts only with a working lava-proof shovel and route bounces left. When both
        // surfaces are found, the nearer one wins and a tie goes to lava.
        ClientPreImpactHit lavaHit = hasFunctionalLavaProof(player.getMainHandItem())
                && clientLavaBouncesUsed < BelvotorRules.LAVA_PROOF_BOUNCES_PER_ROUTE
                ? findClientPreImpactLavaSurface(player) : null;
        boolean lavaImpact = lavaHit != null
                && (solidHit == null || lavaHit.distance() <= solidHit.distance());
        ClientPreImpactHit hit = lavaImpact ? lavaHit : solidHit;
        if (hit == null) {
            return;
        }
        // The gap still to cover above the clearance is added to the fall already tracked.
        // Example: tracked fall 30 and a gap of 0.9 give 30 plus 0.9 minus the clearance, or 30 if
        // the gap is within the clearance.
        double effectiveFall = effectiveClientFallDistance(player)
                + Math.max(0.0, hit.distance() - BelvotorRules.PRE_IMPACT_CLEARANCE);
        // The unawakened ominous shovel refuses a bounce above its fall cap: a fail click plays
        // and the brace is cancelled with the server and held off until release.
        if (!player.isShiftKeyDown()
                && isCursedRitualShovel(player.getMainHandItem())
                && effectiveFall > BelvotorRules.OMINOUS_MAX_BOUNCE_FALL) {
            mc.level.playLocalSound(
                    player.getX(),
                    player.getY(),
                    player.getZ(),
                    SoundEvents.DISPENSER_FAIL,
                    SoundSource.PLAYERS,
                    0.72F,
                    0.72F,
                    false
            );
            suppressUseUntilRelease = true;
            resetLocal(true);
            return;
        }
        // Whether the fall is enough also depends on an unused rocket and on the padding window,
        // as judged by BelvotorRules; a fall too short for any bounce leaves the player to land
        // normally.
        boolean rocketStompAvailable = !player.isShiftKeyDown()
                && !clientRocketUsed
                && hasFunctionalRocket(player.getMainHandItem());
        if (!BelvotorRules.isEnoughForAnyBounce(effectiveFall, rocketStompAvailable, clientHasPaddingBounceWindow(player))) {
            return;
        }
        BlockState support = lavaImpact
                ? Blocks.LAVA.defaultBlockState()
                : player.level().getBlockState(hit.pos());
        // Surfaces tagged as no-bounce are left to the normal ground path of the post tick.
        if (!lavaImpact && support.is(BelvotorTags.NO_BOUNCE_SURFACES)) {
            return;
        }
        // The player is placed at the clearance height above the hit surface before predicting, so
        // the launch always starts from the same height above it.
        player.setPos(player.getX(), hit.surfaceY() + BelvotorRules.PRE_IMPACT_CLEARANCE, player.getZ());
        LandingPrediction result = predictLandingAt(player, hit.pos(), effectiveFall, lavaImpact);
        if (result == LandingPrediction.BOUNCE) {
            resetLocal(false);
        }
    }

    /**
     * Casts nine rays straight down from a 3 by 3 grid 0.27 blocks apart, ignoring fluids. Each
     * ray is the fall speed plus clearance and extra margin long, but at least 0.2 blocks. A hit
     * counts only if this tick's downward velocity brings the feet to within the clearance of it.
     * The closest such hit is returned, or null if there is none.
     */
    private static ClientPreImpactHit findClientPreImpactSurface(LocalPlayer player) {
        // Sample a 3x3 grid under the feet so slight horizontal drift still finds the surface.
        Vec3 velocity = player.getDeltaMovement();
        double feetY = player.getBoundingBox().minY;
        // Example: falling at 1.5 blocks per tick, the ray reaches 1.5 plus clearance plus the
        // extra margin below the feet.
        double scan = Math.max(0.2D, -velocity.y + BelvotorRules.PRE_IMPACT_CLEARANCE + BelvotorRules.PRE_IMPACT_SCAN_EXTRA);
        double[] offsets = {-0.27D, 0.0D, 0.27D};
        ClientPreImpactHit best = null;
        for (double ox : offsets) {
            for (double oz : offsets) {
                Vec3 start = new Vec3(player.getX() + ox, feetY + 0.001D, player.getZ() + oz);
                Vec3 end = start.add(0.0D, -scan, 0.0D);
                BlockHitResult hit = player.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                if (hit.getType() != HitResult.Type.BLOCK) {
                    continue;
                }
                double distance = Math.max(0.0D, start.y - hit.getLocation().y);
                // Only fire once this drop lands within the next tick.
                if (distance + velocity.y > BelvotorRules.PRE_IMPACT_CLEARANCE) {
                    continue;
                }
                // Keeps the nearest qualifying hit among the nine rays.
                if (best == null || distance < best.distance()) {
                    best = new ClientPreImpactHit(hit.getBlockPos(), hit.getLocation().y, distance);
                }
            }
        }
        return best;
    }

    /** Fluid-aware variant that reports only a lava surface. */
    private static ClientPreImpactHit findClientPreImpactLavaSurface(LocalPlayer player) {
        // Same nine-ray scan as the solid version.
        Vec3 velocity = player.getDeltaMovement();
        double feetY = player.getBoundingBox().minY;
        double scan = Math.max(0.2D, -velocity.y + BelvotorRules.PRE_IMPACT_CLEARANCE + BelvotorRules.PRE_IMPACT_SCAN_EXTRA);
        double[] offsets = {-0.27D, 0.0D, 0.27D};
        ClientPreImpactHit best = null;
        for (double ox : offsets) {
            for (double oz : offsets) {
                Vec3 start = new Vec3(player.getX() + ox, feetY + 0.001D, player.getZ() + oz);
                Vec3 end = start.add(0.0D, -scan, 0.0D);
                BlockHitResult hit = player.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, player));
                // The ray stops at any fluid, so a hit is kept only when the block holds lava;
                // water or a solid block found first makes that ray count for nothing.
                if (hit.getType() != HitResult.Type.BLOCK
                        || !player.level().getFluidState(hit.getBlockPos()).is(FluidTags.LAVA)) {
                    continue;
                }
                double distance = Math.max(0.0D, start.y - hit.getLocation().y);
                if (distance + velocity.y > BelvotorRules.PRE_IMPACT_CLEARANCE) {
                    continue;
                }
                if (best == null || distance < best.distance()) {
                    best = new ClientPreImpactHit(hit.getBlockPos(), hit.getLocation().y, distance);
                }
            }
        }
        return best;
    }

    /**
     * Surface block, the Y of the hit point on it, and the distance from the ray start down to it.
     */
    private record ClientPreImpactHit(BlockPos pos, double surfaceY, double distance) {}

    /**
     * Main client tick. It counts down HUD and effect timers, drains all pending server feedback
     * in a fixed order, ages the world animations and then runs the brace state machine. That last
     * part only runs with a player and level and always returns; with either missing, control
     * falls through to the full reset at the end.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // The startup title is armed on the first tick that has a world and never again this
        // launch.
        if (!startupTitleConsumedThisLaunch && player != null && mc.level != null) {
            startupTitleConsumedThisLaunch = true;
            startupTitleTicksRemaining = STARTUP_TITLE_TOTAL_TICKS;
        } else if (startupTitleTicksRemaining > 0) {
            startupTitleTicksRemaining--;
        }

        if (shakeTicks > 0) {
            shakeTicks--;
        }

        if (fovKickTicks > 0) {
            fovKickTicks--;
        }

        if (chainBreakTicks > 0) {
            chainBreakTicks--;
        }

        if (perfectConfirmTicks > 0) {
            perfectConfirmTicks--;
        }

        if (persistanceUltGainAnimTicks > 0) {
            persistanceUltGainAnimTicks--;
        }

        if (persistanceUltPerfectGlowTicks > 0) {
            persistanceUltPerfectGlowTicks--;
        }

        if (persistanceUltPredictedConsumedTicks > 0) {
            persistanceUltPredictedConsumedTicks--;
        }
        if (persistanceUltConsumeFadeTicks > 0) {
            persistanceUltConsumeFadeTicks--;
            if (persistanceUltConsumeFadeTicks == 0) {
                persistanceUltConsumeFadeCharge = 0;
            }
        }
        if (persistanceUltReadyTextTicks > 0) {
            persistanceUltReadyTextTicks--;
        }
        if (persistanceUltFullFlashTicks > 0) {
            persistanceUltFullFlashTicks--;
        }

        if (coinPouchGainAnimTicks > 0) {
            coinPouchGainAnimTicks--;
        }

        if (ominousLoreVisibleTicks > 0) {
            ominousLoreVisibleTicks--;
            ominousLoreVisibleAge++;
        }

        // Coin drops, held lore and ritual focus advance every tick, including ticks with no
        // player.
        tickCoinHudDrops(mc);
        tickOminousHeldLore(mc, player);
        tickRitualFocusClient(mc);
        if (windGustCooldownTicks > 0) {
            windGustCooldownTicks--;
        }

        if (rocketHudFlyTicks > 0) {
            rocketHudFlyTicks--;
        }
        if (persistanceRocketTingleTicks > 0) {
            persistanceRocketTingleTicks--;
        }
        if (rocketModelRebuildTicks > 0) {
            rocketModelRebuildTicks--;
        }

        if (slimeHudShakeTicks > 0) {
            slimeHudShakeTicks--;
        }

        // The slime splat fade starts only at the moment the delay runs out; without a delay, a
        // running fade counts down directly.
        if (slimeHudDelayTicks > 0) {
            slimeHudDelayTicks--;
            if (slimeHudDelayTicks == 0) {
                slimeHudFadeTicks = 14;
            }
        } else if (slimeHudFadeTicks > 0) {
            slimeHudFadeTicks--;
        }
        if (lavaHudFlameTicks > 0) {
            lavaHudFlameTicks--;
        }
        if (lavaHudAshTransitionTicks > 0) {
            lavaHudAshTransitionTicks--;
        }

        // The chain-break sound plays a fixed delay after the break animation starts, and only if
        // a player exists at that moment.
        if (chainBreakSoundDelayTicks > 0) {
            chainBreakSoundDelayTicks--;
            if (chainBreakSoundDelayTicks == 0 && player != null) {
                player.playSound(SoundEvents.CHAIN_BREAK, 1.08F, 0.48F);
            }
        }

        // When the chain cooldown ends, any armed auto-chain is dropped.
        if (clientCooldownTicks > 0) {
            clientCooldownTicks--;
            if (clientCooldownTicks == 0) {
                // A use key still held when the cooldown ends must be released before it counts again.
                autoChainRequested = false;
                if (player != null && mc.options.keyUse.isDown()) {
                    suppressUseUntilRelease = true;
                }
            }
        }

        // Exponential ease: each tick closes 34% of the gap and snaps once within 0.002. From 0
        // toward 1 the blend goes 0.34, 0.56, 0.71 and so on.
        float chainFovTarget = chainFovActive ? 1.0F : 0.0F;
        chainFovBlend += (chainFovTarget - chainFovBlend) * 0.34F;
        if (Math.abs(chainFovBlend - chainFovTarget) < 0.002F) {
            chainFovBlend = chainFovTarget;
        }

        if (normalFallSoundSuppressionTicks > 0) {
            normalFallSoundSuppressionTicks--;
        }

        // Each kind of feedback is taken until none is left. Impact feedback comes first, so chain
        // and lava state are current before the bounce, HUD and animation payloads are handled.
        ImpactFeedbackPayload feedback;
        while ((feedback = ClientFeedbackState.take()) != null) {
            applyImpactFeedback(feedback);
        }

        BounceFeedbackPayload bounceFeedback;
        // Wall bounce: the server's reflected velocity replaces the local one and a new air
        // session starts from it, so a later brace banks the reflected speed. The first wall
        // bounce of an awakened shovel shakes the slime icon; other bounces wait four ticks and
        // then play the splat fade.
        while ((bounceFeedback = ClientFeedbackState.takeBounce()) != null) {
            if (player != null) {
                Vec3 reflected = new Vec3(bounceFeedback.velocityX(), bounceFeedback.velocityY(), bounceFeedback.velocityZ());
                player.setDeltaMovement(reflected);
                player.setOnGround(false);
                clientWallBounceCount++;
                slimeHudFadeTicks = 0;
                boolean persistanceBounce = BelvotorOminousData.isAwakened(player.getMainHandItem());
                if (persistanceBounce && clientWallBounceCount == 1) {
                    slimeHudDelayTicks = 0;
                    slimeHudShakeTicks = 18;
                } else {
                    slimeHudShakeTicks = 0;
                    slimeHudDelayTicks = 4;
                }
                restartClientAirborneSession(reflected.x, reflected.z);
            }
        }

        BounceGooPayload bounceGooPayload;
        while ((bounceGooPayload = ClientFeedbackState.takeBounceGoo()) != null) {
            startBounceGoo(bounceGooPayload);
        }

        // Stuck shovel actions are handled in arrival order, so a place followed by a shake in the
        // same tick reaches the new entry.
        StuckShovelPayload stuckShovelPayload;
        while ((stuckShovelPayload = ClientFeedbackState.takeStuckShovel()) != null) {
            handleStuckShovelPayload(stuckShovelPayload);
        }
        RitualMusicPayload ritualMusicPayload;
        while ((ritualMusicPayload = ClientFeedbackState.takeRitualMusic()) != null) {
            BelvotorRitualMusic.handle(ritualMusicPayload);
        }

        // A server ult update ends any local prediction that the charge was consumed.
        PersistanceUltPayload ultPayload;
        while ((ultPayload = ClientFeedbackState.takePersistanceUlt()) != null) {
            applyPersistanceUltChargeFromServer(mc, ultPayload.charge(), true);
            clientPersistanceUltUsedOnce = ultPayload.usedOnce();
            persistanceUltPredictedConsumedTicks = 0;
        }

        CoinPouchPayload coinPayload;
        while ((coinPayload = ClientFeedbackState.takeCoinPouch()) != null) {
            // The pouch reacts only when coins arrive or the total changes, and restarts its
            // fade-in if it had fully faded. Accepted coins never exceed incoming, and the gain
            // label is capped at 18.
            int previousCoins = clientCoinCount;
            clientCoinCount = Mth.clamp(coinPayload.totalCoins(), 0, BelvotorPlayerData.COIN_POUCH_CAPACITY);
            int incoming = Math.max(0, coinPayload.incomingCoins());
            int accepted = Mth.clamp(coinPayload.acceptedIncomingCoins(), 0, incoming);
            if (mc.level != null && (incoming > 0 || clientCoinCount != previousCoins)) {
                long now = mc.level.getGameTime();
                if (coinPouchFirstVisibleGameTime == Long.MIN_VALUE || currentCoinPouchAlpha(now) <= 0.001F) {
                    coinPouchFirstVisibleGameTime = now;
                }
                coinPouchLastChangeGameTime = now;
                if (incoming > 0) {
                    coinPouchGainAmount = Mth.clamp(incoming, 1, 18);
                    coinPouchGainAnimTicks = COIN_POUCH_GAIN_ANIM_TICKS;
                    queueCoinHudDrops(mc, incoming, accepted);
                }
            }
        }
        // A strike payload cancels the focus at once and shakes the camera for 22 ticks.
        RitualFocusPayload ritualFocusPayload;
        while ((ritualFocusPayload = ClientFeedbackState.takeRitualFocus()) != null) {
            ritualFocusTarget = Mth.clamp(ritualFocusPayload.progress(), 0.0F, 1.0F);
            if (mc.level != null) {
                ritualFocusLastUpdateGameTime = mc.level.getGameTime();
            }
            if (ritualFocusPayload.strike()) {
                ritualFocusTarget = 0.0F;
                startShake(22, 0.90F);
            }
        }
        OminousWordPayload ominousWordPayload;
        while ((ominousWordPayload = ClientFeedbackState.takeOminousWord()) != null) {
            ACTIVE_OMINOUS_WORDS.add(new ClientOminousWord(ominousWordPayload));
        }
        // Only one ground shake is taken per tick.
        GroundShakePayload quake = ClientFeedbackState.takeGroundShake();
        if (quake != null) {
            startShake(quake.ticks(), quake.strength());
        }

        GroundRumblePayload rumble;
        while ((rumble = ClientFeedbackState.takeGroundRumble()) != null) {
            startGroundRumble(
                    new BlockPos(rumble.x(), rumble.y(), rumble.z()),
                    rumble.ticks(),
                    rumble.strength(),
                    rumble.innerRadius(),
                    rumble.outerRadius());
        }

        VegetationRumblePayload vegetationRumble;
        while ((vegetationRumble = ClientFeedbackState.takeVegetationRumble()) != null) {
            startVegetationRumble(
                    new BlockPos(vegetationRumble.x(), vegetationRumble.y(), vegetationRumble.z()),
                    vegetationRumble.ticks(),
                    vegetationRumble.strength());
        }

        LooseBlockSlidePayload looseSlide;
        while ((looseSlide = ClientFeedbackState.takeLooseBlockSlide()) != null) {
            startLooseBlockSlide(looseSlide);
        }

        LilyPadDipPayload lilyDip;
        while ((lilyDip = ClientFeedbackState.takeLilyPadDip()) != null) {
            startLilyPadDip(lilyDip);
        }

        // Animation aging and the brace state machine need a player and level; every path through
        // this branch returns.
        if (player != null && mc.level != null) {
            tickCursedShovelWorldGlyphs(mc, player);
            if (!ACTIVE_OMINOUS_WORDS.isEmpty()) {
                Iterator<ClientOminousWord> wordIterator = ACTIVE_OMINOUS_WORDS.iterator();
                while (wordIterator.hasNext()) {
                    ClientOminousWord active = wordIterator.next();
                    active.age++;
                    if (active.age > active.lifetime) {
                        wordIterator.remove();
                    }
                }
            }

            if (!ACTIVE_GROUND_RUMBLES.isEmpty()) {
                Iterator<ClientGroundRumble> rumbleIterator = ACTIVE_GROUND_RUMBLES.iterator();
                while (rumbleIterator.hasNext()) {
                    ClientGroundRumble active = rumbleIterator.next();
                    active.age++;
                    if (active.age > active.lifetime) {
                        rumbleIterator.remove();
                    }
                }
            }

            if (!ACTIVE_VEGETATION_RUMBLES.isEmpty()) {
                Iterator<ClientVegetationRumble> vegetationIterator = ACTIVE_VEGETATION_RUMBLES.iterator();
                while (vegetationIterator.hasNext()) {
                    ClientVegetationRumble active = vegetationIterator.next();
                    active.age++;
                    if (active.age > active.lifetime) {
                        vegetationIterator.remove();
                        // Removing a plant rumble makes the plant render normally again.
                        setVegetationSuppressed(active.pos, false);
                    }
                }
            }

            if (!ACTIVE_LOOSE_BLOCK_SLIDES.isEmpty()) {
                Iterator<ClientLooseBlockSlide> slideIterator = ACTIVE_LOOSE_BLOCK_SLIDES.iterator();
                while (slideIterator.hasNext()) {
                    ClientLooseBlockSlide active = slideIterator.next();
                    active.age++;
                    // Slides stay two ticks past their duration before removal.
                    if (active.age > active.durationTicks + 2) {
                        slideIterator.remove();
                    }
                }
            }

            if (!ACTIVE_LILY_PAD_DIPS.isEmpty()) {
                Iterator<ClientLilyPadDip> lilyIterator = ACTIVE_LILY_PAD_DIPS.iterator();
                while (lilyIterator.hasNext()) {
                    ClientLilyPadDip active = lilyIterator.next();
                    active.age++;
                    if (active.age >= active.totalTicks) {
                        lilyIterator.remove();
                    }
                }
            }

            if (!ACTIVE_STUCK_SHOVELS.isEmpty()) {
                Iterator<ClientStuckShovel> stuckIterator = ACTIVE_STUCK_SHOVELS.iterator();
                while (stuckIterator.hasNext()) {
                    ClientStuckShovel active = stuckIterator.next();
                    if (active.shakeTicks > 0) {
                        active.shakeTicks--;
                    }
                    if (!active.released && BelvotorOminousData.isAwakened(active.shovel)) {
                        active.ritualSkullTicks++;
                    }
                    // A released shovel is removed when its 30-tick drop ends; an unreleased one
                    // stays until a place action for the same position replaces it.
                    if (active.dropTicks > 0) {
                        active.dropTicks--;
                        if (active.dropTicks <= 0) {
                            stuckIterator.remove();
                        }
                    }
                }
            }

            if (!ACTIVE_BOUNCE_GOO.isEmpty()) {
                Iterator<ClientBounceGoo> gooIterator = ACTIVE_BOUNCE_GOO.iterator();
                while (gooIterator.hasNext()) {
                    ClientBounceGoo active = gooIterator.next();
                    active.age++;
                    if (active.age >= active.lifetime) {
                        gooIterator.remove();
                    }
                }
            }

            // These run every tick whether braced or not: air session tracking, Concordance
            // steering, leaf contacts, speed particles and high-fall wind.
            trackClientAirborneSession(player);
            tickConcordanceAirSteering(player);
            handleLeafContacts(player);
            tickSpeedParticles(player);
            tickHighFallWind(player);

            // Releasing use clears suppression and auto-chain. A braced player has the brace
            // cancelled with the server and the rest of the tick is skipped; an idle player with
            // chain jumps sends a CANCEL action.
            boolean useDown = mc.options.keyUse.isDown();
            boolean freshUsePress = useDown && !useWasDown;
            tickBraceVisual(player, useDown);
            if (!useDown) {
                boolean hadChain = clientChainJumpCount > 0;
                suppressUseUntilRelease = false;
                autoChainRequested = false;
                chainFovActive = false;
                if (phase != ClientPhase.IDLE) {
                    resetLocal(true);
                    useWasDown = false;
                    return;
                }
                if (hadChain) {
                    PacketDistributor.sendToServer(new BraceActionPayload(BraceActionPayload.Action.CANCEL),
                            new CustomPacketPayload[0]);
                }
            }

            // A use press first seen this tick can also start the brace here when the interaction
            // event did not start it.
            if (freshUsePress && phase == ClientPhase.IDLE && canStart(player)) {
                beginPrime(player);
            }

            useWasDown = useDown;

            // While idle only chain grounding and the auto-chain run: with the key held, no
            // cooldown, jumps left and canStart true, the next brace begins without a new press.
            if (phase == ClientPhase.IDLE) {
                updateClientChainGrounding(player);

                if (autoChainRequested && useDown
                        && clientCooldownTicks <= 0
                        && clientChainJumpCount < clientMaxChainJumps(player)
                        && canStart(player)) {
                    autoChainRequested = false;
                    beginPrime(player);
                }

                return;
            }

            // Vanilla item use is stopped on every braced tick.
            if (player.isUsingItem()) {
                player.stopUsingItem();
            }

            // The brace ends once the braced shovel is no longer held or the player can't brace
            // here.
            if (player.getInventory().selected != hotbarSlot || !player.getMainHandItem().is(ItemTags.SHOVELS)
                    || player.isPassenger()
                    || player.isFallFlying()
                    || player.level().getBlockState(player.blockPosition()).is(Blocks.COBWEB)) {
                // The brace ends once the braced shovel is no longer held or the player can't brace here.
                chainFovActive = false;
                resetLocal(true);
                return;
            }


            // Once the server has confirmed a bounce and the player is rising, the brace ends
            // locally without a cancel.
            if (phase == ClientPhase.PRIMED && serverBounceConfirmed && !player.onGround() && player.getDeltaMovement().y > 0.0D) {
                resetLocal(false);
                return;
            }

            // A running water plunge takes over the tick until it bounces, ends or the player
            // leaves the water.
            if (waterPlunging) {
                tickClientWaterPlunge(player);
                applyBracedPitchLock(player);
                return;
            }
            // Entering water while braced either starts a plunge or cancels the brace and the
            // chain when the fall or downward speed is too small.
            if (player.isInWater()) {
                if (!beginClientWaterPlunge(player)) {
                    chainFovActive = false;
                    resetLocal(true);
                    clientChainActive = false;
                    return;
                }
                tickClientWaterPlunge(player);
                applyBracedPitchLock(player);
                return;
            }

            // While airborne the fall and velocity are sampled, and the next ground contact is
            // checked again.
            if (!player.onGround()) {
                captureClientAirborne(player);
                predictedImpact = false;
            }

            // On the ground the landing is predicted once per touchdown, and a bounce ends the
            // brace. Without a bounce the brace stays for three grounded ticks and then ends
            // without a cancel.
            if (player.onGround()) {
                if (!predictedImpact) {
                    LandingPrediction result = predictLanding(player);
                    if (result == LandingPrediction.BOUNCE) {
                        resetLocal(false);
                        return;
                    }
                    predictedImpact = true;
                }
                groundedGraceTicks++;
                if (groundedGraceTicks >= 3) {
                    chainFovActive = false;
                    resetLocal(false);
                }
                return;
            }

            groundedGraceTicks = 0;
            applyBracedPitchLock(player);
            return;
        }

        // Without a player or level, all transient HUD and world state is cleared.
        resetLocal(false);
        // Leaf pass state, feedback queues, ritual music and every HUD timer and animation list
        // are cleared, so nothing carries over into the next world.
        BelvotorLeafPass.clearAllClientState();
        useWasDown = false;
        suppressUseUntilRelease = false;
        autoChainRequested = false;
        normalFallSoundSuppressionTicks = 0;
        clientChainActive = false;
        clientChainJumpCount = 0;
        clientChainGroundedTicks = 0;
        chainFovActive = false;
        chainFovBlend = 0.0F;
        clientCooldownTicks = 0;
        chainBreakTicks = 0;
        chainBreakSlot = 0;
        chainBreakSoundDelayTicks = 0;
        perfectConfirmTicks = 0;
        perfectPraise = "Nice!";
        perfectPraiseRollGameTime = Long.MIN_VALUE;
        predictedCrouchImpactFeedback = false;
        ACTIVE_GROUND_RUMBLES.clear();
        clearSuppressedVegetation();
        ACTIVE_VEGETATION_RUMBLES.clear();
        ACTIVE_LOOSE_BLOCK_SLIDES.clear();
        ACTIVE_LILY_PAD_DIPS.clear();
        ACTIVE_STUCK_SHOVELS.clear();
        ACTIVE_BOUNCE_GOO.clear();
        ACTIVE_OMINOUS_WORDS.clear();
        ClientFeedbackState.clearGroundRumbles();
        ClientFeedbackState.clearVegetationRumbles();
        ClientFeedbackState.clearLooseBlockSlides();
        ClientFeedbackState.clearLilyPadDips();
        ClientFeedbackState.clearBounces();
        ClientFeedbackState.clearBounceGoo();
        ClientFeedbackState.clearStuckShovels();
        ClientFeedbackState.clearRitualMusic();
        BelvotorRitualMusic.clear();
        rocketHudFlyTicks = 0;
        slimeHudDelayTicks = 0;
        slimeHudFadeTicks = 0;
        slimeHudShakeTicks = 0;
        rocketModelRebuildTicks = 0;
        clientRocketUsed = false;
        clientRocketVisualSpent = false;
        clientLavaBouncesUsed = 0;
        lavaHudFlameTicks = 0;
        lavaHudAshTransitionTicks = 0;
        clientWallBounceCount = 0;
        hudMeterLastActiveGameTime = Long.MIN_VALUE;
        hudMeterLastProgress = 0.0F;
        hudMeterLastDangerBlend = 0.0F;
        hudMeterLastPerfect = false;
        clientPersistanceUltCharge = 0;
        persistanceUltLastPerfectGameTime = Long.MIN_VALUE;
        persistanceUltGainAnimTicks = 0;
        persistanceUltPredictedConsumedTicks = 0;
        persistanceUltConsumeFadeTicks = 0;
        persistanceUltConsumeFadeCharge = 0;
        persistanceUltReadyTextTicks = 0;
        persistanceUltFullFlashTicks = 0;
        clientCoinCount = 0;
        coinPouchGainAnimTicks = 0;
        coinPouchGainAmount = 0;
        coinPouchLastChangeGameTime = Long.MIN_VALUE;
        coinPouchFirstVisibleGameTime = Long.MIN_VALUE;
        COIN_HUD_DROPS.clear();
        ominousLoreHoldTicks = 0;
        ominousLoreVisibleTicks = 0;
        ominousLoreVisibleAge = 0;
        ominousLoreCurrent = "";
        ritualFocusTarget = 0.0F;
        ritualFocusBlend = 0.0F;
        ritualFocusLastUpdateGameTime = Long.MIN_VALUE;
        ClientFeedbackState.clearCoinPouch();
        ClientFeedbackState.clearOminousWords();
        ClientFeedbackState.clearRitualFocus();
        windGustCooldownTicks = 0;
        bracePitchEaseStart = 70.0F;
        bracePitchEaseStartGameTime = Long.MIN_VALUE;
        resetClientAirborneSession();
        braceVisualProgress = 0F;
        braceSettleTicks = 0;
        impactRecoilTicks = 0;
        impactRecoilDuration = 0;
    }

    /**
     * Tracks the highest Y reached while braced and uses the descent from it as fall distance when
     * that is larger than vanilla's fallDistance. Example: peak 120, now at 90 and fallDistance 20
     * give a tracked fall of 30. It also stores the latest velocity and the fastest planar
     * velocity.
     */
    private static void captureClientAirborne(LocalPlayer player) {
        braceHighestY = Math.max(braceHighestY, player.getY());
        double geometricDescent = Math.max(0.0D, braceHighestY - player.getY());
        trackedFallDistance = Math.max(trackedFallDistance, (float)Math.max(player.fallDistance, geometricDescent));
        Vec3 movement = player.getDeltaMovement();
        lastAirborneX = movement.x;
        lastAirborneY = movement.y;
        lastAirborneZ = movement.z;
        hasAirborneVelocity = true;

        double planar = movement.x * movement.x + movement.z * movement.z;
        if (!hasPeakHorizontalVelocity || planar > peakHorizontalSpeedSqr) {
            peakHorizontalSpeedSqr = planar;
            peakHorizontalX = movement.x;
            peakHorizontalZ = movement.z;
            hasPeakHorizontalVelocity = true;
        }
    }

    /**
     * Largest of tracked fall, vanilla fall and descent from the brace peak, plus the carried
     * energy, never below zero. Example: tracked 30, vanilla 28, descent 31 and carried -4 give
     * 27.
     */
    private static double effectiveClientFallDistance(LocalPlayer player) {
        double geometricDescent = Math.max(0.0D, braceHighestY - player.getY());
        double raw = Math.max(trackedFallDistance, Math.max(player.fallDistance, geometricDescent));
        return Math.max(0.0D, raw + carriedFallDistance);
    }

    /**
     * Starts a plunge only if the stored fall reaches the rule's minimum and the last airborne
     * vertical speed is at or below the rule's downward speed limit. Otherwise it returns false
     * and the caller cancels the brace and the chain.
     */
    private static boolean beginClientWaterPlunge(LocalPlayer player) {
        double downwardSpeed = hasAirborneVelocity ? lastAirborneY : player.getDeltaMovement().y;
        double stored = effectiveClientFallDistance(player);
        if (stored < BelvotorRules.WATER_PLUNGE_MIN_FALL || downwardSpeed > BelvotorRules.WATER_PLUNGE_MIN_DOWNWARD_SPEED) {
            return false;
        }
        waterPlunging = true;
        waterPlungeTicks = 0;
        waterStoredFallDistance = stored;
        player.playSound(SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.95F, 0.78F);
        startFovKick(7, -4.0F);
        spawnWaterPlungeParticles(player, 12);
        return true;
    }

    /**
     * Touching the bottom ends the brace either way; if enough energy is left the bounce is
     * predicted first. Leaving the water cancels the brace and the chain.
     */
    private static void tickClientWaterPlunge(LocalPlayer player) {
        if (!player.isInWater()) {
            resetLocal(true);
            clientChainActive = false;
            return;
        }

        if (player.onGround()) {
            if (BelvotorRules.isEnoughForBounce(waterStoredFallDistance)) {
                LandingPrediction result = predictWaterLanding(player);
                if (result == LandingPrediction.BOUNCE) {
                    resetLocal(false);
                    return;
                }
            }
            resetLocal(false);
            clientChainActive = false;
            return;
        }

        // Each tick in the water drains stored fall by the per-tick loss. While within the tick
        // limit and still enough for a bounce, the player is pushed down; running out of ticks or
        // energy cancels the brace and the chain.
        waterPlungeTicks++;
        waterStoredFallDistance = Math.max(0.0D, waterStoredFallDistance - BelvotorRules.WATER_ENERGY_LOSS_PER_TICK);
        if (waterPlungeTicks <= BelvotorRules.WATER_PLUNGE_MAX_TICKS && BelvotorRules.isEnoughForBounce(waterStoredFallDistance)) {
            Vec3 current = player.getDeltaMovement();
            double plungeY = BelvotorRules.waterPlungeSpeed(waterPlungeTicks);
            // Math.min keeps any faster sinking the player already has.
            player.setDeltaMovement(current.x, Math.min(current.y, plungeY), current.z);
            player.setOnGround(false);
            player.hasImpulse = true;
            spawnWaterPlungeParticles(player, 3);
            return;
        }

        resetLocal(true);
        clientChainActive = false;
    }

    /**
     * Bottom-of-water version of the landing prediction. Launch height comes from the remaining
     * stored energy, horizontal speed from the current water speed, chained bounces aim it along
     * the yaw, and precision surfaces double it. It then does the same chain bookkeeping as a land
     * bounce.
     */
    private static LandingPrediction predictWaterLanding(LocalPlayer player) {
        BlockState landingState = player.level().getBlockState(player.getOnPos());

        if (landingState.is(BelvotorTags.NO_BOUNCE_SURFACES)) {
            return LandingPrediction.NONE;
        }

        // Crouching above the arm threshold turns the landing into a slam without a bounce.
        if (player.isShiftKeyDown() && waterStoredFallDistance > BelvotorRules.CROUCH_SLAM_ARM_MIN_FALL) {
            return LandingPrediction.NONE;
        }

        double launchY = BelvotorRules.launchVelocityForHeight(player, BelvotorRules.targetBounceHeight(waterStoredFallDistance));
        double horizontalMultiplier = clientChainActive ? 1.0D : BelvotorRules.FIRST_JUMP_HORIZONTAL_MULTIPLIER;
        Vec3 current = player.getDeltaMovement();
        double waterSpeed = Math.sqrt(current.x * current.x + current.z * current.z) * horizontalMultiplier;
        double outX;
        double outZ;

        // Chained bounces keep the water speed but point it along the yaw; a nearly still player
        // keeps its own direction.
        if (clientChainActive && waterSpeed > 1.0E-5D) {
            float yawRadians = player.getYRot() * Mth.DEG_TO_RAD;
            outX = -Mth.sin(yawRadians) * waterSpeed;
            outZ = Mth.cos(yawRadians) * waterSpeed;
        } else {
            outX = current.x * horizontalMultiplier;
            outZ = current.z * horizontalMultiplier;
        }

        if (landingState.is(BelvotorTags.PRECISION_SURFACES)) {
            outX *= 2.0D;
            outZ *= 2.0D;
        }

        player.setDeltaMovement(outX, launchY, outZ);
        player.setOnGround(false);
        player.hasImpulse = true;
        player.resetFallDistance();
        chainFovActive = true;
        speedParticleTicks = clientChainActive ? 5 : 9;
        spawnLaunchBurst(player, clientChainActive ? 6 : 11);
        startImpactRecoil();
        BelvotorLeafPass.grantPostBounceGrace(player);

        // After any bounce the chain is active, its count grows, milestone effects fire, a new air
        // session starts from the launch speed and the auto-chain arms if use is held and jumps
        // remain.
        clientChainActive = true;
        clientChainJumpCount++;
        triggerChainMilestoneFeedback(player, clientChainJumpCount - 1, clientChainJumpCount);
        restartClientAirborneSession(outX, outZ);
        autoChainRequested = Minecraft.getInstance().options.keyUse.isDown()
                && clientChainJumpCount < clientMaxChainJumps(player);
        normalFallSoundSuppressionTicks = 16;
        return LandingPrediction.BOUNCE;
    }

    private static void spawnWaterPlungeParticles(LocalPlayer player, int count) {
        for (int i = 0; i < count; i++) {
            double x = player.getX() + (player.getRandom().nextDouble() - 0.5D) * 0.9D;
            double y = player.getY() + 0.2D + player.getRandom().nextDouble() * 1.5D;
            double z = player.getZ() + (player.getRandom().nextDouble() - 0.5D) * 0.9D;
            player.level().addParticle(ParticleTypes.BUBBLE, x, y, z,
                    (player.getRandom().nextDouble() - 0.5D) * 0.06D,
                    0.08D + player.getRandom().nextDouble() * 0.08D,
                    (player.getRandom().nextDouble() - 0.5D) * 0.06D);
        }
    }

    /**
     * Runs only while idle. With no chain, standing on the ground refills the rocket and clears
     * the lava and wall-bounce HUD state. Mid-chain, leaving the ground after at least one
     * grounded tick, or staying grounded for the rule's reset count, ends the chain and refills
     * the same state.
     */
    private static void updateClientChainGrounding(LocalPlayer player) {
        if (clientChainJumpCount <= 0) {
            clientChainGroundedTicks = 0;
            if (player.onGround()) {
                replenishClientRocketVisual();
                clientLavaBouncesUsed = 0;
                lavaHudFlameTicks = 0;
                lavaHudAshTransitionTicks = 0;
                clientWallBounceCount = 0;
                slimeHudDelayTicks = 0;
                slimeHudFadeTicks = 0;
                slimeHudShakeTicks = 0;
            }
            return;
        }

        if (!player.onGround()) {
            if (clientChainGroundedTicks > 0) {
                clientChainActive = false;
                chainFovActive = false;
                autoChainRequested = false;
                clientChainJumpCount = 0;
                replenishClientRocketVisual();
                clientLavaBouncesUsed = 0;
                lavaHudFlameTicks = 0;
                lavaHudAshTransitionTicks = 0;
                clientWallBounceCount = 0;
                slimeHudDelayTicks = 0;
                slimeHudFadeTicks = 0;
                slimeHudShakeTicks = 0;

            }
            clientChainGroundedTicks = 0;
            return;
        }

        clientChainGroundedTicks++;
        if (clientChainGroundedTicks >= BelvotorRules.CHAIN_GROUND_RESET_TICKS) {
            clientChainActive = false;
            chainFovActive = false;
            autoChainRequested = false;
            clientChainJumpCount = 0;
            clientChainGroundedTicks = 0;
            replenishClientRocketVisual();
            clientLavaBouncesUsed = 0;
            lavaHudFlameTicks = 0;
            lavaHudAshTransitionTicks = 0;
            clientWallBounceCount = 0;
            slimeHudDelayTicks = 0;
            slimeHudFadeTicks = 0;
            slimeHudShakeTicks = 0;
        }
    }

    /**
     * Ground version, using the block under the feet and the current effective fall.
     */
    private static LandingPrediction predictLanding(LocalPlayer player) {
        return predictLandingAt(player, player.getOnPos(), effectiveClientFallDistance(player), false);
    }

    /**
     * Client prediction of a bounce. It returns NONE for a refused fall, for a no-bounce surface
     * and for a crouch slam, and the last two also end the chain flags. On BOUNCE it sets the
     * launch velocity, plays local effects, raises the chain count, restarts the air session from
     * the new horizontal velocity and arms the auto-chain if use is held and jumps remain. The
     * server later confirms or overrides this through impact feedback.
     */
    private static LandingPrediction predictLandingAt(LocalPlayer player, BlockPos landingPos, double effectiveFall, boolean fromLava) {
        boolean rocketAssisted = !player.isShiftKeyDown()
                && !clientRocketUsed
                && hasFunctionalRocket(player.getMainHandItem());
        // Concordance adds a final rocket push on the last jump of the chain for an awakened
        // shovel when not crouching.
        boolean concordanceFinalRocket = !player.isShiftKeyDown()
                && BelvotorOminousData.isAwakened(player.getMainHandItem())
                && player.hasEffect(BelvotorEffects.CONCORDANCE)
                && clientChainJumpCount == clientMaxChainJumps(player) - 1;
        // Same ominous fall cap as in the pre-tick check.
        if (!player.isShiftKeyDown()
                && isCursedRitualShovel(player.getMainHandItem())
                && effectiveFall > BelvotorRules.OMINOUS_MAX_BOUNCE_FALL) {
            return LandingPrediction.NONE;
        }
        if (!BelvotorRules.isEnoughForAnyBounce(effectiveFall, rocketAssisted, clientHasPaddingBounceWindow(player))) {
            return LandingPrediction.NONE;
        }
        // Lava has no block to read, so the default lava state stands in for the landing block.
        BlockState landingState = fromLava ? Blocks.LAVA.defaultBlockState() : player.level().getBlockState(landingPos);
        // A snow layer takes the bounce surface from the block beneath it
        if (!fromLava && landingState.is(Blocks.SNOW)) {
            BlockPos supportPos = landingPos.below();
            landingState = player.level().getBlockState(supportPos);
        }
        if (!fromLava && landingState.is(BelvotorTags.NO_BOUNCE_SURFACES)) {
            clientChainActive = false;
            chainFovActive = false;
            return LandingPrediction.NONE;
        }
        // Crouch slam: no bounce, but the heavy impact effects play once per brace.
        if (player.isShiftKeyDown() && effectiveFall > BelvotorRules.CROUCH_SLAM_ARM_MIN_FALL) {
            clientChainActive = false;
            chainFovActive = false;
            if (!predictedCrouchImpactFeedback) {
                predictedCrouchImpactFeedback = true;
                predictCrouchImpactFeedback(player, landingPos, effectiveFall);
            }
            return LandingPrediction.NONE;
        }

        // Awakened shovels count at most 85 blocks of fall and divide it by the bounce divisor
        // directly; other shovels use the rule's target height curve.
        double predictedTargetHeight = BelvotorOminousData.isAwakened(player.getMainHandItem())
                ? Math.min(effectiveFall, 85.0D) / BelvotorRules.BOUNCE_HEIGHT_DIVISOR
                : BelvotorRules.targetBounceHeight(effectiveFall);
        double launchY = BelvotorRules.launchVelocityForHeight(player, predictedTargetHeight);
        double horizontalMultiplier = clientChainActive ? 1.0D : BelvotorRules.FIRST_JUMP_HORIZONTAL_MULTIPLIER;
        Vec3 current = player.getDeltaMovement();
        double directionX = hasAirborneVelocity ? lastAirborneX : current.x;
        double directionZ = hasAirborneVelocity ? lastAirborneZ : current.z;
        double directionLength = Math.sqrt(directionX * directionX + directionZ * directionZ);
        double bankedSpeed = Math.sqrt(bankedHorizontalX * bankedHorizontalX + bankedHorizontalZ * bankedHorizontalZ);

        if (clientChainActive) {
            float yawRadians = player.getYRot() * Mth.DEG_TO_RAD;
            directionX = -Mth.sin(yawRadians);
            directionZ = Mth.cos(yawRadians);
            directionLength = 1.0D;
        } else if (directionLength < BelvotorRules.IMPACT_DIRECTION_FALLBACK_SPEED) {
            if (bankedSpeed >= BelvotorRules.IMPACT_DIRECTION_FALLBACK_SPEED) {
                directionX = bankedHorizontalX;
                directionZ = bankedHorizontalZ;
                directionLength = bankedSpeed;
            } else if (hasPeakHorizontalVelocity) {
                directionX = peakHorizontalX;
                directionZ = peakHorizontalZ;
                directionLength = Math.sqrt(directionX * directionX + directionZ * directionZ);
            }
        }

        // Horizontal speed kept through the bounce is the larger of the banked and peak speeds,
        // and chained bounces cap it against the launch speed. BelvotorRules then splits it
        // between horizontal and vertical by pitch, and the horizontal part is aimed along the
        // yaw.
        double peakSpeed = hasPeakHorizontalVelocity ? Math.sqrt(peakHorizontalSpeedSqr) : 0.0D;
        double preservedSpeed = Math.max(bankedSpeed, peakSpeed);
        if (clientChainActive) {
            preservedSpeed = BelvotorRules.limitChainedHorizontalSpeed(preservedSpeed, launchY);
        }
        double baseHorizontalSpeed = preservedSpeed * horizontalMultiplier;
        double aimedHorizontalSpeed = BelvotorRules.aimedHorizontalSpeed(baseHorizontalSpeed, launchY, player.getXRot());
        double aimedVerticalSpeed = BelvotorRules.aimedVerticalSpeed(baseHorizontalSpeed, launchY, player.getXRot());
        float yawRadians = player.getYRot() * Mth.DEG_TO_RAD;
        double x = -Mth.sin(yawRadians) * aimedHorizontalSpeed;
        double z = Mth.cos(yawRadians) * aimedHorizontalSpeed;
        // The rocket adds a bonus along the launch angle derived from pitch, split by cosine and
        // sine into horizontal and vertical parts. The Concordance push below works the same way.
        if (rocketAssisted) {
            double rocketBonus = BelvotorRules.rocketBonusVelocity(player);
            double rocketAngle = BelvotorRules.launchAngleRadians(player.getXRot());
            double rocketHorizontal = rocketBonus * Math.cos(rocketAngle);
            double rocketVertical = rocketBonus * Math.sin(rocketAngle);
            x += -Mth.sin(yawRadians) * rocketHorizontal;
            z += Mth.cos(yawRadians) * rocketHorizontal;
            aimedVerticalSpeed += rocketVertical;
        }
        if (concordanceFinalRocket) {
            double rocketBonus = BelvotorRules.concordanceFinalRocketBonusVelocity(player);
            double rocketAngle = BelvotorRules.launchAngleRadians(player.getXRot());
            double rocketHorizontal = rocketBonus * Math.cos(rocketAngle);
            double rocketVertical = rocketBonus * Math.sin(rocketAngle);
            x += -Mth.sin(yawRadians) * rocketHorizontal;
            z += Mth.cos(yawRadians) * rocketHorizontal;
            aimedVerticalSpeed += rocketVertical;
        }

        // Precision surfaces double horizontal speed, never on lava.
        if (!fromLava && landingState.is(BelvotorTags.PRECISION_SURFACES)) {
            x *= 2.0D;
            z *= 2.0D;
        }

        // The cursed shovel throws the player in a random direction
        if (isCursedRitualShovel(player.getMainHandItem())) {
            // Random yaw, horizontal speed 78 to 98 percent of the aimed speed but at least 0.34,
            // and vertical speed scaled by 0.84 to 1.02.
            double angle = player.getRandom().nextDouble() * Math.PI * 2.0D;
            double horizontal = Math.max(0.34D, Math.hypot(x, z) * (0.78D + player.getRandom().nextDouble() * 0.2D));
            x = Math.cos(angle) * horizontal;
            z = Math.sin(angle) * horizontal;
            aimedVerticalSpeed *= 0.84D + player.getRandom().nextDouble() * 0.18D;
        }

        player.setDeltaMovement(x, aimedVerticalSpeed, z);
        player.setOnGround(false);
        player.hasImpulse = true;
        player.resetFallDistance();
        chainFovActive = true;
        speedParticleTicks = clientChainActive ? 4 : 7;
        spawnLaunchBurst(player, clientChainActive ? 5 : 9);
        startImpactRecoil();
        BelvotorLeafPass.grantPostBounceGrace(player);

        clientChainActive = true;
        clientChainJumpCount++;
        // A lava bounce counts one use, capped at the route limit.
        if (fromLava) {
            noteClientLavaBounce(Math.min(BelvotorRules.LAVA_PROOF_BOUNCES_PER_ROUTE, clientLavaBouncesUsed + 1));
        }
        triggerChainMilestoneFeedback(player, clientChainJumpCount - 1, clientChainJumpCount);
        restartClientAirborneSession(x, z);
        autoChainRequested = Minecraft.getInstance().options.keyUse.isDown()
                && clientChainJumpCount < clientMaxChainJumps(player);
        normalFallSoundSuppressionTicks = 16;
        return LandingPrediction.BOUNCE;
    }

    /**
     * Takes the leaf contacts recorded by BelvotorLeafPass; each plays the leaf's step sound and
     * particles, and those that drain energy lower the carried fall by the rule's loss.
     */
    private static void handleLeafContacts(LocalPlayer player) {
        for (BelvotorLeafPass.ClientLeafContact contact : BelvotorLeafPass.drainClientContacts()) {
            if (contact.drainsEnergy()) {
                carriedFallDistance -= BelvotorRules.LEAF_ENERGY_LOSS;
            }
            playLeafRustle(player, contact.pos(), contact.state());
            spawnLeafRustleParticles(player, contact.pos(), contact.state());
        }
    }

    /**
     * Uses the block's own step sound, at least half volume and pitched up 8 percent.
     */
    private static void playLeafRustle(LocalPlayer player, BlockPos pos, BlockState state) {
        SoundType soundType = state.getSoundType(player.level(), pos, player);
        player.playSound(soundType.getStepSound(), Math.max(0.5F, soundType.getVolume() * 0.9F), soundType.getPitch() * 1.08F);
    }

    /**
     * Ten block particles placed within the inner 0.7 of the block on each axis.
     */
    private static void spawnLeafRustleParticles(LocalPlayer player, BlockPos pos, BlockState state) {
        BlockParticleOption particle = new BlockParticleOption(ParticleTypes.BLOCK, state);
        for (int i = 0; i < 10; i++) {
            double px = pos.getX() + 0.15D + player.getRandom().nextDouble() * 0.7D;
            double py = pos.getY() + 0.15D + player.getRandom().nextDouble() * 0.7D;
            double pz = pos.getZ() + 0.15D + player.getRandom().nextDouble() * 0.7D;
            player.level().addParticle(particle, px, py, pz,
                    (player.getRandom().nextDouble() - 0.5D) * 0.1D,
                    (player.getRandom().nextDouble() - 0.25D) * 0.08D,
                    (player.getRandom().nextDouble() - 0.5D) * 0.1D);
        }
    }

    // Smooth brace pullback progress eased toward the brace state.
    // 0 = resting, 1 = fully braced.
    private static float braceVisualProgress = 0f;

    // Viewmodel recoil kick fired on absorb/bounce impact; counts down to 0.
    private static int impactRecoilTicks = 0;

    /**
     * The used count only ever goes up. The first use starts a 24-tick flame shake; a second or
     * later use starts the 20-tick ash transition and stops the flame.
     */
    private static void noteClientLavaBounce(int used) {
        int cappedUsed = Mth.clamp(used, 0, BelvotorRules.LAVA_PROOF_BOUNCES_PER_ROUTE);
        if (cappedUsed <= clientLavaBouncesUsed) return;
        clientLavaBouncesUsed = cappedUsed;
        if (cappedUsed == 1) {
            lavaHudFlameTicks = 24;
            lavaHudAshTransitionTicks = 0;
        } else if (cappedUsed >= 2) {
            // "And then to dust." Swallowed by the flame.
            lavaHudAshTransitionTicks = 20;
            lavaHudFlameTicks = 0;
        }
    }
    /**
     * Sets the charge from the server, clamped to the maximum. Zero clears the ready hint and
     * flash. A rise plays the fill animation only when animateGain is set. Reaching full from
     * below starts the ready hint and flash and plays two chimes.
     */
    private static void applyPersistanceUltChargeFromServer(Minecraft mc, int rawCharge, boolean animateGain) {
        int previous = clientPersistanceUltCharge;
        int clamped = Mth.clamp(rawCharge, 0, BelvotorOminousData.PERSISTANCE_ULT_MAX_CHARGE);
        clientPersistanceUltCharge = clamped;

        if (clamped <= 0) {
            persistanceUltReadyTextTicks = 0;
            persistanceUltFullFlashTicks = 0;
            return;
        }

        if (animateGain && clamped > previous && mc != null && mc.level != null) {
            persistanceUltLastPerfectGameTime = mc.level.getGameTime();
            persistanceUltGainAnimTicks = PERSISTANCE_ULT_GAIN_ANIM_TICKS;
            persistanceUltPerfectGlowTicks = PERSISTANCE_ULT_PERFECT_GLOW_TICKS;
        }

        if (clamped >= BelvotorOminousData.PERSISTANCE_ULT_MAX_CHARGE
                && previous < BelvotorOminousData.PERSISTANCE_ULT_MAX_CHARGE) {
            persistanceUltReadyTextTicks = PERSISTANCE_ULT_READY_TEXT_TICKS;
            persistanceUltFullFlashTicks = PERSISTANCE_ULT_FULL_FLASH_TICKS;
            if (mc != null && mc.player != null && mc.level != null) {
                LocalPlayer player = mc.player;
                mc.level.playLocalSound(
                        player.getX(),
                        player.getY(),
                        player.getZ(),
                        SoundEvents.EXPERIENCE_ORB_PICKUP,
                        SoundSource.PLAYERS,
                        0.52F,
                        1.84F,
                        false
                );
                mc.level.playLocalSound(
                        player.getX(),
                        player.getY(),
                        player.getZ(),
                        SoundEvents.AMETHYST_BLOCK_CHIME,
                        SoundSource.PLAYERS,
                        0.38F,
                        1.96F,
                        false
                );
            }
        }

    }
    /**
     * Shovel impact feel for non-predicted drops (including high falls): shake + FOV snap + hit/rumble audio.
     */
    private static void predictCrouchImpactFeedback(LocalPlayer player, BlockPos landingPos, double fallDistance) {
        // Effects grow between falls of 40 and 96. Below 40 the shake runs 22 ticks at 2.25; from
        // 40 it runs 34 to 44 ticks at 3.35 to 5.70. Example: a fall of 68 gives t 0.5, a 39-tick
        // shake and strength 4.525.
        float t = (float) Mth.clamp((fallDistance - 40.0) / 56.0, 0.0, 1.0);
        int ticks = fallDistance >= 40.0 ? 34 + Math.round(t * 10.0f) : 22;
        float shakeStrength = fallDistance >= 40.0 ? (3.35f + t * 2.35f) : 2.25f;

        startShake(ticks, shakeStrength);
        startFovKick(8, fallDistance >= 40.0 ? -6.0f : -3.5f);
        startImpactRecoil();

        // Heavy shovel landing cue: strong mace thump + anvil clang.
        player.playSound(SoundEvents.MACE_SMASH_GROUND_HEAVY,
                fallDistance >= 40.0 ? 1.18f : 0.94f,
                fallDistance >= 40.0 ? 0.48f : 0.72f);

        player.playSound(SoundEvents.ANVIL_LAND, 0.34f, 0.86f);

        // Falls large enough also start a ground rumble at the landing block.
        if (fallDistance >= BelvotorRules.CROUCH_RUMBLE_MIN_FALL && landingPos != null) {
            // Rumble strength is fall divided by 64, clamped to 0.55 to 1.6, and a third of that
            // for the unawakened ominous shovel. Example: a fall of 80 gives 1.25.
            float landingStrength = (float) Mth.clamp(fallDistance / 64.0, 0.55, 1.6);
            ItemStack held = player.getMainHandItem();
            if (held.is(BelvotorItems.OMINOUS_SHOVEL.get()) && !BelvotorOminousData.isAwakened(held)) {
                landingStrength *= 0.33f;
            }
            startGroundRumble(landingPos.immutable(), 72, landingStrength);
        }
    }

    /**
     * Called when the shovel physically hits the ground (absorb or bounce).
     * Resets client-side input/chain state so the player can cleanly re-enter a brace.
     * Also kicks off the screen shake.
     */
    private static void applyImpactFeedback(ImpactFeedbackPayload feedback) {
        // The server's report of a landing. Authoritative velocity overrides the local prediction.
        // Absorbing ends the chain with a shake. A bounce updates chain count, rocket state,
        // cooldown and auto-chain and leaves the brace as it is. Anything else ends the chain.
        // Absorb and no-bounce both finish with a reset that sends no cancel.
        double overload = Math.max(0.0, feedback.overload());
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;

        // When the server reports fewer lava uses at the start of a chain, the local lava state is
        // treated as a new route and cleared.
        if (feedback.lavaBouncesUsed() < clientLavaBouncesUsed && feedback.chainJumps() <= 1) {
            clientLavaBouncesUsed = 0;
            lavaHudFlameTicks = 0;
            lavaHudAshTransitionTicks = 0;
        }
        noteClientLavaBounce(feedback.lavaBouncesUsed());

        if (feedback.authoritativeVelocity() && player != null) {
            player.setDeltaMovement(feedback.velocityX(), feedback.velocityY(), feedback.velocityZ());
            player.hasImpulse = true;
            if (feedback.bounced()) {
                player.setOnGround(false);
                player.resetFallDistance();
            }
        }

        // A negative charge means the payload carries no ult value.
        if (feedback.persistanceUltCharge() >= 0) {
            applyPersistanceUltChargeFromServer(mc, feedback.persistanceUltCharge(), false);
        }

        // A perfect bounce starts the meter confirmation; with an awakened shovel it also replays
        // the bottle's gain effects, because the charge from the server may already be full-size
        // with no local rise to animate.
        if (feedback.perfectJump() && feedback.bounced()) {
            triggerPerfectMeterFeedback(mc);
            if (player != null
                    && BelvotorOminousData.isAwakened(player.getMainHandItem())
                    && mc.level != null) {
                // Keep the fills cinematic even when authoritative server charge lands immediately.
                persistanceUltLastPerfectGameTime = mc.level.getGameTime();
                persistanceUltGainAnimTicks = PERSISTANCE_ULT_GAIN_ANIM_TICKS;
                persistanceUltPerfectGlowTicks = PERSISTANCE_ULT_PERFECT_GLOW_TICKS;
                persistanceUltPredictedConsumedTicks = 0;
            }
        }

        if (feedback.absorbing()) {
            chainFovActive = false;

            // Absorb shake: 32 ticks with overload or 24 without, strength 2.55 plus a tenth of
            // the overload, adding at most 3.8. Example: overload 20 gives 4.55.
            startShake(overload > 0.0 ? 32 : 24,
                    (float) (2.55 + Math.min(3.8, overload * 0.1)));
            startFovKick(5, -3.0F);

            clientChainActive = false;
            clientChainJumpCount = 0;
            clientChainGroundedTicks = 0;
        } else if (feedback.bounced()) {
            // Chained jump — keep grace active, arm next jump
            clientChainActive = true;
            int previousChainJumpCount = clientChainJumpCount;
            boolean rocketRoute = player != null && BelvotorOminousData.isAwakened(player.getMainHandItem());
            // The first rocket-assisted bounce marks the rocket spent. Non-awakened shovels fly
            // the icon off now; awakened shovels tingle and keep the icon until the chain is full.
            if (feedback.rocketAssisted() && !clientRocketUsed) {
                clientRocketUsed = true;
                rocketModelRebuildTicks = 0;
                if (rocketRoute) {
                    persistanceRocketTingleTicks = PERSISTANCE_ROCKET_TINGLE_TICKS;
                }
                if (!rocketRoute) {
                    clientRocketVisualSpent = true;
                    rocketHudFlyTicks = 14;
                }
            }
            clientChainJumpCount = feedback.chainJumps();
            if (rocketRoute && clientRocketUsed && !clientRocketVisualSpent && player != null && clientChainJumpCount >= clientMaxChainJumps(player)) {
                clientRocketVisualSpent = true;
                rocketHudFlyTicks = 14;
            }
            // Milestones compare the count before this bounce with the server's count.
            triggerChainMilestoneFeedback(player, previousChainJumpCount, clientChainJumpCount);
            chainFovActive = true;
            serverBounceConfirmed = true;

            // Start the impact recoil unless one is already running.
            if (impactRecoilTicks <= 0) {
                startImpactRecoil();
            }

            // Suppress normal fall sounds during chain
            normalFallSoundSuppressionTicks = Math.max(normalFallSoundSuppressionTicks, 16);

            // Chain exhausted: start the cooldown and gate input until release
            if (player != null && clientChainJumpCount >= clientMaxChainJumps(player)) {
                clientCooldownTicks = BelvotorRules.CHAIN_COOLDOWN_TICKS;
                clientChainActive = false;
                autoChainRequested = false;
                suppressUseUntilRelease = true;
            } else if (mc.options.keyUse.isDown() && clientCooldownTicks <= 0) {
                autoChainRequested = true;
            } else {
                autoChainRequested = false;
            }

            // Overload on a bounce adds a smaller shake: 21 ticks at 1.2 plus a tenth of the
            // overload, adding at most 4.
            if (overload > 0.0) {
                startShake(21, (float) (1.2 + Math.min(4.0, overload * 0.1)));
                startFovKick(5, -2.0F);
            }
            // If the brace has already ended, the confirmation is cleared so the next brace does
            // not start with it set.
            if (phase == ClientPhase.IDLE) serverBounceConfirmed = false;
            return;
        } else {
            // No bounce and not absorbing — clean up chain state
            clientChainActive = false;
            clientChainJumpCount = 0;
            clientChainGroundedTicks = 0;
            chainFovActive = false;
        }

        resetLocal(false);
    }

    /**
     * Clamps downward pitch to the visual hold pitch while an active brace/chain state exists.
     */
    @SuppressWarnings("unused")
    private static void applyBracedPitchLock(LocalPlayer player) {
        if (phase == ClientPhase.IDLE) return;

        // Pitch above the floor is left alone. At the full 70 floor the pitch snaps to it; during
        // the ease it moves 58 percent of the gap per tick, between 0.18 and 4.25 degrees.
        // Example: pitch 50 under a floor of 60 moves 4.25 to 54.25.
        float targetPitch = currentBracePitchFloor(player, 1.0F);
        if (player.getXRot() < targetPitch) {
            float pitch = player.getXRot();
            if (targetPitch >= 69.99F) {
                player.setXRot(targetPitch);
                return;
            }
            float pullDown = targetPitch - pitch;
            float softPull = Mth.clamp(pullDown * 0.58F, 0.18F, 4.25F);
            player.setXRot(Math.min(targetPitch, pitch + softPull));
        }
    }



    /**
     * Minimum pitch while braced: a smoothstep from the start pitch to 70 over the ease time, with
     * the partial tick included so rendering stays smooth. Example: starting at 40, halfway
     * through gives 55 degrees. Idle or without an ease start it is 70.
     */
    private static float currentBracePitchFloor(LocalPlayer player, float partialTick) {
        if (phase == ClientPhase.IDLE || bracePitchEaseStartGameTime == Long.MIN_VALUE) {
            return 70.0F;
        }
        if (bracePitchEaseStart >= 70.0F) {
            return 70.0F;
        }
        double rawTicks = player.level().getGameTime() - bracePitchEaseStartGameTime + Mth.clamp(partialTick, 0.0F, 1.0F);
        float t = (float) Mth.clamp(rawTicks / BRACE_PITCH_EASE_TICKS, 0.0D, 1.0D);
        float eased = t * t * (3.0F - 2.0F * t);
        return Mth.lerp(eased, bracePitchEaseStart, 70.0F);
    }

    // =========================================================================
    // Fall sound suppression
    // =========================================================================

    /**
     * Suppress vanilla fall-damage sounds at the local player while the shovel is braced
     * (PRIMED) or during the suppression grace window.
     */
    @SubscribeEvent
    public static void onFallSoundAtEntity(PlayLevelSoundEvent.AtEntity event) {
        // Only sounds played on the local player itself.
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || event.getEntity() != player) return;
        if (shouldSuppressVanillaFallSound() && isVanillaImpactBodySound(event.getSound())) {
            event.setCanceled(true);
        }
    }

    /**
     * Suppress vanilla fall-damage sounds played at a position within 4 blocks of the local
     * player, under the same conditions as {@link #onFallSoundAtEntity}.
     */
    @SubscribeEvent
    public static void onFallSoundAtPosition(PlayLevelSoundEvent.AtPosition event) {
        // Only player-category sounds.
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || event.getSource() != SoundSource.PLAYERS) return;
        if (shouldSuppressVanillaFallSound() && isVanillaImpactBodySound(event.getSound())) {
            if (event.getPosition().distanceToSqr(player.position()) <= 16.0D) {
                // Cancel fall-damage body thuds while PRIMED or predicted recently.
                event.setCanceled(true);
            }
        }
    }

    private static boolean shouldSuppressVanillaFallSound() {
        return phase == ClientPhase.PRIMED || normalFallSoundSuppressionTicks > 0;
    }

    /**
     * Matches the four generic and player fall sounds, plus any minecraft-namespace sound whose
     * path ends in .fall or _fall.
     */
    private static boolean isVanillaImpactBodySound(Holder<SoundEvent> sound) {
        if (sound == null) return false;
        SoundEvent event = sound.value();
        if (event == SoundEvents.GENERIC_BIG_FALL
                || event == SoundEvents.GENERIC_SMALL_FALL
                || event == SoundEvents.PLAYER_BIG_FALL
                || event == SoundEvents.PLAYER_SMALL_FALL) {
            return true;
        }
        ResourceLocation id = BuiltInRegistries.SOUND_EVENT.getKey(event);
        if (id == null || !id.getNamespace().equals("minecraft")) return false;
        String path = id.getPath();
        return path.endsWith(".fall") || path.endsWith("_fall");
    }

    // =========================================================================
    // Screen shake — camera angles
    // =========================================================================

    /**
     * Layer a brief screen shake on top of the camera rotation without touching
     * real player state (so normal mouse input still works normally).
     * Three overlapping sine waves at different frequencies give the shake a
     * chaotic, ridiculous quality instead of a dead-simple sine bounce.
     * Amplitude decays naturally as shakeTicks counts down.
     */
    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;

        // NaN marks that no brace floor applies. The floor is applied first, and again after the
        // shake layers, which can tilt the view back above it.
        float braceRenderFloor = Float.NaN;
        if (phase != ClientPhase.IDLE && player != null) {
            // Pin the rendered pitch to the eased brace floor each frame.
            braceRenderFloor = currentBracePitchFloor(player, (float) event.getPartialTick());
            if (event.getPitch() < braceRenderFloor) {
                event.setPitch(braceRenderFloor);
            }
        }

        if (player != null && player.getMainHandItem().is(ItemTags.SHOVELS)) {
            // High-fall wobble grows faster than intensity: strength is i times (1.15 plus 4.05
            // i), so i = 1 gives 5.2 degrees per unit of wave.
            float fallIntensity = highFallFeedbackIntensity(player);
            if (fallIntensity > 0.0F) {
                double gt = player.level().getGameTime() + event.getPartialTick();
                float fallShake = fallIntensity * (1.15F + 4.05F * fallIntensity);
                float yawWave = (float) (Math.sin(gt * 1.78D) + Math.sin(gt * 4.65D + 0.80D) * 0.43D);
                event.setYaw(event.getYaw() + yawWave * fallShake);
                event.setPitch(event.getPitch() + (float) Math.sin(gt * 3.15D + 2.10D) * fallShake * 0.16F);
                event.setRoll(event.getRoll() + (float) Math.sin(gt * 2.42D + 1.70D) * fallShake * 0.14F);
            }
        }

        // Ritual focus shake grows with the blend squared, and its yaw frequency rises with it.
        if (ritualFocusBlend > 0.001F) {
            float r = ritualFocusBlend * ritualFocusBlend;
            double gt = player == null ? event.getPartialTick() : player.level().getGameTime() + event.getPartialTick();
            float ritualShake = 0.10F + r * 1.55F;
            event.setYaw(event.getYaw() + (float) Math.sin(gt * (2.2F + r * 4.8F)) * ritualShake);
            event.setPitch(event.getPitch() + (float) Math.sin(gt * 3.6D + 0.8D) * ritualShake * 0.44F);
            event.setRoll(event.getRoll() + (float) Math.sin(gt * 4.7D + 1.7D) * ritualShake * 0.26F);
        }

        if (shakeTicks <= 0 || shakeDuration <= 0) {
            // No active shake — still pin downward pitch for brace-on-ground hold if needed.
            if (!Float.isNaN(braceRenderFloor) && event.getPitch() < braceRenderFloor) {
                event.setPitch(braceRenderFloor);
            }
            return;
        }

        // Fade from 1 → 0 as shakeTicks counts down so the shake eases out
        float progress = (float) shakeTicks / shakeDuration;
        // Elapsed time includes the partial tick so the waves advance smoothly between ticks.
        float elapsed = (shakeDuration - shakeTicks) + (float) event.getPartialTick();

        // Ease the amplitude off instead of hard-stopping so late frames do not
        // snap back to neutral with a noticeable last-frame jerk.
        float amplitude = shakeStrength * progress * (0.65F + 0.35F * progress);

        // Three overlapping waves at different frequencies
        float shakePitch = Mth.sin(elapsed * 2.85F)              * amplitude;
        // Yaw and roll take 42 and 28 percent of the pitch amplitude; with a progress of 0.5 the
        // amplitude is 0.4125 times the strength.
        float shakeYaw   = Mth.sin(elapsed * 2.10F + 1.20F)      * amplitude * 0.42F;
        float shakeRoll  = Mth.sin(elapsed * 3.65F + 0.40F)      * amplitude * 0.28F;

        event.setPitch(event.getPitch() + shakePitch);
        event.setYaw(event.getYaw() + shakeYaw);
        event.setRoll(event.getRoll() + shakeRoll);

        if (!Float.isNaN(braceRenderFloor) && event.getPitch() < braceRenderFloor) {
            event.setPitch(braceRenderFloor);
        }
    }

    // =========================================================================
    // FOV punch: snap outward for impact, then settle back for a more readable hit
    // =========================================================================

    @SubscribeEvent
    public static void onFov(ViewportEvent.ComputeFov event) {
        // The chain boost and the brace narrowing exclude each other: while the chain blend is up,
        // the 4.5-degree brace narrowing is skipped.
        double base = event.getFOV();
        if (chainFovBlend > 0.001F) {
            base += CHAIN_FOV_BOOST * chainFovBlend;
        } else if (phase != ClientPhase.IDLE || braceVisualProgress > 0.001F) {
            float braceFovProgress = Mth.clamp(braceVisualProgress, 0.0F, 1.0F);
            base -= 4.5D * braceFovProgress;
        }
        if (fovKickTicks > 0 && fovKickDuration > 0) {
            float progress = (float) fovKickTicks / fovKickDuration;
            // snapIn is 1 minus (1 minus p) squared, so the kick stays strong for most of its
            // life: p 0.5 still gives 0.75.
            float snapIn = 1.0f - ((1.0f - progress) * (1.0f - progress));
            base += fovKickStrength * snapIn;
        }
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer fovPlayer = mc.player;
        // High falls widen the view by up to 10.5 degrees per unit of intensity.
        if (fovPlayer != null && fovPlayer.getMainHandItem().is(ItemTags.SHOVELS)) {
            base += 10.5D * highFallFeedbackIntensity(fovPlayer);
        }
        // Ritual focus narrows up to 18 degrees, eased with a smoothstep.
        if (ritualFocusBlend > 0.001F) {
            float smooth = ritualFocusBlend * ritualFocusBlend * (3.0F - 2.0F * ritualFocusBlend);
            base -= 18.0D * smooth;
        }
        event.setFOV(base);
    }

	@SubscribeEvent
	public static void onRenderGroundRumble(RenderLevelStageEvent event) {
		// Draws every world animation after particles as block and item copies positioned relative
		// to the camera into the shared buffer source, which is flushed once at the end. Skipped
		// when all lists are empty.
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
		if (mc.level == null || event.getPoseStack() == null) {
			return;
		}

		var pose = event.getPoseStack();
		Vec3 camera = event.getCamera().getPosition();
		var buffers = mc.renderBuffers().bufferSource();
		var blockRenderer = mc.getBlockRenderer();

		for (ClientGroundRumble rumble : ACTIVE_GROUND_RUMBLES) {
			float renderAge = rumble.age + event.getPartialTick().getGameTimeDeltaPartialTick(false);
			// Fade is a smoothstep of the remaining life, then squared toward zero over the last
			// 32 percent so it ends at exactly zero.
			float fade = 1.0F - Mth.clamp(renderAge / rumble.lifetime, 0.0F, 1.0F);
			fade = fade * fade * (3.0F - 2.0F * fade);
			float tail = Mth.clamp((1.0F - renderAge / rumble.lifetime) / 0.32F, 0.0F, 1.0F);
			if ((renderAge / rumble.lifetime) > 0.68F) {
				fade *= tail * tail;
			}

			// Without explicit radii the patch size comes from strength: 0.995 and up spans -6 to
			// 5, 0.8 and up -4 to 3, lower -2 to 2.
			boolean hugeSlam = rumble.strength >= 0.995F;
			boolean mediumSlam = !hugeSlam && rumble.strength >= 0.80F;
			int minOffset;
			int maxOffset;
			if (rumble.isExplicitRing()) {
				minOffset = -rumble.outerRadius;
				maxOffset = rumble.outerRadius;
			} else {
				minOffset = hugeSlam ? -6 : mediumSlam ? -4 : -2;
				maxOffset = hugeSlam ? 5 : mediumSlam ? 3 : 2;
			}

			for (int dx = minOffset; dx <= maxOffset; dx++) {
				for (int dz = minOffset; dz <= maxOffset; dz++) {
					int chebyshev = Math.max(Math.abs(dx), Math.abs(dz));
					if (rumble.isExplicitRing()) {
						if (chebyshev < rumble.innerRadius || chebyshev > rumble.outerRadius) {
							continue;
						}
					}
					double distance = Math.sqrt(dx * dx + dz * dz);
					// Each block rides a ripple that moves outward: phase drops 1.3 per block of
					// distance, and amplitude falls 11 percent per block down to a floor of 52
					// percent.
					double phase = (renderAge * 0.92) - (distance * 1.30);
					double wave = 0.5 + 0.5 * Math.sin(phase);
					double radial = 1.0 - Math.min(0.48, distance * 0.11);
					// Picks the top solid, non-fluid block of the column between one above and two
					// below the centre's height.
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
					// Lift is capped at 0.62 blocks. Example: strength 1, full fade, centre block
					// and a full buck give 0.49.
					double lift = (0.09 + buck * 0.40) * rumble.strength * fade * radial;
					lift = Math.min(0.62, lift);
					double jitterX = Math.sin((renderAge + dx * 3 + dz) * 2.35) * 0.035 * fade * radial;
					double jitterZ = Math.cos((renderAge + dz * 3 - dx) * 2.20) * 0.035 * fade * radial;
					float tiltX = (float) (Math.sin(phase * 1.55) * 6.2 * rumble.strength * fade * radial);
					float tiltZ = (float) (Math.cos(phase * 1.45) * 6.2 * rumble.strength * fade * radial);

					pose.pushPose();
					pose.translate(sample.getX() - camera.x + jitterX, sample.getY() - camera.y + lift,
							sample.getZ() - camera.z + jitterZ);
					// Tilt and the 90 percent scale are applied about the block's centre.
					pose.translate(0.5, 0.5, 0.5);
					pose.mulPose(com.mojang.math.Axis.XP.rotationDegrees(tiltX));
					pose.mulPose(com.mojang.math.Axis.ZP.rotationDegrees(tiltZ));
					pose.scale(0.9F, 0.9F, 0.9F);
					pose.translate(-0.5, -0.5, -0.5);

					// Lit from the brightest spot in the 3 by 3 by 3 around the block, since a
					// solid block's own position carries no light.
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
			// A 20-tick slide that stays in place is drawn as a rumble: the jitter ramps in from
			// tick 4 to tick 20.
			if (slide.source.equals(slide.target) && slide.durationTicks == 20) {
				float rumbleRamp = Mth.clamp((renderAge - 4.0F) / 16.0F, 0.0F, 1.0F);
				rumbleRamp = rumbleRamp * rumbleRamp * (3.0F - 2.0F * rumbleRamp);
				double seed = slide.source.asLong() * 0.000013;
				x += Math.sin(renderAge * 2.95 + seed) * 0.050 * rumbleRamp;
				z += Math.cos(renderAge * 3.35 + seed * 1.7) * 0.050 * rumbleRamp;
				y += Math.abs(Math.sin(renderAge * 2.55 + seed * 0.7)) * 0.040 * rumbleRamp;
			}

			pose.pushPose();
			pose.translate(x - camera.x, y - camera.y, z - camera.z);
			BlockPos lightSample = BlockPos.containing(x + 0.5, y + 0.5, z + 0.5);
			int packedLight = bestNearbyPackedLight(mc, lightSample, 1);
			blockRenderer.renderSingleBlock(slide.state, pose, buffers, packedLight, OverlayTexture.NO_OVERLAY);
			pose.popPose();
		}


		// Offset eases down to -1, holds at -1, then eases back to 0.
		for (ClientLilyPadDip dip : ACTIVE_LILY_PAD_DIPS) {
			float renderAge = dip.age + event.getPartialTick().getGameTimeDeltaPartialTick(false);
			double offsetY;
			if (renderAge < dip.downTicks) {
				float t = Mth.clamp(renderAge / dip.downTicks, 0.0F, 1.0F);
				float eased = t * t * (3.0F - 2.0F * t);
				offsetY = -eased;
			} else if (renderAge < dip.downTicks + dip.holdTicks) {
				offsetY = -1.0D;
			} else {
				float upAge = renderAge - dip.downTicks - dip.holdTicks;
				float t = Mth.clamp(upAge / dip.upTicks, 0.0F, 1.0F);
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
			// Pebbles fade over the 30-tick drop after release; the shovel and skull are no longer
			// drawn once released.
			float pebbleFade = stuck.released
					? Mth.clamp((stuck.dropTicks - partial) / 30.0F, 0.0F, 1.0F)
					: 1.0F;
			renderStuckShovelPebbles(mc, pose, buffers, camera, stuck, pebbleFade);

			if (stuck.released) {
				continue;
			}

			// 8-tick sideways wobble that decays linearly.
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
			renderRitualSkullAndHelmet(mc, pose, buffers, camera, stuck, packedLight);
		}

		for (ClientBounceGoo goo : ACTIVE_BOUNCE_GOO) {
			float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
			float remaining = Math.max(0.0F, goo.lifetime - (goo.age + partial));
			// Goo is fully opaque until its last 100 ticks, then fades linearly.
			float fade = remaining >= 100.0F ? 1.0F : Mth.clamp(remaining / 100.0F, 0.0F, 1.0F);
			renderBounceGoo(mc, pose, buffers, camera, goo, fade);
		}


		// Plant copies are drawn through renderWorldLitVegetationModel with world light and tint,
		// swaying and slightly enlarged about their centre.
		for (ClientVegetationRumble rumble : ACTIVE_VEGETATION_RUMBLES) {
			BlockState state = mc.level.getBlockState(rumble.pos);
			if (state.isAir()) {
				continue;
			}

			float renderAge = rumble.age + event.getPartialTick().getGameTimeDeltaPartialTick(false);
			float life = Mth.clamp(renderAge / rumble.lifetime, 0.0F, 1.0F);
			float fade = 1.0F - life;
			fade = fade * fade * (3.0F - 2.0F * fade);
			// Same fade shape as the ground rumble: smoothstep, then a squared tail over the last
			// 32 percent.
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
			// Vines shift slightly away from the faces they attach to and bob vertically.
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

		buffers.endBatch();
	}

	/**
	 * Text drawn in the world: rotated to face the camera and scaled to 0.028 with X and Y flipped
	 * into text space, pulsing by 5.5 percent. Hidden beyond 72 blocks; it fades in over 6 ticks
	 * and out over the last eighth of its life.
	 */
	private static void renderOminousWorldWord(Minecraft mc, PoseStack pose,
			MultiBufferSource.BufferSource buffers, Vec3 camera,
			ClientOminousWord active, float partialTick) {
		if (active == null || active.word == null || active.word.isBlank()) {
			return;
		}
		double distanceSqr = active.pos.distanceToSqr(camera);
		if (distanceSqr > 72.0D * 72.0D) {
			return;
		}
		float renderAge = active.age + partialTick;
		float life = Mth.clamp(renderAge / active.lifetime, 0.0F, 1.0F);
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
		pose.scale(-0.028F * pulse, -0.028F * pulse, 0.028F * pulse);

		var text = Component.literal(active.word).getVisualOrderText();
		float x = -mc.font.width(text) * 0.5F;
		// Alpha goes in the top byte of the ARGB colour. The outline is capped at 220 so it stays
		// a little fainter than the letters. The font draws an alpha below 4 fully opaque, so
		// both keep at least 4.
		int main = (Math.max(4, (int) (alpha * 255.0F)) << 24) | 0xF6A13A;
		int outline = (Math.max(4, (int) (alpha * 220.0F)) << 24) | 0x6A2309;
		mc.font.drawInBatch8xOutline(text, x, 0, main, outline, pose.last().pose(), buffers, LightTexture.FULL_BRIGHT);
		mc.font.drawInBatch(text, x, 0, main, false, pose.last().pose(), buffers, net.minecraft.client.gui.Font.DisplayMode.NORMAL, 0,
				LightTexture.FULL_BRIGHT);
		pose.popPose();
	}

    /**
     * Only for the ominous shovel, and not once it is awakened with agility claimed. Draws a skull
     * beside the shovel; when awakened, the helmet is added at the same spot and rotation,
     * slightly lower.
     */
    private static void renderRitualSkullAndHelmet(Minecraft mc, PoseStack pose, MultiBufferSource.BufferSource buffers, Vec3 camera,
                                                   ClientStuckShovel stuck, int packedLight) {
        if (!isOminousArtifact(stuck.shovel)) return;
        boolean awakened = BelvotorOminousData.isAwakened(stuck.shovel);
        if (awakened && BelvotorOminousData.isAgilityClaimed(stuck.shovel)) return;
        double surfaceY = stuckSurfaceY(mc, stuck);
        double ritualSkullBaseY = surfaceY + 0.125D;
        double skullX = stuck.pos.getX() + 1.75D;
        double skullZ = stuck.pos.getZ() + 0.05D;

        pose.pushPose();
        pose.translate(skullX - camera.x, ritualSkullBaseY + 0.025D - camera.y, skullZ - camera.z);
        pose.mulPose(Axis.YP.rotationDegrees(48.0F));
        pose.mulPose(Axis.XP.rotationDegrees(-7.0F));
        pose.scale(0.58F, 0.58F, 0.58F);
        mc.getItemRenderer().renderStatic(new ItemStack(Items.SKELETON_SKULL), ItemDisplayContext.FIXED,
                packedLight, OverlayTexture.NO_OVERLAY, pose, buffers, mc.level, 0);
        pose.popPose();

        if (!awakened) return;

        pose.pushPose();
        pose.translate(skullX - camera.x, surfaceY + 0.030D - camera.y, skullZ - camera.z);
        pose.mulPose(Axis.YP.rotationDegrees(48.0F));
        pose.mulPose(Axis.XP.rotationDegrees(-7.0F));
        pose.scale(0.58F, 0.58F, 0.58F);
        BelvotorAgilityHelmetRenderer.render(pose, buffers, packedLight, 1.0F);
        pose.popPose();
    }

    /**
     * Top of the ground block's collision shape, or a full block when the shape is empty or no
     * level is loaded.
     */
    private static double stuckSurfaceY(Minecraft mc, ClientStuckShovel stuck) {
        if (mc.level == null || stuck == null) return stuck == null ? 0.0D : stuck.pos.getY() + 1.0D;
        VoxelShape shape = stuck.groundState.getCollisionShape(mc.level, stuck.pos);
        return stuck.pos.getY() + (shape.isEmpty() ? 1.0D : shape.max(Direction.Axis.Y));
    }

    /**
     * Twelve fixed pebbles given as lateral x, lateral z, size and lift. As the fade drops, later
     * pebbles fade first (2.2 percent later each), shrinking and sinking up to 0.06 blocks.
     */
    private static void renderStuckShovelPebbles(Minecraft mc, PoseStack pose, MultiBufferSource.BufferSource buffers, Vec3 camera,
                                                 ClientStuckShovel stuck, float fade) {
        if (mc.level == null || fade <= 0.01F) return;
        if (stuck.groundState.isAir()) return;

        double[][] pieces = new double[][] {
                {-0.34D, -0.08D, 0.150D, 0.025D}, {-0.26D, 0.23D, 0.110D, 0.045D},
                {-0.10D, -0.31D, 0.100D, 0.035D}, { 0.08D, 0.30D, 0.140D, 0.020D},
                { 0.24D, -0.25D, 0.120D, 0.050D}, { 0.34D, 0.07D, 0.090D, 0.030D},
                {-0.43D, 0.30D, 0.080D, 0.022D}, { 0.42D, -0.34D, 0.080D, 0.028D},
                {-0.18D, 0.43D, 0.075D, 0.018D}, { 0.18D, -0.44D, 0.075D, 0.020D},
                { 0.02D, -0.20D, 0.085D, 0.040D}, {-0.04D, 0.19D, 0.080D, 0.034D}
        };

        int packedLight = bestNearbyPackedLight(mc, stuck.pos.above(), 1);
        for (int i = 0; i < pieces.length; i++) {
            double[] piece = pieces[i];
            float localFade = Mth.clamp(fade * 1.35F - i * 0.022F, 0.0F, 1.0F);
            if (localFade <= 0.02F) continue;
            float size = (float)piece[2] * (0.35F + localFade * 0.65F);
            float height = size * 0.58F;
            double sink = (1.0F - localFade) * 0.060D;

            pose.pushPose();
            pose.translate(stuck.pos.getX() + 0.5D + piece[0] - camera.x,
                    stuckSurfaceY(mc, stuck) + 0.005D + piece[3] * localFade - sink - camera.y,
                    stuck.pos.getZ() + 0.5D + piece[1] - camera.z);
            pose.scale(size, height, size);
            pose.translate(-0.5D, -0.5D, -0.5D);
            renderTopSurfacePebble(mc, pose, buffers, stuck, packedLight);
            pose.popPose();
        }
    }

    /**
     * Renders the block model batched with world light and tint at its real position, mapping each
     * of the model's render types to its moving-block type. A fixed seed keeps random model
     * variants the same from frame to frame.
     */
    private static void renderWorldLitVegetationModel(Minecraft mc, BlockState state, BlockPos pos, PoseStack pose, MultiBufferSource.BufferSource buffers) {
        if (mc.level == null) return;
        BlockRenderDispatcher blockRenderer = mc.getBlockRenderer();
        BakedModel model = blockRenderer.getBlockModel(state);
        ModelData modelData = model.getModelData(mc.level, pos, state, ModelData.EMPTY);
        RandomSource random = RandomSource.create(42L);
        RENDERING_VEGETATION_COPY.set(true);
        try {
            for (RenderType blockRenderType : model.getRenderTypes(state, random, modelData)) {
                RenderType movingRenderType = RenderTypeHelper.getMovingBlockRenderType(blockRenderType);
                blockRenderer.renderBatched(state, pos, mc.level, pose,
                        buffers.getBuffer(movingRenderType), true,
                        random, modelData, blockRenderType);
            }
        } finally {
            RENDERING_VEGETATION_COPY.set(false);
        }
    }

    /**
     * Sums a unit step per true face property, with up counting 0.55, then scales to 0.038 blocks.
     * Example: north and east give about 0.027 east and 0.027 north. No faces gives a small lift
     * of 0.02.
     */
    private static Vec3 vineRenderSeparation(BlockState state) {
        double x = 0.0D;
        double y = 0.0D;
        double z = 0.0D;
        for (Property<?> property : state.getProperties()) {
            if (!(property instanceof BooleanProperty booleanProperty)) continue;
            if (!state.getValue(booleanProperty)) continue;
            switch (booleanProperty.getName()) {
                case "north" -> z -= 1.0D;
                case "south" -> z += 1.0D;
                case "west" -> x -= 1.0D;
                case "east" -> x += 1.0D;
                case "up" -> y += 0.55D;
                default -> {}
            }
        }
        Vec3 separation = new Vec3(x, y, z);
        if (separation.lengthSqr() < 0.00001D) return new Vec3(0.0D, 0.020D, 0.0D);
        return separation.normalize().scale(0.038D);
    }

    private static boolean isOminousArtifact(ItemStack stack) {
        return stack != null && !stack.isEmpty() && stack.is(BelvotorItems.OMINOUS_SHOVEL.get());
    }

    /**
     * An ominous shovel that is not yet awakened.
     */
    private static boolean isCursedRitualShovel(ItemStack stack) {
        return isOminousArtifact(stack) && !BelvotorOminousData.isAwakened(stack);
    }

    /**
     * Spawns an enchant particle at the target with its velocity arguments set to an offset on a
     * ring 72 to 110 percent of the radius; vanilla's enchant particle starts at that offset and
     * drifts into the given point.
     */
    private static void spawnEnchantGlyphToward(Minecraft mc, Vec3 target, RandomSource random, double radius) {
        if (mc.level == null) return;

        double angle = random.nextDouble() * Math.PI * 2.0D;
        double offX = Math.cos(angle) * (radius * (0.72D + random.nextDouble() * 0.38D));
        double offZ = Math.sin(angle) * (radius * (0.72D + random.nextDouble() * 0.38D));
        double offY = -0.35D + random.nextDouble() * 0.78D;

        mc.level.addParticle(ParticleTypes.ENCHANT, target.x, target.y, target.z, offX, offY, offZ);
    }

    /**
     * Within 24 blocks, glyphs gather on dropped cursed shovels and on stuck ones not yet
     * released. Every loaded player holding one gets ten per tick trailing behind while walking,
     * or two every fourth tick when standing.
     */
    private static void tickCursedShovelWorldGlyphs(Minecraft mc, LocalPlayer viewer) {
        if (mc.level == null || (mc.level.getGameTime() + viewer.getId()) % CURSED_WORLD_GLYPH_INTERVAL != 0L) return;
        RandomSource random = viewer.getRandom();
        AABB search = viewer.getBoundingBox().inflate(24.0D);

        for (ItemEntity item : mc.level.getEntitiesOfClass(ItemEntity.class, search, entity -> isCursedRitualShovel(entity.getItem()))) {
            Vec3 target = item.position().add(0.0D, Math.max(0.18D, item.getBbHeight() * 0.55D), 0.0D);
            spawnEnchantGlyphToward(mc, target, random, 0.85D);
            if (random.nextFloat() < 0.34F) spawnEnchantGlyphToward(mc, target, random, 1.10D);
        }

        for (ClientStuckShovel stuck : ACTIVE_STUCK_SHOVELS) {
            if (stuck.released || !isCursedRitualShovel(stuck.shovel)) continue;
            Vec3 target = new Vec3(stuck.pos.getX() + 0.5D, stuckSurfaceY(mc, stuck) + 0.78D, stuck.pos.getZ() + 0.5D);
            spawnEnchantGlyphToward(mc, target, random, 1.18D);
            if (random.nextBoolean()) spawnEnchantGlyphToward(mc, target, random, 0.88D);
        }

        for (Player carrier : mc.level.players()) {
            ItemStack main = carrier.getMainHandItem();
            ItemStack off = carrier.getOffhandItem();
            if (!isCursedRitualShovel(main) && !isCursedRitualShovel(off)) continue;

            Vec3 motion = carrier.getDeltaMovement();
            boolean walking = motion.x * motion.x + motion.z * motion.z > 0.0025D;
            int count = walking ? 10 : (((mc.level.getGameTime() + carrier.getId()) % 4L == 0L) ? 2 : 0);
            Vec3 horizontal = new Vec3(motion.x, 0.0D, motion.z);
            Vec3 wake = horizontal.lengthSqr() > 0.00001D
                    ? horizontal.normalize().scale(-0.55D)
                    : Vec3.ZERO;

            for (int i = 0; i < count; i++) {
                Vec3 target = carrier.position().add(
                        wake.x * random.nextDouble() + (random.nextDouble() - 0.5D) * 0.55D,
                        0.35D + random.nextDouble() * 1.30D,
                        wake.z * random.nextDouble() + (random.nextDouble() - 0.5D) * 0.55D);
                double radius = walking ? 1.35D + random.nextDouble() * 1.85D : 1.05D + random.nextDouble() * 0.65D;
                spawnEnchantGlyphToward(mc, target, random, radius);
            }
        }
    }

    private static void renderCursedGuiGlyphs(GuiGraphics graphics, int centerX, int centerY, double time, int salt) {
        renderCursedGuiGlyphs(graphics, centerX, centerY, time, salt, 4, 13.0F);
    }

    /**
     * Three to five alt-font letters orbit the centre on an ellipse whose radius breathes between
     * 85 and 100 percent; the angle, letter and alpha shift with time and salt, and the pose is
     * pushed forward by 310 in z.
     */
    private static void renderCursedGuiGlyphs(GuiGraphics graphics, int centerX, int centerY, double time, int salt,
                                              int glyphCount, float outerRadius) {
        Minecraft mc = Minecraft.getInstance();
        int visible = Math.max(3, Math.min(5, glyphCount));
        float radiusX = Math.max(11.5F, outerRadius * 0.72F);
        float radiusY = Math.max(10.5F, outerRadius * 0.56F);

        for (int i = 0; i < visible; i++) {
            double angle = salt * 0.19D + i * (Math.PI * 2.0D / visible) + time * 0.028D;
            float breathe = 0.85F + 0.15F * (float) Math.sin(time * 0.11D + i * 1.7D);
            int x = Math.round(centerX + (float)Math.cos(angle) * radiusX * breathe - 2.0F);
            int y = Math.round(centerY + (float)Math.sin(angle) * radiusY * breathe - 3.0F);
            // The letter index advances about once every 5.6 ticks, at 0.18 per tick.
            int charIndex = Math.floorMod((int)(salt + i * 11 + time * 0.18D), CURSED_GLYPH_CHARS.length());
            String letter = CURSED_GLYPH_CHARS.substring(charIndex, charIndex + 1);
            int alpha = 105 + (int)(45.0F * (0.5F + 0.5F * (float) Math.sin(time * 0.09D + i)));
            int rgb = ((i & 1) == 0) ? 0xB67AFF : 0x8D7AAB;
            Component glyph = Component.literal(letter).withStyle(Style.EMPTY.withFont(ENCHANTMENT_ALT_FONT).withColor(rgb));
            graphics.pose().pushPose();
            graphics.pose().translate(0.0F, 0.0F, 310.0F);
            graphics.drawString(mc.font, glyph, x, y, (alpha << 24) | 0xFFFFFF, false);
            graphics.pose().popPose();
        }
    }

    /**
     * Hotbar slot centres lie on 20-pixel steps starting 90 pixels left of the screen centre.
     */
    private static void renderCursedHotbarGlyphs(RenderGuiEvent.Post event, LocalPlayer player) {
        int width = event.getGuiGraphics().guiWidth();
        int height = event.getGuiGraphics().guiHeight();
        double time = player.level().getGameTime() + Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);

        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = player.getInventory().items.get(slot);
            if (!isCursedRitualShovel(stack)) continue;
            int centerX = width / 2 - 90 + slot * 20 + 10;
            int centerY = height - 11;
            renderCursedGuiGlyphs(event.getGuiGraphics(), centerX, centerY, time, 500 + slot * 31);
        }
    }

    /**
     * Draws a breathing vignette while a cursed shovel is in either hand: corner bars, ticks
     * around the crosshair, corner marks on the selected slot when it is in the main hand, and a
     * pair of dots for 42 of every 180 ticks, placed from the player id.
     */
    private static void renderOminousCurseHud(GuiGraphics gui, LocalPlayer player) {
        if (!isCursedRitualShovel(player.getMainHandItem()) && !isCursedRitualShovel(player.getOffhandItem())) return;
        int width = gui.guiWidth();
        int height = gui.guiHeight();
        int cx = width / 2;
        int cy = height / 2;
        double time = player.level().getGameTime() + Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
        float breathe = 0.5F + 0.5F * (float) Math.sin(time * 0.055D);
        int shadowA = 34 + Math.round(22.0F * breathe);
        int violetA = 52 + Math.round(28.0F * (1.0F - breathe));
        int shadow = (shadowA << 24) | 0x09050D;
        int violet = (violetA << 24) | 0x28152F;
        int ember = ((45 + Math.round(35.0F * breathe)) << 24) | 0x7A2431;
        int reach = 17 + Math.round(7.0F * breathe);

        for (int i = 0; i < 4; i++) {
            int step = i * 4;
            gui.fill(0, step, reach - i * 2, step + 2, shadow);
            gui.fill(step, 0, step + 2, reach - i * 2, violet);
            gui.fill(width - (reach - i * 2), height - step - 2, width, height - step, shadow);
            gui.fill(width - step - 2, height - (reach - i * 2), width - step, height, violet);
        }

        int gap = 13 + Math.round(2.0F * breathe);
        gui.fill(cx - 1, cy - gap - 7, cx + 1, cy - gap - 2, violet);
        gui.fill(cx - 1, cy + gap + 2, cx + 1, cy + gap + 7, violet);
        gui.fill(cx - gap - 7, cy - 1, cx - gap - 2, cy + 1, shadow);
        gui.fill(cx + gap + 2, cy - 1, cx + gap + 7, cy + 1, shadow);
        gui.fill(cx - gap - 8, cy - 2, cx - gap - 6, cy, ember);
        gui.fill(cx + gap + 6, cy, cx + gap + 8, cy + 2, ember);

        if (isCursedRitualShovel(player.getMainHandItem())) {
            int slot = player.getInventory().selected;
            int x0 = width / 2 - 91 + slot * 20;
            int y0 = height - 22;
            gui.fill(x0 - 2, y0 - 2, x0 + 6, y0, violet);
            gui.fill(x0 - 2, y0 - 2, x0, y0 + 7, violet);
            gui.fill(x0 + 16, y0 - 2, x0 + 22, y0, shadow);
            gui.fill(x0 + 20, y0 - 2, x0 + 22, y0 + 8, shadow);
            gui.fill(x0 - 2, y0 + 20, x0 + 7, y0 + 22, shadow);
            gui.fill(x0 - 2, y0 + 15, x0, y0 + 22, shadow);
            gui.fill(x0 + 15, y0 + 20, x0 + 22, y0 + 22, violet);
            gui.fill(x0 + 20, y0 + 14, x0 + 22, y0 + 22, violet);
        }

        float eyePhase = (float) (time % 180.0D);
        if (eyePhase < 42.0F) {
            float eyeFade = Mth.sin((eyePhase / 42.0F) * (float)Math.PI);
            int eyeA = Math.round(95.0F * eyeFade);
            if (eyeA > 2) {
                int eye = (eyeA << 24) | 0xB7C694;
                int ex = 18 + Math.floorMod(player.getId() * 37, Math.max(20, width - 80));
                int ey = 26 + Math.floorMod(player.getId() * 19, Math.max(20, height / 3));
                gui.fill(ex, ey, ex + 3, ey + 1, eye);
                gui.fill(ex + 8, ey + 1, ex + 11, ey + 2, eye);
            }
        }
    }

    private record PebbleSurface(TextureAtlasSprite sprite, int tint) {
    }

    /**
     * Draws a unit cube with all six faces using the ground's top texture and tint, through a
     * cutout render type with culling off, in the block atlas.
     */
    private static void renderTopSurfacePebble(Minecraft mc, PoseStack pose, MultiBufferSource.BufferSource buffers,
                                               ClientStuckShovel stuck, int packedLight) {
        PebbleSurface surface = topPebbleSurface(mc, stuck);
        if (surface == null || surface.sprite() == null) {
            return;
        }

        VertexConsumer c = buffers.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
        PoseStack.Pose p = pose.last();
        TextureAtlasSprite sprite = surface.sprite();
        int tint = surface.tint();
        int r = (tint >> 16) & 0xFF;
        int g = (tint >> 8) & 0xFF;
        int b = tint & 0xFF;
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();

        pebbleQuad(c, p, packedLight, r, g, b,
            0, 1, 0,
            0, 1, 0, 1, 1, 0, 1, 1, 1, 0, 1, 1,
            u0, v1, u1, v1, u1, v0, u0, v0);
        pebbleQuad(c, p, packedLight, r, g, b,
            0, -1, 0,
            0, 0, 1, 1, 0, 1, 1, 0, 0, 0, 0, 0,
            u0, v1, u1, v1, u1, v0, u0, v0);
        pebbleQuad(c, p, packedLight, r, g, b,
            0, 0, -1,
            1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0,
            u0, v1, u1, v1, u1, v0, u0, v0);
        pebbleQuad(c, p, packedLight, r, g, b,
            0, 0, 1,
            0, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 1,
            u0, v1, u1, v1, u1, v0, u0, v0);
        pebbleQuad(c, p, packedLight, r, g, b,
            -1, 0, 0,
            0, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0,
            u0, v1, u1, v1, u1, v0, u0, v0);
        pebbleQuad(c, p, packedLight, r, g, b,
            1, 0, 0,
            1, 0, 1, 1, 0, 0, 1, 1, 0, 1, 1, 1,
            u0, v1, u1, v1, u1, v0, u0, v0);
    }

    /**
     * Takes the sprite of the first top-face quad, or the particle icon if there is none. Tint
     * comes from the quad's tint index when it is tinted, otherwise from index 0 if the colour
     * provider returns one; -1 means no tint and becomes white.
     */
    private static PebbleSurface topPebbleSurface(Minecraft mc, ClientStuckShovel stuck) {
        BakedModel model = mc.getBlockRenderer().getBlockModel(stuck.groundState);
        RandomSource random = RandomSource.create(stuck.pos.asLong());
        List<BakedQuad> top = model.getQuads(stuck.groundState, Direction.UP, random);
        BakedQuad quad = top.isEmpty() ? null : top.get(0);
        TextureAtlasSprite sprite = quad != null ? quad.getSprite() : model.getParticleIcon();

        int tint = 0xFFFFFF;
        if (quad != null && quad.isTinted()) {
            tint = mc.getBlockColors().getColor(stuck.groundState, mc.level, stuck.pos, quad.getTintIndex());
        } else {
            int sampled = mc.getBlockColors().getColor(stuck.groundState, mc.level, stuck.pos, 0);
            if (sampled != -1) {
                tint = sampled;
            }
        }
        if (tint == -1) {
            tint = 0xFFFFFF;
        }

        return new PebbleSurface(sprite, tint & 0xFFFFFF);
    }

    /**
     * Emits the four corners of one face, all sharing its normal, light and colour.
     */
    private static void pebbleQuad(VertexConsumer c, PoseStack.Pose p,
                                   int packedLight,
                                   int r, int g, int b,
                                   float nx, float ny, float nz,
                                   float ax, float ay, float az,
                                   float bx, float by, float bz,
                                   float cx, float cy, float cz,
                                   float dx, float dy, float dz,
                                   float au, float av,
                                   float bu, float bv,
                                   float cu, float cv,
                                   float du, float dv) {
        pebbleVertex(c, p, ax, ay, az, au, av, packedLight, r, g, b, nx, ny, nz);
        pebbleVertex(c, p, bx, by, bz, bu, bv, packedLight, r, g, b, nx, ny, nz);
        pebbleVertex(c, p, cx, cy, cz, cu, cv, packedLight, r, g, b, nx, ny, nz);
        pebbleVertex(c, p, dx, dy, dz, du, dv, packedLight, r, g, b, nx, ny, nz);
    }

    private static void pebbleVertex(VertexConsumer c, PoseStack.Pose p,
                                     float x, float y, float z, float u, float v,
                                     int packedLight,
                                     int r, int g, int b,
                                     float nx, float ny, float nz) {
        c.addVertex(p, x, y, z)
            .setColor(r, g, b, 255)
            .setUv(u, v)
            .setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(packedLight)
            .setNormal(p, nx, ny, nz);
    }

    /**
     * Seventeen slime blobs flattened to 0.025 thick on the face the player hit, placed 0.518 from
     * the block centre so they sit just outside it. Lateral offsets run along the face, and later
     * blobs shrink first as it fades.
     */
    private static void renderBounceGoo(Minecraft mc, PoseStack pose, MultiBufferSource.BufferSource buffers,
                                        Vec3 camera, ClientBounceGoo goo, float fade) {
        if (mc.level == null || fade <= 0.01F || (goo.stepX != 0) == (goo.stepZ != 0)) {
            return;
        }

        double outX = -goo.stepX;
        double outZ = -goo.stepZ;
        double faceX = goo.pos.getX() + 0.5D + outX * 0.518D;
        double faceY = goo.pos.getY() + 0.5D;
        double faceZ = goo.pos.getZ() + 0.5D + outZ * 0.518D;

        // Cluster of irregular slime chunks, each rendered with the slime
        // block model. The check above guarantees exactly one axis is
        // active, so lateral is along Z when stepX != 0 and along X when
        // stepZ != 0.
        double[][] blobs = {
            {0.00D,  0.00D, 0.82D, 0.72D},
            {-0.58D, 0.16D, 0.46D, 0.50D},
            {0.61D, -0.09D, 0.42D, 0.46D},
            {-0.28D,-0.61D, 0.34D, 0.52D},
            {0.30D,  0.62D, 0.36D, 0.38D},
            {-1.06D, 0.58D, 0.40D, 0.44D},
            {0.98D,  0.72D, 0.36D, 0.40D},
            {-1.12D,-0.58D, 0.34D, 0.42D},
            {1.10D, -0.63D, 0.40D, 0.48D},
            {-0.10D, 1.08D, 0.30D, 0.36D},
            {0.16D, -1.12D, 0.28D, 0.52D},
            {-1.30D, 0.02D, 0.24D, 0.30D},
            {1.28D,  0.15D, 0.26D, 0.32D},
            {-0.70D, 1.14D, 0.22D, 0.28D},
            {0.76D, -1.20D, 0.20D, 0.36D},
            {0.72D,  1.16D, 0.18D, 0.24D},
            {-0.82D,-1.18D, 0.18D, 0.30D}
        };

        // Lit from the block in front of the face, with one extra light level.
        BlockPos lightPos = goo.pos.offset(-goo.stepX, 0, -goo.stepZ);
        int packedLight = bestNearbyPackedLight(mc, lightPos, 1);
        for (int i = 0; i < blobs.length; i++) {
            float localFade = Mth.clamp(fade * 1.25F - i * 0.04F, 0.0F, 1.0F);
            if (localFade <= 0.02F) {
                continue;
            }

            double[] blob = blobs[i];
            double lateral = blob[0];
            double vertical = blob[1];
            float width = (float) blob[2] * (0.30F + localFade * 0.70F);
            float height = (float) blob[3] * (0.30F + localFade * 0.70F);
            float thickness = 0.025F * (0.35F + localFade * 0.65F);

            double cx = faceX + (goo.stepX != 0 ? 0.0D : lateral);
            double cz = faceZ + (goo.stepX != 0 ? lateral : 0.0D);
            double cy = faceY + vertical;

            pose.pushPose();
            pose.translate(cx - camera.x, cy - camera.y, cz - camera.z);
            if (goo.stepX != 0) {
                pose.scale(thickness, height, width);
            } else {
                pose.scale(width, height, thickness);
            }
            // Center the unit block model on the blob position.
            pose.translate(-0.5D, -0.5D, -0.5D);
            mc.getBlockRenderer().renderSingleBlock(
                Blocks.SLIME_BLOCK.defaultBlockState(), pose, buffers,
                packedLight, OverlayTexture.NO_OVERLAY);
            pose.popPose();
        }
    }

    private static int bestNearbyPackedLight(Minecraft mc, BlockPos pos) {
        return bestNearbyPackedLight(mc, pos, 0);
    }

    /**
     * Maximum block and sky light over the 3 by 3 by 3 around the position, each raised by the
     * boost and capped at 15. Example: block 6 and sky 14 with a boost of 1 give 7 and 15.
     */
    private static int bestNearbyPackedLight(Minecraft mc, BlockPos pos, int boost) {
        if (mc.level == null) {
            return LightTexture.FULL_BRIGHT;
        }
        int bestBlock = mc.level.getBrightness(LightLayer.BLOCK, pos);
        int bestSky = mc.level.getBrightness(LightLayer.SKY, pos);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    BlockPos sample = pos.offset(dx, dy, dz);
                    bestBlock = Math.max(bestBlock, mc.level.getBrightness(LightLayer.BLOCK, sample));
                    bestSky = Math.max(bestSky, mc.level.getBrightness(LightLayer.SKY, sample));
                }
            }
        }
        bestBlock = Math.min(15, bestBlock + Math.max(0, boost));
        bestSky = Math.min(15, bestSky + Math.max(0, boost));
        return LightTexture.pack(bestBlock, bestSky);
    }

    /**
     * Scans from one block above down to two below; returns null if it finds only air or fluids.
     */
    private static BlockPos findRumbleSurface(Minecraft mc, BlockPos around) {
        if (mc.level == null) {
            return null;
        }
        for (int dy = 1; dy >= -2; dy--) {
            BlockPos sample = around.offset(0, dy, 0);
            BlockState state = mc.level.getBlockState(sample);
            if (!state.isAir() && !state.is(Blocks.WATER) && !state.is(Blocks.LAVA)) {
                return sample;
            }
        }
        return null;
    }

    // =================================================================
    // First-person held-shovel transform
    //
    // While bracing, the off hand is hidden and drawn instead as a support
    // hand on the shaft, and the main-hand shovel is moved into the brace
    // pose, with an extra kick during impact recoil.
    // =================================================================

    @SubscribeEvent
    public static void onRenderHand(RenderHandEvent event) {
        // While bracing, the off hand is cancelled and a support hand is drawn by
        // renderBraceSupportHand instead; the main-hand shovel moves by the eased progress plus
        // the recoil kick. The shake transforms are applied first.
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || !player.getMainHandItem().is(ItemTags.SHOVELS)) {
            return;
        }
        applyHighFallHandShake(event, player);
        applyImpactHandShake(event);
        boolean bracePose = phase != ClientPhase.IDLE || braceVisualProgress > 0.001F || impactRecoilTicks > 0;
        if (bracePose && event.getHand() == InteractionHand.OFF_HAND) {
            event.setCanceled(true);
            return;
        }
        if (event.getHand() != InteractionHand.MAIN_HAND || !event.getItemStack().is(ItemTags.SHOVELS)) {
            return;
        }
        if (!bracePose) {
            return;
        }
        // Progress eases the pose in and out through a smoothstep.
        float progress = Mth.clamp(braceVisualProgress, 0.0F, 1.0F);
        // Smoothstep easing.
        float eased = progress * progress * (3.0F - 2.0F * progress);
        // The kick runs from about -0.14 to 1; see impactRecoilCurve.
        float kick = impactRecoilCurve(event.getPartialTick());
        renderBraceSupportHand(event, player, eased, kick);
        PoseStack pose = event.getPoseStack();
        pose.translate(-0.62D * eased, 0.045D * eased - 0.012D * kick, -0.27D * eased + 0.01D * kick);
        pose.mulPose(Axis.XP.rotationDegrees(-62.0F * eased + 2.5F * kick));
        pose.mulPose(Axis.YP.rotationDegrees(-8.0F * eased));
        pose.mulPose(Axis.ZP.rotationDegrees(46.0F * eased));
    }

    private static void applyHighFallHandShake(RenderHandEvent event, LocalPlayer player) {
        if (!player.getMainHandItem().is(ItemTags.SHOVELS)) {
            return;
        }
        float danger = highFallFeedbackIntensity(player);
        if (danger <= 0.0F) {
            return;
        }
        double time = player.level().getGameTime() + event.getPartialTick();
        float wave = (float) (Math.sin(time * 1.78D) + Math.sin(time * 4.65D + 0.8D) * 0.43D);
        // Same two-sine wave as the camera's fall shake, so hand and view move together; the off
        // hand mirrors at 86 percent.
        float side = event.getHand() == InteractionHand.MAIN_HAND ? 1.0F : -0.86F;
        float amount = danger * (0.014F + danger * 0.036F) * wave;
        PoseStack pose = event.getPoseStack();
        pose.translate(side * amount, Math.abs(amount) * 0.24F, -Math.abs(amount) * 0.16F);
        pose.mulPose(Axis.ZP.rotationDegrees(side * amount * 235.0F));
        pose.mulPose(Axis.YP.rotationDegrees(side * amount * 145.0F));
        pose.mulPose(Axis.XP.rotationDegrees(Math.abs(amount) * 72.0F));
    }

    /**
     * Hand wobble driven by the camera shake timer; the off hand mirrors at 78 percent.
     */
    private static void applyImpactHandShake(RenderHandEvent event) {
        if (shakeTicks <= 0 || shakeDuration <= 0) {
            return;
        }
        float life = (float) shakeTicks / shakeDuration;
        float time = shakeDuration - shakeTicks + event.getPartialTick();
        // Quadratic falloff over the remaining shake life.
        float strength = shakeStrength * life * life;
        float side = event.getHand() == InteractionHand.MAIN_HAND ? 1.0F : -0.78F;
        float wave = Mth.sin(time * 3.45F) + Mth.sin(time * 6.7F + 0.7F) * 0.35F;
        PoseStack pose = event.getPoseStack();
        pose.translate(side * wave * strength * 0.0075F, Math.abs(wave) * strength * 0.0025F, 0.0D);
        pose.mulPose(Axis.ZP.rotationDegrees(side * wave * strength * 1.65F));
        pose.mulPose(Axis.YP.rotationDegrees(side * wave * strength * 0.95F));
        pose.mulPose(Axis.XP.rotationDegrees(Math.abs(wave) * strength * 0.42F));
    }

    /**
     * Zero while grounded or not falling. Falls from 18 to 64 map onto 0 to 1 through a
     * smoothstep, and past 64 the value keeps rising by 0.45 per unit of the span, up to 1.1575 at
     * the raw cap of 1.35, which is a fall of 80.1.
     */
    private static float highFallFeedbackIntensity(LocalPlayer player) {
        if (player.onGround() || player.getDeltaMovement().y >= -0.01D) {
            return 0.0F;
        }
        double fall = effectiveClientFallDistance(player);
        double raw = Mth.clamp((fall - HIGH_FALL_FEEDBACK_START) / (HIGH_FALL_FEEDBACK_FULL - HIGH_FALL_FEEDBACK_START), 0.0D, 1.35D);
        if (raw <= 0.0D) {
            return 0.0F;
        }
        float base = (float) Math.min(1.0D, raw);
        float smooth = base * base * (3.0F - 2.0F * base);
        // Past full intensity the feedback keeps growing, more slowly.
        return smooth + (float) Math.max(0.0D, raw - 1.0D) * 0.45F;
    }

    /**
     * Draws the player model's left arm in first person. It only applies to a PlayerRenderer, and
     * the pose is pushed and popped so the main-hand transforms that follow are not affected.
     */
    private static void renderBraceSupportHand(RenderHandEvent event, LocalPlayer player, float eased, float kick) {
        EntityRenderer<? super LocalPlayer> rendererBase = Minecraft.getInstance().getEntityRenderDispatcher()
                .getRenderer(player);
        if (!(rendererBase instanceof PlayerRenderer renderer)) {
            return;
        }
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        pose.translate(0.46D * eased, 0.1D * eased - 0.008D * kick, -0.24D * eased);
        pose.mulPose(Axis.ZP.rotationDegrees(14.0F * eased));
        pose.mulPose(Axis.XP.rotationDegrees(-8.0F * eased));
        // Left-arm transform, mirrored with side = -1.
        float side = -1.0F;
        pose.translate(side * 0.64000005F, -0.6F, -0.72F);
        pose.mulPose(Axis.YP.rotationDegrees(side * 45.0F));
        pose.translate(side * -1.0F, 3.6F, 3.5F);
        pose.mulPose(Axis.ZP.rotationDegrees(side * 120.0F));
        pose.mulPose(Axis.XP.rotationDegrees(200.0F));
        pose.mulPose(Axis.YP.rotationDegrees(side * -135.0F));
        pose.translate(side * 5.6F, 0.0F, 0.0F);
        renderer.renderLeftHand(pose, event.getMultiBufferSource(), event.getPackedLight(), player);
        pose.popPose();
    }

    /**
     * Build progress of the rocket model on the shovel. Other entities always get 1; the local
     * player gets 0 while the rocket is spent, then a ramp from 0 to 1 over 28 ticks after a
     * refill. Example: 14 ticks left gives 0.5.
     */
    public static float rocketAttachmentBuildProgress(LivingEntity entity) {
        Minecraft mc = Minecraft.getInstance();
        if (entity == null || entity != mc.player) {
            return 1.0F;
        }
        if (clientRocketUsed) {
            return 0.0F;
        }
        if (rocketModelRebuildTicks <= 0) {
            return 1.0F;
        }
        return Mth.clamp(1.0F - rocketModelRebuildTicks / (float) ROCKET_MODEL_REBUILD_TICKS, 0.0F, 1.0F);
    }

    public static boolean shouldRenderRocketAttachment(LivingEntity entity) {
        return rocketAttachmentBuildProgress(entity) > 0.0F;
    }

    /**
     * Starts the rebuild animation only if the rocket had been used; the used, spent and HUD flags
     * are always cleared.
     */
    private static void replenishClientRocketVisual() {
        if (clientRocketUsed) {
            rocketModelRebuildTicks = ROCKET_MODEL_REBUILD_TICKS;
        }
        clientRocketUsed = false;
        clientRocketVisualSpent = false;
        rocketHudFlyTicks = 0;
        persistanceRocketTingleTicks = 0;
    }

    /**
     * The normal held shovel on the main arm is hidden whenever onRenderPlayerPost draws the brace
     * pose instead.
     */
    public static boolean shouldHideThirdPersonHeldShovel(LivingEntity entity, ItemStack stack, HumanoidArm arm) {
        if (entity instanceof Player player
                && stack.is(ItemTags.SHOVELS)
                && arm == player.getMainArm()) {
            return shouldRenderObservedBraceShovel(player);
        }
        return false;
    }

    /**
     * The local player counts as braced by phase. Other players are judged from what this client
     * sees: airborne, not riding, flying or in water, holding a shovel and looking down at 67
     * degrees or more.
     */
    private static boolean shouldRenderObservedBraceShovel(Player player) {
        Minecraft mc = Minecraft.getInstance();
        if (player == mc.player) {
            return phase != ClientPhase.IDLE;
        }
        return !player.onGround()
            && !player.isPassenger()
            && !player.isFallFlying()
            && !player.isInWater()
            && player.getMainHandItem().is(ItemTags.SHOVELS)
            && player.getXRot() >= 67.0F;
    }

    /**
     * Draws the braced shovel under the player, turned with the body yaw, plus its rocket and
     * upgrade overlays. Skipped for the local player in first person. Recoil lowers it by up to
     * 0.05 blocks.
     */
    @SubscribeEvent
    public static void onRenderPlayerPost(RenderPlayerEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        Player renderedPlayer = event.getEntity();
        ItemStack shovel = renderedPlayer.getMainHandItem();
        if (!shovel.is(ItemTags.SHOVELS) || !shouldRenderObservedBraceShovel(renderedPlayer)) {
            return;
        }

        if (renderedPlayer == mc.player && mc.options.getCameraType().isFirstPerson()) {
            return;
        }

        float recoil = 0f;
        if (renderedPlayer == mc.player && impactRecoilTicks > 0 && impactRecoilDuration > 0) {
            recoil = impactRecoilTicks / (float)impactRecoilDuration;
        }

        // Core shovel pose.
        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        pose.translate(0.0D, -0.48D - 0.05D * recoil, 0.06D);
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - renderedPlayer.getYRot()));
        pose.mulPose(Axis.ZP.rotationDegrees(135.0F));
        pose.scale(0.78F, 0.78F, 0.78F);

        mc.getItemRenderer().renderStatic(
            renderedPlayer, shovel, ItemDisplayContext.FIXED,
            false, pose, event.getMultiBufferSource(),
            renderedPlayer.level(), event.getPackedLight(),
            OverlayTexture.NO_OVERLAY, renderedPlayer.getId()
        );

        if (BelvotorRocketData.getLoadedRockets(shovel) > 0) {
            BelvotorRocketAttachmentRenderer.renderAttached(
                    renderedPlayer,
                    shovel,
                    ItemDisplayContext.FIXED,
                    false,
                    pose,
                    event.getMultiBufferSource(),
                    event.getPackedLight()
            );
        }

        BelvotorUpgradeOverlayRenderer.renderOverlays(
                renderedPlayer,
                shovel,
                ItemDisplayContext.FIXED,
                false,
                pose,
                event.getMultiBufferSource(),
                event.getPackedLight()
        );

        pose.popPose();
    }

    @SubscribeEvent
    public static void onContainerScreenForeground(ContainerScreenEvent.Render.Foreground event) {
        return;
    }


    @SubscribeEvent
    public static void onRenderGuiLayerPre(RenderGuiLayerEvent.Pre event) {
        // The crosshair is hidden while braced.
        if (phase != ClientPhase.IDLE && event.getName().equals(VanillaGuiLayers.CROSSHAIR)) {
            event.setCanceled(true);
        }
    }

    /**
     * Builds the HUD for this frame: live meter values from the fall, the lingering snapshot when
     * not charging, the ult bottle alpha and the coin pouch. Only visible parts are drawn, on a
     * pose pushed to z 400. Cursed glyphs and the curse vignette are drawn even when nothing else
     * is.
     */
    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) {
            return;
        }

        if (mc.options.hideGui) {
            return;
        }

        LocalPlayer player = mc.player;
        double fall = hudFallDistance(player);
        boolean shovelEquipped = player.getMainHandItem().is(ItemTags.SHOVELS);
        boolean descendingWithShovel = shovelEquipped && !player.onGround() && player.getDeltaMovement().y < -0.01;
        boolean activeChargeMeter = descendingWithShovel && phase != ClientPhase.IDLE;
        boolean persistanceMeter = BelvotorOminousData.isAwakened(player.getMainHandItem());
        // Awakened meters fill at a fall of 90 and cap at 112 percent; other meters fill at 64 and
        // allow up to 150 percent overload.
        double meterReference = persistanceMeter ? 90.0D : 64.0D;
        float liveProgress = (float)Mth.clamp(fall / meterReference, 0.0D, persistanceMeter ? 1.12D : 1.5D);
        // Danger starts at 0.35 when the fall reaches 66 and reaches 1 at 68. Example: a fall of
        // 67 gives 0.675.
        float liveDangerBlend = persistanceMeter ? 0.0F : fall >= 66.0D ? Mth.clamp(0.35F + (float)((fall - 66.0D) / 2.0D) * 0.65F, 0.35F, 1.0F) : 0.0F;
        boolean livePerfectPreview = persistanceMeter
            ? (fall >= BelvotorRules.PERSISTANCE_PERFECT_64_MIN && fall <= BelvotorRules.PERSISTANCE_PERFECT_64_MAX) || (fall >= BelvotorRules.PERSISTANCE_PERFECT_85_MIN && fall <= BelvotorRules.PERSISTANCE_PERFECT_85_MAX)
            : BelvotorRules.isPerfectJump(fall);
        long gameTime = mc.level.getGameTime();

        // The snapshot is refreshed only while actively charging; its perfect flag is kept during
        // a running confirmation.
        if (activeChargeMeter) {
            hudMeterLastActiveGameTime = gameTime;
            hudMeterLastProgress = liveProgress;
            hudMeterLastDangerBlend = liveDangerBlend;
            if (perfectConfirmTicks <= 0) {
                hudMeterLastPerfect = false;
            }
        }

        float meterAlpha = 0.0F;
        float meter = hudMeterLastProgress;
        float dangerBlend = hudMeterLastDangerBlend;
        boolean perfectMeter = perfectConfirmTicks > 0 && hudMeterLastPerfect;
        boolean perfectPreview = false;
        if (activeChargeMeter) {
            meterAlpha = 1.0F;
            meter = liveProgress;
            dangerBlend = liveDangerBlend;
            perfectPreview = livePerfectPreview;
        } else if (hudMeterLastActiveGameTime != Long.MIN_VALUE) {
            // The snapshot lingers for 20 ticks, then fades over 10 and is cleared once gone.
            // Example: 25 ticks after the last active frame gives alpha 0.5.
            long elapsed = Math.max(0L, gameTime - hudMeterLastActiveGameTime);
            if (elapsed <= HUD_METER_LINGER_TICKS) {
                meterAlpha = 1.0F;
            } else {
                long fadeElapsed = elapsed - HUD_METER_LINGER_TICKS;
                meterAlpha = 1.0F - Mth.clamp(fadeElapsed / (float) HUD_METER_FADE_TICKS, 0.0F, 1.0F);
                if (meterAlpha <= 0.0F) {
                    hudMeterLastActiveGameTime = Long.MIN_VALUE;
                    hudMeterLastProgress = 0.0F;
                    hudMeterLastDangerBlend = 0.0F;
                    hudMeterLastPerfect = false;
                }
            }
        }

        if (perfectConfirmTicks > 0 && hudMeterLastPerfect) {
            meterAlpha = Math.max(meterAlpha, perfectConfirmTicks / (float) PERFECT_CONFIRM_TICKS);
        }
        boolean showMeter = meterAlpha > 0.0F;

        boolean showBraceOverlay = phase != ClientPhase.IDLE;

        boolean showChainBreak = chainBreakTicks > 0;
        boolean showWindGauge = hasWindGhustShovel(player) && windGustCooldownTicks > 0;
        ItemStack hudShovel = player.getMainHandItem();
        boolean persistanceHud = BelvotorOminousData.isAwakened(hudShovel);
        boolean hasRocketUpgrade = persistanceHud || BelvotorRocketData.getLoadedRockets(hudShovel) > 0;
        boolean hasBounceUpgrade = persistanceHud || BelvotorUpgradeData.hasBounce(hudShovel);
        boolean hasLavaProofUpgrade = persistanceHud || BelvotorUpgradeData.isLavaProof(hudShovel);
        // Long.MAX_VALUE marks that no gain has happened recently.
        long ultElapsed = persistanceUltLastPerfectGameTime == Long.MIN_VALUE
            ? Long.MAX_VALUE
            : Math.max(0L, gameTime - persistanceUltLastPerfectGameTime);
        int persistanceUltCharge = persistanceHud ? clientPersistanceUltCharge : 0;
        // While the fired ult fades out, the old charge is shown; during the predicted consumption
        // window the bottle shows empty.
        boolean persistanceUltConsumeFading = persistanceHud && persistanceUltConsumeFadeTicks > 0 && persistanceUltConsumeFadeCharge > 0;
        if (persistanceUltConsumeFading) {
            persistanceUltCharge = persistanceUltConsumeFadeCharge;
        } else if (persistanceUltPredictedConsumedTicks > 0) {
            persistanceUltCharge = 0;
        }
        boolean persistanceUltFull = !persistanceUltConsumeFading && persistanceUltCharge >= BelvotorOminousData.PERSISTANCE_ULT_MAX_CHARGE;
        float persistanceUltAlpha = 0.0F;
        if (persistanceUltConsumeFading) {
            float life = Mth.clamp(persistanceUltConsumeFadeTicks / (float) PERSISTANCE_ULT_CONSUME_FADE_TICKS, 0.0F, 1.0F);
            persistanceUltAlpha = life * life;
        } else if (persistanceUltFull) {
            // A full bottle fades in over 6 ticks and stays. A partial one fades in over 6, holds
            // for 100 and fades out over 18 after a gain, and then its timer is cleared.
            persistanceUltAlpha = ultElapsed != Long.MAX_VALUE && ultElapsed < PERSISTANCE_ULT_FADE_IN_TICKS
                ? Mth.clamp(ultElapsed / (float) PERSISTANCE_ULT_FADE_IN_TICKS, 0.0F, 1.0F)
                : 1.0F;
        } else if (persistanceHud && persistanceUltCharge > 0 && ultElapsed != Long.MAX_VALUE) {
            if (ultElapsed < PERSISTANCE_ULT_FADE_IN_TICKS) {
                persistanceUltAlpha = Mth.clamp(ultElapsed / (float) PERSISTANCE_ULT_FADE_IN_TICKS, 0.0F, 1.0F);
            } else if (ultElapsed <= PERSISTANCE_ULT_FADE_IN_TICKS + PERSISTANCE_ULT_LINGER_TICKS) {
                persistanceUltAlpha = 1.0F;
            } else {
                long fadeElapsed = ultElapsed - PERSISTANCE_ULT_FADE_IN_TICKS - PERSISTANCE_ULT_LINGER_TICKS;
                persistanceUltAlpha = 1.0F - Mth.clamp(fadeElapsed / (float) PERSISTANCE_ULT_FADE_OUT_TICKS, 0.0F, 1.0F);
                if (persistanceUltAlpha <= 0.0F) {
                    persistanceUltLastPerfectGameTime = Long.MIN_VALUE;
                }
            }
        }
        // During a brace or chain the bottle stays at least 90 percent visible.
        boolean persistanceSpadeJumpActive = persistanceHud && (showBraceOverlay || clientChainJumpCount > 0);
        if (persistanceSpadeJumpActive) {
            persistanceUltAlpha = Math.max(persistanceUltAlpha, 0.9F);
        }
        boolean showPersistanceUlt = persistanceHud
            && ((persistanceUltCharge > 0 && persistanceUltAlpha > 0.0F) || persistanceSpadeJumpActive);
        int persistanceUltHudShift = 0;
        float coinPouchAlpha = currentCoinPouchAlpha(gameTime);
        boolean showCoinPouch = coinPouchAlpha > 0.0F && (clientCoinCount > 0 || !COIN_HUD_DROPS.isEmpty());
        boolean showOminousLore = ominousLoreVisibleTicks > 0 && !ominousLoreCurrent.isEmpty();
        boolean showStartupTitle = startupTitleTicksRemaining > 0;
        boolean showUpgradeHud = (hasRocketUpgrade || hasBounceUpgrade || hasLavaProofUpgrade) && (showBraceOverlay
            || clientChainJumpCount > 0
            || clientRocketUsed
            || clientWallBounceCount > 0
            || clientLavaBouncesUsed > 0
            || lavaHudAshTransitionTicks > 0
            || lavaHudFlameTicks > 0
            || rocketHudFlyTicks > 0
            || slimeHudDelayTicks > 0
            || slimeHudFadeTicks > 0);
        renderCursedHotbarGlyphs(event, player);
        renderOminousCurseHud(event.getGuiGraphics(), player);
        if (!showMeter && !showBraceOverlay && !showChainBreak && !showWindGauge && !showUpgradeHud && !showPersistanceUlt && !showCoinPouch && !showOminousLore && !showStartupTitle) {
            return;
        }

        GuiGraphics gui = event.getGuiGraphics();
        gui.pose().pushPose();
        gui.pose().translate(0.0F, 0.0F, 400.0F);
        try {
            if (showStartupTitle) {
                drawStartupTitle(gui);
            }

            int cx = gui.guiWidth() / 2 + 18;
            int cy = gui.guiHeight() / 2 - 4;

            if (showBraceOverlay) {
                // Crouching above the slam threshold shows a hammer instead of the aim arc.
                if (player.isShiftKeyDown() && hudFallDistance(player) > BelvotorRules.CROUCH_SLAM_ARM_MIN_FALL) {
                    drawCrouchSlamHammer(gui, player);
                } else {
                    drawBraceAimLine(gui, player);
                    drawAlmostPerfectText(gui, fall, persistanceMeter);
                }
            }

            if (showBraceOverlay || showChainBreak) {
                drawChainJumpHud(gui, player, cx, cy, showBraceOverlay);
            }

            if (showWindGauge) {
                drawWindGustRechargeIcon(gui);
            }

            if (showUpgradeHud) {
                drawUpgradeHud(gui, player, hasRocketUpgrade, hasBounceUpgrade, hasLavaProofUpgrade, persistanceUltHudShift);
            }

            if (showPersistanceUlt) {
                drawPersistanceUltMeter(gui, player, persistanceUltCharge, persistanceUltAlpha, persistanceUltFull, persistanceUltGainAnimTicks);
            }

            if (showCoinPouch) {
                drawCoinPouch(gui, player, clientCoinCount, coinPouchAlpha, coinPouchGainAnimTicks, coinPouchGainAmount);
            }

            if (showOminousLore) {
                drawOminousLoreWhisper(gui);
            }
            if (showMeter) {
                drawBraceMeter(gui, meter, dangerBlend, meterAlpha, perfectPreview, perfectMeter, persistanceMeter);
            }
            if (showMeter && perfectMeter) {
                drawBracePerfectText(gui, meterAlpha, persistanceMeter);
            }
        } finally {
            gui.pose().popPose();
        }
    }

    /**
     * Minimum of a 16-tick fade-in from when the pouch became visible and an 18-tick fade-out that
     * begins 140 ticks after the last change. Example: 149 ticks after a change gives 0.5.
     */
    private static float currentCoinPouchAlpha(long gameTime) {
        if (coinPouchLastChangeGameTime == Long.MIN_VALUE || coinPouchFirstVisibleGameTime == Long.MIN_VALUE) {
            return 0.0F;
        }
        long visibleElapsed = Math.max(0L, gameTime - coinPouchFirstVisibleGameTime);
        float fadeIn = Mth.clamp(visibleElapsed / (float) COIN_POUCH_FADE_IN_TICKS, 0.0F, 1.0F);
        long sinceChange = Math.max(0L, gameTime - coinPouchLastChangeGameTime);
        float fadeOut = 1.0F;
        if (sinceChange > COIN_POUCH_LINGER_TICKS) {
            long fadeElapsed = sinceChange - COIN_POUCH_LINGER_TICKS;
            fadeOut = 1.0F - Mth.clamp(fadeElapsed / (float) COIN_POUCH_FADE_TICKS, 0.0F, 1.0F);
        }
        return Math.min(fadeIn, fadeOut);
    }

    /**
     * Right edge, 48 pixels in, but never left of 8.
     */
    private static int coinPouchHudX(int guiWidth) {
        return Math.max(8, guiWidth - 48);
    }

    private static int coinPouchHudY() {
        return 34;
    }

    /**
     * Integer mix of slot and salt, so each slot gets the same jitter, tilt and colour on every
     * frame.
     */
    private static int coinPileHash(int slot, int salt) {
        int h = slot * 0x45D9F3B + salt * 0x27D4EB2D + 0x6C8E9CF5;
        h ^= h >>> 16;
        h *= 0x45D9F3B;
        h ^= h >>> 16;
        return h;
    }

    private static int coinHudVariant(int slot, int salt) {
        int roll = Math.floorMod(coinPileHash(slot, salt), 100);
        return roll < 42 ? 0 : roll < 62 ? 1 : roll < 79 ? 2 : roll < 95 ? 3 : 4;
    }

    private static ResourceLocation coinHudTexture(int variant) {
        return VERDANT_COIN_UI_VARIANTS[Mth.clamp(variant, 0, VERDANT_COIN_UI_VARIANTS.length - 1)];
    }

    private static void setCoinGuiTint(GuiGraphics gui, int rgb, float alpha, float brightness) {
        float r = ((rgb >> 16) & 0xFF) / 255.0F;
        float g = ((rgb >> 8) & 0xFF) / 255.0F;
        float b = (rgb & 0xFF) / 255.0F;
        gui.setColor(Mth.clamp(r * brightness, 0.0F, 1.0F), Mth.clamp(g * brightness, 0.0F, 1.0F), Mth.clamp(b * brightness, 0.0F, 1.0F), alpha);
    }

    /**
     * Slots fill rows of seven from the bottom; each row spans between its own minimum and maximum
     * X, following the pouch shape, with up to 0.8 pixels of jitter kept inside the row. Slots
     * past 37 share slot 37. Example: slot 9 is row 1, column 2, at about 11.1 pixels.
     */
    private static float coinSlotX(int pouchX, int slot) {
        int clamped = Mth.clamp(slot, 0, 37);
        int row = clamped / 7;
        int col = clamped % 7;
        float[] rowMin = {8.2F, 6.2F, 5.2F, 6.2F, 8.2F, 10.2F};
        float[] rowMax = {18.8F, 20.8F, 20.8F, 19.8F, 18.8F, 16.8F};
        int r = Mth.clamp(row, 0, rowMin.length - 1);
        float t = col / 6.0F;
        float x = Mth.lerp(t, rowMin[r], rowMax[r]);
        float jitter = (Math.floorMod(coinPileHash(clamped, 3), 5) - 2) * 0.40F;
        return pouchX + Mth.clamp(x + jitter, rowMin[r], rowMax[r]);
    }

    /**
     * Rows rise 2.3 pixels each from 19.3, with up to 0.6 pixels of jitter and a 0.75-pixel dip
     * for coins near the middle, clamped to 8 to 20.75 below the pouch top.
     */
    private static float coinSlotY(int pouchY, int slot) {
        int clamped = Mth.clamp(slot, 0, 37);
        int row = clamped / 7;
        float jitter = (Math.floorMod(coinPileHash(clamped, 7), 5) - 2) * 0.30F;
        float base = 19.3F - row * 2.3F;
        float localX = coinSlotX(0, clamped);
        float centreDrop = localX >= 13.5F && localX <= 17.5F ? 0.75F : 0.0F;
        return pouchY + Mth.clamp(base + jitter + centreDrop, 8.0F, 20.75F);
    }

    /**
     * Tilt between -20.4 and 20.4 degrees in steps of 0.85.
     */
    private static float coinSlotRotation(int slot) {
        int clamped = Mth.clamp(slot, 0, 37);
        return (Math.floorMod(coinPileHash(clamped, 11), 49) - 24) * 0.85F;
    }

    /**
     * Adds one falling coin per incoming coin. The first acceptedAmount are accepted and target
     * the slots after the settled pile, since clientCoinCount already includes them; the rest are
     * refused. A coin whose running slot reaches 20 is risky. Example: total 22 after a payload of
     * 3 with 2 accepted: 20 already settled, all three are risky, and the third is refused. Coins
     * start stacked 3.2 pixels apart and wait 8, 9, 10 ticks.
     */
    private static void queueCoinHudDrops(Minecraft mc, int incomingAmount, int acceptedAmount) {
        if (mc == null || mc.getWindow() == null || incomingAmount <= 0) {
            return;
        }

        int pouchX = coinPouchHudX(mc.getWindow().getGuiScaledWidth());
        int pouchY = coinPouchHudY();
        int shown = incomingAmount;
        int acceptedShown = Math.min(shown, Math.max(0, acceptedAmount));
        int settledBefore = Math.max(0, clientCoinCount - acceptedShown);
        // Coins landing beyond this many settled slots bounce on the rim first
        int stableSlots = 20;

        for (int i = 0; i < shown; i++) {
            boolean accepted = i < acceptedShown;
            boolean risky = settledBefore + i >= stableSlots;
            int acceptedIndex = Math.min(i, Math.max(0, acceptedShown - 1));
            int slot = Math.min(37, settledBefore + acceptedIndex);
            float targetX = coinSlotX(pouchX, slot);
            float targetY = coinSlotY(pouchY, slot);
            float targetRotation = coinSlotRotation(slot);

            float side = ((clientCoinCount + i) & 1) == 0 ? -1.0F : 1.0F;
            float startX = pouchX + 12.0F + Math.floorMod(coinPileHash(i + clientCoinCount, 19), 5);
            float startY = pouchY - 11.0F - i * 3.2F;
            float vx = (pouchX + 14.5F - startX) * 0.024F + side * 0.012F;
            float spin = side * (7.0F + Math.floorMod(coinPileHash(i, 23), 7));
            COIN_HUD_DROPS.add(new CoinHudDrop(startX, startY, vx, -0.02F - i * 0.01F, side * 18.0F, spin,
                    targetX, targetY, targetRotation, Math.max(3, 8 + i), accepted, risky, side, coinHudVariant(slot, 29)));
        }
    }

    /**
     * Moves each drop one tick in one of three modes. Ejecting coins fall and are removed below
     * the screen or after 30 ticks. Settling coins spring toward their slot and are removed when
     * close and slow, or after 24 ticks. Falling coins reaching the rim are resolved by their
     * flags. Once an accepted coin is removed, the pile draws it from the total.
     */
    private static void tickCoinHudDrops(Minecraft mc) {
        if (COIN_HUD_DROPS.isEmpty() || mc == null || mc.getWindow() == null) {
            return;
        }

        float pouchX = coinPouchHudX(mc.getWindow().getGuiScaledWidth());
        float pouchY = coinPouchHudY();
        float slitCenterX = pouchX + 15.5F;
        float slitLeft = pouchX + 13.0F;
        float slitRight = pouchX + 18.0F;
        float rimY = pouchY + 6.0F;
        float screenBottom = mc.getWindow().getGuiScaledHeight() + 12.0F;

        Iterator<CoinHudDrop> iterator = COIN_HUD_DROPS.iterator();
        while (iterator.hasNext()) {
            CoinHudDrop drop = iterator.next();
            if (drop.delayTicks > 0) {
                drop.delayTicks--;
                continue;
            }

            drop.age++;
            if (drop.ejecting) {
                drop.ejectTicks++;
                drop.vy += 0.255F;
                drop.x += drop.vx;
                drop.y += drop.vy;
                drop.vx *= 0.992F;
                drop.rotation += drop.rotationSpeed;
                drop.rotationSpeed *= 0.986F;

                if (drop.y > screenBottom || drop.ejectTicks > 30) {
                    iterator.remove();
                }
                continue;
            }

            if (drop.settling) {
                float dx = drop.targetX - drop.x;
                float dy = drop.targetY - drop.y;
                float dr = Mth.wrapDegrees(drop.targetRotation - drop.rotation);

                drop.vx = drop.vx * 0.48F + dx * 0.22F;
                drop.vy = drop.vy * 0.48F + dy * 0.22F;
                drop.x += drop.vx;
                drop.y += drop.vy;

                if (drop.y > drop.targetY + 0.3F) {
                    drop.y = drop.targetY + 0.3F;
                    drop.vy = Math.min(0.0F, drop.vy * -0.18F);
                }

                drop.rotation += dr * 0.26F;
                drop.rotationSpeed *= 0.62F;
                drop.settleTicks++;

                if (drop.settleTicks >= 7
                        && Math.abs(dx) < 0.18F
                        && Math.abs(dy) < 0.18F
                        && Math.abs(dr) < 1.8F
                        && Math.abs(drop.vx) < 0.09F
                        && Math.abs(drop.vy) < 0.09F) {
                    iterator.remove();
                } else if (drop.settleTicks > 24) {
                    iterator.remove();
                }
                continue;
            }

            // Gravity is lighter after entering the pouch. Before that the coin is drawn toward
            // the slit, after it toward its slot, and a small wobble is added.
            drop.vy += drop.bounces == 0 ? 0.255F : 0.205F;
            float centre = drop.x + 3.5F;
            if (drop.bounces == 0) {
                drop.vx += (slitCenterX - centre) * 0.012F;
            } else {
                drop.vx += (drop.targetX - drop.x) * 0.01F;
            }
            drop.vx += (float) Math.sin((drop.age + drop.rotation * 0.03F) * 0.31F) * 0.0045F;
            drop.x += drop.vx;
            drop.y += drop.vy;
            drop.vx *= 0.99F;
            drop.rotation += drop.rotationSpeed;
            drop.rotationSpeed *= 0.985F;

            float coinCentreX = drop.x + 3.5F;
            float coinBottomY = drop.y + 4.5F;

            if (drop.bounces == 0 && coinBottomY >= rimY) {
                // Safe accepted coins snap to the slit centre so they always fall in.
                if (!drop.risky && drop.accepted) {
                    drop.x = slitCenterX - 3.5F;
                    coinCentreX = slitCenterX;
                }

                // A risky coin is thrown up once from the rim with a clink; the next time it
                // reaches the rim it is handled like any other coin.
                if (drop.risky && !drop.riskyRimBounceDone) {
                    drop.riskyRimBounceDone = true;
                    drop.y = rimY - 4.5F;
                    drop.x = Mth.clamp(drop.x, slitLeft - 2.0F, slitRight - 1.0F);
                    drop.vx = drop.ejectSide * (0.16F + (drop.age % 3) * 0.025F);
                    drop.vy = -0.62F - (drop.age % 3) * 0.045F;
                    drop.rotationSpeed = drop.ejectSide * (10.0F + (drop.age % 4) * 1.6F);
                    if (mc.level != null && mc.player != null) {
                        LocalPlayer player = mc.player;
                        mc.level.playLocalSound(player.getX(), player.getY(), player.getZ(),
                                SoundEvents.ITEM_FRAME_ROTATE_ITEM, SoundSource.PLAYERS, 0.20F,
                                1.18F + (drop.age % 3) * 0.05F, false);
                        mc.level.playLocalSound(player.getX(), player.getY(), player.getZ(),
                                SoundEvents.GRAVEL_HIT, SoundSource.PLAYERS, 0.13F,
                                1.34F + (drop.age % 2) * 0.07F, false);
                    }
                    continue;
                }

                // A refused coin is thrown off to its side and fades away.
                if (!drop.accepted) {
                    drop.ejecting = true;
                    drop.ejectTicks = 0;
                    drop.y = rimY - 4.5F;
                    drop.x = drop.ejectSide < 0.0F ? slitLeft - 2.0F : slitRight - 4.0F;
                    drop.vx = drop.ejectSide * (0.58F + (drop.age % 3) * 0.07F);
                    drop.vy = -0.92F - (drop.age % 4) * 0.055F;
                    drop.rotationSpeed = drop.ejectSide * (17.0F + (drop.age % 5) * 2.2F);
                    if (mc.level != null && mc.player != null) {
                        LocalPlayer player = mc.player;
                        mc.level.playLocalSound(player.getX(), player.getY(), player.getZ(),
                                SoundEvents.ITEM_FRAME_REMOVE_ITEM, SoundSource.PLAYERS, 0.26F,
                                1.56F + (drop.age % 4) * 0.08F, false);
                    }
                    continue;
                }

                // An accepted coin off the slit is nudged back toward it and slowed.
                if (coinCentreX < slitLeft) {
                    drop.x += (slitLeft - coinCentreX) * 0.55F;
                    drop.vx = Math.abs(drop.vx) * 0.28F;
                    drop.vy *= 0.72F;
                    continue;
                } else if (coinCentreX > slitRight) {
                    drop.x -= (coinCentreX - slitRight) * 0.55F;
                    drop.vx = -Math.abs(drop.vx) * 0.28F;
                    drop.vy *= 0.72F;
                    continue;
                } else {
                    if (mc.level != null && mc.player != null) {
                        LocalPlayer local = mc.player;
                        mc.level.playLocalSound(local.getX(), local.getY(), local.getZ(),
                                SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS,
                                drop.risky ? 0.48F : 0.16F,
                                (drop.risky ? 1.82F : 1.62F) + (drop.age % 3) * 0.05F, false);
                        if (drop.risky) {
                            mc.level.playLocalSound(local.getX(), local.getY(), local.getZ(),
                                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.52F, 1.74F, false);
                            mc.level.playLocalSound(local.getX(), local.getY(), local.getZ(),
                                    SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.14F, 1.90F, false);
                        } else {
                            mc.level.playLocalSound(local.getX(), local.getY(), local.getZ(),
                                    SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 0.08F, 1.92F, false);
                        }
                    }
                    // Over the slit: the coin drops in and its gravity and aim switch to the slot.
                    drop.bounces = 1;
                    drop.y = rimY - 2.5F;
                    drop.vy = Math.max(0.065F, drop.vy * 0.20F);
                    drop.vx *= 0.46F;
                    drop.rotationSpeed *= 0.68F;
                }
            }

            // An accepted coin starts settling once near its slot height, or after 34 ticks.
            if (drop.accepted && drop.bounces > 0 && (drop.y >= drop.targetY - 2.8F || drop.age > 34)) {
                drop.settling = true;
                drop.vx *= 0.52F;
                drop.vy *= 0.35F;
            }

            // A coin far below the pouch is removed whatever its state.
            if (drop.y > pouchY + 44.0F) {
                iterator.remove();
            }
        }
    }


    private static float coinPouchIntroAlpha(long elapsed) {
        return 0.0F;
    }

    private static float coinPouchOpenAlpha(long elapsed) {
        return elapsed < 0L ? 0.0F : 1.0F;
    }

    /**
     * Eases out over 4 ticks as 1 minus (1 minus t) squared.
     */
    private static float coinPouchOpenProgress(long elapsed) {
        if (elapsed < 0L) return 0.0F;
        float linear = Mth.clamp(elapsed / (float) COIN_POUCH_OPEN_TICKS, 0.0F, 1.0F);
        return 1.0F - (1.0F - linear) * (1.0F - linear);
    }

    private static void drawCoinPouch(GuiGraphics gui, LocalPlayer player, int totalCoins, float alpha, int gainAnimTicks, int gainedCoins) {
        int coins = Math.max(0, totalCoins);
        int baseX = coinPouchHudX(gui.guiWidth());
        int y = coinPouchHudY();
        long elapsed = coinPouchFirstVisibleGameTime == Long.MIN_VALUE
                ? 20L
                : Math.max(0L, player.level().getGameTime() - coinPouchFirstVisibleGameTime);
        float introAlpha = coinPouchIntroAlpha(elapsed) * alpha;
        float openAlpha = coinPouchOpenAlpha(elapsed) * alpha;
        float openProgress = coinPouchOpenProgress(elapsed);

        // Squash the pouch around its bottom centre while the tension pulse runs
        float tension = coinPouchGuaranteedTension(coins, gainAnimTicks, gainedCoins);
        // The pouch is squashed about its bottom centre while the tension pulse runs.
        float anchorX = baseX + 16.0F;
        float anchorY = y + 28.0F;
        gui.pose().pushPose();
        gui.pose().translate(anchorX, anchorY, 0.0F);
        gui.pose().scale(1.0F + tension * 0.035F, 1.0F - tension * 0.050F, 1.0F);
        gui.pose().translate(-anchorX, -anchorY, 0.0F);
        drawCoinPouchVariant(gui, player, baseX, y, coins, introAlpha, openAlpha, openProgress, true, false);
        gui.pose().popPose();
    }

    /**
     * Non-zero only when this gain took the pouch from under 20 coins to 20 or more; it is then a
     * single sine pulse over ticks 28 to 36 of the 40-tick gain animation. Example: 18 coins plus
     * 3 gives 21, and the pulse peaks at tick 32.
     */
    private static float coinPouchGuaranteedTension(int coins, int gainAnimTicks, int gainedCoins) {
        float reachedGuaranteed = Mth.clamp(coins - 19, 0, 1);
        float startedBelowGuaranteed = Mth.clamp(20 - (coins - gainedCoins), 0, 1);
        float elapsed = COIN_POUCH_GAIN_ANIM_TICKS - gainAnimTicks;
        float phase = Mth.clamp((elapsed - 28.0F) / 8.0F, 0.0F, 1.0F);
        return reachedGuaranteed * startedBelowGuaranteed * Mth.sin(phase * Mth.PI);
    }

    /**
     * Dark flecks move apart at the pouch mouth during the opening; a highlight shows near the
     * pulse peak.
     */
    private static void drawPouchReleaseSpark(GuiGraphics gui, int x, int y, float progress, float alpha) {
        if (progress <= 0.0F || progress >= 1.0F || alpha <= 0.0F) return;
        float pulse = (float) Math.sin(progress * Math.PI);
        int cx = x + 16;
        int lift = Math.round(pulse * 3.0F);
        int spread = 1 + Math.round(progress * 2.0F);
        int dark = withAlpha(0xFF2D1912, alpha * (0.68F + pulse * 0.20F));
        int shine = withAlpha(0xFFD9D4CE, alpha * pulse * 0.40F);
        gui.fill(cx - spread - 2, y + 5 - lift, cx - spread, y + 6 - lift, dark);
        gui.fill(cx + spread, y + 5 - lift, cx + spread + 2, y + 6 - lift, dark);
        if (pulse > 0.55F) {
            gui.fill(cx - 1, y + 3 - lift, cx, y + 4 - lift, shine);
        }
    }

    /**
     * Stretches the pouch up from its bottom edge, from 70 percent to full height with ease-out
     * and a small overshoot.
     */
    private static void blitPouchUnfolded(GuiGraphics gui, ResourceLocation texture, int x, int y, float alpha, float progress) {
        if (alpha <= 0.0F) return;
        float eased = 1.0F - (1.0F - progress) * (1.0F - progress);
        float pulse = (float) Math.sin(progress * Math.PI);
        float scaleY = 0.70F + 0.30F * eased + pulse * (1.0F - progress) * 0.045F;
        gui.pose().pushPose();
        gui.pose().translate(0.0F, y + 28.0F, 0.0F);
        gui.pose().scale(1.0F, scaleY, 1.0F);
        gui.pose().translate(0.0F, -(y + 28.0F), 0.0F);
        gui.setColor(1.0F, 1.0F, 1.0F, alpha);
        gui.blit(texture, x, y, 0.0F, 0.0F, 32, 28, 32, 28);
        gui.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        gui.pose().popPose();
    }

    /**
     * Layers in order: interior, settled coins and coins already inside (both clipped to the
     * opening), frame, opening sparkle, shine, and then falling and ejected coins on top of the
     * frame.
     */
    private static void drawCoinPouchVariant(GuiGraphics gui, LocalPlayer player, int x, int y, int coins,
                                             float introAlpha, float openAlpha, float openProgress,
                                             boolean greyPouch, boolean greyCoins) {
        if (openAlpha <= 0.0F) return;

        blitPouchUnfolded(gui, greyPouch
                ? VERDANT_COIN_POUCH_STATE2_INTERIOR_GREY_TEXTURE
                : VERDANT_COIN_POUCH_STATE2_INTERIOR_TEXTURE, x, y, openAlpha, openProgress);

        // Coins still in flight are not yet part of the settled pile
        int acceptedInFlight = 0;
        for (CoinHudDrop drop : COIN_HUD_DROPS) {
            if (drop.accepted) acceptedInFlight++;
        }

        int settledCoins = Math.max(0, coins - acceptedInFlight);
        int insideCoins = Math.min(settledCoins, BelvotorPlayerData.COIN_POUCH_CAPACITY);
        gui.enableScissor(x + 8, y + 6, x + 23, y + 25);
        for (int i = 0; i < insideCoins; i++) {
            float coinX = coinSlotX(x, i);
            float coinY = coinSlotY(y, i);
            // A coin glints for 2 of every 19 steps, with the start offset per slot.
            boolean glint = ((i * 5 + player.tickCount / 3) % 19) < 2;
            drawEmeraldCoin(gui, coinX, coinY, coinSlotRotation(i), openAlpha, glint, greyCoins, coinHudVariant(i, 29));
        }

        int sourceBaseX = coinPouchHudX(gui.guiWidth());
        int offsetX = x - sourceBaseX;
        for (int i = 0; i < COIN_HUD_DROPS.size(); i++) {
            CoinHudDrop drop = COIN_HUD_DROPS.get(i);
            if (drop.delayTicks <= 0 && !drop.ejecting && drop.bounces > 0) {
                drawAnimatedHudCoin(gui, drop, openAlpha, player.tickCount + i * 5, offsetX, greyCoins);
            }
        }
        gui.disableScissor();

        blitPouchUnfolded(gui, greyPouch
                ? VERDANT_COIN_POUCH_STATE2_FRAME_GREY_TEXTURE
                : VERDANT_COIN_POUCH_STATE2_FRAME_TEXTURE, x, y, openAlpha, openProgress);
        drawPouchReleaseSpark(gui, x, y, openProgress, Math.max(introAlpha, openAlpha));

        // A single shine pixel slides across the mouth for 2 of every 18 ticks.
        if ((player.tickCount % 18) < 2) {
            int shine = withAlpha(0xFFE8ECEC, openAlpha * 0.48F);
            int sx = x + 9 + ((player.tickCount / 18) % 13);
            gui.fill(sx, y + 5, sx + 1, y + 6, shine);
        }

        // Falling and ejected coins are drawn over the frame
        for (int i = 0; i < COIN_HUD_DROPS.size(); i++) {
            CoinHudDrop drop = COIN_HUD_DROPS.get(i);
            if (drop.delayTicks <= 0 && (drop.ejecting || drop.bounces <= 0)) {
                drawAnimatedHudCoin(gui, drop, openAlpha, player.tickCount + i * 5, offsetX, greyCoins);
            }
        }
    }

    /**
     * Fades in over 4 ticks. Ejected coins fade out between ticks 14 and 28 and shrink after tick
     * 10 to no less than 8 percent. A sparkle shows for the first 8 ticks and briefly every 17
     * after, and a white flare peaks at eject tick 17.
     */
    private static void drawAnimatedHudCoin(GuiGraphics gui, CoinHudDrop drop, float alpha, int tick, int offsetX, boolean greyCoin) {
        float spawnFade = Mth.clamp(drop.age / 4.0F, 0.0F, 1.0F);
        float ejectFade = drop.ejecting ? 1.0F - Mth.clamp((drop.ejectTicks - 14) / 14.0F, 0.0F, 1.0F) : 1.0F;
        float drawAlpha = alpha * spawnFade * ejectFade;
        float drawX = drop.x + offsetX;

        if (drop.age <= 8 || (tick + drop.age) % 17 < 2) {
            int sx = Math.round(drawX + (float) Math.sin(drop.age * 0.7F) * 2.0F);
            int sy = Math.round(drop.y - 2.0F - Math.min(4, drop.age / 2));
            int sparkle = greyCoin ? 0xffe5e5e5 : 0xffccffe0;
            gui.fill(sx, sy, sx + 1, sy + 1, withAlpha(sparkle, drawAlpha * 0.78F));
        }

        if (drop.ejecting && drop.ejectTicks >= 12 && drop.ejectTicks <= 22) {
            float centre = 17.0F;
            float flare = 1.0F - Mth.clamp(Math.abs(drop.ejectTicks - centre) / 5.0F, 0.0F, 1.0F);
            int sx = Math.round(drawX + 3.0F);
            int sy = Math.round(drop.y + 2.0F);
            int glow = withAlpha(0xffffffff, alpha * flare * 0.96F);
            gui.fill(sx - 3, sy, sx + 4, sy + 1, glow);
            gui.fill(sx, sy - 3, sx + 1, sy + 4, glow);
            if (flare > 0.55F) {
                gui.fill(sx - 1, sy - 1, sx + 2, sy + 2, withAlpha(0xffffffff, alpha * flare * 0.52F));
            }

        }

        gui.pose().pushPose();
        float cx = drawX + 3.5F;
        float cy = drop.y + 2.5F;
        gui.pose().translate(cx, cy, 0.0F);
        float ejectScale = drop.ejecting
                ? Mth.clamp(1.0F - Math.max(0, drop.ejectTicks - 10) / 18.0F, 0.08F, 1.0F)
                : 1.0F;
        gui.pose().scale(ejectScale, ejectScale, 1.0F);
        gui.pose().mulPose(Axis.ZP.rotationDegrees(drop.rotation));
        gui.pose().translate(-3.5F, -2.5F, 0.0F);
        float brightness = 0.92F;
        gui.setColor(brightness, brightness, brightness, drawAlpha);
        gui.blit(greyCoin ? VERDANT_COIN_UI_GREY_TEXTURE : coinHudTexture(drop.hudVariant), 0, 0, 0.0F, 0.0F, 7, 5, 7, 5);
        gui.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        gui.pose().popPose();
    }

    /**
     * Settled coin rotated about its centre; a glint brightens it and adds a small cross sparkle.
     */
    private static void drawEmeraldCoin(GuiGraphics gui, float x, float y, float rotation, float alpha, boolean glint, boolean greyCoin, int hudVariant) {
        gui.pose().pushPose();
        gui.pose().translate(x + 3.5F, y + 2.5F, 0.0F);
        gui.pose().mulPose(Axis.ZP.rotationDegrees(rotation));
        gui.pose().translate(-3.5F, -2.5F, 0.0F);
        float brightness = glint ? 1.0F : 0.92F;
        gui.setColor(brightness, brightness, brightness, alpha);
        gui.blit(greyCoin ? VERDANT_COIN_UI_GREY_TEXTURE : coinHudTexture(hudVariant), 0, 0, 0.0F, 0.0F, 7, 5, 7, 5);
        gui.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        gui.pose().popPose();
        if (glint) {
            int glintColor = greyCoin ? 0xfff4f4f4 : 0xffe8fff0;
            int sparkle = withAlpha(glintColor, alpha * 0.9F);
            int ix = Math.round(x);
            int iy = Math.round(y);
            gui.fill(ix + 2, iy - 1, ix + 3, iy + 2, sparkle);
            gui.fill(ix + 1, iy, ix + 4, iy + 1, sparkle);
        }
    }

    /**
     * Counts ticks an unawakened ominous shovel is held in either hand. The first line appears
     * after 100 ticks and each later one after 240, shown for 92 ticks with a chime whose pitch
     * cycles in five steps. Letting go resets the count but not the line index.
     */
    private static void tickOminousHeldLore(Minecraft mc, LocalPlayer player) {
        if (mc == null || player == null || mc.level == null) {
            ominousLoreHoldTicks = 0;
            return;
        }

        net.minecraft.world.item.ItemStack main = player.getMainHandItem();
        net.minecraft.world.item.ItemStack off = player.getOffhandItem();
        boolean held = (main.is(com.belvotor.belvotor.BelvotorItems.OMINOUS_SHOVEL.get()) && !com.belvotor.belvotor.BelvotorOminousData.isAwakened(main))
                || (off.is(com.belvotor.belvotor.BelvotorItems.OMINOUS_SHOVEL.get()) && !com.belvotor.belvotor.BelvotorOminousData.isAwakened(off));

        if (!held) {
            ominousLoreHoldTicks = 0;
            return;
        }

        ominousLoreHoldTicks++;

        int threshold = ominousLoreIndex == 0 && ominousLoreCurrent.isEmpty() ? 100 : 240;
        if (ominousLoreHoldTicks < threshold) {
            return;
        }

        ominousLoreHoldTicks = 0;
        ominousLoreCurrent = OMINOUS_HELD_LORE[Math.floorMod(ominousLoreIndex++, OMINOUS_HELD_LORE.length)];
        ominousLoreVisibleTicks = 92;
        ominousLoreVisibleAge = 0;

        float pitch = 0.92F + Math.floorMod(ominousLoreIndex, 5) * 0.08F;
        mc.level.playLocalSound(
                player.getX(),
                player.getY(),
                player.getZ(),
                net.minecraft.sounds.SoundEvents.AMETHYST_BLOCK_CHIME,
                net.minecraft.sounds.SoundSource.AMBIENT,
                0.52F,
                pitch,
                false
        );
    }

    /**
     * Eases the blend 16 percent of the gap per tick toward the target, snapping once within
     * 0.0015.
     */
    private static void tickRitualFocusClient(Minecraft mc) {
        if (mc == null || mc.level == null) {
            ritualFocusTarget = 0.0F;
            ritualFocusBlend = 0.0F;
            return;
        }

        long now = mc.level.getGameTime();
        if (ritualFocusLastUpdateGameTime != Long.MIN_VALUE && now - ritualFocusLastUpdateGameTime > 5L) {
            ritualFocusTarget = 0.0F;
        }

        // Smooth fade toward the target so the focus never hard-cuts.
        ritualFocusBlend += (ritualFocusTarget - ritualFocusBlend) * 0.16F;
        if (Math.abs(ritualFocusBlend - ritualFocusTarget) < 0.0015F) {
            ritualFocusBlend = ritualFocusTarget;
        }
    }

    /**
     * Line centred 42 pixels below the middle, fading in over 12 ticks and out over the last 18,
     * at no more than 82 percent alpha, with an ember dot on each side.
     */
    private static void drawOminousLoreWhisper(GuiGraphics gui) {
        if (ominousLoreVisibleTicks <= 0 || ominousLoreCurrent.isEmpty()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        int age = ominousLoreVisibleAge;
        float fadeIn = Mth.clamp(age / 12.0F, 0.0F, 1.0F);
        float fadeOut = Mth.clamp(ominousLoreVisibleTicks / 18.0F, 0.0F, 1.0F);
        float alpha = Math.min(fadeIn, fadeOut) * 0.82F;
        if (alpha < 0.025F) {
            return;
        }

        Component line = Component.literal(ominousLoreCurrent)
                .withStyle(style -> style.withItalic(true).withColor(0xc88943));
        int width = mc.font.width(line);
        int x = (gui.guiWidth() - width) / 2;
        int y = gui.guiHeight() / 2 + 42 + Math.round((float) Math.sin(age * 0.09) * 1.0F);

        int color = withAlpha(0xffe0a257, alpha);

        gui.drawString(mc.font, line, x, y, color, true);

        int ember = withAlpha(0xffffc36a, alpha * (0.45F + 0.25F * (float) Math.sin(age * 0.23)));
        gui.fill(x - 5, y + 4, x - 3, y + 5, ember);
        gui.fill(x + width + 3, y + 4, x + width + 5, y + 6 - 1, ember);
    }

    /**
     * Vanilla fall distance when idle; while braced, the larger of it and the effective fall that
     * includes brace tracking.
     */
    private static double hudFallDistance(LocalPlayer player) {
        double liveFall = Math.max(0.0, player.fallDistance);
        if (phase == ClientPhase.IDLE) {
            return liveFall;
        }

        return Math.max(liveFall, effectiveClientFallDistance(player));
    }

    /**
     * Smoothstep in over 40 ticks and out over 40. Width is 60 percent of the screen but at least
     * 220 and at most the width minus 48, keeping the texture's 2048 by 443 aspect.
     */
    private static void drawStartupTitle(GuiGraphics gui) {
        int remaining = Mth.clamp(startupTitleTicksRemaining, 0, STARTUP_TITLE_TOTAL_TICKS);
        int age = STARTUP_TITLE_TOTAL_TICKS - remaining;

        float alpha;
        if (age < STARTUP_TITLE_FADE_IN_TICKS) {
            float t = Mth.clamp(age / (float) STARTUP_TITLE_FADE_IN_TICKS, 0.0F, 1.0F);
            alpha = t * t * (3.0F - 2.0F * t);
        } else {
            int outAge = age - STARTUP_TITLE_FADE_IN_TICKS;
            float t = Mth.clamp(outAge / (float) STARTUP_TITLE_FADE_OUT_TICKS, 0.0F, 1.0F);
            alpha = 1.0F - (t * t * (3.0F - 2.0F * t));
        }

        if (alpha <= 0.001F) {
            return;
        }

        int targetWidth = Math.min(gui.guiWidth() - 48, Math.max(220, Math.round(gui.guiWidth() * 0.60F)));
        int targetHeight = Math.max(1, Math.round(targetWidth * (443.0F / 2048.0F)));
        int x = (gui.guiWidth() - targetWidth) / 2;
        int y = Math.max(18, (gui.guiHeight() / 6) - (targetHeight / 2));

        // The alpha is set both as the shader colour and the GUI colour, and both are restored to
        // white afterwards.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
        gui.setColor(1.0F, 1.0F, 1.0F, alpha);

        gui.blit(
                STARTUP_TITLE_TEXTURE,
                x,
                y,
                targetWidth,
                targetHeight,
                0.0F,
                0.0F,
                2048,
                443,
                2048,
                443
        );

        gui.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Bottle on the right edge below the centre, bouncing during the gain animation. The ULT READY
     * hint fades over its last 30 ticks and only shows until the ult has been used once.
     */
    private static void drawPersistanceUltMeter(GuiGraphics gui, LocalPlayer player, int charge, float alpha, boolean full, int gainAnimTicks) {
        int maxCharge = BelvotorOminousData.PERSISTANCE_ULT_MAX_CHARGE;
        int clampedCharge = Mth.clamp(charge, 0, maxCharge);
        float gainLife = gainAnimTicks <= 0 ? 0.0F : Mth.clamp(gainAnimTicks / (float) PERSISTANCE_ULT_GAIN_ANIM_TICKS, 0.0F, 1.0F);
        float gainProgress = 1.0F - gainLife;
        int bounceY = gainAnimTicks <= 0 ? 0
                : Math.round((float) Math.sin(gainProgress * Math.PI * 2.5D) * gainLife * 1.5F);
        int potionX = gui.guiWidth() - 24;
        int potionY = gui.guiHeight() / 2 + 8 + 20 + bounceY;

        drawPersistanceUltPotion(gui, player, potionX, potionY, clampedCharge, maxCharge, alpha, full, gainLife);

        if (full && persistanceUltReadyTextTicks > 0 && !clientPersistanceUltUsedOnce) {
            float readyLife = Mth.clamp(persistanceUltReadyTextTicks / 30.0F, 0.0F, 1.0F);
            int textAlpha = Math.round(255.0F * alpha * readyLife * 0.92F);
            int color = (Math.max(4, textAlpha) << 24) | 0x00ffffff;
            Component top = Component.literal("ULT READY");
            Component bottom = Component.literal("SNEAK + RMB");
            int blockWidth = Math.max(Minecraft.getInstance().font.width(top), Minecraft.getInstance().font.width(bottom));
            int tx = potionX - blockWidth - 6;
            int ty = potionY + 1;
            gui.drawString(Minecraft.getInstance().font, top, tx, ty, color, true);
            gui.drawString(Minecraft.getInstance().font, bottom, tx, ty + 9, color, true);
        }
    }

    /**
     * Liquid is painted pixel by pixel inside a nine-row bottle shape, filled from the bottom with
     * round(9 times fraction) rows. A sine wave moves the surface and a gain adds slosh that tilts
     * by side. Then come bubbles, a sinking speck, an orange glow after a perfect bounce, the
     * bottle texture and, when full, shine and flicker.
     */
    private static void drawPersistanceUltPotion(GuiGraphics gui, LocalPlayer player, int x, int y, int charge, int maxCharge, float alpha, boolean full, float gainLife) {
        int[] left = {7, 7, 6, 5, 4, 4, 4, 4, 5};
        int[] right = {7, 7, 8, 9, 10, 10, 10, 10, 9};
        int firstY = 5;
        int rows = 9;

        float fraction = Mth.clamp((float) charge / Math.max(1, maxCharge), 0.0F, 1.0F);
        // Example: two thirds of full gives 6 filled rows, starting at row 3.
        int filledRows = Math.round(rows * fraction);
        int fillStart = rows - filledRows;
        int tick = player.tickCount;

        float gainProgress = 1.0F - Mth.clamp(gainLife, 0.0F, 1.0F);
        float impactSlosh = gainLife <= 0.0F ? 0.0F : (float) Math.sin(gainProgress * Math.PI * 3.0D) * gainLife * 0.85F;

        for (int row = 0; row < rows; row++) {
            for (int px = left[row]; px <= right[row]; px++) {
                float side = (px - 7.0F) / 3.5F;
                int wave = Math.round((float) Math.sin(tick * 0.105D + px * 0.9D) * 0.72F + impactSlosh * side);
                int localSurface = fillStart + wave;
                if (row < localSurface) {
                    continue;
                }

                int py = firstY + row;
                int phase = Math.floorMod(px * 11 + py * 17 + tick / 4, 31);
                int shade;

                if (phase <= 2) {
                    shade = 0xffd7d9d8;
                } else if (phase >= 25) {
                    shade = 0xff44494c;
                } else if (((px + py + tick / 10) & 1) == 0) {
                    shade = 0xff777d80;
                } else {
                    shade = 0xff686e72;
                }
                gui.fill(x + px, y + py, x + px + 1, y + py + 1, withAlpha(shade, alpha));
            }
        }

        // Bubbles and the sinking speck need at least three filled rows.
        if (filledRows >= 3) {
            int range = Math.max(1, filledRows);
            for (int i = 0; i < 3; i++) {
                int row = rows - 1 - Math.floorMod((tick / (5 + i * 2)) + i * 2, range);
                row = Mth.clamp(row, fillStart, rows - 1);
                int width = Math.max(1, right[row] - left[row] + 1);
                int px = left[row] + Math.floorMod((tick / (7 + i)) + i * 3, width);
                gui.fill(x + px, y + firstY + row, x + px + 1, y + firstY + row + 1, withAlpha(0xffe8e9e7, alpha * (i == 2 ? 0.64F : 0.88F)));
            }

            int sinkRow = fillStart + Math.floorMod(tick / 7, range);
            sinkRow = Mth.clamp(sinkRow, fillStart, rows - 1);
            int sinkWidth = Math.max(1, right[sinkRow] - left[sinkRow] + 1);
            int sinkX = left[sinkRow] + Math.floorMod((tick / 11) + 1, sinkWidth);
            gui.fill(x + sinkX, y + firstY + sinkRow, x + sinkX + 1, y + firstY + sinkRow + 1, withAlpha(0xff3d4245, alpha * 0.72F));
        }

        // The orange glow fades over 56 ticks after a perfect bounce.
        float perfectGlowLife = persistanceUltPerfectGlowTicks <= 0 ? 0.0F : Mth.clamp(persistanceUltPerfectGlowTicks / (float) PERSISTANCE_ULT_PERFECT_GLOW_TICKS, 0.0F, 1.0F);
        if (perfectGlowLife > 0.0F && filledRows > 0) {
            float orangePulse = perfectGlowLife * (0.48F + 0.22F * (0.5F + 0.5F * (float) Math.sin(tick * 0.42D)));
            for (int row = fillStart; row < rows; row++) {
                int py = firstY + row;
                for (int px = left[row]; px <= right[row]; px++) {
                    int orange = ((px + py + tick) & 2) == 0 ? 0xffff9a32 : 0xffffc05a;
                    gui.fill(x + px, y + py, x + px + 1, y + py + 1, withAlpha(orange, alpha * orangePulse));
                }
            }
        }

        gui.setColor(1.0F, 1.0F, 1.0F, alpha);
        gui.blit(PERSISTANCE_ULT_BOTTLE_TEXTURE, x, y, 0.0F, 0.0F, 16, 16, 16, 16);
        gui.setColor(1.0F, 1.0F, 1.0F, 1.0F);

        if (full) {
            float pulse = 0.36F + 0.22F * (0.5F + 0.5F * (float) Math.sin(tick * 0.24D));
            float flashLife = persistanceUltFullFlashTicks <= 0 ? 0.0F : Mth.clamp(persistanceUltFullFlashTicks / (float) PERSISTANCE_ULT_FULL_FLASH_TICKS, 0.0F, 1.0F);
            float flicker = persistanceUltFullFlashTicks <= 0 ? 0.0F : (((tick / 2) & 1) == 0 ? 1.0F : 0.34F) * flashLife;
            int shine = withAlpha(0xffe8ecea, alpha * Math.min(1.0F, pulse + flicker * 0.48F));
            gui.fill(x + 3, y + 10, x + 4, y + 12, shine);
            gui.fill(x + 11, y + 8, x + 12, y + 10, shine);
            if (flicker > 0.08F) {
                int glow = withAlpha(0xffffffff, alpha * flicker * 0.72F);
                gui.fill(x + 7, y - 2, x + 9, y - 1, glow);
                gui.fill(x + 7, y + 17, x + 9, y + 18, glow);
                gui.fill(x - 2, y + 7, x - 1, y + 9, glow);
                gui.fill(x + 17, y + 7, x + 18, y + 9, glow);
            }
        }
    }

    /**
     * Right-edge column of upgrade icons: rocket, slime and fire from top to bottom. The rocket is
     * ready, tingling or flying off; the slime is shaking, waiting, splatting or ready while wall
     * bounces remain; the fire is steady, shaking after one lava bounce, or turning to ash after
     * two.
     */
    private static void drawUpgradeHud(
            GuiGraphics gui,
            LocalPlayer player,
            boolean hasRocketUpgrade,
            boolean hasBounceUpgrade,
            boolean hasLavaProofUpgrade,
            int rightShift
    ) {
        int cy = gui.guiHeight() / 2;
        int ix = gui.guiWidth() - 20;
        int rocketBaseY = cy - 27;
        int slimeBaseY = cy - 8;
        int fireBaseY = cy + 11;

        if (hasRocketUpgrade) {
            if (rocketHudFlyTicks > 0) {
                float progress = 1.0f - rocketHudFlyTicks / 14.0f;
                float eased = 1.0f - (1.0f - progress) * (1.0f - progress);
                int arcX = ix - Math.round(eased * 12f);
                int arcY = rocketBaseY - Math.round(eased * 18f);
                float alpha = Mth.clamp(1.0f - progress, 0.0f, 1.0f);
                drawPixelRocket(gui, arcX, arcY, alpha, true, player.tickCount);
                drawRocketHudSparks(gui, arcX, arcY, progress, alpha, player.tickCount);
            } else if (!clientRocketVisualSpent) {
                boolean persistanceRocket = BelvotorOminousData.isAwakened(player.getMainHandItem());
                if (persistanceRocket && persistanceRocketTingleTicks > 0) {
                    int offset = persistanceRocketTingleTicks & 3;
                    int ox = offset == 0 ? -1 : offset == 2 ? 1 : 0;
                    int oy = offset == 1 ? -1 : 0;
                    drawPixelRocket(gui, ix + ox, rocketBaseY + oy, 0.94f, false, player.tickCount);
                    int spark = withAlpha(0xFFFFFFFF, 0.72f);
                    gui.fill(ix - 2, rocketBaseY + 5, ix - 1, rocketBaseY + 6, spark);
                    if ((persistanceRocketTingleTicks & 1) == 0) {
                        gui.fill(ix + 7, rocketBaseY + 1, ix + 8, rocketBaseY + 2, spark);
                    }
                } else {
                    drawPixelRocket(gui, ix, rocketBaseY, 0.84f, false, player.tickCount);
                }
            }
        }

        if (hasBounceUpgrade) {
            // Once all wall bounces are used and no animation runs, the slime icon is not drawn.
            int wallBounceMax = clientWallBounceMax(player);
            if (slimeHudShakeTicks > 0) {
                int frame = player.tickCount & 3;
                int ox = frame == 0 ? -2 : frame == 1 ? 1 : frame == 2 ? 2 : -1;
                int oy = (frame & 1) == 0 ? -1 : 1;
                drawPixelSlimeball(gui, ix + ox, slimeBaseY + oy, 0.76f);
            } else if (slimeHudDelayTicks > 0) {
                int shiftDelay = ((player.tickCount + slimeHudDelayTicks) & 1) == 0 ? -1 : 1;
                drawPixelSlimeball(gui, ix + shiftDelay, slimeBaseY, 0.72f);
            } else if (slimeHudFadeTicks > 0) {
                float progress = 1.0f - slimeHudFadeTicks / 14.0f;
                float alpha = Mth.clamp((1.0f - progress) * 0.74f, 0.0f, 0.74f);
                drawPixelSlimeTransition(gui, ix, slimeBaseY, progress, alpha);
            } else if (clientWallBounceCount < wallBounceMax) {
                drawPixelSlimeball(gui, ix, slimeBaseY, 0.72F);
            }
        }

        if (hasLavaProofUpgrade) {
            if (clientLavaBouncesUsed >= 2) {
                float ashProgress = lavaHudAshTransitionTicks > 0
                        ? 1.0f - lavaHudAshTransitionTicks / 20f
                        : 1.0f;
                ashProgress = Mth.clamp(ashProgress, 0.0f, 1.0f);
                if (ashProgress < 1.0f) {
                    drawPixelFireResistance(gui, ix, fireBaseY, 0.78f * (1.0f - ashProgress));
                }
                drawPixelLavaAsh(gui, ix, fireBaseY, ashProgress, 0.78f);
            } else if (clientLavaBouncesUsed == 1 && lavaHudFlameTicks > 0) {
                int shake = player.tickCount & 3;
                int ox = shake == 0 ? -1 : shake == 2 ? 1 : 0;
                int oy = (shake & 1) == 0 ? 0 : -1;
                float pulse = 0.72f + 0.10f * Mth.sin(player.tickCount * 1.9f);
                drawPixelFireResistance(gui, ix + ox, fireBaseY + oy, pulse);
                int ember = withAlpha(0xFFFFFFFF, 0.52f);
                if ((player.tickCount & 1) == 0) {
                    gui.fill(ix + 5 + ox, fireBaseY - 3 + oy, ix + 6 + ox, fireBaseY - 2 + oy, ember);
                }
            } else {
                drawPixelFireResistance(gui, ix, fireBaseY, 0.78f);
            }
        }
    }

    private static void drawPersistanceAbilityHud(GuiGraphics gui, LocalPlayer player) {
        int cx = gui.guiWidth() / 2;
        int cy = gui.guiHeight() / 2;
        int tick = player.tickCount;

        int rocketX = cx - 27;
        int rocketY = cy - 20;
        int bounceX = cx + 20;
        int bounceY = cy - 20;
        int chainX0 = cx - 30;
        int chainY0 = cy + 5;
        int chainX1 = cx + 23;
        int chainY1 = cy + 5;
        int fireX = cx - 4;
        int fireY = cy + 23;

        if (!clientRocketVisualSpent) {
            drawPersistanceMote(gui, rocketX, rocketY, 0f, persistanceRocketTingleTicks > 0, tick, 0);
        } else if (rocketHudFlyTicks > 0) {
            float t = 1f - rocketHudFlyTicks / 14.0f;
            drawPersistanceMote(gui, rocketX, rocketY, t, true, tick, 0);
        }

        if (slimeHudShakeTicks > 0) {
            drawPersistanceMote(gui, bounceX, bounceY, 0f, true, tick, 1);
        } else if (slimeHudDelayTicks > 0) {
            drawPersistanceMote(gui, bounceX, bounceY, 0f, true, tick, 1);
        } else if (slimeHudFadeTicks > 0) {
            float t = 1f - slimeHudFadeTicks / 14.0f;
            drawPersistanceMote(gui, bounceX, bounceY, t, true, tick, 1);
        } else if (clientWallBounceCount < 2) {
            drawPersistanceMote(gui, bounceX, bounceY, 0f, false, tick, 1);
        }

        boolean shatterChain0 = chainBreakTicks > 0 && chainBreakSlot == 0;
        boolean shatterChain1 = chainBreakTicks > 0 && chainBreakSlot == 1;

        if (clientChainJumpCount < 3) {
            boolean warn = clientChainJumpCount == 2;
            drawPersistanceMote(gui, chainX0, chainY0, 0f, warn, tick, 2);
        } else if (shatterChain0) {
            float t = 1f - chainBreakTicks / (float) CHAIN_BREAK_VISUAL_TICKS;
            drawPersistanceMote(gui, chainX0, chainY0, t, true, tick, 2);
        }

        if (clientChainJumpCount < 5) {
            boolean warn = clientChainJumpCount == 4;
            drawPersistanceMote(gui, chainX1, chainY1, 0f, warn, tick, 3);
        } else if (shatterChain1) {
            float t = 1f - chainBreakTicks / (float) CHAIN_BREAK_VISUAL_TICKS;
            drawPersistanceMote(gui, chainX1, chainY1, t, true, tick, 3);
        }

        if (clientLavaBouncesUsed < 2) {
            drawPersistanceMote(gui, fireX, fireY, 0f, clientLavaBouncesUsed == 1, tick, 4);
        } else if (lavaHudAshTransitionTicks > 0) {
            float t = 1f - lavaHudAshTransitionTicks / 20f;
            drawPersistanceMote(gui, fireX, fireY, t, true, tick, 4);
        }
    }

    private static void drawPersistanceMote(
            GuiGraphics gui,
            int x,
            int y,
            float dissolve,
            boolean shaking,
            int tick,
            int seed
    ) {
        float d = Mth.clamp(dissolve, 0f, 1f);
        int ox = 0;
        int oy = 0;
        if (shaking) {
            int frame = (tick + seed * 3) & 3;
            ox = frame == 0 ? -1 : frame == 1 ? 1 : frame == 2 ? 0 : 1;
            oy = ((tick + seed) & 1) == 0 ? 0 : -1;
        }
        x += ox;
        y += oy;

        float solid = 1f - d;
        int shade = withAlpha(0xFF171A1D, 0.54f * solid);
        int void0 = withAlpha(0xFF6E7479, 0.82f * solid);
        int void1 = withAlpha(0xFFAEB4B8, 0.88f * solid);
        int void2 = withAlpha(0xFFD9DCDD, 0.90f * solid);

        if (solid > 0.08f) {
            gui.fill(x + 2, y + 0, x + 6, y + 1, shade);
            gui.fill(x + 1, y + 1, x + 7, y + 7, shade);
            gui.fill(x + 2, y + 7, x + 6, y + 8, shade);
            gui.fill(x + 2, y + 0, x + 6, y + 1, void1);
            gui.fill(x + 1, y + 1, x + 7, y + 7, void0);
            gui.fill(x + 0, y + 2, x + 8, y + 6, void0);
            gui.fill(x + 2, y + 7, x + 6, y + 8, void0);
            gui.fill(x + 2, y + 1, x + 5, y + 3, void1);
            gui.fill(x + 3, y + 1, x + 4, y + 2, void2);
        }

        if (d > 0.02f && d < 0.999f) {
            int drift = 2 + Math.round(d * 7f);
            float fadeAlpha = (1f - d) * 0.92f;
            int spark0 = withAlpha(0xFFB9BEC1, fadeAlpha);
            int spark1 = withAlpha(0xFF777D82, fadeAlpha * 0.70f);
            gui.fill(x + 3 - drift, y + 2, x + 4 - drift, y + 3, spark0);
            gui.fill(x + 5 + drift, y + 5, x + 6 + drift, y + 6, spark1);
            gui.fill(x + 2, y + 4 - drift, x + 3, y + 5 - drift, spark1);
            gui.fill(x + 5, y + 4 + drift, x + 6, y + 5 + drift, spark0);
            if (d > 0.38f) {
                gui.fill(x - drift / 2, y + 7 + drift / 2, x + 1 - drift / 2, y + 8 + drift / 2, spark1);
            }
        }
    }

    /**
     * Flame icon built from layered fills: the shadow first, then the body shades.
     */
    private static void drawPixelFireResistance(GuiGraphics gui, int ix, int iy, float alpha) {
        int black = withAlpha(0x8A000000, alpha * 0.68f);
        int orange = withAlpha(0xFFF1F2F3, alpha);
        int yellow = withAlpha(0xFFFFFFFF, alpha);
        int dark = withAlpha(0xFFC8CDD1, alpha * 0.92f);

        gui.fill(ix + 4, iy + 0, ix + 5, iy + 2, black);
        gui.fill(ix + 2, iy + 2, ix + 6, iy + 5, black);
        gui.fill(ix + 1, iy + 4, ix + 7, iy + 9, black);
        gui.fill(ix + 2, iy + 8, ix + 6, iy + 10, black);

        gui.fill(ix + 4, iy - 1, ix + 5, iy + 2, yellow);
        gui.fill(ix + 3, iy + 1, ix + 5, iy + 4, orange);
        gui.fill(ix + 2, iy + 3, ix + 6, iy + 7, orange);
        gui.fill(ix + 1, iy + 5, ix + 7, iy + 8, dark);
        gui.fill(ix + 2, iy + 8, ix + 6, iy + 9, dark);
        gui.fill(ix + 4, iy + 4, ix + 5, iy + 7, yellow);
    }

    /**
     * Ash pile grows brighter with the transition, with extra highlights past 35 and 70 percent.
     */
    private static void drawPixelLavaAsh(GuiGraphics gui, int ix, int iy, float transition, float alpha) {
        float t = Mth.clamp(transition, 0f, 1f);
        int smoke = withAlpha(0xFF6F7478, alpha * (0.55f + 0.45f * t));
        int ash = withAlpha(0xFF9AA0A5, alpha * t);
        int charBright = withAlpha(0xFFC1C5C8, alpha * t * 0.78f);
        int settle = Math.round(t * 3f);
        gui.fill(ix + 1, iy + 8 - settle / 2, ix + 7, iy + 10, smoke);
        gui.fill(ix + 2, iy + 7, ix + 6, iy + 9, ash);
        gui.fill(ix + 0, iy + 9, ix + 3, iy + 10, ash);
        gui.fill(ix + 5, iy + 9, ix + 8, iy + 10, smoke);
        if (t > 0.35f) {
            gui.fill(ix + 3, iy + 6, ix + 5, iy + 7, charBright);
        }
        if (t > 0.7f) {
            gui.fill(ix + 1, iy + 7, ix + 2, iy + 8, charBright);
            gui.fill(ix + 6, iy + 8, ix + 7, iy + 9, charBright);
        }
    }

    /**
     * Rocket icon built from layered fills; with blastOff a flickering exhaust is added below it.
     */
    private static void drawPixelRocket(
            GuiGraphics gui,
            int ix,
            int iy,
            float alpha,
            boolean blastOff,
            int ageTicks
    ) {
        int black = withAlpha(0x95000000, alpha * 0.72f);
        int red = withAlpha(0xFFF0F1F2, alpha);
        int redBright = withAlpha(0xFFFFFFFF, alpha);
        int gold = withAlpha(0xFFC7CCD1, alpha * 0.92f);

        gui.fill(ix + 3, iy + 0, ix + 4, iy + 1, black);
        gui.fill(ix + 2, iy + 1, ix + 5, iy + 3, black);
        gui.fill(ix + 1, iy + 3, ix + 6, iy + 7, black);
        gui.fill(ix + 0, iy + 6, ix + 2, iy + 9, black);
        gui.fill(ix + 5, iy + 6, ix + 7, iy + 9, black);

        gui.fill(ix + 3, iy - 1, ix + 4, iy + 0, redBright);
        gui.fill(ix + 2, iy + 0, ix + 5, iy + 2, red);
        gui.fill(ix + 2, iy + 2, ix + 5, iy + 7, red);
        gui.fill(ix + 3, iy + 1, ix + 4, iy + 6, redBright);

        gui.fill(ix + 0, iy + 6, ix + 2, iy + 9, gold);
        gui.fill(ix + 5, iy + 6, ix + 7, iy + 9, gold);
        gui.fill(ix + 2, iy + 7, ix + 5, iy + 8, gold);

        if (blastOff) {
            int flicker = ageTicks & 1;
            int orange = withAlpha(0xFFFFFFFF, alpha * 0.95f);
            int yellow = withAlpha(0xFFD6DBE0, alpha * 0.78f);
            gui.fill(ix + 3, iy + 8, ix + 4, iy + 11 + flicker, orange);
            gui.fill(ix + 2, iy + 9, ix + 3, iy + 10, yellow);
            gui.fill(ix + 4, iy + 10, ix + 5, iy + 11, yellow);
        }
    }

    /**
     * Trail sparks behind the flying rocket, with more appearing at 12 and 28 percent of the
     * flight.
     */
    private static void drawRocketHudSparks(
            GuiGraphics gui,
            int ix,
            int iy,
            float progress,
            float alpha,
            int ageTicks
    ) {
        int spark = withAlpha(0xFFFFFFFF, alpha * 0.78f);
        int smoke = withAlpha(0xFFBFC5CA, alpha * 0.56f);
        int flicker = ageTicks & 1;

        gui.fill(ix + 3, iy + 11, ix + 4, iy + 12, spark);
        gui.fill(ix + 5 + flicker, iy + 13, ix + 6 + flicker, iy + 14, smoke);
        if (progress > 0.12f) {
            gui.fill(ix + 7, iy + 15, ix + 8, iy + 16, withAlpha(0xFFFFFFFF, alpha * 0.54f));
        }
        if (progress > 0.28f) {
            gui.fill(ix + 9 - flicker, iy + 17, ix + 10 - flicker, iy + 18, withAlpha(0xFFBFC5CA, alpha * 0.38f));
        }
    }

    private static void drawPixelSlimeball(GuiGraphics gui, int ix, int iy, float alpha) {
        int shade = withAlpha(0x85000000, alpha * 0.70f);
        int green = withAlpha(0xFFDDF2DB, alpha);
        int highlight = withAlpha(0xFFF4FFF2, alpha);

        gui.fill(ix + 2, iy + 1, ix + 7, iy + 2, shade);
        gui.fill(ix + 1, iy + 2, ix + 8, iy + 7, shade);
        gui.fill(ix + 2, iy + 7, ix + 7, iy + 8, shade);

        gui.fill(ix + 2, iy + 0, ix + 6, iy + 1, green);
        gui.fill(ix + 1, iy + 1, ix + 7, iy + 2, green);
        gui.fill(ix + 0, iy + 2, ix + 8, iy + 6, green);
        gui.fill(ix + 1, iy + 6, ix + 7, iy + 7, green);
        gui.fill(ix + 2, iy + 7, ix + 6, iy + 8, green);
        gui.fill(ix + 2, iy + 1, ix + 4, iy + 3, highlight);
    }

    /**
     * The first 32 percent squashes and flattens the ball; the rest spreads it into a splat.
     */
    private static void drawPixelSlimeTransition(
            GuiGraphics gui,
            int ix,
            int iy,
            float progress,
            float alpha
    ) {
        progress = Mth.clamp(progress, 0f, 1f);

        if (progress < 0.32f) {
            float p = progress / 0.32f;
            int squash = Math.round(p * 2.0f);
            int flatten = Math.round(p * 2.0f);
            int green = withAlpha(0xFFDDF2DB, alpha);
            int highlight = withAlpha(0xFFF4FFF2, alpha);

            gui.fill(ix - squash, iy + 2 + flatten, ix + 8 + squash, iy + 7, green);
            gui.fill(ix + 1 - squash, iy + 1 + flatten, ix + 7 + squash, iy + 3 + flatten, green);
            gui.fill(ix + 2, iy + 2 + flatten, ix + 4, iy + 3 + flatten, highlight);
            return;
        }

        float splat = (progress - 0.32f) / 0.68f;
        int green = withAlpha(0xFFD7F0D4, alpha);
        int bright = withAlpha(0xFFF1FFEF, alpha * 0.88f);
        int spread = 1 + Math.round(splat * 2.0f);

        gui.fill(ix + 1 - spread, iy + 4, ix + 8 + spread, iy + 7, green);
        gui.fill(ix + 3, iy + 2 - spread, ix + 6, iy + 8 + spread, green);
        gui.fill(ix - 2 - spread, iy + 3, ix, iy + 5, green);
        gui.fill(ix + 9, iy + 6, ix + 11 + spread, iy + 8, green);
        gui.fill(ix + 1, iy + 9 + spread, ix + 3, iy + 11 + spread, green);
        gui.fill(ix + 4, iy + 4, ix + 6, iy + 5, bright);
    }

    /**
     * Dim wind charge with a shadow left of the crosshair; a brighter copy is revealed from the
     * bottom as the cooldown recovers. Example: 10 of 40 ticks left reveals 12 of 16 rows.
     */
    private static void drawWindGustRechargeIcon(GuiGraphics gui) {
        float gustFill = 1.0f - Mth.clamp(windGustCooldownTicks / (float) WIND_GUST_COOLDOWN_TICKS, 0f, 1f);
        int ix = gui.guiWidth() / 2 - 31;
        int iy = gui.guiHeight() / 2 - 8;
        ItemStack windCharge = new ItemStack(Items.WIND_CHARGE);
        gui.setColor(0.0f, 0.0f, 0.0f, 0.10f);
        gui.renderItem(windCharge, ix + 1, iy + 1);
        gui.setColor(0.43f, 0.46f, 0.50f, 0.31f);
        gui.renderItem(windCharge, ix, iy);
        gui.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        // Brighter copy revealed from the bottom up as the cooldown recovers.
        int brightTop = Mth.clamp(Math.round(gustFill * 16f), 0, 16);
        if (brightTop > 0) {
            int cutTop = iy + 16 - brightTop;
            gui.enableScissor(ix - 1, cutTop, ix + 17, iy + 17);
            gui.setColor(0.90f, 0.93f, 0.95f, 0.45f);
            gui.renderItem(windCharge, ix, iy);
            gui.disableScissor();
            gui.setColor(1.0f, 1.0f, 1.0f, 1.0f);
        }
    }

    /**
     * Hammer at the crosshair that jitters by one pixel once the fall passes 3, and by two pixels
     * on every fourth tick past a ramp of 0.72, a fall of about 29.
     */
    private static void drawCrouchSlamHammer(GuiGraphics gui, LocalPlayer player) {
        int cx = gui.guiWidth() / 2;
        int cy = gui.guiHeight() / 2;

        // Softer shaking that ramps up only by itself. The player does not need to input anything.
        double fall = hudFallDistance(player);
        float ramp = (float) Mth.clamp((fall - 3.0) / 36.0, 0.0, 1.0);
        int shake = (int) ((player.level().getGameTime() / 2L) & 3L);
        int shakeX = ramp <= 0.0F ? 0 : switch (shake) {
            case 0 -> -1;
            case 2 -> 1;
            default -> 0;
        };
        if (ramp > 0.72F && (player.tickCount & 3) == 0) shakeX *= 2;
        cx += shakeX;

        int outline = 0x77000000;
        int ironHighlight = 0xFFF1F1F1;
        int ironEdge = 0xFFBFC3C7;

        // Tiny hammer, drawn in three quick layers for a pixel-metal look.
        gui.fill(cx, cy - 6, cx + 2, cy + 4, outline);       // handle shadow
        gui.fill(cx - 4, cy + 3, cx + 6, cy + 6, outline);   // head shadow
        gui.fill(cx - 1, cy - 7, cx + 1, cy + 3, ironEdge);  // handle rim
        gui.fill(cx, cy - 7, cx + 1, cy + 3, ironHighlight);    // handle highlight
        gui.fill(cx - 5, cy + 2, cx + 6, cy + 5, ironEdge);  // head rim
        gui.fill(cx - 4, cy + 2, cx + 5, cy + 4, ironHighlight);// head highlight
    }

    /**
     * Aim arc left of the centre: a short tail, then a cubic Bezier whose tip rises more the
     * steeper the pitch. Samples are joined into a pixel path without gaps and filled yellow up to
     * fall divided by the safe height, or painted all red past the overload start. The Concordance
     * final jump, a near-perfect fall and overload each add shake.
     */
    private static void drawBraceAimLine(GuiGraphics gui, LocalPlayer player) {
        int cx = gui.guiWidth() / 2 - 24;
        int cy = gui.guiHeight() / 2;

        // Dynamic aim arc:
        // - Looking straight down raises the tip high above the tail.
        // - Looking further forward flattens the arc and pushes the tip outwards.
        float pitch = Mth.clamp(player.getXRot(), BelvotorRules.BRACED_MIN_PITCH, 90.0F);
        // horizontal is 1 at the braced minimum pitch and 0 at twenty degrees steeper.
        float horizontal = 1.0F - ((pitch - BelvotorRules.BRACED_MIN_PITCH) / 20.0F);
        horizontal = Mth.clamp(horizontal, 0.0F, 1.0F);
        boolean awakenedPersist = BelvotorOminousData.isAwakened(player.getMainHandItem());

        // Shake the arc when the next jump is the last one Concordance allows.
        boolean concordFinalJumpReady = player.hasEffect(BelvotorEffects.CONCORDANCE)
                && clientChainJumpCount == clientMaxChainJumps(player) - 1;

        int shakeX = 0;
        int shakeY = 0;
        if (concordFinalJumpReady) {
            int pattern = player.tickCount % 7;
            shakeX = switch (pattern) {
                case 0, 4 -> -1;
                case 2, 6 -> 1;
                default -> 0;
            };
            shakeY = pattern == 3 ? 1 : pattern == 5 ? -1 : 0;
        }

        double liveFallForRumble = hudFallDistance(player);
        boolean almostPerfect = isAlmostPerfectFall(liveFallForRumble, awakenedPersist);
        // Overload risk begins at 88 for awakened shovels and 66 for others.
        double overloadStart = awakenedPersist ? 88.0 : 66.0;
        boolean overloadRisk = liveFallForRumble > overloadStart;

        // Smart feedback: near perfect rumbles warmly; over-height risk surges and turns heated.
        if (almostPerfect) {
            int near = player.tickCount & 3;
            shakeX += near == 0 ? -1 : near == 2 ? 1 : 0;
            shakeY += near == 1 ? -1 : near == 3 ? 1 : 0;
        }
        if (overloadRisk) {
            int heat = player.tickCount % 6;
            shakeX += switch (heat) {
                case 0, 3 -> -2;
                case 1, 4 -> 2;
                default -> 0;
            };
            shakeY += switch (heat) {
                case 2 -> -1;
                case 5 -> 1;
                default -> 0;
            };
        }

        int white = 0xFFF4F4F4;
        int warmYellow = 0xFFFFA83D;
        int alarmRed = (player.tickCount & 2) == 0 ? 0xFFFF3A20 : 0xFFFF6A22;

        double fall = hudFallDistance(player);
        float safe = awakenedPersist ? 85.0F : 64.0F;
        float t = Mth.clamp((float) (fall / safe), 0.0F, 1.0F);

        int zx0 = cx - 9 + shakeX;
        int zx1 = cx - 4 + shakeX;
        int zy = cy + shakeY;

        // Cubic Bezier control points, rasterised as fixed 1px pixels.
        float p0x = zx1;
        float p0y = cy + shakeY;
        float p1x = cx + 2 + shakeX;
        float p1y = cy + shakeY;
        float p3x = cx + Mth.lerp(horizontal, 3.0F, awakenedPersist ? 14.0F : 13.0F) + shakeX;
        float p3y = cy - Mth.lerp(horizontal, awakenedPersist ? 18.0F : 14.0F, awakenedPersist ? 9.0F : 7.0F) + shakeY;
        float p2x = Mth.lerp(horizontal, p3x, p3x - 5.0F);
        float p2y = Mth.lerp(horizontal, p3y + 6.0F, p3y + 3.0F);

        List<int[]> pixels = new ArrayList<>();
        for (int x = zx0; x <= zx1; x++) pixels.add(new int[]{x, zy});

        // 34 samples along the curve; steps between them are filled in so the path has no gaps.
        int samples = 34;
        for (int i = 1; i <= samples; i++) {
            float st = i / (float) samples;
            float inv = 1.0F - st;
            float bx = inv * inv * inv * p0x + 3.0F * inv * inv * st * p1x + 3.0F * inv * st * st * p2x + st * st * st * p3x;
            float by = inv * inv * inv * p0y + 3.0F * inv * inv * st * p1y + 3.0F * inv * st * st * p2y + st * st * st * p3y;
            int rx = Math.round(bx);
            int ry = Math.round(by);

            int[] last = pixels.get(pixels.size() - 1);
            int dx = Math.abs(rx - last[0]);
            int dy = Math.abs(ry - last[1]);
            int steps = Math.max(dx, dy);
            for (int step = 1; step <= Math.max(1, steps); step++) {
                float ls = step / (float) Math.max(1, steps);
                int x = Math.round(Mth.lerp(ls, last[0], rx));
                int y = Math.round(Mth.lerp(ls, last[1], ry));
                int[] prev = pixels.get(pixels.size() - 1);
                if (prev[0] != x || prev[1] != y) pixels.add(new int[]{x, y});
            }
        }

        // Example: 40 pixels at t 0.5 lights pixels 0 through 20.
        int fillLimit = Math.round(t * Math.max(0, pixels.size() - 1));
        for (int i = 0; i < pixels.size(); i++) {
            int[] px = pixels.get(i);
            int color;
            if (overloadRisk) color = alarmRed;
            else if (i <= fillLimit) color = warmYellow;
            else color = white;
            drawAimPixel(gui, px[0], px[1], color);
            if (overloadRisk && ((i + player.tickCount) % 11 == 0)) {
                drawAimPixel(gui, px[0], px[1] - 1, 0xFFFFB02E);
            }
        }

        // The arrowhead points from the last control point to the tip.
        float tx = p3x - p2x;
        float ty = p3y - p2y;
        float len = Mth.sqrt(tx * tx + ty * ty);
        if (len < 0.001F) len = 1.0F;
        float ux = tx / len;
        float uy = ty / len;
        float nx = -uy;
        float ny = ux;

        // Arrowhead for the hammer tip; it takes the fill color once the arc is almost fully charged.
        float headLen = 4.5F;
        float headSpread = 2.4F;
        float leftX = p3x - ux * headLen + nx * headSpread;
        float leftY = p3y - uy * headLen + ny * headSpread;
        float rightX = p3x - ux * headLen - nx * headSpread;
        float rightY = p3y - uy * headLen - ny * headSpread;
        int head = overloadRisk ? alarmRed : (t >= 0.985F ? warmYellow : white);
        drawAimSegment(gui, Math.round(p3x), Math.round(p3y), Math.round(leftX), Math.round(leftY), head);
        drawAimSegment(gui, Math.round(p3x), Math.round(p3y), Math.round(rightX), Math.round(rightY), head);

        // Markers sit at 64/90 and 85/90 along the curve, the two perfect windows on the 90-based
        // meter, and light up while the fall is inside them.
        if (awakenedPersist) {
            // Tiny perfect-zone hints on the live aim path.
            drawPersistanceArrowMarker(gui, p0x, p0y, p1x, p1y, p2x, p2y, p3x, p3y, 0.7111111F, fall >= BelvotorRules.PERSISTANCE_PERFECT_64_MIN && fall <= BelvotorRules.PERSISTANCE_PERFECT_64_MAX, true);
            drawPersistanceArrowMarker(gui, p0x, p0y, p1x, p1y, p2x, p2y, p3x, p3y, 0.9444444F, fall >= BelvotorRules.PERSISTANCE_PERFECT_85_MIN && fall <= BelvotorRules.PERSISTANCE_PERFECT_85_MAX, false);
        }
    }

    /**
     * True near a perfect fall but not inside the perfect window itself: 58.5 to 69 normally, and
     * 55.75 to 72.75 or 74.2 to 91.8 for the awakened shovel.
     */
    private static boolean isAlmostPerfectFall(double fall, boolean awakenedPersist) {
        if (fall <= 0.0) return false;
        if (awakenedPersist) {
            boolean exact = (fall >= BelvotorRules.PERSISTANCE_PERFECT_64_MIN && fall <= BelvotorRules.PERSISTANCE_PERFECT_64_MAX) || (fall >= BelvotorRules.PERSISTANCE_PERFECT_85_MIN && fall <= BelvotorRules.PERSISTANCE_PERFECT_85_MAX);
            if (exact) return false;
            return (fall >= 55.75 && fall <= 72.75) || (fall >= 74.2 && fall <= 91.8);
        }
        if (BelvotorRules.isPerfectJump(fall)) return false;
        return fall >= 58.5 && fall <= 69.0;
    }

    private static void drawAlmostPerfectText(GuiGraphics gui, double fall, boolean awakenedPersist) {
        if (!isAlmostPerfectFall(fall, awakenedPersist)) return;
        if (perfectConfirmTicks > 0) return;
        Minecraft mc = Minecraft.getInstance();
        Component component = Component.literal("ALMOST");
        int x = gui.guiWidth() / 2 - mc.font.width(component) / 2;
        int y = gui.guiHeight() / 2 + 18;
        int color = withAlpha(0xFFFFFFFF, 0.50F);
        gui.drawString(mc.font, component, x, y, color, true);
    }

    /**
     * Marker at a fixed point t along the arc, lit while its window is active; the large marker is
     * a plus, the small one a bar.
     */
    private static void drawPersistanceArrowMarker(GuiGraphics gui,
                                                   float p0x, float p0y, float p1x, float p1y,
                                                   float p2x, float p2y, float p3x, float p3y,
                                                   float t, boolean greenWindow, boolean largeMarker) {
        float inv = 1.0F - t;
        int x = Math.round(inv * inv * inv * p0x + 3.0F * inv * inv * t * p1x + 3.0F * inv * t * t * p2x + t * t * t * p3x);
        int y = Math.round(inv * inv * inv * p0y + 3.0F * inv * inv * t * p1y + 3.0F * inv * t * t * p2y + t * t * t * p3y);
        int lit = 0xFFFFC75A;
        int inactive = 0xFFE8E8E8;
        int color = greenWindow ? lit : inactive;
        if (largeMarker) {
            drawAimPixel(gui, x, y - 1, color);
            drawAimPixel(gui, x - 1, y, color);
            drawAimPixel(gui, x + 1, y, color);
            drawAimPixel(gui, x, y + 1, color);
        } else {
            drawAimPixel(gui, x - 1, y, color);
            drawAimPixel(gui, x, y, color);
            drawAimPixel(gui, x + 1, y, color);
        }
    }

    /**
     * Line between two points, one pixel per step along the longer axis.
     */
    private static void drawAimSegment(GuiGraphics gui, int x0, int y0, int x1, int y1, int color) {
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int steps = Math.max(dx, dy);
        if (steps <= 0) {
            drawAimPixel(gui, x0, y0, color);
            return;
        }
        for (int i = 0; i <= steps; i++) {
            float t = i / (float) steps;
            int x = Math.round(Mth.lerp(t, x0, x1));
            int y = Math.round(Mth.lerp(t, y0, y1));
            drawAimPixel(gui, x, y, color);
        }
    }

    /**
     * Each pixel gets a dark drop shadow one pixel down and to the right.
     */
    private static void drawAimPixel(GuiGraphics gui, int x, int y, int color) {
        gui.fill(x + 1, y + 1, x + 2, y + 2, 0x77000000);
        gui.fill(x, y, x + 1, y + 1, color);
    }

    /**
     * Starts the 40-tick confirmation and rerolls the praise word, 55 percent PERFECT, 33 percent
     * AWESOME and 12 percent LEGENDARY, unless one was rolled within five ticks. The meter
     * snapshot is pinned full and its linger timer restarts.
     */
    private static void triggerPerfectMeterFeedback(Minecraft mc) {
        perfectConfirmTicks = PERFECT_CONFIRM_TICKS;

        long time = mc != null && mc.level != null ? mc.level.getGameTime() : Long.MIN_VALUE;
        if (time == Long.MIN_VALUE || perfectPraiseRollGameTime == Long.MIN_VALUE || time - perfectPraiseRollGameTime > 5L) {
            int roll = mc != null && mc.player != null ? mc.player.getRandom().nextInt(100) : 0;
            perfectPraise = roll < 55 ? "PERFECT" : (roll < 88 ? "AWESOME" : "LEGENDARY");
            perfectPraiseRollGameTime = time;
        }

        hudMeterLastPerfect = true;
        hudMeterLastProgress = Math.max(hudMeterLastProgress, 1.0F);
        hudMeterLastDangerBlend = 0.0F;
        if (mc != null && mc.level != null) hudMeterLastActiveGameTime = mc.level.getGameTime();
    }

    private static void drawBracePerfectText(GuiGraphics gui, float alpha, boolean awakenedPersist) {
        if (perfectConfirmTicks <= 0 || !hudMeterLastPerfect) return;

        // Full-screen flash first, then the praise word rising slowly, fading in over 3 ticks and
        // out over the last quarter, at no more than 80 percent alpha.
        gui.fill(0, 0, gui.guiWidth(), gui.guiHeight(), perfectMicroFlashColor(alpha));

        Minecraft mc = Minecraft.getInstance();
        int elapsed = PERFECT_CONFIRM_TICKS - perfectConfirmTicks;
        float life = perfectConfirmTicks / (float) PERFECT_CONFIRM_TICKS;
        float in = Math.min(1.0F, elapsed / 3.0F);
        float out = Math.min(1.0F, life * 4.0F);
        float fade = Mth.clamp(in * out, 0.0F, 1.0F);
        float textAlpha = Math.min(0.80F, alpha * fade * 0.80F);
        int y = gui.guiHeight() / 2 + 18 - Math.round(elapsed * 0.04F);

        drawPerfectPraise(gui, mc, perfectPraise, y, textAlpha, elapsed);
    }

    /**
     * Flash alpha goes from 26 at the first tick to zero three ticks later, scaled by the meter
     * alpha.
     */
    private static int perfectMicroFlashColor(float alpha) {
        // Full-screen flash over the first three ticks of the confirmation.
        float t = Mth.clamp((perfectConfirmTicks - 37) / 3.0F, 0.0F, 1.0F);
        int a = Mth.clamp(Math.round(26.0F * t * alpha), 0, 255);
        return (a << 24) | 0x00FFF3D2;
    }

    /**
     * LEGENDARY gets an orange halo and an orange-to-gold gradient across its letters; other words
     * cycle a seven-colour palette that shifts one step every 3 ticks.
     */
    private static void drawPerfectPraise(GuiGraphics gui, Minecraft mc, String text, int y, float alpha, int elapsed) {
        int width = mc.font.width(text);
        int x = gui.guiWidth() / 2 - width / 2;

        if ("LEGENDARY".equals(text)) {
            float haloAlpha = 0.22F + 0.12F * (0.5F + 0.5F * Mth.sin(elapsed * 0.55F));
            int halo = withTextAlpha(0xFFFFA52E, alpha * haloAlpha);
            gui.drawString(mc.font, Component.literal(text), x - 1, y, halo, false);
            gui.drawString(mc.font, Component.literal(text), x + 1, y, halo, false);

            int stripX = x;
            for (int i = 0; i < text.length(); i++) {
                String ch = text.substring(i, i + 1);
                float t = text.length() <= 1 ? 0.0F : i / (float) (text.length() - 1);
                int color = lerpArgb(0xFFFF8B22, 0xFFFFE66A, t);
                gui.drawString(mc.font, Component.literal(ch), stripX, y, withTextAlpha(color, alpha), true);
                stripX += mc.font.width(ch);
            }
            return;
        }

        int[] palette = new int[] {
                0xFFFF6B6B, 0xFFFFB85C, 0xFFFFE66A, 0xFF78E08F,
                0xFF62C8FF, 0xFF9A7DFF, 0xFFFF7EDB
        };
        int stripX = x;
        for (int i = 0; i < text.length(); i++) {
            String ch = text.substring(i, i + 1);
            int color = palette[Math.floorMod(i + elapsed / 3, palette.length)];
            gui.drawString(mc.font, Component.literal(ch), stripX, y, withTextAlpha(color, alpha), true);
            stripX += mc.font.width(ch);
        }
    }

    /**
     * Marks both perfect windows on the 90-based bar: dim when fillWidth is 0, and bright only
     * where the fill has reached.
     */
    private static void drawPersistancePerfectZones(GuiGraphics gui, int barX, int barY, int width, int height, int fillWidth, float alpha) {
        double[][] zones = {{BelvotorRules.PERSISTANCE_PERFECT_64_MIN, BelvotorRules.PERSISTANCE_PERFECT_64_MAX}, {BelvotorRules.PERSISTANCE_PERFECT_85_MIN, BelvotorRules.PERSISTANCE_PERFECT_85_MAX}};
        for (double[] zone : zones) {
            int x0 = barX + Mth.clamp((int) Math.floor(width * (zone[0] / 90.0)), 0, width);
            int x1 = barX + Mth.clamp((int) Math.ceil(width * (zone[1] / 90.0)), 0, width);
            if (x1 <= x0) continue;

            if (fillWidth <= 0) {
                gui.fill(x0, barY, x1, barY + height, withAlpha(0xFF73551F, alpha * 0.58F));
                gui.fill(x0, barY, x1, barY + 1, withAlpha(0xFFB88B35, alpha * 0.62F));
                continue;
            }

            int strandEnd = Math.min(x1, barX + fillWidth);
            if (strandEnd <= x0) continue;

            gui.fill(x0, barY, strandEnd, barY + height, withAlpha(0xFFFFC84F, alpha * 0.78F));
            gui.fill(x0, barY, strandEnd, barY + 1, withAlpha(0xFFFFE8A0, alpha * 0.92F));
        }
    }

    /**
     * 182-pixel bar above the hotbar. Progress up to 1 fills the bar; above 1 an overload strip
     * grows to the right, up to half the width. Example: 1.25 gives a 45-pixel strip. Danger
     * blends the track and border toward warning colours.
     */
    private static void drawBraceMeter(GuiGraphics gui, float progress, float dangerBlend, float alpha, boolean perfectPreview, boolean perfectConfirmed, boolean persistanceMeter) {
        Minecraft mc = Minecraft.getInstance();
        int width = 182;
        int height = 4;
        int x = gui.guiWidth() / 2 - width / 2;
        int y = gui.guiHeight() - 66;
        float clampedProgress = Mth.clamp(progress, 0.0F, 1.5F);
        int normalFill = Mth.clamp((int)Math.floor(width * Math.min(clampedProgress, 1.0F)), 0, width);
        int overloadFill = Mth.clamp((int)Math.floor(width * Math.max(0.0F, clampedProgress - 1.0F)), 0, width / 2);
        int border = withAlpha(-803595750, alpha);
        int track = withAlpha(-533054918, alpha);
        int trackTop = withAlpha(-10000537, alpha);
        if (dangerBlend > 0.0F) {
            track = withAlpha(lerpArgb(-533054918, -11921643, dangerBlend), alpha);
            trackTop = withAlpha(lerpArgb(-10000537, -8771806, dangerBlend), alpha);
            border = withAlpha(lerpArgb(-803595750, -2020572, dangerBlend), alpha);
        }

        gui.fill(x - 2, y - 1, x + width + 2, y + height + 1, border);
        gui.fill(x, y, x + width, y + height, track);
        gui.fill(x, y, x + width, y + 1, trackTop);
        if (persistanceMeter) {
            drawPersistancePerfectZones(gui, x, y, width, height, 0, alpha);
        }

        int gradientStart = -2829100;
        int gradientEnd = -1;
        int gradientHiStart = -986896;
        int gradientHiEnd = -1;
        if (normalFill > 0) {
            drawMeterGradient(gui, x, y, normalFill, height, width, gradientStart, gradientEnd, dangerBlend, alpha);
            drawMeterGradient(gui, x, y, normalFill, Math.min(1, height), width, gradientHiStart, gradientHiEnd, dangerBlend, alpha);
            if (persistanceMeter) {
                drawPersistancePerfectZones(gui, x, y, width, height, normalFill, alpha);
            }
        }

        if (overloadFill > 0) {
            int overloadShadow = withAlpha(-1340991718, alpha);
            gui.fill(x + width, y - 1, x + width + overloadFill + 2, y + height + 1, overloadShadow);
            gui.fill(x + width, y, x + width + overloadFill, y + height, withAlpha(-2020572, alpha));
            gui.fill(x + width, y, x + width + overloadFill, y + Math.min(1, height), withAlpha(-30098, alpha));
        }

        if (perfectPreview && !perfectConfirmed && dangerBlend <= 0.0F) {
            float previewPulse = 0.55F + 0.30F * (0.5F + 0.5F * Mth.sin((mc.level == null ? 0.0F : mc.level.getGameTime()) * 0.55F));
            int preview = withAlpha(persistanceMeter ? -13990 : -4209204, alpha * previewPulse);
            gui.fill(x - 2, y - 1, x + width + overloadFill + 2, y, preview);
            gui.fill(x - 2, y + height, x + width + overloadFill + 2, y + height + 1, preview);
        }

        // The quality label shows from 93.75 percent progress when there is no danger.
        if (!perfectConfirmed && dangerBlend <= 0.0F && (perfectPreview || clampedProgress >= 0.9375F)) {
            Component qualityLabel = Component.literal(perfectPreview ? "PERFECT" : "ALMOST");
            int textWidth = mc.font.width(qualityLabel);
            int qualityAlpha = withAlpha(perfectPreview ? -10902 : -15263977, alpha * 0.92F);
            gui.drawString(mc.font, qualityLabel, x + width / 2 - textWidth / 2, y - 1, qualityAlpha, false);
        }

        if (perfectConfirmed) {
            int elapsed = PERFECT_CONFIRM_TICKS - perfectConfirmTicks;
            float life = perfectConfirmTicks / (float) PERFECT_CONFIRM_TICKS;
            float pulse = 0.7F + 0.3F * Math.abs(Mth.sin(elapsed * 0.55F));
            int successBorder = withAlpha(persistanceMeter ? lerpArgb(-3920, -16577, 1.0F - life) : lerpArgb(-1, -6502, 1.0F - life), alpha * pulse);
            gui.fill(x - 2, y - 1, x + width + overloadFill + 2, y, successBorder);
            gui.fill(x - 2, y + height, x + width + overloadFill + 2, y + height + 1, successBorder);
            gui.fill(x - 2, y, x - 1, y + height, successBorder);
            gui.fill(x + width + overloadFill + 1, y, x + width + overloadFill + 2, y + height, successBorder);
            // A highlight sweeps across the bar during the first 16 ticks of the confirmation.
            if (elapsed <= 16) {
                float sweep = elapsed / 16.0F;
                int sweepCenter = x - 12 + Math.round((width + overloadFill + 24) * sweep);
                int sweepLeft = Math.max(x, sweepCenter - 8);
                int sweepRight = Math.min(x + width + overloadFill, sweepCenter + 8);
                if (sweepRight > sweepLeft) {
                    float sweepAlpha = (1.0F - Math.abs(sweep - 0.5F) * 0.45F) * alpha;
                    gui.fill(sweepLeft, y, sweepRight, y + height, withAlpha(-1073741825, sweepAlpha));
                }
            }

            Component perfectLabel = Component.literal("PERFECT!");
            int textWidth = mc.font.width(perfectLabel);
            int textX = x + width / 2 - textWidth / 2;
            int textY = y - 1;
            gui.drawString(mc.font, perfectLabel, textX, textY, withAlpha(-15263977, alpha), false);
            // The praise text rises 0.2 px per tick and fades out over 14 ticks; at elapsed 14 it
            // has risen 3 px and its alpha is the font's floor of 4.
            if (elapsed <= 14) {
                Component niceLabel = Component.literal(perfectPraise);
                int niceWidth = mc.font.width(niceLabel);
                int rise = Math.round(elapsed * 0.2F);
                float niceAlpha = 1.0F - Mth.clamp(elapsed / 14.0F, 0.0F, 1.0F);
                gui.drawString(mc.font, niceLabel, x + width / 2 - niceWidth / 2, y - 12 - rise, withTextAlpha(-3930, alpha * niceAlpha), true);
            }
        }

        if (dangerBlend > 0.0F) {
            drawWarningTriangle(gui, x - 10, y + 1, dangerBlend, alpha);
            drawWarningTriangle(gui, x + width + overloadFill + 10, y + 1, dangerBlend, alpha);
        }
    }

    /**
     * Colour depends on position within the full bar width, not the fill, so each pixel keeps its
     * colour as the fill grows. The gradient runs from 18 to 92 percent of the bar with a
     * smoothstep, and bars 2 pixels high or less blend toward a different danger colour.
     */
    private static void drawMeterGradient(GuiGraphics gui, int x, int y, int fillWidth, int height, int referenceWidth, int fromColor, int toColor, float dangerBlend, float alpha) {
        for(int i = 0; i < fillWidth; ++i) {
            float raw = referenceWidth <= 1 ? 1.0F : Mth.clamp((float)i / (referenceWidth - 1), 0.0F, 1.0F);
            float t = Mth.clamp((raw - 0.18F) / 0.74F, 0.0F, 1.0F);
            // smoothstep easing
            t = t * t * (3.0F - 2.0F * t);
            int color = lerpArgb(fromColor, toColor, t);
            if (dangerBlend > 0.0F) {
                int dangerTarget = height <= 2 ? -30098 : -2020572;
                color = lerpArgb(color, dangerTarget, dangerBlend);
            }
            gui.fill(x + i, y, x + i + 1, y + height, withAlpha(color, alpha));
        }
    }

    /**
     * Scales the colour's own alpha byte by alpha clamped to 0 to 1. Example: an alpha byte of
     * 0x80 times 0.5 gives 0x40.
     */
    private static int withAlpha(int argb, float alpha) {
        int originalAlpha = argb >>> 24 & 255;
        int scaledAlpha = Mth.clamp(Math.round(originalAlpha * Mth.clamp(alpha, 0.0F, 1.0F)), 0, 255);
        return argb & 16777215 | scaledAlpha << 24;
    }

    /**
     * withAlpha for text: the font draws an alpha byte below 4 fully opaque, so text keeps at
     * least 4.
     */
    private static int withTextAlpha(int argb, float alpha) {
        // Example: an alpha that scales to 1 is raised to 4.
        return argb & 16777215 | Math.max(4, withAlpha(argb, alpha) >>> 24) << 24;
    }

    /**
     * Linear blend of each channel with t clamped to 0 to 1, truncated toward zero.
     */
    private static int lerpArgb(int from, int to, float t) {
        t = Mth.clamp(t, 0.0F, 1.0F);
        int a = (int)((from >>> 24 & 255) + ((to >>> 24 & 255) - (from >>> 24 & 255)) * t);
        int r = (int)((from >>> 16 & 255) + ((to >>> 16 & 255) - (from >>> 16 & 255)) * t);
        int g = (int)((from >>> 8 & 255) + ((to >>> 8 & 255) - (from >>> 8 & 255)) * t);
        int b = (int)((from & 255) + ((to & 255) - (from & 255)) * t);
        return a << 24 | r << 16 | g << 8 | b;
    }

    /**
     * Five-row triangle with a dark exclamation mark, its alpha pulsing between 205 and 255.
     */
    private static void drawWarningTriangle(GuiGraphics gui, int cx, int cy, float dangerBlend, float alpha) {
        Minecraft mc = Minecraft.getInstance();
        int pulse = 205 + (int)(50.0F * (0.5F + 0.5F * Mth.sin((mc.level == null ? 0.0F : mc.level.getGameTime()) * 0.55F)));
        int yellowAlpha = Mth.clamp(Math.round(pulse * Mth.clamp(alpha, 0.0F, 1.0F)), 0, 255);
        int yellow = yellowAlpha << 24 | 0xFFD21A;
        int dark = withAlpha(-12900864, alpha);

        for(int row = 0; row < 5; ++row) {
            int half = row;
            gui.fill(cx - half, cy - 4 + row, cx + half + 1, cy - 3 + row, yellow);
        }

        gui.fill(cx, cy - 2, cx + 1, cy + 1, dark);
        gui.fill(cx, cy + 2, cx + 1, cy + 3, dark);
    }

    private static void drawChainPixels(GuiGraphics gui, int x, int y, int color) {
        gui.fill(x + 1, y, x + 4, y + 1, color);
        gui.fill(x, y + 1, x + 1, y + 4, color);
        gui.fill(x + 3, y + 1, x + 4, y + 3, color);
        gui.fill(x + 1, y + 3, x + 3, y + 4, color);
        gui.fill(x + 4, y + 3, x + 7, y + 4, color);
        gui.fill(x + 3, y + 4, x + 4, y + 7, color);
        gui.fill(x + 6, y + 4, x + 7, y + 7, color);
        gui.fill(x + 4, y + 6, x + 6, y + 7, color);
    }

    /**
     * Chain-bound and awakened shovels show two chain icons that break at 3 and 5 jumps and shake
     * one jump before. Other shovels show one icon that breaks at the maximum and shakes on the
     * last jump. A breaking icon animates even when the brace is not showing.
     */
    private static void drawChainJumpHud(GuiGraphics gui, LocalPlayer player, int x, int y, boolean braceVisible) {
        boolean bound = BelvotorOminousData.isAwakened(player.getMainHandItem()) || BelvotorUpgradeData.hasChainBinding(player.getMainHandItem());
        int secondX = x + 12;
        if (bound) {
            boolean breakingFirst = chainBreakTicks > 0 && chainBreakSlot == 0;
            boolean breakingSecond = chainBreakTicks > 0 && chainBreakSlot == 1;
            if (breakingFirst) {
                float progress = 1.0F - chainBreakTicks / (float) CHAIN_BREAK_VISUAL_TICKS;
                drawBrokenChainPixels(gui, x, y, progress);
            } else if (braceVisible && clientChainJumpCount < 3) {
                drawIntactChainWithWarning(gui, player, x, y, clientChainJumpCount == 2);
            }

            if (breakingSecond) {
                float progress = 1.0F - chainBreakTicks / (float) CHAIN_BREAK_VISUAL_TICKS;
                drawBrokenChainPixels(gui, secondX, y, progress);
            } else if (braceVisible && clientChainJumpCount < 5) {
                drawIntactChainWithWarning(gui, player, secondX, y, clientChainJumpCount == 4);
            }
        } else {
            if (chainBreakTicks > 0) {
                float progress = 1.0F - chainBreakTicks / (float) CHAIN_BREAK_VISUAL_TICKS;
                drawBrokenChainPixels(gui, x, y, progress);
            } else if (braceVisible) {
                drawIntactChainWithWarning(gui, player, x, y, clientChainJumpCount == clientMaxChainJumps(player) - 1);
            }
        }
    }

    /**
     * The warning jitter cycles through four frames.
     */
    private static void drawIntactChainWithWarning(GuiGraphics gui, LocalPlayer player, int x, int y, boolean warning) {
        int jitterX = 0;
        int jitterY = 0;
        if (warning) {
            int frame = player.tickCount & 3;
            int offset;
            switch (frame) {
                case 0:
                    offset = -2;
                    break;
                case 1:
                    offset = 1;
                    break;
                case 2:
                    offset = 2;
                    break;
                default:
                    offset = -1;
            }

            jitterX = offset;
            jitterY = (frame & 1) == 0 ? -1 : 1;
        }

        drawChainPixels(gui, x + jitterX + 1, y + jitterY + 1, -1728053248);
        drawChainPixels(gui, x + jitterX, y + jitterY, -1513240);
    }

    /**
     * Two link halves spread 5 pixels apart and 2 pixels vertically with ease-out, fading to no
     * less than alpha 55, plus two shards.
     */
    private static void drawBrokenChainPixels(GuiGraphics gui, int x, int y, float progress) {
        float t = Mth.clamp(progress, 0.0F, 1.0F);
        float eased = 1.0F - (1.0F - t) * (1.0F - t);
        int spread = Math.round(eased * 5.0F);
        int lift = Math.round(eased * 2.0F);
        int alpha = Mth.clamp(Math.round(255.0F * (1.0F - t * 0.72F)), 55, 255);
        int color = alpha << 24 | 0xE8E8E8;
        int shadow = Math.max(28, alpha / 2) << 24;
        int ax = x - spread;
        int ay = y - lift;
        int bx = x + spread;
        int by = y + lift;
        gui.fill(ax + 2, ay + 1, ax + 5, ay + 2, shadow);
        gui.fill(ax + 1, ay + 2, ax + 2, ay + 5, shadow);
        gui.fill(ax + 1, ay, ax + 4, ay + 1, color);
        gui.fill(ax, ay + 1, ax + 1, ay + 4, color);
        gui.fill(ax + 3, ay + 1, ax + 4, ay + 3, color);
        gui.fill(ax + 1, ay + 3, ax + 3, ay + 4, color);
        gui.fill(bx + 5, by + 4, bx + 8, by + 5, shadow);
        gui.fill(bx + 4, by + 5, bx + 5, by + 8, shadow);
        gui.fill(bx + 4, by + 3, bx + 7, by + 4, color);
        gui.fill(bx + 3, by + 4, bx + 4, by + 7, color);
        gui.fill(bx + 6, by + 4, bx + 7, by + 7, color);
        gui.fill(bx + 4, by + 6, bx + 6, by + 7, color);
        int shard = Math.max(40, alpha - 30) << 24 | 0xFFFFFF;
        gui.fill(x + 3 - spread / 2, y + 3 - lift - 1, x + 4 - spread / 2, y + 4 - lift - 1, shard);
        gui.fill(x + 4 + spread / 2, y + 4 + lift + 1, x + 5 + spread / 2, y + 5 + lift + 1, shard);
    }

    /**
     * Clamps the slot to 0 or 1 and starts the 20-tick animation and the 7-tick sound delay.
     */
    private static void triggerChainBreakFeedback(LocalPlayer player, int slot) {
        if (player == null) {
            return;
        }
        int clampedSlot = Math.max(0, Math.min(1, slot));
        // a running break animation is only replaced by a later slot
        if (chainBreakTicks <= 0 || clampedSlot > chainBreakSlot) {
            chainBreakSlot = clampedSlot;
            chainBreakTicks = CHAIN_BREAK_VISUAL_TICKS;
            chainBreakSoundDelayTicks = CHAIN_BREAK_SOUND_DELAY_TICKS;
        }
    }

    /**
     * A break fires only when the count crosses a milestone: 3 and then 5 for chain-bound or
     * awakened shovels, the maximum for others. One call starts at most one break, and the earlier
     * milestone wins when a jump crosses both.
     */
    private static void triggerChainMilestoneFeedback(LocalPlayer player, int previousCount, int newCount) {
        if (player == null || newCount <= previousCount) {
            return;
        }

        if (BelvotorUpgradeData.hasChainBinding(player.getMainHandItem()) ||
            BelvotorOminousData.isAwakened(player.getMainHandItem())) {
            if (previousCount < 3 && newCount >= 3) {
                triggerChainBreakFeedback(player, 0);
            } else if (previousCount < 5 && newCount >= 5) {
                triggerChainBreakFeedback(player, 1);
            }
        } else if (previousCount < clientMaxChainJumps(player) &&
                   newCount >= clientMaxChainJumps(player)) {
            triggerChainBreakFeedback(player, 0);
        }
    }

    private static void startFovKick(int ticks, float strength) {
        fovKickTicks = ticks;
        fovKickDuration = ticks;
        fovKickStrength = strength;
    }

    /**
     * Gust particles ahead of the eyes along the launch direction, drifting back against it;
     * straight up when the player is nearly still.
     */
    private static void spawnLaunchBurst(LocalPlayer player, int count) {
        Vec3 movement = player.getDeltaMovement();
        Vec3 direction = movement.lengthSqr() > 1.0E-3 ? movement.normalize() : new Vec3(0.0, 1.0, 0.0);

        for(int i = 0; i < count; ++i) {
            double sideX = (player.getRandom().nextDouble() - 0.5) * 1.4;
            double sideY = (player.getRandom().nextDouble() - 0.5) * 0.9;
            double sideZ = (player.getRandom().nextDouble() - 0.5) * 1.4;
            Vec3 spawn = player.getEyePosition().add(sideX, sideY, sideZ).add(direction.scale(0.7 + player.getRandom().nextDouble() * 0.8));
            player.level().addParticle(ParticleTypes.SMALL_GUST, spawn.x, spawn.y, spawn.z, -direction.x * 0.18, -direction.y * 0.08, -direction.z * 0.18);
        }

    }

    /**
     * Two gusts per airborne tick while the counter lasts and the speed exceeds 0.2 blocks per
     * tick. The counter runs down even when the player is too slow for particles.
     */
    private static void tickSpeedParticles(LocalPlayer player) {
        if (speedParticleTicks <= 0 || player.onGround()) {
            return;
        }
        --speedParticleTicks;
        Vec3 movement = player.getDeltaMovement();
        if (movement.lengthSqr() < 0.04) {
            return;
        }
        Vec3 direction = movement.normalize();
        for (int i = 0; i < 2; ++i) {
            double sideX = (player.getRandom().nextDouble() - 0.5) * 1.8;
            double sideY = (player.getRandom().nextDouble() - 0.5) * 1.1;
            double sideZ = (player.getRandom().nextDouble() - 0.5) * 1.8;
            Vec3 spawn = player.getEyePosition()
                    .add(sideX, sideY, sideZ)
                    .add(direction.scale(1.2));
            player.level().addParticle(ParticleTypes.SMALL_GUST,
                    spawn.x, spawn.y, spawn.z,
                    -direction.x * 0.3, -direction.y * 0.12, -direction.z * 0.3);
        }
    }

    /**
     * The brace pose reaches full in three ticks and relaxes 1.35 times faster than that.
     */
    private static final int BRACE_MAX_TICKS = 3;

    /**
     * Shape of the recoil curve: it rises over the first 28 percent, swings to -0.14 by 64 percent
     * and settles to zero at the end. The timer runs two ticks, but the curve spans 1.5, so it
     * finishes within them.
     */
    private static final float IMPACT_HOLD_FRACTION = 0.28F;
    private static final float IMPACT_RELEASE_FRACTION = 0.64F;
    private static final float IMPACT_RECOIL_AMOUNT = 0.14F;
    private static final int IMPACT_ANIMATION_TICKS = 2;
    private static final float IMPACT_ANIMATION_GUESSED_LENGTH_TICKS = 1.5F;

    /**
     * Gust particles around the view and body during a high fall: 3 plus 5 times intensity in
     * front of the eyes on alternating sides, and 1 plus 1.5 times intensity around the body, all
     * drifting against the direction of travel.
     */
    private static void tickHighFallWind(LocalPlayer player) {
        if (!player.getMainHandItem().is(ItemTags.SHOVELS)
                || player.onGround()
                || player.getDeltaMovement().y >= -0.01D) {
            return;
        }

        float danger = highFallFeedbackIntensity(player);
        if (danger <= 0.0F) {
            return;
        }

        Vec3 motion = player.getDeltaMovement();
        Vec3 travel = motion.lengthSqr() > 1.0E-4D
                ? motion.normalize()
                : new Vec3(0.0D, -1.0D, 0.0D);
        Vec3 look = player.getLookAngle().normalize();
        Vec3 right = new Vec3(-look.z, 0.0D, look.x);
        if (right.lengthSqr() < 1.0E-4D) {
            right = new Vec3(1.0D, 0.0D, 0.0D);
        } else {
            right = right.normalize();
        }

        Vec3 eye = player.getEyePosition();
        int screenCount = 3 + (int) Math.floor(danger * 5.0D);
        for (int i = 0; i < screenCount; i++) {
            double side = ((i % 2 == 0) ? -1.0D : 1.0D)
                    * (0.42D + player.getRandom().nextDouble() * (0.30D + danger * 0.22D));
            double vertical = -0.36D + player.getRandom().nextDouble() * 0.78D;
            Vec3 spawn = eye
                    .add(look.scale(0.55D + player.getRandom().nextDouble() * 0.30D))
                    .add(right.scale(side))
                    .add(0.0D, vertical, 0.0D);
            player.level().addParticle(
                    ParticleTypes.SMALL_GUST,
                    spawn.x,
                    spawn.y,
                    spawn.z,
                    -travel.x * (0.16D + danger * 0.18D),
                    0.02D - travel.y * (0.045D + danger * 0.020D),
                    -travel.z * (0.16D + danger * 0.18D));
        }

        int bodyCount = 1 + (int) Math.floor(danger * 1.5D);
        for (int i = 0; i < bodyCount; i++) {
            double angle = player.getRandom().nextDouble() * Math.PI * 2.0D;
            double radius = 0.45D + player.getRandom().nextDouble() * (0.35D + danger * 0.22D);
            double px = player.getX() + Math.cos(angle) * radius;
            double py = player.getY() + 0.25D + player.getRandom().nextDouble() * 1.45D;
            double pz = player.getZ() + Math.sin(angle) * radius;
            player.level().addParticle(
                    ParticleTypes.SMALL_GUST,
                    px,
                    py,
                    pz,
                    -travel.x * (0.06D + danger * 0.09D),
                    -travel.y * 0.020D,
                    -travel.z * (0.06D + danger * 0.09D));
        }
    }

    /**
     * Eases the brace pose and counts settle ticks toward the ready sound. The pose also rises
     * when an auto-chain is armed with the key held, before the brace restarts.
     */
    private static void tickBraceVisual(LocalPlayer player, boolean useDown) {
        boolean wantsBrace = phase != ClientPhase.IDLE || (autoChainRequested && useDown);
        float step = 1.0F / Math.max(1, BRACE_MAX_TICKS);
        if (wantsBrace) {
            braceVisualProgress = Math.min(1.0F, braceVisualProgress + step);
        } else {
            braceVisualProgress = Math.max(0.0F, braceVisualProgress - step * 1.35F);
        }

        if (phase != ClientPhase.IDLE) {
            braceSettleTicks++;
            if (!braceReadySoundPlayed && braceSettleTicks >= BelvotorRules.BRACE_READY_SOUND_TICK) {
                braceReadySoundPlayed = true;
                player.playSound(SoundEvents.CHAIN_PLACE, 0.48F, 1.38F);
            }
        }

        if (impactRecoilTicks > 0) {
            impactRecoilTicks--;
        }
    }

    private static void startImpactRecoil() {
        impactRecoilTicks = IMPACT_ANIMATION_TICKS;
        impactRecoilDuration = IMPACT_ANIMATION_TICKS;
    }

    /**
     * Example: 0.3 ticks in gives t 0.2, which is in the rise, with x 0.714 and a value of about
     * 0.80.
     */
    private static float impactRecoilCurve(float partialTick) {
        if (impactRecoilTicks <= 0 || impactRecoilDuration <= 0) {
            return 0.0F;
        }

        float elapsedTicks = ((float) impactRecoilDuration - (float) impactRecoilTicks)
                + Mth.clamp(partialTick, 0.0F, 1.0F);
        float t = Mth.clamp(elapsedTicks / IMPACT_ANIMATION_GUESSED_LENGTH_TICKS, 0.0F, 1.0F);

        // Smooth rise to full, swing past into a small recoil, then settle back to rest
        if (t < IMPACT_HOLD_FRACTION) {
            float x = t / IMPACT_HOLD_FRACTION;
            return x * x * (3.0F - 2.0F * x);
        }
        if (t < IMPACT_RELEASE_FRACTION) {
            float x = (t - IMPACT_HOLD_FRACTION) / (IMPACT_RELEASE_FRACTION - IMPACT_HOLD_FRACTION);
            float eased = x * x * (3.0F - 2.0F * x);
            return Mth.lerp(eased, 1.0F, -IMPACT_RECOIL_AMOUNT);
        }

        float x = (t - IMPACT_RELEASE_FRACTION) / (1.0F - IMPACT_RELEASE_FRACTION);
        float eased = Mth.clamp(x, 0.0F, 1.0F);
        eased = eased * eased * (3.0F - 2.0F * eased);
        return Mth.lerp(eased, -IMPACT_RECOIL_AMOUNT, 0.0F);
    }

    /**
     * The ground ends the session; the first airborne tick starts one from the take-off velocity;
     * later airborne ticks keep the fastest planar velocity.
     */
    private static void trackClientAirborneSession(LocalPlayer player) {
        Vec3 motion = player.getDeltaMovement();
        if (player.onGround()) {
            airWasGrounded = true;
            airSessionActive = false;
            return;
        } else if (!airWasGrounded && airSessionActive) {
            double planarSpeedSqr = motion.x * motion.x + motion.z * motion.z;
            if (planarSpeedSqr > airPeakSpeedSqr) {
                airPeakSpeedSqr = planarSpeedSqr;
                airPeakX = motion.x;
                airPeakZ = motion.z;
            }
            return;
        } else {
            airWasGrounded = false;
            airSessionActive = true;
            airStartX = motion.x;
            airStartZ = motion.z;
            airPeakX = motion.x;
            airPeakZ = motion.z;
            airPeakSpeedSqr = motion.x * motion.x + motion.z * motion.z;
            return;
        }
    }

    // Horizontal velocity to carry into a brace: the faster of take-off and peak air speed
    private static double[] currentAirborneBank(LocalPlayer player) {
        // With no session the current velocity is used.
        if (!airSessionActive) {
            Vec3 current = player.getDeltaMovement();
            return new double[]{current.x, current.z};
        }
        double startSqr = airStartX * airStartX + airStartZ * airStartZ;
        if (airPeakSpeedSqr > startSqr) {
            return new double[]{airPeakX, airPeakZ};
        }
        return new double[]{airStartX, airStartZ};
    }

    /**
     * Starts a fresh session from a launch velocity, so the next brace banks the bounce speed
     * rather than the earlier take-off.
     */
    private static void restartClientAirborneSession(double vx, double vz) {
        airWasGrounded = false;
        airSessionActive = true;
        airStartX = vx;
        airStartZ = vz;
        airPeakX = vx;
        airPeakZ = vz;
        airPeakSpeedSqr = vx * vx + vz * vz;
    }

    private static void resetClientAirborneSession() {
        airWasGrounded = true;
        airSessionActive = false;
        airStartX = 0.0D;
        airStartZ = 0.0D;
        airPeakX = 0.0D;
        airPeakZ = 0.0D;
        airPeakSpeedSqr = 0.0D;
    }

    private static int clientMaxChainJumps(LocalPlayer player) {
        return BelvotorUpgradeData.maxChainJumps(player.getMainHandItem());
    }

    /**
     * Awakened shovels allow two wall bounces, others one.
     */
    private static int clientWallBounceMax(LocalPlayer player) {
        return BelvotorOminousData.isAwakened(player.getMainHandItem()) ? 2 : 1;
    }

    /**
     * With Concordance, while airborne and moving at least 0.08, movement keys turn the horizontal
     * velocity toward the key direction without changing its speed: a 13 percent blend, or 18
     * percent mid-chain, then renormalised. Example: speed 0.5 steered at a right angle keeps 0.5
     * and turns about 8.5 degrees in one tick.
     */
    private static void tickConcordanceAirSteering(LocalPlayer player) {
        if (!player.hasEffect(BelvotorEffects.CONCORDANCE)
                || player.onGround()
                || player.isPassenger()
                || player.isFallFlying()
                || player.isInWater()) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        double forward = (mc.options.keyUp.isDown() ? 1.0D : 0.0D)
                - (mc.options.keyDown.isDown() ? 1.0D : 0.0D);
        double strafe = (mc.options.keyRight.isDown() ? 1.0D : 0.0D)
                - (mc.options.keyLeft.isDown() ? 1.0D : 0.0D);
        if (Math.abs(forward) < 0.01D && Math.abs(strafe) < 0.01D) {
            return;
        }

        Vec3 motion = player.getDeltaMovement();
        double speed = Math.hypot(motion.x, motion.z);
        if (speed < 0.08D) {
            return;
        }

        float yaw = player.getYRot() * Mth.DEG_TO_RAD;
        double forwardX = -Mth.sin(yaw);
        double forwardZ = Mth.cos(yaw);
        double rightX = -Mth.cos(yaw);
        double rightZ = -Mth.sin(yaw);

        double desiredX = forwardX * forward + rightX * strafe;
        double desiredZ = forwardZ * forward + rightZ * strafe;
        double desiredLength = Math.hypot(desiredX, desiredZ);
        if (desiredLength < 1.0E-5D) {
            return;
        }

        desiredX = desiredX / desiredLength * speed;
        desiredZ = desiredZ / desiredLength * speed;

        double blend = clientChainJumpCount > 0 ? 0.18D : 0.13D;
        double steeredX = Mth.lerp(blend, motion.x, desiredX);
        double steeredZ = Mth.lerp(blend, motion.z, desiredZ);

        double steeredLength = Math.hypot(steeredX, steeredZ);
        if (steeredLength <= 1.0E-5D) {
            return;
        }

        steeredX = steeredX / steeredLength * speed;
        steeredZ = steeredZ / steeredLength * speed;
        player.setDeltaMovement(steeredX, motion.y, steeredZ);
        player.hasImpulse = true;
    }

    /**
     * True when grounded, or when a ray finds a block within 1.52 below the feet.
     */
    private static boolean canUseWindGustNearGround(LocalPlayer player) {
        if (player.onGround()) {
            return true;
        }
        double feetY = player.getBoundingBox().minY;
        Vec3 start = new Vec3(player.getX(), feetY + 0.02D, player.getZ());
        Vec3 end = start.add(0.0D, -1.52D, 0.0D);
        BlockHitResult hit = player.level().clip(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player));
        return hit.getType() == HitResult.Type.BLOCK && start.y - hit.getLocation().y <= 1.52D;
    }

    /**
     * True if any hotbar or off-hand shovel has Padding or is awakened; false if the enchantment
     * is not in the registry.
     */
    private static boolean clientHasPaddingBounceWindow(LocalPlayer player) {
        if (player == null) {
            return false;
        }

        Optional<Holder.Reference<Enchantment>> padding = player.registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .get(BelvotorEnchantments.PADDING);
        Holder<Enchantment> paddingHolder = padding.orElse(null);
        if (paddingHolder == null) {
            return false;
        }

        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.is(ItemTags.SHOVELS)) {
                continue;
            }
            if (stack.getEnchantmentLevel(paddingHolder) > 0 || BelvotorOminousData.isAwakened(stack)) {
                return true;
            }
        }

        ItemStack offhand = player.getOffhandItem();
        return offhand.is(ItemTags.SHOVELS)
                && (offhand.getEnchantmentLevel(paddingHolder) > 0 || BelvotorOminousData.isAwakened(offhand));
    }

    private static boolean hasFunctionalRocket(ItemStack stack) {
        return BelvotorOminousData.isAwakened(stack) || BelvotorRocketData.getLoadedRockets(stack) > 0;
    }

    private static boolean hasFunctionalLavaProof(ItemStack stack) {
        return BelvotorOminousData.isAwakened(stack) || BelvotorUpgradeData.isLavaProof(stack);
    }

    /**
     * Awakened shovels count without the enchantment; other shovels need WIND_GHUST at any level.
     */
    private static boolean hasWindGhustShovel(LocalPlayer player) {
        ItemStack stack = player.getMainHandItem();
        if (!stack.is(ItemTags.SHOVELS)) {
            return false;
        }
        if (BelvotorOminousData.isAwakened(stack)) {
            return true;
        }

        Optional<Holder.Reference<Enchantment>> windGust = player.registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .get(BelvotorEnchantments.WIND_GHUST);
        return windGust.isPresent() && stack.getEnchantmentLevel(windGust.get()) > 0;
    }

    /**
     * Brace preconditions: airborne or rising faster than 0.05, no cooldown, chain jumps left, not
     * riding, flying or in water, pitch at least 40 degrees down, and a shovel in the main hand.
     */
    private static boolean canStart(LocalPlayer player) {
        boolean airborneOrTakingOff = !player.onGround() || player.getDeltaMovement().y > 0.05D;
        return airborneOrTakingOff
                && clientCooldownTicks <= 0
                && clientChainJumpCount < clientMaxChainJumps(player)
                && !player.isPassenger()
                && !player.isFallFlying()
                && !player.isInWater()
                && player.getXRot() >= 40.0F
                && player.getMainHandItem().is(ItemTags.SHOVELS);
    }

    /**
     * Enters PRIMED: fixes the hotbar slot, seeds the pitch ease, restarts fall tracking from the
     * current fall and height, banks the air session's velocity, takes the first airborne sample,
     * and tells the leaf pass and the server.
     */
    private static void beginPrime(LocalPlayer player) {
        BelvotorLeafPass.clearClientState();
        if (player.isUsingItem()) {
            player.stopUsingItem();
        }

        phase = ClientPhase.PRIMED;
        primeTicks = 0;
        braceSettleTicks = 0;
        braceReadySoundPlayed = false;
        suppressUseUntilRelease = true;
        hotbarSlot = player.getInventory().selected;
        anchorYaw = player.getYRot();
        // Seed the pitch ease from the player's current pitch, capped at 70 degrees
        bracePitchEaseStart = Math.min(player.getXRot(), 70.0F);
        bracePitchEaseStartGameTime = player.level().getGameTime();
        carriedFallDistance = 0.0F;
        trackedFallDistance = player.fallDistance;
        braceHighestY = player.getY();
        lastAirborneX = 0.0D;
        lastAirborneY = 0.0D;
        lastAirborneZ = 0.0D;
        hasAirborneVelocity = false;
        // The banked velocity comes from the air session before the brace, so speed from the start
        // of the jump is kept.
        double[] bank = currentAirborneBank(player);
        bankedHorizontalX = bank[0];
        bankedHorizontalZ = bank[1];
        peakHorizontalX = 0.0D;
        peakHorizontalZ = 0.0D;
        peakHorizontalSpeedSqr = 0.0D;
        hasPeakHorizontalVelocity = false;
        waterPlunging = false;
        waterPlungeTicks = 0;
        waterStoredFallDistance = 0.0D;
        captureClientAirborne(player);
        predictedImpact = false;
        predictedCrouchImpactFeedback = false;
        BelvotorLeafPass.setClientPrimed(player.getUUID(), true);
        PacketDistributor.sendToServer(new BraceActionPayload(BraceActionPayload.Action.START));
    }

    /**
     * Returns to IDLE and clears all per-brace tracking; chain counts are kept. Pass true for ends
     * the server must hear about, such as a release or an invalid state; predicted bounces and
     * quiet grounded ends pass false. The cancel is sent only if a brace was active.
     */
    private static void resetLocal(boolean notifyServer) {
        BelvotorLeafPass.clearClientState();
        if (notifyServer) {
            chainFovActive = false;
        }

        if (notifyServer && phase != ClientPhase.IDLE) {
            PacketDistributor.sendToServer(new BraceActionPayload(BraceActionPayload.Action.CANCEL));
        }

        phase = ClientPhase.IDLE;
        primeTicks = 0;
        braceSettleTicks = 0;
        braceReadySoundPlayed = false;
        hotbarSlot = -1;
        groundedGraceTicks = 0;
        trackedFallDistance = 0.0F;
        carriedFallDistance = 0.0F;
        braceHighestY = 0.0D;
        lastAirborneX = 0.0D;
        lastAirborneY = 0.0D;
        lastAirborneZ = 0.0D;
        hasAirborneVelocity = false;
        bankedHorizontalX = 0.0D;
        bankedHorizontalZ = 0.0D;
        peakHorizontalX = 0.0D;
        peakHorizontalZ = 0.0D;
        peakHorizontalSpeedSqr = 0.0D;
        hasPeakHorizontalVelocity = false;
        waterPlunging = false;
        waterPlungeTicks = 0;
        waterStoredFallDistance = 0.0D;
        predictedImpact = false;
        predictedCrouchImpactFeedback = false;
        serverBounceConfirmed = false;
        bracePitchEaseStart = 70.0F;
        bracePitchEaseStartGameTime = Long.MIN_VALUE;
    }

    /**
     * Ignores zero or negative input. While a shake runs, each of ticks, length and strength
     * becomes the larger of old and new, so a weaker hit cannot cut a strong shake short;
     * otherwise a fresh shake starts.
     */
    private static void startShake(int ticks, float strength) {
        if (ticks <= 0 || strength <= 0.0F) {
            return;
        }

        if (shakeTicks > 0 && shakeDuration > 0) {
            shakeTicks = Math.max(shakeTicks, ticks);
            shakeDuration = Math.max(shakeDuration, ticks);
            shakeStrength = Math.max(shakeStrength, strength);
            return;
        }

        shakeTicks = ticks;
        shakeDuration = ticks;
        shakeStrength = strength;
    }

}
