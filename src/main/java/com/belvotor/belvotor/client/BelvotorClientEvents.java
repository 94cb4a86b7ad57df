package com.belvotor.belvotor.client;

import com.belvotor.belvotor.BelvotorOminousData;
import com.belvotor.belvotor.network.LilyPadDipPayload;
import com.belvotor.belvotor.network.OminousWordPayload;
import com.belvotor.belvotor.network.StuckShovelPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Registers this class's static event handlers on the client side only, so none of this state
 * exists on a dedicated server.
 */
@EventBusSubscriber(modid = "belvotor", value = Dist.CLIENT)
public final class BelvotorClientEvents {
	/**
	 * Static-only holder; it is never instantiated.
	 */
	private BelvotorClientEvents() {
	}

	private enum ClientPhase {
		IDLE, PRIMING, PRIMED
	}

	private enum LandingPrediction {
		NONE, BOUNCE
	}

	private static ClientPhase phase = ClientPhase.IDLE;
	private static int primeTicks = 0;
	/**
	 * -1 is below every real hotbar index.
	 */
	private static int hotbarSlot = -1;
	private static float anchorYaw = 0.0F;
	private static boolean useWasDown = false;
	private static boolean suppressUseUntilRelease = false;
	private static int groundedGraceTicks = 0;
	private static boolean autoChainRequested = false;
	private static int normalFallSoundSuppressionTicks = 0;

	// Predicted bounce/fall awareness
	private static float trackedFallDistance = 0.0F;
	private static float carriedFallDistance = 0.0F;
	private static double lastAirborneX = 0.0;
	private static double lastAirborneY = 0.0;
	private static double lastAirborneZ = 0.0;
	private static boolean hasAirborneVelocity = false;
	private static double bankedHorizontalX = 0.0;
	private static double bankedHorizontalZ = 0.0;
	private static double peakHorizontalX = 0.0;
	private static double peakHorizontalZ = 0.0;
	private static double peakHorizontalSpeedSqr = 0.0;
	private static boolean hasPeakHorizontalVelocity = false;
	private static boolean predictedImpact = false;
	private static boolean serverBounceConfirmed = false;
	// Highest Y of the current air session
	private static double braceHighestY = 0.0;
	/**
	 * Starts true, so the player counts as grounded until an airborne tick is seen.
	 */
	private static boolean airWasGrounded = true;

	// Air-session tracking
	private static boolean airSessionActive = false;
	private static double airStartX = 0.0;
	private static double airStartZ = 0.0;
	private static double airPeakX = 0.0;
	private static double airPeakZ = 0.0;
	private static double airPeakSpeedSqr = 0.0;

	// Water plunge state
	private static boolean waterPlunging = false;
	private static int waterPlungeTicks = 0;
	private static double waterStoredFallDistance = 0.0;
	private static boolean clientChainActive = false;
	private static int clientChainJumpCount = 0;
	private static int clientChainGroundedTicks = 0;

	private static int shakeTicks = 0;
	private static int shakeDuration = 0;
	private static float shakeStrength = 0.0F;

	// Fall distances where high-fall feedback starts and reaches full strength.
	private static final double HIGH_FALL_FEEDBACK_START = 18.0;
	private static final double HIGH_FALL_FEEDBACK_FULL = 64.0;
	private static int fovKickTicks = 0;
	private static int fovKickDuration = 0;
	private static float fovKickStrength = 0.0F;
	private static boolean chainFovActive = false;
	private static float chainFovBlend = 0.0F;
	private static final float CHAIN_FOV_BOOST = 13.0F;
	private static int clientCooldownTicks = 0;

	private static final int CHAIN_BREAK_VISUAL_TICKS = 20;
	private static final int CHAIN_BREAK_SOUND_DELAY_TICKS = 7;
	private static int chainBreakTicks = 0;
	private static int chainBreakSlot = 0;
	private static int chainBreakSoundDelayTicks = 0;
	private static final int PERFECT_CONFIRM_TICKS = 40;
	private static int perfectConfirmTicks = 0;

	private static final String[] PERFECT_PRAISE_OPTIONS = { "PERFECT", "AWESOME", "LEGENDARY" };
	/**
	 * Starts as the first entry of PERFECT_PRAISE_OPTIONS.
	 */
	private static String perfectPraise = "PERFECT";
	/**
	 * Long.MIN_VALUE is below any real game time, so no time has been recorded until this is set.
	 */
	private static long perfectPraiseRollGameTime = Long.MIN_VALUE;
	private static boolean predictedCrouchImpactFeedback = false;

	private static final int HUD_METER_LINGER_TICKS = 20;
	private static final int HUD_METER_FADE_TICKS = 10;
	/**
	 * Starts at Long.MIN_VALUE, below any real game time.
	 */
	private static long hudMeterLastActiveGameTime = Long.MIN_VALUE;
	private static float hudMeterLastProgress = 0.0F;
	private static float hudMeterLastDangerBlend = 0.0F;
	private static boolean hudMeterLastPerfect = false;
	private static final int PERSISTANCE_ULT_FADE_IN_TICKS = 6;
	private static final int PERSISTANCE_ULT_LINGER_TICKS = 100;
	private static final int PERSISTANCE_ULT_FADE_OUT_TICKS = 18;
	private static final int PERSISTANCE_ULT_READY_TEXT_TICKS = 300;
	private static final int PERSISTANCE_ULT_FULL_FLASH_TICKS = 34;
	private static int clientPersistanceUltCharge = 0;
	private static boolean clientPersistanceUltUsedOnce = false;
	/**
	 * Starts at Long.MIN_VALUE, below any real game time.
	 */
	private static long persistanceUltLastPerfectGameTime = Long.MIN_VALUE;
	private static final int PERSISTANCE_ULT_GAIN_ANIM_TICKS = 34;
	private static final int PERSISTANCE_ULT_PERFECT_GLOW_TICKS = 56;
	private static int persistanceUltGainAnimTicks = 0;
	private static int persistanceUltPerfectGlowTicks = 0;
	private static int persistanceUltPredictedConsumedTicks = 0;
	private static final int PERSISTANCE_ULT_CONSUME_FADE_TICKS = 16;
	private static int persistanceUltConsumeFadeTicks = 0;
	private static int persistanceUltConsumeFadeCharge = 0;
	private static int persistanceUltReadyTextTicks = 0;
	private static int persistanceUltFullFlashTicks = 0;
	private static final int COIN_POUCH_COMFORT_CAPACITY = 38;
	private static final int COIN_POUCH_LINGER_TICKS = 140;
	private static final int COIN_POUCH_FADE_IN_TICKS = 16;
	private static final int COIN_POUCH_OPEN_TICKS = 4;
	private static final int COIN_POUCH_FADE_TICKS = 18;
	private static final int COIN_POUCH_GAIN_ANIM_TICKS = 40;
	private static final int COIN_POUCH_INTRO_TICKS = 20;
	private static int clientCoinCount = 0;
	private static int coinPouchGainAnimTicks = 0;
	private static int coinPouchGainAmount = 0;
	/**
	 * Starts at Long.MIN_VALUE, below any real game time.
	 */
	private static long coinPouchLastChangeGameTime = Long.MIN_VALUE;
	/**
	 * Starts at Long.MIN_VALUE, below any real game time.
	 */
	private static long coinPouchFirstVisibleGameTime = Long.MIN_VALUE;
	private static final List<CoinHudDrop> COIN_HUD_DROPS = new ArrayList<>();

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
			// A zero side becomes 1 and any other value is reduced to its sign, so callers only
			// pass a direction and the size of the number has no effect.
			this.ejectSide = ejectSide == 0.0F ? 1.0F : Math.signum(ejectSide);
			this.hudVariant = hudVariant;
		}
	}

	private static final String[] OMINOUS_HELD_LORE = {
		"Agility grew stronger with every fall.",
		"Pride carried him where clouds could see.",
		"He planted the shovel beneath the storm.",
		"He called to Zeus.",
		"Agility fell.",
		"The shovel awakened."
	};
	private static int ominousLoreHoldTicks = 0;
	private static int ominousLoreIndex = 0;
	private static int ominousLoreVisibleTicks = 0;
	private static int ominousLoreVisibleAge = 0;
	private static String ominousLoreCurrent = "";
	private static float ritualFocusTarget = 0.0F;
	private static float ritualFocusBlend = 0.0F;
	/**
	 * Starts at Long.MIN_VALUE, below any real game time.
	 */
	private static long ritualFocusLastUpdateGameTime = Long.MIN_VALUE;

	private static final int WIND_GUST_COOLDOWN_TICKS = 40;
	private static int windGustCooldownTicks = 0;
	private static final int UPGRADE_HUD_EFFECT_TICKS = 14;
	private static final int ROCKET_MODEL_REBUILD_TICKS = 28;
	private static int rocketHudFlyTicks = 0;
	private static final int PERSISTANCE_ROCKET_TINGLE_TICKS = 14;
	private static int persistanceRocketTingleTicks = 0;
	private static int slimeHudDelayTicks = 0;
	private static int slimeHudFadeTicks = 0;
	private static int rocketModelRebuildTicks = 0;
	private static boolean clientRocketUsed = false;
	private static boolean clientRocketVisualSpent = false;
	private static int clientWallBounceCount = 0;
	private static int slimeHudShakeTicks = 0;
	private static int clientLavaBouncesUsed = 0;
	private static int lavaHudFlameTicks = 0;
	private static int lavaHudAshTransitionTicks = 0;
	private static float bracePitchEaseStart = 70.0F;
	/**
	 * Starts at Long.MIN_VALUE, below any real game time.
	 */
	private static long bracePitchEaseStartGameTime = Long.MIN_VALUE;
	private static final float BRACE_PITCH_EASE_TICKS = 7.0F;

	private static int speedParticleTicks = 0;

	private static final List<ClientGroundRumble> ACTIVE_GROUND_RUMBLES = new ArrayList<>();
	private static final List<ClientVegetationRumble> ACTIVE_VEGETATION_RUMBLES = new ArrayList<>();
	/**
	 * A concurrent set, so it can be read and changed from more than one thread without outside
	 * locking.
	 */
	private static final Set<Long> SUPPRESSED_VEGETATION_BLOCKS = ConcurrentHashMap.newKeySet();
	/**
	 * Per-thread flag that starts as false on every thread.
	 */
	private static final ThreadLocal<Boolean> RENDERING_VEGETATION_COPY = ThreadLocal.withInitial(() -> false);
	private static final List<ClientLooseBlockSlide> ACTIVE_LOOSE_BLOCK_SLIDES = new ArrayList<>();
	private static final List<ClientLilyPadDip> ACTIVE_LILY_PAD_DIPS = new ArrayList<>();
	private static final List<ClientStuckShovel> ACTIVE_STUCK_SHOVELS = new ArrayList<>();
	private static final List<ClientBounceGoo> ACTIVE_BOUNCE_GOO = new ArrayList<>();
	private static final List<ClientOminousWord> ACTIVE_OMINOUS_WORDS = new ArrayList<>();

	/**
	 * Vanilla's "alt" font in the default namespace, the glyph font that enchanting tables use.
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
	private static final int STARTUP_TITLE_FADE_IN_TICKS = 40;
	private static final int STARTUP_TITLE_FADE_OUT_TICKS = 40;
	/**
	 * 40 ticks of fade in plus 40 of fade out, for 80 ticks in all.
	 */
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
	private static final String CURSED_GLYPH_CHARS = "abcdefghijklmnopqrstuvwxyz";
	private static final int CURSED_WORLD_GLYPH_INTERVAL = 1;

	private static final class ClientOminousWord {
		final Vec3 pos;
		final String word;
		final int lifetime;
		int age;

		ClientOminousWord(OminousWordPayload payload) {
			this.pos = new Vec3(payload.x(), payload.y(), payload.z());
			this.word = payload.word();
			// Words stay at least 20 ticks even if the payload asks for less.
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
			// Lifetime is at least 1 tick, strength at least 0.1, and negative radii are raised to
			// 0.
			this.lifetime = Math.max(1, lifetime);
			this.strength = Math.max(0.1F, strength);
			this.innerRadius = Math.max(0, innerRadius);
			this.outerRadius = Math.max(0, outerRadius);
		}

		/**
		 * A ring counts as explicit only when its outer radius is positive. A zero outer radius,
		 * including one clamped up from a negative value, does not.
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
			// Same floors as the ground rumble: at least 1 tick and at least 0.1 strength.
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
			// Duration is at least 1 tick, so a slide never has a zero length.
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
			// Down and up phases are at least 1 tick and hold is at least 0, so a dip lasts at
			// least 2 ticks. For example, 3 down, 5 hold and 4 up give 12.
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
			// The stack is copied and forced to a count of 1, so later changes to the caller's
			// stack do not reach this entry.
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
			// Steps are reduced to -1, 0 or 1, so only the direction along each axis is kept.
			this.stepX = Integer.signum(stepX);
			this.stepZ = Integer.signum(stepZ);
			// Goo lasts at least 20 ticks, whatever the requested lifetime.
			this.lifetime = Math.max(20, lifetime);
		}
	}

	/**
	 * Any dip already playing at this position is dropped first, so each block has at most one dip
	 * and a new payload restarts the animation.
	 */
	private static void startLilyPadDip(LilyPadDipPayload payload) {
		BlockPos pos = new BlockPos(payload.x(), payload.y(), payload.z());
		ACTIVE_LILY_PAD_DIPS.removeIf(active -> active.pos.equals(pos));
		ACTIVE_LILY_PAD_DIPS.add(new ClientLilyPadDip(pos, payload.downTicks(), payload.holdTicks(), payload.upTicks()));
	}

	// Actions: 0 = place, 1 = shake, 2 = release, 3 = update the shovel stack.
	private static void handleStuckShovelPayload(StuckShovelPayload payload) {
		BlockPos pos = new BlockPos(payload.x(), payload.y(), payload.z());
		// This lookup runs before the action is known. Action 0 never uses it, because placing
		// replaces whatever sits at that position.
		ClientStuckShovel existing = null;
		for (ClientStuckShovel candidate : ACTIVE_STUCK_SHOVELS) {
			if (candidate.pos.equals(pos)) {
				existing = candidate;
				break;
			}
		}

		if (payload.action() == 0) {
			// The old entry is removed even when the new stack is empty, so a place with an empty
			// shovel just clears the position.
			ACTIVE_STUCK_SHOVELS.removeIf(active -> active.pos.equals(pos));
			if (!payload.shovel().isEmpty()) {
				Minecraft mc = Minecraft.getInstance();
				// The ground block is taken from the shovel's own position, then from the block
				// below if that is air. Stone is used when there is no level or both blocks are
				// air, so groundState is never air.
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
				boolean wasAwakened = BelvotorOminousData.isAwakened(existing.shovel);
				// The stored stack is a one-count copy, matching what the constructor stores, so
				// the payload's stack and its count are never kept.
				existing.shovel = payload.shovel().copyWithCount(1);
				// The ritual skull timer restarts only when the shovel goes from not awakened to
				// awakened. Further updates to a shovel that is already awakened leave the timer
				// running.
				if (!wasAwakened && BelvotorOminousData.isAwakened(existing.shovel)) {
					existing.ritualSkullTicks = 0;
				}
			}
		} else if (existing != null && payload.action() == 1) {
			// A new shake sets the timer to 8 rather than adding to it, so repeated shakes do not
			// stack.
			existing.shakeTicks = 8;
		} else if (existing != null && payload.action() == 2) {
			// A released shovel stays in the list with a 30-tick drop timer instead of being
			// removed here.
			existing.released = true;
			existing.dropTicks = 30;
		}
	}

}
