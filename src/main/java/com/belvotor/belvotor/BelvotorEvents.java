package com.belvotor.belvotor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class BelvotorEvents {

    /**
     * A kill credit for the owner that lapses at expiryTick, along with the gust it belongs to.
     */
    private record PendingUltCoinKill(UUID ownerId, long expiryTick, ActiveWindGust gust) {}

    /**
     * Stores the inventory count before pickup and the tick after which the entry expires.
     */
    private record PendingSilkPickup(int inventoryCountBefore, long expiryTick) {}

    /**
     * Only static members; no instances are made.
     */
    private BelvotorEvents() {}

    private static final ResourceLocation PERFECT_ADVANCEMENT_ID =
            ResourceLocation.fromNamespaceAndPath("belvotor", "perfect_spade_jump");
    private static final ResourceLocation FOR_HONOUR_ADVANCEMENT_ID =
            ResourceLocation.fromNamespaceAndPath("belvotor", "for_honour");
    private static final ResourceLocation THREAD_THE_NEEDLE_ADVANCEMENT_ID =
            ResourceLocation.fromNamespaceAndPath("belvotor", "thread_the_needle");
    private static final ResourceLocation KINETIC_INPUT_ADVANCEMENT_ID =
            ResourceLocation.fromNamespaceAndPath("belvotor", "kinetic_input");
    private static final ResourceLocation ILL_TAKE_THAT_ADVANCEMENT_ID =
            ResourceLocation.fromNamespaceAndPath("belvotor", "ill_take_that");
    private static final ResourceLocation HOT_FOOT_ADVANCEMENT_ID =
            ResourceLocation.fromNamespaceAndPath("belvotor", "hot_foot");
    private static final ResourceLocation CLEAR_THE_RUNWAY_ADVANCEMENT_ID =
            ResourceLocation.fromNamespaceAndPath("belvotor", "clear_the_runway");
    private static final ResourceLocation HOP_SKIP_JUMP_ADVANCEMENT_ID =
            ResourceLocation.fromNamespaceAndPath("belvotor", "hop_skip_and_a_jump");
    private static final ResourceLocation TAKE_THE_PLUNGE_ADVANCEMENT_ID =
            ResourceLocation.fromNamespaceAndPath("belvotor", "take_the_plunge");
    private static final ResourceLocation CURSED_LIGHTNING_ADVANCEMENT_ID =
            ResourceLocation.fromNamespaceAndPath("belvotor", "answered_by_the_storm");
    private static final ResourceLocation FIRST_VERDANT_COIN_ADVANCEMENT_ID =
            ResourceLocation.fromNamespaceAndPath("belvotor", "what_are_these_for");
    private static final ResourceLocation GOOD_ENDING_ADVANCEMENT_ID =
            ResourceLocation.fromNamespaceAndPath("belvotor", "good_ending");
    private static final ResourceKey<Enchantment> ELEGANCE_ENCHANTMENT_KEY = BelvotorEnchantments.ELEGANCE;
    private static final ResourceKey<Enchantment> WIND_GHUST_ENCHANTMENT_KEY = BelvotorEnchantments.WIND_GHUST;
    private static final ResourceKey<Enchantment> PADDING_ENCHANTMENT_KEY = BelvotorEnchantments.PADDING;
    private static final ResourceKey<Enchantment> UPHEAVAL_ENCHANTMENT_KEY = BelvotorEnchantments.UPHEAVAL;
    private static final ResourceLocation[] VILLAGE_HINT_PAINTING_IDS = new ResourceLocation[] {
            ResourceLocation.fromNamespaceAndPath("belvotor", "clue_slime"),
            ResourceLocation.fromNamespaceAndPath("belvotor", "clue_rocket"),
            ResourceLocation.fromNamespaceAndPath("belvotor", "clue_chain"),
            ResourceLocation.fromNamespaceAndPath("belvotor", "clue_fire_resistance")
    };
    private static final int VILLAGE_HINT_PAINTING_CHANCE_PERCENT = 100;
    /**
     * All of this state is static, so it is shared by every level and every call for as long as
     * the class is loaded; per-player and per-entity tables are keyed by UUID.
     */
    private static final Map<java.util.UUID, Long> LAST_PERFECT_CELEBRATION_TICK = new HashMap<>();
    /**
     * 10 ticks is half a second.
     */
    private static final int PERFECT_CELEBRATION_DEBOUNCE_TICKS = 10;
    /**
     * One pending silk pickup per item type per player; a new entry for the same item replaces the
     * old one.
     */
    private static final Map<java.util.UUID, Map<Item, PendingSilkPickup>> PENDING_SILK_PICKUPS = new HashMap<>();
    private static final Map<java.util.UUID, Long> LAST_GUST_TICK = new HashMap<>();
    private static final Map<java.util.UUID, ActiveWindGust> ACTIVE_GUSTS = new HashMap<>();
    private static final Map<java.util.UUID, List<ActiveLooseBlockSlide>> ACTIVE_LOOSE_BLOCK_SLIDES = new HashMap<>();
    private static final Map<java.util.UUID, ActiveLavaProofImpactBurst> ACTIVE_LAVA_PROOF_BURSTS = new HashMap<>();
    /**
     * Per-dimension tables are keyed by level, so the same block position in two dimensions is
     * tracked separately.
     */
    private static final Map<ResourceKey<Level>, Map<BlockPos, Long>> SUBMERGED_LILY_PADS = new HashMap<>();
    private static final Map<java.util.UUID, Vec3> LAST_WALL_BOUNCE_MOTION = new HashMap<>();
    private static final Map<java.util.UUID, BounceCollisionGrace> WALL_BOUNCE_GRACE = new HashMap<>();
    /**
     * Keyed by block position, so each level holds at most one stuck shovel per block.
     */
    private static final Map<ResourceKey<Level>, Map<BlockPos, ActiveStuckShovel>> ACTIVE_STUCK_SHOVELS = new HashMap<>();
    /**
     * Last tick each level's stuck-shovel storm logic ran, kept apart from the other
     * LAST_*_SERVICE_TICK tables.
     */
    private static final Map<ResourceKey<Level>, Long> LAST_STUCK_SHOVEL_STORM_SERVICE_TICK = new HashMap<>();
    private static final Map<ResourceKey<Level>, List<PendingRitualMorph>> PENDING_RITUAL_MORPHS = new HashMap<>();
    private static final Map<ResourceKey<Level>, Long> LAST_RITUAL_MORPH_SERVICE_TICK = new HashMap<>();
    private static final Map<ResourceKey<Level>, List<PendingUpheavalBlock>> PENDING_UPHEAVAL_BLOCKS = new HashMap<>();
    private static final Map<ResourceKey<Level>, Long> LAST_UPHEAVAL_SERVICE_TICK = new HashMap<>();
    private static final Map<ResourceKey<Level>, Map<BlockPos, List<BlockPos>>> RITUAL_ARENA_BARS = new HashMap<>();
    private static final Map<ResourceKey<Level>, List<PendingRitualBarDecay>> PENDING_RITUAL_BAR_DECAYS = new HashMap<>();
    private static final Map<ResourceKey<Level>, Long> LAST_RITUAL_BAR_DECAY_SERVICE_TICK = new HashMap<>();
    private static final Map<ResourceKey<Level>, Map<java.util.UUID, RitualShovelBouncer>> RITUAL_SHOVEL_BOUNCERS = new HashMap<>();
    private static final Map<ResourceKey<Level>, List<PendingGoodEndingWave>> PENDING_GOOD_ENDING_WAVES = new HashMap<>();
    private static final Map<ResourceKey<Level>, Long> LAST_GOOD_ENDING_WAVE_SERVICE_TICK = new HashMap<>();
    private static final Map<ResourceKey<Level>, Map<java.util.UUID, PendingCookedSlam>> PENDING_COOKED_SLAMS = new HashMap<>();
    private static final Map<ResourceKey<Level>, List<CookedDropTrail>> COOKED_DROP_TRAILS = new HashMap<>();
    private static final Map<ResourceKey<Level>, Long> LAST_COOKED_SLAM_SERVICE_TICK = new HashMap<>();
    private static final Map<ResourceKey<Level>, Long> LAST_PERSISTANCE_SERVICE_TICK = new HashMap<>();
    private static final Map<ResourceKey<Level>, Map<java.util.UUID, OminousArmorStandStalker>> OMINOUS_ARMOR_STAND_STALKERS = new HashMap<>();
    private static final Map<ResourceKey<Level>, Long> LAST_OMINOUS_ARMOR_STAND_SERVICE_TICK = new HashMap<>();
    private static final Map<ResourceKey<Level>, Map<java.util.UUID, Long>> PACIFIED_MOBS = new HashMap<>();
    private static final Map<ResourceKey<Level>, Map<java.util.UUID, TemporaryVillager>> TEMPORARY_VILLAGERS = new HashMap<>();
    private static final Map<java.util.UUID, OminousSecretTrail> OMINOUS_SECRET_TRAILS = new HashMap<>();
    private static final Map<java.util.UUID, Long> NEXT_OMINOUS_GROUND_ROT_TICK = new HashMap<>();
    private static final Map<java.util.UUID, PendingCoinRedrop> PENDING_COIN_REDROPS = new HashMap<>();
    private static final Map<java.util.UUID, PendingUltCoinKill> PENDING_ULT_COIN_KILLS = new HashMap<>();
    /**
     * 100 ticks is five seconds.
     */
    private static final int SILK_PICKUP_WINDOW_TICKS = 100;
    /**
     * 40 ticks is two seconds.
     */
    private static final int GUST_COOLDOWN_TICKS = 40;
    private static final double CURSED_SHOVEL_FEAR_RADIUS = 7.5D;
    /**
     * Squared radius, for comparing against squared distances without a square root: 7.5 * 7.5 =
     * 56.25.
     */
    private static final double CURSED_SHOVEL_FEAR_RADIUS_SQR = CURSED_SHOVEL_FEAR_RADIUS * CURSED_SHOVEL_FEAR_RADIUS;
    private static final int CURSED_SHOVEL_FEAR_REFRESH_TICKS = 10;
    private static final int CURSED_CONTAINER_SCAN_RADIUS = 12;
    private static final int CURSED_CONTAINER_TRAIL_RADIUS = 5;
    private static final double CURSED_SHOVEL_CREEP_RADIUS = 10.0D;
    /**
     * 10 * 10 = 100, compared against squared distances.
     */
    private static final double CURSED_SHOVEL_CREEP_RADIUS_SQR = CURSED_SHOVEL_CREEP_RADIUS * CURSED_SHOVEL_CREEP_RADIUS;
    private static final double CURSED_SHOVEL_SUCTION_RADIUS = 1.25D;
    private static final double OMINOUS_ARMOR_STAND_RADIUS = 12.0D;
    /**
     * 12 * 12 = 144, compared against squared distances.
     */
    private static final double OMINOUS_ARMOR_STAND_RADIUS_SQR = OMINOUS_ARMOR_STAND_RADIUS * OMINOUS_ARMOR_STAND_RADIUS;
    private static final double OMINOUS_ARMOR_STAND_CREEP_SPEED = 0.0105D;
    private static final double OMINOUS_ARMOR_STAND_ATTACK_RANGE = 1.35D;
    private static final int OMINOUS_ARMOR_STAND_ATTACK_COOLDOWN = 20;
    private static final int OMINOUS_ARMOR_STAND_MIN_UNSEEN_TICKS = 20;
    private static final int OMINOUS_ARMOR_STAND_CATCHES_BEFORE_POP = 3;
    private static final int OMINOUS_GROUND_ROT_MIN_INTERVAL_TICKS = 24;
    private static final int OMINOUS_GROUND_ROT_RANDOM_INTERVAL_TICKS = 20;
    /**
     * 20 ticks per second times 60, so 1200 ticks or one minute.
     */
    private static final int PERFECT_RADIUS_BUFF_TICKS = 20 * 60;
    /**
     * At 20 ticks per second: arming 5 s, entry warning 10 s, buildup 35 s.
     */
    private static final int OMINOUS_TRIAL_ARM_TICKS = 100;
    private static final int OMINOUS_TRIAL_ENTRY_WARNING_TICKS = 200;
    private static final int OMINOUS_TRIAL_BUILDUP_TICKS = 700;
    private static final int OMINOUS_TRIAL_ENEMY_SPAWN_INTERVAL_TICKS = 30;
    private static final int OMINOUS_TRIAL_ELITE_SPAWN_INTERVAL_TICKS = 42;
    private static final int OMINOUS_TRIAL_SECOND_WAVE_DELAY_TICKS = 80;
    private static final int OMINOUS_TRIAL_THIRD_WAVE_DELAY_TICKS = 100;
    /**
     * 20 * 120 = 2400 ticks, two minutes.
     */
    private static final int RITUAL_ENEMY_RECENTER_TICKS = 20 * 120;
    private static final double TORQUE_MAX_HEALTH = 96.0D;
    private static final double TORQUE_MOVEMENT_SPEED = 0.34D;
    private static final double TORQUE_ATTACK_DAMAGE = 7.5D;
    private static final int OMINOUS_FINAL_GAZE_HOLD_TICKS = 120;
    private static final double OMINOUS_FINAL_GAZE_DOT = 0.8D;
    private static final int OMINOUS_PERSISTANCE_TOUCH_LOCK_TICKS = 60;
    private static final double OMINOUS_RITUAL_ARENA_RADIUS = 14.0D;
    private static final double OMINOUS_RITUAL_BARRIER_RADIUS = 20.0D;
    private static final int OMINOUS_MORPH_DURATION_TICKS = 120;
    private static final double OMINOUS_RITUAL_PARTICIPANT_RADIUS = 14.0D;
    /**
     * 14 * 14 = 196, compared against squared distances.
     */
    private static final double OMINOUS_RITUAL_PARTICIPANT_RADIUS_SQR = OMINOUS_RITUAL_PARTICIPANT_RADIUS * OMINOUS_RITUAL_PARTICIPANT_RADIUS;
    private static final int OMINOUS_RITUAL_MAX_NAMED_ALLAYS = 5;
    private static final double PADDING_HIGH_JUMP_SAFETY_MULTIPLIER = 1.25D;
    private static final double CORRUPTED_GUST_TRAVEL_DIVISOR = 5.0D;
    private static final double CORRUPTED_GUST_AXE_HIT_MULTIPLIER = 3.0D;
    private static final double PERSISTANCE_SLAM_RADIUS = 12.0D;
    private static final int UPHEAVAL_BLOCK_COUNT = 5;
    private static final int UPHEAVAL_HIGH_SLAM_BLOCK_COUNT = 10;
    private static final double UPHEAVAL_FULL_COUNT_FALL = 64.0D;
    private static final double UPHEAVAL_RADIUS = 5.0D;
    private static final int UPHEAVAL_RUMBLE_TICKS = 20;
    private static final int UPHEAVAL_RISE_TICKS = 30;
    /**
     * 3600 ticks is three minutes at 20 ticks per second.
     */
    private static final int UPHEAVAL_HOVER_TICKS = 3600;
    private static final int UPHEAVAL_RETURN_TICKS = 20;
    private static final int UPHEAVAL_RISE_BLOCKS = 3;
    private static final double PERSISTANCE_COOK_RADIUS = 10.0D;
    /**
     * 20 * 20 = 400 ticks, twenty seconds.
     */
    private static final int PERSISTANCE_PACIFY_TICKS = 20 * 20;
    /**
     * 1200 ticks is one minute at 20 ticks per second.
     */
    private static final int TEMP_VILLAGER_LIFETIME_TICKS = 1200;
    private static final double PERSISTANCE_SAFE_MAX_FALL = 85.0D;
    private static final String[] OMINOUS_SECRET_STORY = new String[] {
            "Agility", "grew", "stronger", "with", "every", "fall.", "Pride", "carried", "him", "where",
            "clouds", "could", "see.", "He", "planted", "the", "shovel",
            "beneath", "the", "storm", "and", "called", "to", "Zeus.", "Lightning", "answered", "the", "shovel.",
            "Agility", "fell.", "The", "shovel", "awakened."
    };
    private static final int OMINOUS_SECRET_WORD_LIFETIME_TICKS = 200;
    private static final int OMINOUS_SECRET_WORD_INTERVAL_TICKS = 48;

    private static final class OminousSecretTrail {
        int wordIndex;
        int groundedWalkingTicks = 0;
        Vec3 lastWordPos;

        OminousSecretTrail(long now) {}
    }

    private static final class RitualLantern {
        final UUID entityId;
        final Vec3 hoverBase;
        final BlockPos targetPos;
        final long startedTick;

        RitualLantern(UUID entityId, Vec3 hoverBase, BlockPos targetPos, long startedTick) {
            this.entityId = entityId;
            this.hoverBase = hoverBase;
            // immutable() keeps the stored target from following later changes to a mutable
            // position passed in.
            this.targetPos = targetPos.immutable();
            this.startedTick = startedTick;
        }
    }

    private static final class PendingCoinRedrop {
        int remaining;
        long nextDropTick;

        PendingCoinRedrop(int remaining, long nextDropTick) {
            // A negative count is clamped to 0, so remaining is never below zero.
            this.remaining = Math.max(0, remaining);
            this.nextDropTick = nextDropTick;
        }
    }

    private record CoinBalanceResult(int finalCoins, int acceptedIncoming, int ejectedExisting, int rejectedIncoming) {}

    private static final class ActiveLooseBlockSlide {
        final BlockPos source;
        final BlockPos target;
        final BlockState state;
        final int durationTicks;
        int age;
        /**
         * Starts false until the block is placed at its target.
         */
        boolean placed;

        ActiveLooseBlockSlide(BlockPos source, BlockPos target, BlockState state, int durationTicks) {
            this.source = source;
            this.target = target;
            this.state = state;
            this.durationTicks = durationTicks;
        }
    }

    private static final class ActiveLavaProofImpactBurst {
        final Vec3 origin;
        int age;

        ActiveLavaProofImpactBurst(Vec3 origin) {
            this.origin = origin;
        }
    }

    private static final class ActiveStuckShovel {
        final UUID ownerId;
        /**
         * Not final, so the stored shovel stack can be replaced while the shovel stays stuck.
         */
        ItemStack shovel;
        final long createdTick;
        boolean stormTrialActive;
        boolean plantedWithoutThunder;
        int unimpressedWarningStage;
        /**
         * -1 marks a tick that has not happened yet; trialStartTick, completionTick, awakenedTick
         * and nextWaveTick all start unset.
         */
        long trialStartTick = -1L;
        long nextBoneTick;
        long nextCorruptionTick;
        long completionTick = -1L;
        long awakenedTick = -1L;
        boolean rimLightningTriggered;
        boolean arenaLocked;
        boolean entryWarningSent;
        int ritualEnemyTarget;
        int ritualEnemiesSpawned;
        /**
         * Waves are counted from 1, not 0.
         */
        int ritualWave = 1;
        long nextEnemySpawnTick;
        long nextWaveTick = -1L;
        boolean awaitingFinalGaze;
        boolean trialMusicFading;
        int finalGazeTicks;
        boolean finalFocusCompleted;
        boolean failed;
        UUID torqueBossId;
        ServerBossEvent torqueBossBar;
        boolean torqueHalfWaveTriggered;
        long nextTorqueAmbientTick;
        /**
         * These sets hold each entity id at most once, so adding the same enemy or participant
         * twice has no effect.
         */
        final Set<UUID> ritualEnemyIds = new HashSet<>();
        final Set<UUID> ritualParticipantIds = new HashSet<>();
        final Set<UUID> deadRitualParticipantIds = new HashSet<>();
        int extractionHits;
        final List<RitualOffering> ritualOfferings = new ArrayList<>();
        final List<RitualLantern> ritualLanterns = new ArrayList<>();

        ActiveStuckShovel(UUID ownerId, ItemStack shovel, long createdTick) {
            this.ownerId = ownerId;
            // Keep a single-item copy so the caller's stack is not shared.
            this.shovel = shovel.copy();
            this.shovel.setCount(1);
            this.createdTick = createdTick;
        }
    }

    private static final class RitualShovelBouncer {
        final boolean torque;
        long nextBounceTick;
        /**
         * Long.MIN_VALUE sits before any real game tick, marking a bouncer that has not launched
         * yet.
         */
        long launchTick = Long.MIN_VALUE;
        boolean airborne;
        UUID shovelVisualId;

        RitualShovelBouncer(boolean torque, long nextBounceTick) {
            this.torque = torque;
            this.nextBounceTick = nextBounceTick;
        }
    }

    private static final class PendingRitualBarDecay {
        final BlockPos center;
        final List<BlockPos> bars;
        long nextBreakTick;

        PendingRitualBarDecay(BlockPos center, List<BlockPos> bars, long nextBreakTick) {
            this.center = center.immutable();
            // The list is copied, so later changes to the caller's list do not alter which bars
            // decay.
            this.bars = new ArrayList<>(bars);
            this.nextBreakTick = nextBreakTick;
        }
    }

    private static final class OminousArmorStandStalker {
        final UUID targetPlayerId;
        boolean hasCreeped;
        boolean hasBeenSeen;
        long nextAttackTick;
        /**
         * -1 means the stalker is not currently counted as unseen.
         */
        long unseenSinceTick = -1L;
        int catches;
        int shakeTicks;
        float shakeBaseYaw;

        OminousArmorStandStalker(UUID targetPlayerId, long now) {
            this.targetPlayerId = targetPlayerId;
            // The first attack is allowed at once, because the next attack tick starts at the
            // creation tick.
            nextAttackTick = now;
        }
    }

    private static final class RitualOffering {
        final UUID entityId;
        final Vec3 base;
        final double phase;
        final long bornTick;

        RitualOffering(UUID entityId, Vec3 base, double phase, long bornTick) {
            this.entityId = entityId;
            this.base = base;
            this.phase = phase;
            this.bornTick = bornTick;
        }
    }

    private static final class PendingRitualMorph {
        final BlockPos originalTarget;
        BlockPos target;
        final BlockState original;
        final BlockState replacement;
        final long startTick;
        long endTick;
        UUID proxyId;
        boolean flung;
        Vec3 flungStart;
        UUID flungOwnerId;
        /**
         * Each entity is recorded once per flung morph.
         */
        final Set<UUID> flungHitEntityIds = new HashSet<>();

        PendingRitualMorph(BlockPos target, BlockState original, BlockState replacement, long startTick, long endTick) {
            // originalTarget is fixed at construction while target may be moved; both are
            // immutable copies so a reused mutable position cannot shift them.
            originalTarget = target.immutable();
            this.target = target.immutable();
            this.original = original;
            this.replacement = replacement;
            this.startTick = startTick;
            this.endTick = endTick;
        }
    }

    private static final class PendingUpheavalBlock {
        final BlockPos originalPos;
        final BlockPos hoverPos;
        final BlockState state;
        final UUID ownerId;
        final long bornTick;
        long phaseEndTick;
        UUID proxyId;
        boolean rising;
        boolean hovering;
        boolean flung;
        boolean returning;
        Vec3 flungStart;
        BlockPos target;
        /**
         * Each entity is recorded once, so one flung block cannot list the same entity twice.
         */
        final Set<UUID> hitEntityIds = new HashSet<>();

        PendingUpheavalBlock(BlockPos originalPos, BlockState state, UUID ownerId, long bornTick) {
            this.originalPos = originalPos.immutable();
            // The hover spot is always UPHEAVAL_RISE_BLOCKS (3) straight above the original
            // position, e.g. y=64 hovers at y=67; immutable() keeps a mutable position passed in
            // from changing it later.
            hoverPos = originalPos.above(UPHEAVAL_RISE_BLOCKS).immutable();
            this.state = state;
            this.ownerId = ownerId;
            this.bornTick = bornTick;
            // The first phase is the rumble before the block starts rising.
            phaseEndTick = bornTick + UPHEAVAL_RUMBLE_TICKS;
            // The target starts at the hover spot and is the only positional field here that can
            // later change.
            target = hoverPos;
        }
    }

    private static final class PendingGoodEndingWave {
        final UUID playerId;
        final Vec3 origin;
        final long triggerTick;

        PendingGoodEndingWave(UUID playerId, Vec3 origin, long triggerTick) {
            this.playerId = playerId;
            this.origin = origin;
            this.triggerTick = triggerTick;
        }
    }

    private static final class PendingCookedSlam {
        final UUID ownerId;
        final long soundTick;
        final long cookTick;
        boolean sounded;

        PendingCookedSlam(UUID ownerId, long now) {
            this.ownerId = ownerId;
            // The sound is scheduled 3 ticks after creation and the cook 8 ticks after, so the
            // sound always comes 5 ticks ahead of the cook.
            soundTick = now + 3L;
            cookTick = now + 8L;
        }
    }

    private static final class CookedDropTrail {
        final Vec3 origin;
        final long endTick;

        CookedDropTrail(Vec3 origin, long endTick) {
            this.origin = origin;
            this.endTick = endTick;
        }
    }

    private static final class TemporaryVillager {
        final long revertTick;
        long nextPainTick;
        /**
         * Starts at 0 bursts.
         */
        int painBursts;

        TemporaryVillager(long now) {
            revertTick = now + TEMP_VILLAGER_LIFETIME_TICKS;
            // First pain burst after 8 seconds plus a random whole-second delay of up to 3 seconds.
            nextPainTick = now + 160L + 20L * (long) (Math.random() * 4.0D);
        }
    }

    private record GustBlockStep(int dx, int dz) {
        /**
         * A negative amount moves against the step direction.
         */
        BlockPos move(BlockPos pos, int amount) {
            // Moves only horizontally, keeping y; e.g. a step of (1, 0) with amount 3 shifts x by
            // +3.
            return pos.offset(dx * amount, 0, dz * amount);
        }
    }

    private record BounceDirection(int stepX, int stepZ) {}

    private record BounceCollisionGrace(Vec3 incoming, int stepX, int stepZ, long expiresTick) {}

    private record BounceWallHit(BlockPos gooPos, int stepX, int stepZ) {}

    private static final class WindCurlLift {
        /**
         * An int entity id, which in Minecraft identifies an entity only within its loaded level,
         * unlike the UUID keys used elsewhere.
         */
        final int entityId;
        final double totalLift;
        final int durationTicks;
        int age;

        WindCurlLift(int entityId, double totalLift, int durationTicks) {
            this.entityId = entityId;
            this.totalLift = totalLift;
            this.durationTicks = durationTicks;
        }
    }
}
