package com.belvotor.belvotor;

import com.belvotor.belvotor.block.ShovelKnightStatueBlock;
import com.belvotor.belvotor.blockentity.ShovelKnightStatueBlockEntity;
import com.belvotor.belvotor.entity.OminousWordEntity;
import com.belvotor.belvotor.network.BounceFeedbackPayload;
import com.belvotor.belvotor.network.BounceGooPayload;
import com.belvotor.belvotor.network.GroundRumblePayload;
import com.belvotor.belvotor.network.GroundShakePayload;
import com.belvotor.belvotor.network.ImpactFeedbackPayload;
import com.belvotor.belvotor.network.LilyPadDipPayload;
import com.belvotor.belvotor.network.LooseBlockSlidePayload;
import com.belvotor.belvotor.network.RitualFocusPayload;
import com.belvotor.belvotor.network.RitualMusicPayload;
import com.belvotor.belvotor.network.StuckShovelPayload;
import com.belvotor.belvotor.network.VegetationRumblePayload;
import com.belvotor.belvotor.state.BelvotorState;
import com.belvotor.belvotor.state.BelvotorStateManager;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import it.unimi.dsi.fastutil.ints.IntList;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.ChatFormatting;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.Interaction;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.entity.decoration.PaintingVariant;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BasePressurePlateBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.ConcretePowderBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.joml.Vector3f;

/**
 * Static event handlers. All runtime state lives in static maps shared by the whole server, keyed
 * by player UUID, victim UUID or dimension, so nothing here is per-instance.
 */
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
    /**
     * Key of the advancement granted once a single gust has pushed ten entities.
     */
    private static final ResourceLocation CLEAR_THE_RUNWAY_ADVANCEMENT_ID = ResourceLocation.fromNamespaceAndPath("belvotor", "clear_the_runway");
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
     * Per player, then per item: the inventory count of that item before a silk pickup, and the
     * game tick after which the pickup no longer counts. A player's inner map is dropped once it
     * becomes empty.
     */
    private static final java.util.Map<UUID, java.util.Map<net.minecraft.world.item.Item, PendingSilkPickup>> PENDING_SILK_PICKUPS =
            new java.util.HashMap<>();
    private static final Map<java.util.UUID, Long> LAST_GUST_TICK = new HashMap<>();
    /**
     * One gust per player, keyed by the caster's UUID. A gust leaves this map when its lifetime
     * runs out or when its front reaches maxRange with no curl lifts left.
     */
    private static final Map<UUID, ActiveWindGust> ACTIVE_GUSTS = new HashMap<>();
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
     * Planted shovels per dimension, keyed by block position. Trial checks and death checks only
     * scan the map for the level they run in.
     */
    private static final java.util.Map<net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level>,
            java.util.Map<BlockPos, ActiveStuckShovel>> ACTIVE_STUCK_SHOVELS = new java.util.HashMap<>();
    /**
     * Last tick each level's stuck-shovel storm logic ran, kept apart from the other
     * LAST_*_SERVICE_TICK tables.
     */
    private static final Map<ResourceKey<Level>, Long> LAST_STUCK_SHOVEL_STORM_SERVICE_TICK = new HashMap<>();
    private static final Map<ResourceKey<Level>, List<PendingRitualMorph>> PENDING_RITUAL_MORPHS = new HashMap<>();
    /**
     * The last game tick in which morphs were serviced, per dimension. It lets
     * tickRitualBlockMorphs ignore a second call within the same tick.
     */
    private static final Map<ResourceKey<Level>, Long> LAST_RITUAL_MORPH_SERVICE_TICK = new HashMap<>();
    private static final Map<ResourceKey<Level>, List<PendingUpheavalBlock>> PENDING_UPHEAVAL_BLOCKS = new HashMap<>();
    /**
     * This holds the last game tick each dimension was serviced, guarding tickUpheavalBlocks
     * against running twice per tick.
     */
    private static final Map<ResourceKey<Level>, Long> LAST_UPHEAVAL_SERVICE_TICK = new HashMap<>();
	// Placed arena bar positions, per dimension and ritual origin.
	private static final Map<ResourceKey<Level>, Map<BlockPos, List<BlockPos>>> RITUAL_ARENA_BARS = new HashMap<>();
    private static final Map<ResourceKey<Level>, List<PendingRitualBarDecay>> PENDING_RITUAL_BAR_DECAYS = new HashMap<>();
    private static final Map<ResourceKey<Level>, Long> LAST_RITUAL_BAR_DECAY_SERVICE_TICK = new HashMap<>();
    private static final Map<ResourceKey<Level>, Map<java.util.UUID, RitualShovelBouncer>> RITUAL_SHOVEL_BOUNCERS = new HashMap<>();
    /**
     * Per-dimension state held only in static memory. Nothing here is saved, so it is gone after a
     * restart.
     */
    private static final Map<ResourceKey<Level>, List<PendingGoodEndingWave>> PENDING_GOOD_ENDING_WAVES = new HashMap<>();
    private static final Map<ResourceKey<Level>, Long> LAST_GOOD_ENDING_WAVE_SERVICE_TICK = new HashMap<>();
    /**
     * Keyed by dimension because the UUIDs are resolved only through that level's getEntity. Each
     * dimension's inner map is removed once it empties.
     */
    private static final Map<ResourceKey<Level>, Map<UUID, PendingCookedSlam>> PENDING_COOKED_SLAMS =
            new HashMap<>();
    private static final Map<ResourceKey<Level>, List<CookedDropTrail>> COOKED_DROP_TRAILS = new HashMap<>();
    private static final Map<ResourceKey<Level>, Long> LAST_COOKED_SLAM_SERVICE_TICK = new HashMap<>();
    private static final Map<ResourceKey<Level>, Long> LAST_PERSISTANCE_SERVICE_TICK = new HashMap<>();
    private static final Map<ResourceKey<Level>, Map<java.util.UUID, OminousArmorStandStalker>> OMINOUS_ARMOR_STAND_STALKERS = new HashMap<>();
    private static final Map<ResourceKey<Level>, Long> LAST_OMINOUS_ARMOR_STAND_SERVICE_TICK = new HashMap<>();
    private static final Map<ResourceKey<Level>, Map<java.util.UUID, Long>> PACIFIED_MOBS = new HashMap<>();
    private static final Map<ResourceKey<Level>, Map<java.util.UUID, TemporaryVillager>> TEMPORARY_VILLAGERS = new HashMap<>();
    /**
     * One entry per player holding the unawakened item; it is removed once they stop holding it.
     */
    private static final Map<UUID, OminousSecretTrail> OMINOUS_SECRET_TRAILS = new HashMap<>();
    /**
     * Keyed only by player UUID, so one player's rot cooldown follows them across dimensions.
     */
    private static final Map<UUID, Long> NEXT_OMINOUS_GROUND_ROT_TICK =
            new HashMap<>();
    private static final Map<java.util.UUID, PendingCoinRedrop> PENDING_COIN_REDROPS = new HashMap<>();
    /**
     * Keyed by the victim's UUID. Each entry stores an expiry tick 100 ticks after the hit. The
     * entry is put before hurt() is called, so it already exists while the damage is applied.
     */
    private static final Map<UUID, PendingUltCoinKill> PENDING_ULT_COIN_KILLS = new HashMap<>();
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

    /**
     * A floating lantern item. It hovers at hoverBase, then sinks onto targetPos and becomes a
     * lantern block there.
     */
    private static final class RitualLantern {
        final UUID entityId;
        final Vec3 hoverBase;
        final BlockPos targetPos;
        final long startedTick;

        RitualLantern(UUID entityId, Vec3 hoverBase, BlockPos targetPos, long startedTick) {
            this.entityId = entityId;
            this.hoverBase = hoverBase;
            this.targetPos = targetPos.immutable();
            this.startedTick = startedTick;
        }
    }

    private static final class PendingCoinRedrop {
        int remaining;
        long nextDropTick;

        PendingCoinRedrop(int remaining, long nextDropTick) {
            // A negative count is stored as 0, so the tick removes the entry without dropping
            // anything.
            this.remaining = Math.max(0, remaining);
            this.nextDropTick = nextDropTick;
        }
    }

    private record CoinBalanceResult(int finalCoins, int acceptedIncoming, int ejectedExisting, int rejectedIncoming) {}

    /**
     * A block moving from source to target over durationTicks; placed is set once it has landed.
     */
    private static final class ActiveLooseBlockSlide {
        final BlockPos source;
        final BlockPos target;
        final BlockState state;
        final int durationTicks;
        int age;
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
        long nextOfferingTick;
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
         * This value is read only while airborne, and airborne is always set in the same step as
         * launchTick, so now - launchTick never sees this sentinel.
         */
        long launchTick = Long.MIN_VALUE;
        boolean airborne;
        UUID shovelVisualId;

        RitualShovelBouncer(boolean torque, long nextBounceTick) {
            this.torque = torque;
            this.nextBounceTick = nextBounceTick;
        }
    }

    /**
     * Iron bars still to break around one arena center. The list is a private copy that is
     * consumed from its end.
     */
    private static final class PendingRitualBarDecay {
        final BlockPos center;
        final List<BlockPos> bars;
        long nextBreakTick;

        PendingRitualBarDecay(BlockPos center, List<BlockPos> bars, long nextBreakTick) {
            this.center = center.immutable();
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

    /**
     * Tracks one floating offering. The entity is looked up again by UUID each time, so a record
     * outlives an unloaded or removed entity until the next tick prunes it.
     */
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

    /**
     * A unit step along one horizontal axis, pointing from the player into the wall.
     */
    private record BounceDirection(int stepX, int stepZ) {}

    /**
     * The incoming motion captured at collision, the wall axis, and the last game tick on which
     * the bounce may still fire.
     */
    private record BounceCollisionGrace(Vec3 incoming, int stepX, int stepZ, long expiresTick) {}

    private record BounceWallHit(BlockPos gooPos, int stepX, int stepZ) {}

    /**
     * Upward lift spread over durationTicks. age counts the ticks already applied, and the entry
     * is dropped once age reaches durationTicks.
     */
    private static final class WindCurlLift {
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

    private static final class ActiveWindGust {
        final UUID ownerId;
        final Vec3 origin;
        final Vec3 look;
        final Vec3 right;
        final Vec3 up;
        final int knockbackLevel;
        final double maxRange;
        final double baseStrength;
        final double verticalStrength;
        final boolean elegant;
        final boolean corrupted;
        final long startedTick;
        final Set<Integer> hitEntityIds = new HashSet<>();
        final Set<Integer> rumbledEntityIds = new HashSet<>();
        final Set<BlockPos> disturbedVegetation = new HashSet<>();
        final Set<BlockPos> pushedLooseBlockPositions = new HashSet<>();
        final Map<Integer, WindCurlLift> curlLifts = new HashMap<>();
        double frontDistance;
        int pushedEntities;
        int pushedLooseBlocks;
        int coinsSpawned;
        boolean advancementAwarded;

        ActiveWindGust(UUID ownerId, Vec3 origin, Vec3 look, Vec3 right, Vec3 up,
                       int knockbackLevel, double maxRange, double baseStrength, double verticalStrength,
                       boolean elegant, boolean corrupted, long startedTick) {
            this.ownerId = ownerId;
            this.origin = origin;
            this.look = look;
            this.right = right;
            this.up = up;
            this.knockbackLevel = knockbackLevel;
            this.maxRange = maxRange;
            this.baseStrength = baseStrength;
            this.verticalStrength = verticalStrength;
            this.elegant = elegant;
            this.corrupted = corrupted;
            this.startedTick = startedTick;
        }
    }

    private record PreImpactHit(BlockPos pos, double surfaceY, double distance) {}

	private static final int OMINOUS_TRIAL_STORM_TICKS = 700;
	private static final double OMINOUS_TRIAL_ARENA_RADIUS = 14.0D;

	private static final int RITUAL_BORDER_SIDE_FIREWORKS_INTERVAL = 36;

    @SubscribeEvent
    public static void onPlayerTickPre(PlayerTickEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        BelvotorState state = BelvotorStateManager.get(player.getUUID());
        if (state == null || state.phase != BelvotorState.Phase.PRIMED) return;
        if (state.waterPlunging) return;
        // The impact check runs only while actually descending, not when riding or fall-flying.
        if (player.isPassenger() || player.isFallFlying() || player.getDeltaMovement().y >= -0.01) {
            return;
        }

        PreImpactHit solidHit = findPreImpactSurface(player);
        PreImpactHit lavaHit = hasFunctionalLavaProof(player.getMainHandItem())
                && BelvotorStateManager.canUseLavaBounce(player.getUUID())
                ? findPreImpactLavaSurface(player) : null;
        // Lava wins ties with a solid surface.
        boolean lavaImpact = lavaHit != null && (solidHit == null || lavaHit.distance() <= solidHit.distance());
        PreImpactHit hit = lavaImpact ? lavaHit : solidHit;
        if (hit == null) return;

        // The snap to surface + 0.15 skips the remaining drop, so that gap is added to the fall. A
        // hit 0.9 below adds 0.75.
        double fallDistance = effectiveFallDistance(player, state, 0.0)
                + Math.max(0.0, hit.distance() - BelvotorRules.PRE_IMPACT_CLEARANCE);
        // Above 16 blocks without sneaking, this shovel cancels the impact, clears the brace and
        // chain, and stops.
        if (!player.isShiftKeyDown()
                && isCursedRitualShovel(player.getMainHandItem())
                && fallDistance > BelvotorRules.OMINOUS_MAX_BOUNCE_FALL) {
            PacketDistributor.sendToPlayer(player, ImpactFeedbackPayload.canceled(), new CustomPacketPayload[0]);
            clearBraceAndChain(player);
            return;
        }
        boolean rocketStompAvailable = !player.isShiftKeyDown()
                && !BelvotorStateManager.hasUsedOpeningRocket(player.getUUID())
                && hasFunctionalRocket(player.getMainHandItem());
        if (!BelvotorRules.isEnoughForAnyBounce(
                fallDistance,
                rocketStompAvailable,
                hasPaddingBounceWindow(player)
        )) {
            return;
        }

        BlockState support = lavaImpact
                ? Blocks.LAVA.defaultBlockState()
                : player.level().getBlockState(hit.pos());
        // The no-bounce tag applies only to solid hits, since lava uses a synthetic lava state.
        if (!lavaImpact && support.is(BelvotorTags.NO_BOUNCE_SURFACES)) return;

        // Snap onto the surface and resolve the impact this tick.
        double targetY = hit.surfaceY() + BelvotorRules.PRE_IMPACT_CLEARANCE;
        player.setPos(player.getX(), targetY, player.getZ());
        resolveImpact(player, state, fallDistance, null, false, lavaImpact, hit.pos());
    }

    private static PreImpactHit findPreImpactSurface(ServerPlayer player) {
        Vec3 velocity = player.getDeltaMovement();
        double feetY = player.getBoundingBox().minY;
        // The ray covers this tick's fall plus a 0.25 margin, with a minimum of 0.2. For vy -0.8
        // it is 1.05 long.
        double scan = Math.max(0.2, -velocity.y + BelvotorRules.PRE_IMPACT_CLEARANCE + BelvotorRules.PRE_IMPACT_SCAN_EXTRA);
        // A 3x3 grid of rays sits just inside the player's 0.6-wide footprint, so ledges under a
        // corner are still found.
        double[] offsets = {-0.27, 0.00, 0.27};
        PreImpactHit best = null;
        for (double ox : offsets) {
            for (double oz : offsets) {
                // Starting 0.001 above the feet lets a surface exactly flush with the feet
                // register.
                Vec3 start = new Vec3(player.getX() + ox, feetY + 0.001, player.getZ() + oz);
                Vec3 end = start.add(0.0, -scan, 0.0);
                BlockHitResult hit = player.level().clip(new ClipContext(
                        start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                if (hit.getType() != HitResult.Type.BLOCK) continue;
                double distance = Math.max(0.0, start.y - hit.getLocation().y);
                // velocity.y is negative, so this is the gap left after this tick's fall. With
                // distance 0.5 and vy -0.4 the result is 0.1 and the hit is kept. With vy -0.3 it
                // is 0.2 and the hit is skipped.
                double projectedDistance = distance + velocity.y;
                if (projectedDistance > BelvotorRules.PRE_IMPACT_CLEARANCE) {
                    // The surface is not reached within this tick's motion.
                    continue;
                }
                // The shortest distance, meaning the highest surface under any of the nine rays,
                // wins.
                if (best == null || distance < best.distance()) {
                    best = new PreImpactHit(hit.getBlockPos(), hit.getLocation().y, distance);
                }
            }
        }
        return best;
    }

    private static PreImpactHit findPreImpactLavaSurface(ServerPlayer player) {
        Vec3 velocity = player.getDeltaMovement();
        double feetY = player.getBoundingBox().minY;
        double scan = Math.max(0.2, -velocity.y + BelvotorRules.PRE_IMPACT_CLEARANCE + BelvotorRules.PRE_IMPACT_SCAN_EXTRA);
        double[] offsets = {-0.27, 0.00, 0.27};
        PreImpactHit best = null;
        for (double ox : offsets) {
            for (double oz : offsets) {
                Vec3 start = new Vec3(player.getX() + ox, feetY + 0.001, player.getZ() + oz);
                Vec3 end = start.add(0.0, -scan, 0.0);
                // Fluid.ANY lets the ray stop at fluid surfaces; only lava hits are kept.
                BlockHitResult hit = player.level().clip(new ClipContext(
                        start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, player));
                if (hit.getType() != HitResult.Type.BLOCK) continue;
                if (!player.level().getFluidState(hit.getBlockPos()).is(FluidTags.LAVA)) continue;
                double distance = Math.max(0.0, start.y - hit.getLocation().y);
                double projectedDistance = distance + velocity.y;
                if (projectedDistance > BelvotorRules.PRE_IMPACT_CLEARANCE) continue;
                if (best == null || distance < best.distance()) {
                    best = new PreImpactHit(hit.getBlockPos(), hit.getLocation().y, distance);
                }
            }
        }
        return best;
    }

    // Horizontal wall bounce: a collision while moving fast enough opens a short grace
    // window; while it lasts, a sufficiently solid wall reflects the remembered incoming motion.
    private static void tryWallBounce(ServerPlayer player) {
        UUID id = player.getUUID();
        Vec3 current = player.getDeltaMovement();
        // This is last tick's final motion, so the speed into the wall survives even though this
        // tick's collision has cut it. The first call for a player falls back to the current
        // motion.
        Vec3 previousIncoming = LAST_WALL_BOUNCE_MOTION.getOrDefault(id, current);
        ServerLevel level = (ServerLevel) player.level();
        try {
            // Landing always drops a pending grace. The wall bounce count resets only once no
            // chain jump or active state remains.
            if (player.onGround()) {
                WALL_BOUNCE_GRACE.remove(id);
                if (BelvotorStateManager.getChainJumpCount(id) == 0
                        && BelvotorStateManager.get(id) == null) {
                    BelvotorStateManager.resetWallBounce(id);
                }
                return;
            }
            var shovel = player.getMainHandItem();
            // An awakened shovel allows two wall bounces before the count is reset.
            int wallBounceMax = BelvotorOminousData.isAwakened(shovel) ? BelvotorRules.PERSISTANCE_WALL_BOUNCES_PER_ROUTE : 1;
            // Any failed precondition also discards a pending grace so it cannot fire on a later
            // tick.
            if (!shovel.is(ItemTags.SHOVELS)
                    || !hasFunctionalBounce(shovel)
                    || !BelvotorStateManager.canUseWallBounce(id, wallBounceMax)
                    || player.isPassenger()
                    || player.isFallFlying()) {
                WALL_BOUNCE_GRACE.remove(id);
                return;
            }
            long now = level.getGameTime();
            var grace = WALL_BOUNCE_GRACE.get(id);
            // A grace made at tick t expires at t+5 and is dropped at t+6, so it can fire on six
            // ticks, t through t+5.
            if (grace != null && now > grace.expiresTick()) {
                WALL_BOUNCE_GRACE.remove(id);
                grace = null;
            }
            if (player.horizontalCollision) {
                double freshSpeed = Math.hypot(previousIncoming.x, previousIncoming.z);
                if (freshSpeed >= BelvotorRules.WALL_BOUNCE_MIN_HORIZONTAL_SPEED) {
                    BounceDirection direction = detectBounceCollisionDirection(
                            level, player, previousIncoming, current);
                    if (direction != null) {
                        grace = new BounceCollisionGrace(previousIncoming,
                                direction.stepX(), direction.stepZ(), now + BelvotorRules.WALL_BOUNCE_COLLISION_GRACE_TICKS);
                        WALL_BOUNCE_GRACE.put(id, grace);
                    }
                }
            }
            if (grace == null) return;
            Vec3 incoming = grace.incoming();
            double horizontalSpeed = Math.hypot(incoming.x, incoming.z);
            // The remembered incoming motion must itself meet the 0.40 speed threshold, because a
            // grace can outlive the collision tick.
            if (horizontalSpeed < BelvotorRules.WALL_BOUNCE_MIN_HORIZONTAL_SPEED) return;
            BounceDirection primary = new BounceDirection(grace.stepX(), grace.stepZ());
            BounceWallHit wall = findForgivingBounceWall(level, player, primary.stepX(), primary.stepZ());
            if (wall == null) {
                BounceDirection alternate = alternateBounceDirection(incoming, primary);
                if (alternate != null) {
                    wall = findForgivingBounceWall(level, player, alternate.stepX(), alternate.stepZ());
                }
            }
            if (wall == null) return;

            // Mirror the horizontal component across the wall's axis; vertical motion is kept.
            Vec3 reflected = wall.stepX() != 0
                    ? new Vec3(-incoming.x, current.y, incoming.z)
                    : new Vec3(incoming.x, current.y, -incoming.z);
            player.setDeltaMovement(reflected);
            // These flags make the replaced motion take effect and be sent to the client this
            // tick.
            player.hurtMarked = true;
            player.hasImpulse = true;
            player.setOnGround(false);
            BelvotorStateManager.markWallBounceUsed(id);
            BelvotorMomentumTracker.restartAfterBounce(player, reflected);
            WALL_BOUNCE_GRACE.remove(id);
            boolean persistanceBounce = BelvotorOminousData.isAwakened(shovel);
            level.playSound(null, player.getX(), player.getY(), player.getZ(),
                    SoundEvents.SLIME_BLOCK_HIT, SoundSource.PLAYERS, 0.95F,
                    persistanceBounce ? 0.88F : 1.08F);
            if (persistanceBounce) {
                level.playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS,
                        0.34F, 0.68F);
            }
            level.sendParticles(ParticleTypes.ITEM_SLIME,
                    player.getX(), player.getY() + 0.9, player.getZ(),
                    10, 0.28, 0.42, 0.28, 0.08);

            BlockPos wallPos = wall.gooPos();
            // 0.515 from the block centre back toward the player puts the goo 0.015 outside the
            // wall face.
            double gooX = wallPos.getX() + 0.5 - wall.stepX() * 0.515;
            double gooY = wallPos.getY() + 0.5;
            double gooZ = wallPos.getZ() + 0.5 - wall.stepZ() * 0.515;
            // Spread is thin across the wall normal and wide along the face.
            double spreadX = wall.stepX() == 0 ? 1.18 : 0.025;
            double spreadZ = wall.stepZ() == 0 ? 1.18 : 0.025;
            level.sendParticles(ParticleTypes.ITEM_SLIME,
                    gooX, gooY, gooZ,
                    28, spreadX, 1.12, spreadZ, 0.024);
            DustParticleOptions gooDust = new DustParticleOptions(new Vector3f(0.44F, 0.82F, 0.36F), 0.85F);
            level.sendParticles(gooDust,
                    gooX, gooY, gooZ,
                    16, spreadX * 0.88, 0.98, spreadZ * 0.88, 0.004);
            BounceGooPayload gooPayload = new BounceGooPayload(
                    wallPos.getX(), wallPos.getY(), wallPos.getZ(),
                    wall.stepX(), wall.stepZ(), 600);
            for (ServerPlayer viewer : level.players()) {
                // Only players within 64 blocks of the wall block's centre receive the goo
                // payload, compared squared.
                if (viewer.distanceToSqr(Vec3.atCenterOf(wallPos)) <= 64.0 * 64.0) {
                    PacketDistributor.sendToPlayer(viewer, gooPayload, new CustomPacketPayload[0]);
                }
            }
            PacketDistributor.sendToPlayer(player, new BounceFeedbackPayload(
                    reflected.x, reflected.y, reflected.z), new CustomPacketPayload[0]);
        } finally {
            // Recording the post-tick motion in finally, on every exit path, makes next tick's
            // previousIncoming the velocity from before that tick's collision, after which the
            // blocked component has already been zeroed.
            LAST_WALL_BOUNCE_MOTION.put(id, player.getDeltaMovement());
        }
    }

    private static BounceDirection detectBounceCollisionDirection(
            ServerLevel level, ServerPlayer player, Vec3 incoming, Vec3 current) {
        Vec3 flat = new Vec3(incoming.x, 0.0, incoming.z);
        if (flat.lengthSqr() < 1.0E-6) return null;
        Vec3 direction = flat.normalize();
        Vec3 lateral = new Vec3(-direction.z, 0.0, direction.x);
        double bestDistanceSqr = Double.MAX_VALUE;
        BounceDirection best = null;
        // Nine rays run 2.65 along the motion direction, at three body heights and three offsets
        // perpendicular to it. The closest valid side hit wins.
        double[] heights = {0.28, 0.9, 1.48};
        double[] lateralOffsets = {-0.22, 0.0, 0.22};
        for (double height : heights) {
            for (double lateralOffset : lateralOffsets) {
                Vec3 start = new Vec3(
                        player.getX() + lateral.x * lateralOffset,
                        player.getBoundingBox().minY + height,
                        player.getZ() + lateral.z * lateralOffset);
                Vec3 end = start.add(direction.scale(2.65));
                BlockHitResult hit = level.clip(new ClipContext(
                        start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
                if (hit.getType() != HitResult.Type.BLOCK) continue;
                Direction face = hit.getDirection();
                // Floor and ceiling faces are ignored, and only walls set a bounce axis.
                if (face.getAxis() != Direction.Axis.X && face.getAxis() != Direction.Axis.Z) continue;
                int stepX = -face.getStepX();
                int stepZ = -face.getStepZ();
                // Step points from the player into the wall (the negated face normal). Only hits
                // the player is moving toward, with a positive dot product, count.
                if (incoming.x * stepX + incoming.z * stepZ <= 0.0) continue;
                double distanceSqr = hit.getLocation().distanceToSqr(start);
                if (distanceSqr < bestDistanceSqr) {
                    bestDistanceSqr = distanceSqr;
                    best = new BounceDirection(stepX, stepZ);
                }
            }
        }
        if (best != null) return best;
        // If no ray finds a side face, the axis that lost more than 0.08 speed this tick is taken
        // as the wall axis. Otherwise the dominant axis of the incoming motion is used, so null is
        // returned only for near-zero horizontal motion.
        double xLoss = Math.abs(incoming.x) - Math.abs(current.x);
        double zLoss = Math.abs(incoming.z) - Math.abs(current.z);
        if (xLoss > 0.08 || zLoss > 0.08) {
            if (xLoss >= zLoss && Math.abs(incoming.x) > 0.05) {
                return new BounceDirection(incoming.x >= 0.0 ? 1 : -1, 0);
            }
            if (Math.abs(incoming.z) > 0.05) {
                return new BounceDirection(0, incoming.z >= 0.0 ? 1 : -1);
            }
        }
        return Math.abs(incoming.x) >= Math.abs(incoming.z)
                ? new BounceDirection(incoming.x >= 0.0 ? 1 : -1, 0)
                : new BounceDirection(0, incoming.z >= 0.0 ? 1 : -1);
    }

    private static BounceDirection alternateBounceDirection(Vec3 incoming, BounceDirection primary) {
        double total = Math.hypot(incoming.x, incoming.z);
        if (total < 1.0E-6) return null;
        // The other axis is tried when the off-axis speed is at least 28% of the horizontal speed.
        // For incoming (0.5, _, 0.2) the total is about 0.539, so the limit is about 0.151 and 0.2
        // passes, giving (0, 1).
        if (primary.stepX() != 0 && Math.abs(incoming.z) >= total * 0.28) {
            return new BounceDirection(0, incoming.z >= 0.0 ? 1 : -1);
        }
        if (primary.stepZ() != 0 && Math.abs(incoming.x) >= total * 0.28) {
            return new BounceDirection(incoming.x >= 0.0 ? 1 : -1, 0);
        }
        return null;
    }

    private static BounceWallHit findForgivingBounceWall(
            ServerLevel level, ServerPlayer player, int stepX, int stepZ) {
        // Exactly one of stepX and stepZ must be non-zero. Both zero or both set gives no wall.
        if ((stepX == 0) == (stepZ == 0)) return null;
        BlockPos feet = BlockPos.containing(player.getX(), player.getBoundingBox().minY + 0.15, player.getZ());
        for (int depth = 1; depth <= 2; depth++) {
            for (int centerShift = -1; centerShift <= 1; centerShift++) {
                // The anchor's y is feet + 1 + centerShift, so the patch is centred at feet level,
                // then one and two blocks higher.
                BlockPos anchor = feet.offset(stepX * depth, 1 + centerShift, stepZ * depth);
                int fullBlocks = 0;
                BlockPos bestGooPos = null;
                int bestGooScore = Integer.MAX_VALUE;
                for (int vertical = -1; vertical <= 1; vertical++) {
                    for (int lateral = -1; lateral <= 1; lateral++) {
                        BlockPos pos = stepX != 0
                                ? anchor.offset(0, vertical, lateral)
                                : anchor.offset(lateral, vertical, 0);
                        BlockState state = level.getBlockState(pos);
                        boolean full = !state.is(BlockTags.LEAVES)
                                && state.isCollisionShapeFullBlock(level, pos);
                        if (full) {
                            fullBlocks++;
                            // Goo goes on the full block nearest the patch centre, with vertical
                            // distance weighted double. The centre scores 0, the left and right
                            // neighbours 1, above and below 2, and corners 3.
                            int score = Math.abs(vertical) * 2 + Math.abs(lateral);
                            if (score < bestGooScore) {
                                bestGooScore = score;
                                bestGooPos = pos.immutable();
                            }
                        }
                    }
                }
                // A wall counts only if at least 7 of the 9 blocks in the 3x3 patch are full
                // collision blocks that are not leaves. Depth 1 is tried before depth 2, and lower
                // anchors before higher ones.
                if (fullBlocks >= 7 && bestGooPos != null) {
                    return new BounceWallHit(bestGooPos, stepX, stepZ);
                }
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.literal("spadeboundult")
                .requires(source -> source.hasPermission(2)).then(Commands.literal("fill")
                        .executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            BelvotorPlayerData.setPersistanceUltCharge(player, BelvotorOminousData.PERSISTANCE_ULT_MAX_CHARGE);
                            context.getSource().sendSuccess(() -> Component.literal("Persistance ULT filled to 5/5."), false);
                            return 1;
                        }))
                .then(Commands.literal("add")
                        .executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            int charge = BelvotorPlayerData.addPersistanceUltCharge(player);
                            context.getSource().sendSuccess(() -> Component.literal("Potion +1 PERFECT: " + charge + "/5."), false);
                            return 1;
                        }))
                .then(Commands.literal("perfect")
                        .executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            int charge = BelvotorPlayerData.addPersistanceUltCharge(player);
                            context.getSource().sendSuccess(() -> Component.literal("Potion +1 PERFECT: " + charge + "/5."), false);
                            return 1;
                        }))
                .then(Commands.literal("clear")
                        .executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            BelvotorPlayerData.setPersistanceUltCharge(player, 0);
                            context.getSource().sendSuccess(() -> Component.literal("Persistance potion cleared."), false);
                            return 1;
                        })));
        event.getDispatcher().register(Commands.literal("spadeboundpersistance")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("give")
                        .executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            ItemStack persistance = new ItemStack(BelvotorItems.OMINOUS_SHOVEL.get());
                            BelvotorOminousData.awaken(persistance);
                            BelvotorOminousData.markAgilityClaimed(persistance);
                            // A full inventory drops the shovel at the player instead.
                            if (!player.getInventory().add(persistance)) {
                                player.drop(persistance, false);
                            }
                            context.getSource().sendSuccess(() -> Component.literal("Gave debug Persistance."), false);
                            return 1;
                        })));
        event.getDispatcher().register(Commands.literal("spadeboundcoin")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("give")
                        .executes(context -> {
                            ServerPlayer player = context.getSource().getPlayerOrException();
                            dropVerdantCoinsAtPlayer(player, 1, 0);
                            context.getSource().sendSuccess(() -> Component.literal("Dropped one Verdant Coin for pickup testing."), false);
                            return 1;
                        })
                        .then(Commands.argument("amount", IntegerArgumentType.integer(1, 128))
                                .executes(context -> {
                                    ServerPlayer player = context.getSource().getPlayerOrException();
                                    int amount = IntegerArgumentType.getInteger(context, "amount");
                                    dropVerdantCoinsAtPlayer(player, amount, 0);
                                    context.getSource().sendSuccess(() -> Component.literal("Dropped " + amount + " Verdant Coins for pickup testing."), false);
                                    return amount;
                                }))));
        event.getDispatcher().register(Commands.literal("spadeboundhearts")
                .requires(source -> source.hasPermission(2))
                .then(Commands.literal("reset")
                        .executes(context -> {
                            int removed = BelvotorWorldData.get(context.getSource().getServer())
                                    .debugResetAllStatueHearts(context.getSource().getServer());
                            context.getSource().sendSuccess(() -> Component.literal(
                                    "Reset Shovel Knight statue progress and removed " + removed
                                            + " Belvotor bonus heart" + (removed == 1 ? "." : "s.")), true);
                            // The command result is at least 1, so resetting with no hearts
                            // removed still reports success.
                            return Math.max(1, removed);
                        })));
    }

    @SubscribeEvent
    public static void onExplosionStart(ExplosionEvent.Start event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        // A creeper's explosion is cancelled only while it stands inside a running trial. Setting
        // the swell direction to -1 makes its fuse count back down rather than staying at the
        // explosion point.
        if (event.getExplosion().getDirectSourceEntity() instanceof Creeper creeper
                && isInsideActiveOminousTrial(level, creeper.position())) {
            event.setCanceled(true);
            creeper.setSwellDir(-1);
            level.sendParticles(ParticleTypes.WHITE_SMOKE, creeper.getX(), creeper.getY() + 0.85D,
                    creeper.getZ(), 9, 0.24D, 0.34D, 0.24D, 0.018D);
            level.playSound(null, creeper.blockPosition(), SoundEvents.CANDLE_EXTINGUISH,
                    SoundSource.HOSTILE, 0.42F, 0.82F);
        }
    }

    // True when the position lies within a running, not yet failed storm trial around a planted, unawakened shovel.
    private static boolean isInsideActiveOminousTrial(ServerLevel level, Vec3 position) {
        if (level == null || position == null) {
            return false;
        }

        java.util.Map<BlockPos, ActiveStuckShovel> planted = ACTIVE_STUCK_SHOVELS.get(level.dimension());
        if (planted == null || planted.isEmpty()) {
            return false;
        }

        double radius = 16.0D;
        double radiusSqr = radius * radius;
        for (java.util.Map.Entry<BlockPos, ActiveStuckShovel> entry : planted.entrySet()) {
            ActiveStuckShovel stuck = entry.getValue();
            if (stuck != null && stuck.stormTrialActive && !stuck.failed
                    && !BelvotorOminousData.isAwakened(stuck.shovel)) {
                Vec3 center = Vec3.atCenterOf(entry.getKey());
                double dx = position.x - center.x;
                double dz = position.z - center.z;
                if (dx * dx + dz * dz <= radiusSqr && Math.abs(position.y - center.y) <= 10.0D) {
                    return true;
                }
            }
        }
        return false;
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        if (event.getOriginal() instanceof ServerPlayer original
                && event.getEntity() instanceof ServerPlayer clone) {
            // Ult charge is carried over to the new player entity on respawn or return from the
            // End.
            BelvotorPlayerData.copyPersistanceUltCharge(original, clone);
        }
    }

    @SubscribeEvent
    public static void onRitualParticipantDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (dead.level() instanceof ServerLevel deathLevel) {
            // The entry is removed on the first death even when it has expired. Expiry is
            // inclusive, so a death on the expiry tick still counts.
            PendingUltCoinKill pending = PENDING_ULT_COIN_KILLS.remove(dead.getUUID());
            if (pending != null && pending.expiryTick() >= deathLevel.getGameTime()) {
                ServerPlayer owner = deathLevel.getServer().getPlayerList().getPlayer(pending.ownerId());
                ActiveWindGust gust = pending.gust();
                // The coin is only awarded if the owner is online, the gust is corrupted and the
                // victim is a valid coin target.
                if (owner != null && gust != null && gust.corrupted && isVerdantCoinTarget(dead)) {
                    awardVerdantUltCoin(deathLevel, owner, dead, gust);
                }
            }
        }

        // Only player deaths reach the ritual bookkeeping below. Non-player deaths stop after the
        // coin check.
        if (!(dead instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) {
            return;
        }

        java.util.Map<BlockPos, ActiveStuckShovel> planted = ACTIVE_STUCK_SHOVELS.get(level.dimension());
        if (planted == null) {
            return;
        }

        for (java.util.Map.Entry<BlockPos, ActiveStuckShovel> entry : planted.entrySet()) {
            ActiveStuckShovel stuck = entry.getValue();
            BlockPos origin = entry.getKey();
            double dx = player.getX() - (origin.getX() + 0.5D);
            double dz = player.getZ() - (origin.getZ() + 0.5D);
            // The death circle is 14 blocks horizontally from the block centre and 12 blocks
            // vertically from the block's own Y. This is tighter than the 16-block creeper area.
            // Every active shovel in range is checked, so one death can mark the player at several
            // shovels.
            boolean diedInCircle = dx * dx + dz * dz <= 14.0D * 14.0D
                    && Math.abs(player.getY() - origin.getY()) <= 12.0D;
            if (stuck.stormTrialActive
                    && diedInCircle
                    && stuck.ritualParticipantIds.contains(player.getUUID())) {
                stuck.deadRitualParticipantIds.add(player.getUUID());
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // These world-wide ticks run once per online player in this level on every game tick, not
        // once per level.
        tickStuckShovelStorms((ServerLevel) player.level());
        tickRitualBlockMorphs((ServerLevel) player.level());
        tickUpheavalBlocks((ServerLevel) player.level());
        tickRitualBarDecays((ServerLevel) player.level());
        tickGoodEndingWaves((ServerLevel) player.level());

        // Applied once a second (every 20 ticks).
        if (player.tickCount % 20 == 0) {
            BelvotorWorldData.applyToPlayer(player);
        }
        tickFunctionalPaddingEffect(player);
        BelvotorPlayerData.migrateLegacyStackCharge(player, player.getMainHandItem());
        if (player.tickCount % 20 == 0 && BelvotorOminousData.isAwakened(player.getMainHandItem())) {
            BelvotorPlayerData.syncPersistanceUltCharge(player);
        }
        // Checked every 100 ticks. getChunkNow returns null for a chunk that isn't loaded, so no
        // chunk is ever loaded just for the painting.
        if (player.tickCount % 100 == 0 && player.level() instanceof ServerLevel serverLevel) {
            ChunkPos currentChunk = player.chunkPosition();
            if (serverLevel.getChunkSource().getChunkNow(currentChunk.x, currentChunk.z) != null) {
                trySpawnVillageHintPainting(serverLevel, currentChunk);
            }
        }
        if (player.tickCount % 40 == 0) {
            long now = player.level().getGameTime();
            // Expired ult coin kills are pruned for all players here, using this player's level
            // time.
            PENDING_ULT_COIN_KILLS.entrySet().removeIf(entry -> entry.getValue().expiryTick() < now);
            int legacyOverflow = BelvotorPlayerData.takeCoinOverflow(player);
            if (legacyOverflow > 0) {
                dropVerdantCoinsAtPlayer(player, legacyOverflow, 30);
            }
            BelvotorPlayerData.syncCoinCount(player);
        }
        tickPendingCoinRedrops(player);
        tickOminousGroundRot(player);
        tickCursedShovelFear(player);
        tickCursedDroppedShovelCreep(player);
        tickOminousSecretTrail(player);
        tickOminousArmorStandStalkers((ServerLevel) player.level());
        tickPersistanceEffects((ServerLevel) player.level());
        tickCookedSlamEffects((ServerLevel) player.level());
        tickSubmergedLilyPads((ServerLevel) player.level());
        tickLooseBlockSlides(player);
        tickLavaProofImpactBurst(player);
        tickActiveWindGust(player);
        tryWallBounce(player);
        BelvotorMomentumTracker.tick(player);
        BelvotorImpactMarks.tickOwner(player);
        BelvotorPerfectTrails.tickOwner(player);
        BelvotorRocketTrails.tickOwner(player);

        // A silk pickup completes when any unexpired item's count has risen above its recorded
        // count. On success every pending entry for the player is cleared. Otherwise only expired
        // ones are pruned.
        java.util.Map<net.minecraft.world.item.Item, PendingSilkPickup> pendingSilk =
                PENDING_SILK_PICKUPS.get(player.getUUID());
        if (pendingSilk != null) {
            long now = player.level().getGameTime();
            boolean completedSilkPickup = false;
            for (java.util.Map.Entry<net.minecraft.world.item.Item, PendingSilkPickup> entry
                    : pendingSilk.entrySet()) {
                PendingSilkPickup pending = entry.getValue();
                if (pending.expiryTick() >= now
                        && player.getInventory().countItem(entry.getKey()) > pending.inventoryCountBefore()) {
                    completedSilkPickup = true;
                    break;
                }
            }
            if (completedSilkPickup) {
                awardAdvancement(player, ILL_TAKE_THAT_ADVANCEMENT_ID, "ill_take_that");
                pendingSilk.clear();
            } else {
                pendingSilk.entrySet().removeIf(entry -> entry.getValue().expiryTick() < now);
            }
            if (pendingSilk.isEmpty()) {
                PENDING_SILK_PICKUPS.remove(player.getUUID());
            }
        }

        BelvotorState state = BelvotorStateManager.get(player.getUUID());
        ItemStack walkingShovel = player.getMainHandItem();
        // The walking trail only shows while no brace state exists, with a shovel in the main hand
        // that has Elegance.
        if (state == null && walkingShovel.is(ItemTags.SHOVELS) && getEleganceLevel(player, walkingShovel) > 0) {
            BelvotorPerfectTrails.tickWalkingElegance(player);
        }
        // With no brace state, a chain ends after 5 consecutive grounded ticks. It also ends on
        // the first airborne tick after the player has touched ground. Otherwise an airborne tick
        // resets the grounded count, so the 5 ticks must be in a row.
        if (state == null) {
            if (BelvotorStateManager.isChainActive(player.getUUID())) {
                if (player.onGround()) {
                    int grounded = BelvotorStateManager.incrementChainGroundedTicks(player.getUUID());
                    if (grounded >= BelvotorRules.CHAIN_GROUND_RESET_TICKS) {
                        BelvotorStateManager.clearChain(player.getUUID());
                    }
                } else if (BelvotorStateManager.hasTouchedGroundSinceChain(player.getUUID())) {
                    BelvotorStateManager.clearChain(player.getUUID());
                } else {
                    BelvotorStateManager.resetChainGroundedTicks(player.getUUID());
                }
            }
            return;
        }

        // While bracing, chain grounded ticks are kept at zero.
        BelvotorStateManager.resetChainGroundedTicks(player.getUUID());

        // The brace ends if the selected slot changed from the one it started on, the main hand is
        // no longer a shovel, or the player rides, glides or stands in a cobweb.
        boolean invalidTool = player.getInventory().selected != state.hotbarSlot
                || !player.getMainHandItem().is(ItemTags.SHOVELS);
        boolean invalidMovementState = player.isPassenger() || player.isFallFlying();
        boolean inCobweb = player.level().getBlockState(player.blockPosition()).is(Blocks.COBWEB);

        if (invalidTool || invalidMovementState || inCobweb) {
            clearBraceAndChain(player);
            return;
        }

        // PRIMING lasts exactly one tick. The PRIMED checks below already run on that same tick.
        if (state.phase == BelvotorState.Phase.PRIMING) {
            state.phase = BelvotorState.Phase.PRIMED;
        }

        // The horn plays once per crouch when the effective fall is over 3 blocks. Only releasing
        // sneak re-arms it, so staying crouched below 3 blocks keeps the flag set.
        if (state.phase == BelvotorState.Phase.PRIMED) {
            double crouchDescent = effectiveFallDistance(player, state, 0.0);
            boolean crouchArmed = player.isShiftKeyDown()
                    && crouchDescent > 3.0D;
            if (crouchArmed) {
                if (!state.crouchHornPlayed) {
                    playCrouchBraceHorn((ServerLevel) player.level(), player);
                    state.crouchHornPlayed = true;
                }
            } else if (!player.isShiftKeyDown()) {
                state.crouchHornPlayed = false;
            }
        }

        // An ongoing plunge skips all land handling. tickWaterPlunge itself ends the brace when
        // the player leaves water.
        if (state.waterPlunging) {
            tickWaterPlunge(player, state);
            return;
        }

        // Entering water either starts a qualifying plunge or ends the brace. A brace never
        // continues in water without one.
        if (player.isInWater()) {
            if (!beginWaterPlunge(player, state)) {
                clearBraceAndChain(player);
                return;
            }
            tickWaterPlunge(player, state);
            return;
        }

        if (!player.onGround()) {
            captureAirborneState(player, state);
        }

        // A fall under 3 blocks that can already bounce resolves on the first grounded tick.
        // Anything else waits for 3 grounded ticks, then resolves or clears. groundedTicks only
        // resets while airborne.
        if (player.onGround()) {
            state.groundedTicks++;
            double effectiveFall = effectiveFallDistance(player, state, 0.0);
            boolean rocketStompAvailable = !player.isShiftKeyDown()
                    && !BelvotorStateManager.hasUsedOpeningRocket(player.getUUID())
                    && hasFunctionalRocket(player.getMainHandItem());
            if (effectiveFall < 3.0D
                    && BelvotorRules.isEnoughForAnyBounce(effectiveFall, rocketStompAvailable,
                    hasPaddingBounceWindow(player))) {
                resolveImpact(player, state, effectiveFall, null, false, false, null);
                return;
            }
            if (state.groundedTicks >= 3) {
                if (BelvotorRules.isEnoughForAnyBounce(effectiveFall, rocketStompAvailable,
                        hasPaddingBounceWindow(player))) {
                    resolveImpact(player, state, effectiveFall, null, false, false, null);
                } else {
                    clearBraceAndChain(player);
                }
            }
            return;
        }

        state.groundedTicks = 0;
    }

    /**
     * The highest Y and the tracked fall only ever grow during a brace. Example: highest Y 80, now
     * at 71, vanilla fallDistance 6, so the tracked fall becomes 9.
     */
    private static void captureAirborneState(ServerPlayer player, BelvotorState state) {
        Vec3 airborne = player.getDeltaMovement();
        state.captureAirborne(airborne.x, airborne.y, airborne.z);
        state.highestBraceY = Math.max(state.highestBraceY, player.getY());
        double geometricDescent = Math.max(0.0D, state.highestBraceY - player.getY());
        state.trackedFallDistance = Math.max(state.trackedFallDistance,
                Math.max(player.fallDistance, geometricDescent));
    }

    /**
     * Largest of the event distance, tracked fall and current drop below the highest point, plus
     * the carried distance, floored at 0. Example: tracked 6, drop 7, carried 2 gives 9.
     */
    private static double effectiveFallDistance(ServerPlayer player, BelvotorState state, double eventDistance) {
        double geometricDescent = Math.max(0.0D, state.highestBraceY - player.getY());
        double raw = Math.max(eventDistance, Math.max(state.trackedFallDistance, geometricDescent));
        return Math.max(0.0D, raw + state.carriedFallDistance);
    }

    /**
     * A plunge needs at least 8 blocks stored and a downward speed of at least 0.55 blocks per
     * tick. When an airborne velocity was captured, that is used instead of the current in-water
     * velocity.
     */
    private static boolean beginWaterPlunge(ServerPlayer player, BelvotorState state) {
        double stored = Math.max(0.0D, state.trackedFallDistance + state.carriedFallDistance);
        double downwardSpeed = state.hasAirborneVelocity ? state.lastAirborneY : player.getDeltaMovement().y;
        if (stored < BelvotorRules.WATER_PLUNGE_MIN_FALL
                || downwardSpeed > BelvotorRules.WATER_PLUNGE_MIN_DOWNWARD_SPEED) {
            return false;
        }

        state.waterPlunging = true;
        state.waterPlungeTicks = 0;
        state.waterStoredFallDistance = stored;
        awardAdvancement(player, TAKE_THE_PLUNGE_ADVANCEMENT_ID, "take_the_plunge");
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.PLAYERS, 0.90F, 0.78F);
        return true;
    }

    /**
     * Reaching the floor while still in water resolves with the remaining stored distance, flagged
     * as a water impact.
     */
    private static void tickWaterPlunge(ServerPlayer player, BelvotorState state) {
        if (!player.isInWater()) {
            clearBraceAndChain(player);
            return;
        }

        if (player.onGround()) {
            if (BelvotorRules.isEnoughForBounce(state.waterStoredFallDistance)) {
                resolveImpact(player, state, state.waterStoredFallDistance, null, true, false, null);
            } else {
                clearBraceAndChain(player);
            }
            return;
        }

        state.waterPlungeTicks++;
        // The stored distance loses 1.25 per tick. Example: 20 stored leaves 7.5 after 10 ticks.
        // The plunge stops after 18 ticks, or sooner once the rest is too small to bounce.
        state.waterStoredFallDistance = Math.max(0.0D,
                state.waterStoredFallDistance - BelvotorRules.WATER_ENERGY_LOSS_PER_TICK);

        if (state.waterPlungeTicks > BelvotorRules.WATER_PLUNGE_MAX_TICKS
                || !BelvotorRules.isEnoughForBounce(state.waterStoredFallDistance)) {
            clearBraceAndChain(player);
            return;
        }

        Vec3 current = player.getDeltaMovement();
        double plungeY = BelvotorRules.waterPlungeSpeed(state.waterPlungeTicks);
        // Math.min keeps the faster downward speed of the current and plunge values, so the plunge
        // never slows a deeper dive.
        player.setDeltaMovement(current.x, Math.min(current.y, plungeY), current.z);
        // hurtMarked makes the server send the changed velocity to the client.
        player.hurtMarked = true;
        player.hasImpulse = true;
        player.setOnGround(false);
    }

    @SubscribeEvent
    public static void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // The normal block-breaking click is cancelled only when it was used on a stuck shovel.
        if (handleStuckShovelInteraction(player, event.getPos(), true)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onChunkLoad(ChunkEvent.Load event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        ChunkPos loadedChunk = event.getChunk().getPos();
        // Runs later as a task on the server thread instead of inside the chunk load event.
        level.getServer().execute(() -> trySpawnVillageStatue(level, loadedChunk));
    }

    private static void trySpawnVillageStatue(ServerLevel level, ChunkPos loadedChunk) {
        // Skips unless the given chunk is already loaded. Nothing here forces a load.
        if (level == null || level.getChunkSource().getChunkNow(loadedChunk.x, loadedChunk.z) == null) {
            return;
        }
        var structureRegistry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);

        List<StructureStart> villageStarts = level.structureManager().startsForStructure(loadedChunk,
                structure -> structureRegistry.getHolder(structureRegistry.getId(structure))
                        .map(holder -> holder.is(StructureTags.VILLAGE))
                        .orElse(false));
        if (villageStarts.isEmpty()) {
            return;
        }

        BelvotorWorldData worldData = BelvotorWorldData.get(level.getServer());
        for (StructureStart villageStart : villageStarts) {
            if (villageStart == null || !villageStart.isValid()) {
                continue;
            }

            // The key is the dimension plus the start chunk, e.g. "minecraft:overworld@12,-5".
            // Every chunk of one village gives the same key, so each village is handled at most
            // once, whichever of its chunks triggers it.
            String villageKey = level.dimension().location() + "@" + villageStart.getChunkPos().x + "," + villageStart.getChunkPos().z;
            if (worldData.hasGeneratedVillageStatue(villageKey)) {
                continue;
            }

            // Sorting a copy leaves the start's own piece list untouched.
            List<net.minecraft.world.level.levelgen.structure.StructurePiece> pieces = new ArrayList<>(villageStart.getPieces());
            pieces.sort(java.util.Comparator.comparingInt(BelvotorEvents::villageStatuePiecePriority));

            boolean placed = false;
            // Tiers run from 0 (well or fountain) down to 3 (houses). Pieces of priority 100 are
            // never tried.
            for (int priorityTier = 0; priorityTier <= 3 && !placed; priorityTier++) {
                boolean sawPieceInThisTier = false;
                boolean waitingForThisTier = false;

                for (net.minecraft.world.level.levelgen.structure.StructurePiece piece : pieces) {
                    if (villageStatuePiecePriority(piece) != priorityTier) {
                        continue;
                    }
                    sawPieceInThisTier = true;

                    if (!isVillagePiecePlacementAreaLoaded(level, piece)) {
                        waitingForThisTier = true;
                        continue;
                    }

                    BlockPos placement = findVillageStatuePlacement(level, piece);
                    if (placement == null) {
                        continue;
                    }

                    BlockPos faceTarget = piece.getBoundingBox().getCenter();
                    Direction horizontal = directionToward(placement, faceTarget);
                    BlockState statue = BelvotorBlocks.SHOVEL_KNIGHT_STATUE.get().defaultBlockState()
                            .setValue(ShovelKnightStatueBlock.FACING, horizontal)
                            .setValue(ShovelKnightStatueBlock.LIT, false);

                    // Block.UPDATE_ALL updates neighbours and sends the change to clients. If the block
                    // isn't set, the village stays unmarked and the next piece is tried.
                    if (level.setBlock(placement, statue, Block.UPDATE_ALL)) {
                        worldData.markVillageStatueGenerated(villageKey);
                        placed = true;
                        break;
                    }
                }

                // This tier had pieces whose area was not loaded yet, so stop instead of dropping
                // to a lower-priority tier. The village stays unmarked, so a later call retries
                // it.
                if (!placed && sawPieceInThisTier && waitingForThisTier) {
                    break;
                }
            }
        }
    }

    /**
     * Same search as the statue but with its own flag, so statue and board are tracked separately.
     * Pieces are ranked by the statue priority.
     */
    private static void trySpawnVillageHintPainting(ServerLevel level, ChunkPos loadedChunk) {
        if (level == null || level.getChunkSource().getChunkNow(loadedChunk.x, loadedChunk.z) == null) {
            return;
        }

        var structureRegistry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);
        List<StructureStart> villageStarts = level.structureManager().startsForStructure(loadedChunk,
                structure -> structureRegistry.getHolder(structureRegistry.getId(structure))
                        .map(holder -> holder.is(StructureTags.VILLAGE))
                        .orElse(false));
        if (villageStarts.isEmpty()) {
            return;
        }

        BelvotorWorldData worldData = BelvotorWorldData.get(level.getServer());
        for (StructureStart villageStart : villageStarts) {
            if (villageStart == null || !villageStart.isValid()) {
                continue;
            }

            String villageKey = level.dimension().location() + "@" + villageStart.getChunkPos().x + "," + villageStart.getChunkPos().z;
            if (worldData.hasGeneratedVillageClueBoard(villageKey)) {
                continue;
            }

            List<net.minecraft.world.level.levelgen.structure.StructurePiece> pieces = new ArrayList<>(villageStart.getPieces());
            pieces.sort(java.util.Comparator.comparingInt(BelvotorEvents::villageStatuePiecePriority));

            boolean placed = false;
            for (int priorityTier = 0; priorityTier <= 3 && !placed; priorityTier++) {
                boolean sawPieceInThisTier = false;
                boolean waitingForThisTier = false;

                for (net.minecraft.world.level.levelgen.structure.StructurePiece piece : pieces) {
                    if (villageStatuePiecePriority(piece) != priorityTier) {
                        continue;
                    }
                    sawPieceInThisTier = true;

                    if (!isVillagePiecePlacementAreaLoaded(level, piece)) {
                        waitingForThisTier = true;
                        continue;
                    }

                    BlockPos base = findVillageClueBoardPlacement(level, piece);
                    if (base == null) {
                        continue;
                    }

                    Direction front = directionToward(base, piece.getBoundingBox().getCenter());
                    if (placeVillageClueBoard(level, base, front, villageKey)) {
                        worldData.markVillageClueBoardGenerated(villageKey);
                        placed = true;
                        break;
                    }
                }

                if (!placed && sawPieceInThisTier && waitingForThisTier) {
                    break;
                }
            }
        }
    }

    private static BlockPos findVillageClueBoardPlacement(ServerLevel level, net.minecraft.world.level.levelgen.structure.StructurePiece piece) {
        BoundingBox box = piece.getBoundingBox();
        if (box == null) {
            return null;
        }

        BlockPos center = box.getCenter();
        // Rings 4..10 start farther out than the statue search (rings 1..3). Each ring's perimeter
        // is tried nearest the center first.
        for (int ring = 4; ring <= 10; ring++) {
            int minX = box.minX() - ring;
            int maxX = box.maxX() + ring;
            int minZ = box.minZ() - ring;
            int maxZ = box.maxZ() + ring;

            List<BlockPos> candidates = new ArrayList<>();
            for (int x = minX; x <= maxX; x++) {
                candidates.add(new BlockPos(x, 0, minZ));
                if (maxZ != minZ) {
                    candidates.add(new BlockPos(x, 0, maxZ));
                }
            }
            // Runs from minZ+1 to maxZ-1 because the x loop already added the corner columns.
            for (int z = minZ + 1; z < maxZ; z++) {
                candidates.add(new BlockPos(minX, 0, z));
                if (maxX != minX) {
                    candidates.add(new BlockPos(maxX, 0, z));
                }
            }

            // Candidates sit at y=0 while the center keeps its real y. That gap adds the same
            // amount to every distance, so the order is by horizontal distance to the piece
            // center.
            candidates.sort(java.util.Comparator.comparingDouble(pos -> pos.distSqr(center)));
            for (BlockPos horizontal : candidates) {
                if (!isFullChunkLoaded(level, horizontal.getX(), horizontal.getZ())) {
                    continue;
                }

                // The heightmap gives the first y above the top motion-blocking, non-leaf block.
                // So base is the first open block and base.below() is the ground.
                int floorY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, horizontal.getX(), horizontal.getZ());
                BlockPos base = new BlockPos(horizontal.getX(), floorY, horizontal.getZ());
                Direction front = directionToward(base, center);
                if (canPlaceVillageClueBoard(level, base, front)) {
                    return base;
                }
            }
        }
        return null;
    }

    private static boolean canPlaceVillageClueBoard(ServerLevel level, BlockPos base, Direction front) {
        // Refuses a spot with a statue within 7 blocks horizontally and -3..+4 vertically.
        if (hasNearbyVillageStatue(level, base, 7)) {
            return false;
        }

        Direction side = front.getClockWise();
        // The footprint is five columns along the side axis: posts at ±2 and planks at -1..1. Each
        // column needs a sturdy, dry floor below and five clear blocks above (dy 0..4).
        for (int width = -2; width <= 2; width++) {
            BlockPos postBase = base.relative(side, width);
            BlockPos floorPos = postBase.below();
            BlockState floor = level.getBlockState(floorPos);
            if (floor.isAir() || !floor.getFluidState().isEmpty() || !floor.isFaceSturdy(level, floorPos, Direction.UP)) {
                return false;
            }

            for (int dy = 0; dy <= 4; dy++) {
                BlockState state = level.getBlockState(postBase.above(dy));
                if (!state.getFluidState().isEmpty()) {
                    return false;
                }
                if (!state.isAir() && !state.canBeReplaced()) {
                    return false;
                }
            }

            // Rows 1..3 in front of and behind the board must also be open, where the paintings
            // hang.
            for (Direction boardFace : new Direction[]{front, front.getOpposite()}) {
                for (int dy = 1; dy <= 3; dy++) {
                    BlockState state = level.getBlockState(postBase.above(dy).relative(boardFace));
                    if (!state.getFluidState().isEmpty()) {
                        return false;
                    }
                    if (!state.isAir() && !state.canBeReplaced()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Re-checks the site before building. The board counts as placed once the first painting
     * hangs.
     */
    private static boolean placeVillageClueBoard(ServerLevel level, BlockPos base, Direction front, String villageKey) {
        if (!canPlaceVillageClueBoard(level, base, front)) {
            return false;
        }

        Direction side = front.getClockWise();
        List<BlockPos> placedBlocks = new ArrayList<>();

        // Generic open-field clue board: two posts, three plank slats, and a tiny fence roof.
        // Painting #1 rides the boards. Painting #2 is roughly a coin flip.
        for (int offset = -1; offset <= 1; offset++) {
            for (int dy = 1; dy <= 3; dy++) {
                BlockPos pos = base.relative(side, offset).above(dy);
                level.setBlock(pos, Blocks.OAK_PLANKS.defaultBlockState(), Block.UPDATE_ALL);
                placedBlocks.add(pos);
            }
        }
        for (int offset : new int[]{-2, 2}) {
            for (int dy = 0; dy <= 4; dy++) {
                BlockPos pos = base.relative(side, offset).above(dy);
                level.setBlock(pos, Blocks.OAK_FENCE.defaultBlockState(), Block.UPDATE_ALL);
                placedBlocks.add(pos);
            }
        }
        for (int offset = -1; offset <= 1; offset++) {
            BlockPos pos = base.relative(side, offset).above(4);
            level.setBlock(pos, Blocks.OAK_FENCE.defaultBlockState(), Block.UPDATE_ALL);
            placedBlocks.add(pos);
        }

        int entropy = mixVillageHintHash(villageKey, 0x2A71);
        int primaryIndex = Math.floorMod(entropy, VILLAGE_HINT_PAINTING_IDS.length);
        ResourceLocation primaryId = VILLAGE_HINT_PAINTING_IDS[primaryIndex];

        boolean primaryPlaced = spawnCluePaintingOnBoard(level, base, front, primaryId);
        if (!primaryPlaced) {
            // The first painting is required. If it can't hang, every block placed above is set to
            // air, and any replaceable block that stood there is not restored. The caller then
            // keeps searching.
            for (BlockPos pos : placedBlocks) {
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
            return false;
        }

        int secondaryEntropy = mixVillageHintHash(villageKey, 0x5D31);
        // The low bit of a separately salted hash decides the second painting, so roughly half the
        // villages get one.
        if ((secondaryEntropy & 1) == 0) {
            // Picks a variant other than the primary: adding 1 plus a value in 0..N-2 before
            // wrapping always skips primaryIndex. With N=4 and primary 3, the offsets 0..2 give
            // 4,5,6 mod 4 = 0,1,2. Needs at least two ids, since floorMod by N-1 = 0 throws
            // ArithmeticException.
            int secondaryIndex = Math.floorMod(primaryIndex + 1 + Math.floorMod(mixVillageHintHash(villageKey, 0x7423), VILLAGE_HINT_PAINTING_IDS.length - 1), VILLAGE_HINT_PAINTING_IDS.length);
            ResourceLocation secondaryId = VILLAGE_HINT_PAINTING_IDS[secondaryIndex];
            // The result is ignored, so a missing second painting doesn't undo the board.
            spawnCluePaintingOnBoard(level, base, front.getOpposite(), secondaryId);
        }

        return true;
    }

    private static boolean spawnCluePaintingOnBoard(ServerLevel level, BlockPos base, Direction front, ResourceLocation variantId) {
        var paintingRegistry = level.registryAccess().registryOrThrow(Registries.PAINTING_VARIANT);
        Holder.Reference<PaintingVariant> variant = paintingRegistry.getHolder(variantId).orElse(null);
        // Only 2x2 variants are accepted.
        if (variant == null || variant.value().width() != 2 || variant.value().height() != 2) {
            return false;
        }

        // Hangs one block out from the board face, two blocks above base.
        BlockPos attachPos = base.above(2).relative(front);
        Painting painting = new Painting(level, attachPos, front, variant);
        if (!painting.survives() || !level.addFreshEntity(painting)) {
            return false;
        }
        painting.playPlacementSound();
        return true;
    }

    private static boolean hasNearbyVillageStatue(ServerLevel level, BlockPos center, int radius) {
        // A radius below 1 is raised to 1.
        int r = Math.max(1, radius);
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                // Only columns within a circle of radius r count. For r=7 that is 149 of 225
                // columns, times 8 heights (dy -3..4), about 1,192 block reads per call.
                if (dx * dx + dz * dz > r * r) {
                    continue;
                }
                for (int dy = -3; dy <= 4; dy++) {
                    BlockPos pos = center.offset(dx, dy, dz);
                    if (level.getBlockState(pos).is(BelvotorBlocks.SHOVEL_KNIGHT_STATUE.get())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The result depends only on the key and salt, so a village always gets the same choices, and
     * each salt gives its own value. The result can be negative, so callers reduce it with
     * Math.floorMod.
     */
    private static int mixVillageHintHash(String villageKey, int salt) {
        int h = villageKey.hashCode() ^ salt;
        h ^= (h >>> 16);
        h *= 0x7FEB352D;
        h ^= (h >>> 15);
        h *= 0x846CA68B;
        return h ^ (h >>> 16);
    }

    /**
     * Hangs a 2x2 painting on an air block inside the house box that can't see the sky, trying the
     * block nearest the center first.
     */
    private static boolean spawnVillageHintPainting(ServerLevel level, net.minecraft.world.level.levelgen.structure.StructurePiece house, String villageKey, ResourceLocation variantId, int clueIndex) {
        var paintingRegistry = level.registryAccess().registryOrThrow(Registries.PAINTING_VARIANT);
        Holder.Reference<PaintingVariant> variant = paintingRegistry.getHolder(variantId).orElse(null);
        if (variant == null || variant.value().width() != 2 || variant.value().height() != 2) {
            return false;
        }

        BoundingBox box = house.getBoundingBox();
        if (box == null) {
            return false;
        }

        BlockPos center = box.getCenter();
        List<BlockPos> candidates = new ArrayList<>();
        // Skips the piece's bottom and top layers, and keeps one block above the lowest and two
        // below the highest build level.
        int minY = Math.max(level.getMinBuildHeight() + 1, box.minY() + 1);
        int maxY = Math.min(level.getMaxBuildHeight() - 2, box.maxY() - 1);

        for (int y = minY; y <= maxY; y++) {
            for (int x = box.minX(); x <= box.maxX(); x++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    if (!level.getBlockState(pos).isAir()) {
                        continue;
                    }
                    // Interior hint: no direct sky peeking.
                    if (level.canSeeSky(pos)) {
                        continue;
                    }
                    candidates.add(pos);
                }
            }
        }

        candidates.sort(java.util.Comparator.comparingDouble(pos -> pos.distSqr(center)));
        Direction[] orderedFacings = new Direction[]{Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};
        // The facing order rotates by a hash of the village and clue, so hints don't all try the
        // same wall first. clueIndex*97 gives each clue its own salt.
        int shift = Math.floorMod(mixVillageHintHash(villageKey, 0x19B7 + clueIndex * 97), orderedFacings.length);

        for (BlockPos pos : candidates) {
            for (int i = 0; i < orderedFacings.length; i++) {
                Direction facing = orderedFacings[(i + shift) % orderedFacings.length];
                Painting painting = new Painting(level, pos, facing, variant);
                if (!painting.survives()) {
                    continue;
                }
                // survives() alone can accept a painting whose position lies outside the piece.
                // This keeps the hint inside the house box.
                if (!box.isInside(BlockPos.containing(painting.position()))) {
                    continue;
                }
                if (level.addFreshEntity(painting)) {
                    painting.playPlacementSound();
                    return true;
                }
            }
        }
        return false;
    }

    private static int villageStatuePiecePriority(net.minecraft.world.level.levelgen.structure.StructurePiece piece) {
        if (piece == null) {
            return 100;
        }

        // Tiers come from substring matches on the piece's text form, tested in order, so a piece
        // matching both "well" and "house" gets 0. Unmatched pieces get 100, which the 0..3 tier
        // loops never reach.
        String id = piece.toString().toLowerCase(java.util.Locale.ROOT);
        if (id.contains("well") || id.contains("fountain")) {
            return 0;
        }
        if (id.contains("town_centers") || id.contains("meeting_point") || id.contains("meeting")) {
            return 1;
        }
        if (id.contains("church") || id.contains("temple")) {
            return 2;
        }

        if (id.contains("/houses/") || id.contains("house")) {
            return 3;
        }

        return 100;
    }

    private static int villagePaintingPiecePriority(net.minecraft.world.level.levelgen.structure.StructurePiece piece) {
        // Houses come first here. Unmatched pieces get 3 rather than 100, so every non-null piece
        // falls in 0..3.
        if (piece == null) {
            return 100;
        }

        String id = piece.toString().toLowerCase(java.util.Locale.ROOT);
        if (id.contains("/houses/") || id.contains("house")) {
            return 0;
        }
        if (id.contains("church") || id.contains("temple")) {
            return 1;
        }
        if (id.contains("town_centers") || id.contains("meeting_point") || id.contains("meeting")) {
            return 2;
        }

        return 3;
    }

    private static boolean isVillagePiecePlacementAreaLoaded(ServerLevel level, net.minecraft.world.level.levelgen.structure.StructurePiece piece) {
        BoundingBox box = piece.getBoundingBox();
        if (box == null) {
            return false;
        }

        int minX = box.minX() - 3;
        int maxX = box.maxX() + 3;
        int minZ = box.minZ() - 3;
        int maxZ = box.maxZ() + 3;
        level.getSeaLevel();

        // Only the four corner chunks of the box padded by 3 are checked. Each candidate column is
        // still checked on its own, and the clue board rings (up to 10) reach past this padding.
        return isFullChunkLoaded(level, minX, minZ)
                && isFullChunkLoaded(level, minX, maxZ)
                && isFullChunkLoaded(level, maxX, minZ)
                && isFullChunkLoaded(level, maxX, maxZ);
    }

    private static boolean isFullChunkLoaded(ServerLevel level, int blockX, int blockZ) {
        // The arithmetic shift rounds down for negatives, so x=-17 maps to chunk -2. getChunkNow
        // returns null for a chunk that is not loaded and does not load it.
        return level.getChunkSource().getChunkNow(blockX >> 4, blockZ >> 4) != null;
    }

    private static BlockPos findVillageStatuePlacement(ServerLevel level, net.minecraft.world.level.levelgen.structure.StructurePiece piece) {
        BoundingBox box = piece.getBoundingBox();
        if (box == null) {
            return null;
        }

        // Search rings just outside the piece's bounds, not inside the building.
        for (int ring = 1; ring <= 3; ring++) {
            int minX = box.minX() - ring;
            int maxX = box.maxX() + ring;
            int minZ = box.minZ() - ring;
            int maxZ = box.maxZ() + ring;
            List<BlockPos> candidates = new ArrayList<>();

            for (int x = minX; x <= maxX; x++) {
                candidates.add(new BlockPos(x, 0, minZ));
                if (maxZ != minZ) {
                    candidates.add(new BlockPos(x, 0, maxZ));
                }
            }
            for (int z = minZ + 1; z < maxZ; z++) {
                candidates.add(new BlockPos(minX, 0, z));
                if (maxX != minX) {
                    candidates.add(new BlockPos(maxX, 0, z));
                }
            }

            BlockPos center = box.getCenter();
            candidates.sort(java.util.Comparator.comparingDouble(pos -> pos.distSqr(center)));
            for (BlockPos pos : candidates) {
                if (!isFullChunkLoaded(level, pos.getX(), pos.getZ())) {
                    continue;
                }
                int floorY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ());
                BlockPos candidate = new BlockPos(pos.getX(), floorY, pos.getZ());
                if (canPlaceVillageStatue(level, candidate)) {
                    return candidate;
                }
            }
        }

        return null;
    }

    private static boolean canPlaceVillageStatue(ServerLevel level, BlockPos pos) {
        // Keeps y above the lowest build level and y+3 below the top, so all four checked blocks
        // stay in range.
        if (pos.getY() <= level.getMinBuildHeight() || pos.getY() + 3 >= level.getMaxBuildHeight()) {
            return false;
        }

        BlockPos floorPos = pos.below();
        BlockState floor = level.getBlockState(floorPos);
        if (floor.isAir() || !floor.getFluidState().isEmpty() || !floor.isFaceSturdy(level, floorPos, Direction.UP)) {
            return false;
        }

        // The statue position and the three blocks above must be dry and either air or
        // replaceable.
        for (int dy = 0; dy <= 3; dy++) {
            BlockState state = level.getBlockState(pos.above(dy));
            if (!state.getFluidState().isEmpty()) {
                return false;
            }
            if (!state.isAir() && !state.canBeReplaced()) {
                return false;
            }
        }

        return true;
    }

    private static Direction directionToward(BlockPos from, BlockPos target) {
        int dx = target.getX() - from.getX();
        int dz = target.getZ() - from.getZ();
        // Faces along the dominant axis, and ties go to the z axis. Example: dx=3, dz=-5 gives
        // NORTH; dx=dz=0 gives SOUTH.
        if (Math.abs(dx) > Math.abs(dz)) {
            return dx >= 0 ? Direction.EAST : Direction.WEST;
        }
        return dz >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    @SuppressWarnings("unused")
    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        // Only the server-side player is handled, so the client-side firing of this event is
        // ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Right-click fires once for each hand, so only the main-hand pass deposits. Otherwise the
        // offhand pass could deposit or scold a second time.
        if (event.getHand() == InteractionHand.MAIN_HAND
                && player.level().getBlockState(event.getPos()).is(BelvotorBlocks.SHOVEL_KNIGHT_STATUE.get())
                && player.level().getBlockEntity(event.getPos()) instanceof ShovelKnightStatueBlockEntity statue) {
            int coins = BelvotorPlayerData.getCoinCount(player);
            // With coins but a full statue nothing is deposited, yet the click is still consumed
            // below.
            if (coins > 0 && statue.getCoinRoom() > 0) {
                ShovelKnightStatueBlockEntity.DepositResult deposit = statue.depositCoins((ServerLevel) player.level(), coins);
                int accepted = deposit.acceptedCoins();
                if (accepted > 0) {
                    // Coins the statue refuses stay with the player. For example, 10 held and 6
                    // accepted leaves 4.
                    BelvotorPlayerData.setCoinCount(player, coins - accepted);
                    player.level().playSound(
                            null,
                            event.getPos(),
                            SoundEvents.ARMOR_EQUIP_CHAIN.value(),
                            net.minecraft.sounds.SoundSource.BLOCKS,
                            0.7f,
                            1.35f
                    );
                    ((ServerLevel) player.level()).sendParticles(
                            ParticleTypes.HAPPY_VILLAGER,
                            event.getPos().getX() + 0.5,
                            event.getPos().getY() + 0.45,
                            event.getPos().getZ() + 0.5,
                            Math.min(18, Math.max(4, accepted)),
                            0.42,
                            0.2,
                            0.42,
                            0.05
                    );
                    if (deposit.globalHeartDelta() > 0) {
                        player.level().playSound(
                                null,
                                event.getPos(),
                                SoundEvents.BEACON_POWER_SELECT,
                                net.minecraft.sounds.SoundSource.BLOCKS,
                                1.1f,
                                0.72f
                        );
                    }
                }
            } else if (coins <= 0) {
                statue.triggerDispleasure((ServerLevel) player.level());
                player.displayClientMessage(
                        Component.literal("The statue seems displeased.").withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC),
                        true
                );
                player.level().playSound(
                        null,
                        event.getPos(),
                        SoundEvents.ARMOR_STAND_HIT,
                        net.minecraft.sounds.SoundSource.BLOCKS,
                        0.85f,
                        0.82f
                );
            }
            // Any main-hand click on the statue is consumed, so the block's own use never runs.
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }

        if (handleStuckShovelInteraction(player, event.getPos(), false)) {
            event.setCancellationResult(InteractionResult.SUCCESS);
            event.setCanceled(true);
            return;
        }

        // While a player has spade state, every block right-click is consumed.
        BelvotorState state = BelvotorStateManager.get(player.getUUID());
        if (state == null) {
            return;
        }

        event.setCancellationResult(InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    @SuppressWarnings("unused")
    @SubscribeEvent
    public static void onFall(LivingFallEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            LivingEntity living = event.getEntity();
            // Entities tagged with a trial spawn tick above zero take no fall damage, and their
            // fall distance is reset.
            if (living.getPersistentData().getLong("BelvotorTrialSpawnTick") > 0L) {
                living.fallDistance = 0.0f;
                event.setCanceled(true);
            }
            return;
        }

        BelvotorState state = BelvotorStateManager.get(player.getUUID());
        // Players without a primed state, or who are water plunging, take an ordinary padded fall.
        if (state == null || state.phase != BelvotorState.Phase.PRIMED || state.waterPlunging) {
            applyPaddingToOrdinaryFall(event, player);
            return;
        }

        double fallDistance = effectiveFallDistance(player, state, event.getDistance());

        // Sneaking disables the rocket, and an available rocket lowers what counts as enough
        // height to bounce.
        boolean rocketStompAvailable = !player.isShiftKeyDown()
                && !BelvotorStateManager.hasUsedOpeningRocket(player.getUUID())
                && hasFunctionalRocket(player.getMainHandItem());
        // Falls too short for any bounce also end the brace and chain.
        if (!BelvotorRules.isEnoughForAnyBounce(fallDistance, rocketStompAvailable, hasPaddingBounceWindow(player))) {
            clearBraceAndChain(player);
            applyPaddingToOrdinaryFall(event, player);
            return;
        }

        resolveImpact(player, state, fallDistance, event, false, false, null);
    }

    private static void resolveImpact(
            ServerPlayer player,
            BelvotorState state,
            double fallDistance,
            LivingFallEvent fallEvent,
            boolean fromWater,
            boolean fromLava,
            BlockPos anticipatedLandingPos
    ) {
        // An anticipated position is used when the landing is known before contact. Otherwise the
        // block under the player is used.
        BlockPos landingPos = anticipatedLandingPos != null ? anticipatedLandingPos : player.getOnPos();
        // Lava bounces treat the surface as lava whatever block sits at the position.
        BlockState landingState = fromLava
                ? Blocks.LAVA.defaultBlockState()
                : player.level().getBlockState(landingPos);
        // Sneaking absorbs the impact only for falls over 3 blocks. Shorter sneaking falls still
        // bounce.
        boolean absorbing = player.isShiftKeyDown() && fallDistance > 3.0;
        boolean lilyPadLanding = !fromLava && landingState.is(Blocks.LILY_PAD);
        boolean chained = BelvotorStateManager.isChainActive(player.getUUID());
        ItemStack shovel = player.getMainHandItem();
        int maxChainJumps = BelvotorUpgradeData.maxChainJumps(shovel);
        // A cursed ritual shovel refuses to bounce from more than 16 blocks. The fall event is not
        // changed here, so the fall is not padded.
        if (!absorbing
                && isCursedRitualShovel(shovel)
                && fallDistance > BelvotorRules.OMINOUS_MAX_BOUNCE_FALL) {
            PacketDistributor.sendToPlayer(player, ImpactFeedbackPayload.canceled());
            clearBraceAndChain(player);
            if (fallEvent != null) {
                player.level().playSound(null, player.blockPosition(), SoundEvents.DISPENSER_FAIL,
                        SoundSource.PLAYERS, 0.68f, 0.72f);
            }
            return;
        }
        // Once the chain limit is reached only the brace is cancelled, and the fall is padded as
        // an ordinary one.
        if (!absorbing
                && !BelvotorStateManager.canContinueChain(player.getUUID(), maxChainJumps)) {
            PacketDistributor.sendToPlayer(player, ImpactFeedbackPayload.canceled());
            BelvotorStateManager.cancelBrace(player.getUUID());
            if (fallEvent != null) {
                applyPaddingToOrdinaryFall(fallEvent, player);
            }
            return;
        }
        int eleganceLevel = getEleganceLevel(player, shovel);
        boolean elegant = eleganceLevel > 0;
        ServerLevel level = (ServerLevel) player.level();
        // Anticipated landings get 0.15 extra credit for reward checks only. For example, 19.9
        // counts as 20.05 and clears the 20-block thresholds, but durability, damage and bounce
        // height still use the raw distance.
        double rewardFallDistance = fallDistance + (anticipatedLandingPos != null ? 0.15 : 0.0);
        boolean persistance = BelvotorOminousData.isAwakened(shovel);
        boolean cursedOminous = isCursedRitualShovel(shovel);
        boolean perfectJump = !absorbing && (persistance
                ? BelvotorRules.isPersistancePerfectJump(rewardFallDistance)
                : BelvotorRules.isPerfectJump(rewardFallDistance));
        boolean precisionLanding = !absorbing && landingState.is(BelvotorTags.PRECISION_SURFACES);
        int shatteredGlass = 0;
        boolean clearedSnow = false;
        boolean trampledFarmland = false;
        BlockPos impactPos = landingPos;

        // A snow layer is broken without drops and the impact moves one block down. Every later
        // surface check then sees the block under the snow.
        if (!fromLava && landingState.is(Blocks.SNOW)) {
            level.destroyBlock(landingPos, false, player, 512);
            clearedSnow = true;
            impactPos = landingPos.below();
            landingState = level.getBlockState(impactPos);
        }

        // This is recomputed after snow clearing, so a precision surface buried under snow still
        // counts.
        precisionLanding = !absorbing && landingState.is(BelvotorTags.PRECISION_SURFACES);
        // No-bounce surfaces are tested after snow removal, so a layer on top of one does not hide
        // it.
        if (!fromLava && landingState.is(BelvotorTags.NO_BOUNCE_SURFACES)) {
            PacketDistributor.sendToPlayer(player, ImpactFeedbackPayload.canceled());
            clearBraceAndChain(player);
            if (fallEvent != null) {
                applyPaddingToOrdinaryFall(fallEvent, player);
            }
            return;
        }

        if (!fromLava && landingState.is(BelvotorTags.FRAGILE_GLASS)) {
            shatteredGlass = shatterGlass(level, player, shovel, impactPos, fallDistance);
        }
        // Farmland becomes dirt, and later particles, sounds and marks use dirt.
        if (!fromLava && landingState.is(Blocks.FARMLAND)) {
            level.setBlockAndUpdate(impactPos, Blocks.DIRT.defaultBlockState());
            landingState = Blocks.DIRT.defaultBlockState();
            trampledFarmland = true;
        }

        if (!fromLava) {
            reactToRedstoneImpact(level, player, impactPos, landingState, rewardFallDistance, absorbing);
            if (!precisionLanding) {
                playPreImpactDigFeedback(level, player, landingState, impactPos, rewardFallDistance);
            }
            spawnTieredImpactParticles(level, player, landingState, impactPos, rewardFallDistance, elegant);
            if (rewardFallDistance >= 40.0) {
                spawnWhiteImpactSpiral(level, player, impactPos, rewardFallDistance, elegant);
            }
        } else {
            playLavaBounceFeedback(level, player, impactPos, rewardFallDistance);
            player.clearFire();
        }

        if (!fromLava && BelvotorUpgradeData.isLavaProof(shovel)) {
            spawnLavaProofImpactSparks(level, player, impactPos);
        }

        Vec3 current = player.getDeltaMovement();
        double directionX = state.hasAirborneVelocity ? state.lastAirborneX : current.x;
        double directionZ = state.hasAirborneVelocity ? state.lastAirborneZ : current.z;
        double directionLength = Math.sqrt(directionX * directionX + directionZ * directionZ);
        // A chained bounce takes its direction from the player's yaw with unit length. Otherwise a
        // near-zero incoming direction (under 0.035) falls back to the banked speed, then to the
        // peak airborne velocity.
        if (chained) {
            float yawRadians = player.getYRot() * Mth.DEG_TO_RAD;
            directionX = -Mth.sin(yawRadians);
            directionZ = Mth.cos(yawRadians);
            directionLength = 1.0;
        } else if (directionLength < BelvotorRules.IMPACT_DIRECTION_FALLBACK_SPEED) {
            double bankLength = state.bankedHorizontalSpeed();
            if (bankLength >= BelvotorRules.IMPACT_DIRECTION_FALLBACK_SPEED) {
                directionX = state.bankedHorizontalX;
                directionZ = state.bankedHorizontalZ;
                directionLength = bankLength;
            } else if (state.hasPeakHorizontalVelocity) {
                directionX = state.peakHorizontalX;
                directionZ = state.peakHorizontalZ;
                directionLength = Math.sqrt(directionX * directionX + directionZ * directionZ);
            }
        }

        // Water entries use the live velocity, because the stored airborne speed does not apply
        // there.
        double preservedHorizontalSpeed = fromWater
                ? Math.sqrt(current.x * current.x + current.z * current.z)
                : state.preservedHorizontalSpeed();
        // The direction is normalised and scaled by the preserved speed. The guard avoids dividing
        // by a zero length, leaving no horizontal motion.
        double incomingX = directionLength > 1.0E-5 ? (directionX / directionLength) * preservedHorizontalSpeed : 0.0;
        double incomingZ = directionLength > 1.0E-5 ? (directionZ / directionLength) * preservedHorizontalSpeed : 0.0;
        int routeJumpCountBeforeImpact = BelvotorStateManager.getChainJumpCount(player.getUUID());
        boolean rocketAssisted = !absorbing
                && !BelvotorStateManager.hasUsedOpeningRocket(player.getUUID())
                && hasFunctionalRocket(shovel);
        // This fires only on the last allowed chain jump. For example, with 5 max jumps the count
        // before impact must be 4.
        boolean concordanceFinalRocket = !absorbing
                && persistance
                && hasPersistanceAgilityCombo(player, shovel)
                && routeJumpCountBeforeImpact == maxChainJumps - 1;

        if (!absorbing && !fromLava && rewardFallDistance >= BelvotorRules.STOMP_DAMAGE_MIN_FALL) {
            damageEntitiesBelow(level, player, shovel, impactPos, rewardFallDistance);
        }

        // Awakened shovels never lose durability from impacts.
        int durabilityCost = BelvotorRules.durabilityCost(fallDistance, absorbing);
        if (!BelvotorOminousData.isAwakened(shovel)) {
            shovel.hurtAndBreak(durabilityCost, player, EquipmentSlot.MAINHAND);
        }

        // Real fall events get the event-based rule, and anticipated landings get direct damage. A
        // call with neither applies no fall damage rule here.
        if (fallEvent != null) {
            applyFallDamageRule(fallEvent, player, fallDistance);
        } else if (anticipatedLandingPos != null) {
            applyDirectFallDamageRule(player, fallDistance);
        }

        if (!fromLava) {
            // Bounces with a cursed shovel play no impact sounds. Its own squish and refusal
            // sounds play later instead.
            if (!cursedOminous || absorbing) {
                playImpactSounds(player, landingState, rewardFallDistance, absorbing, perfectJump);
            }
        } else if (!absorbing) {
            awardAdvancement(player, HOT_FOOT_ADVANCEMENT_ID, "hot_foot");
        }

        if (precisionLanding) {
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 200, 0, false, true, true));
            if (rewardFallDistance >= 20.0) {
                awardAdvancement(player, THREAD_THE_NEEDLE_ADVANCEMENT_ID, "thread_the_needle");
            }
        }
        long gameTime = level.getGameTime();
        // The rumble covers only the 36–40 band, because from 40 the crouch-slam shockwave takes
        // over.
        if (absorbing
                && !fromLava
                && rewardFallDistance >= BelvotorRules.CROUCH_RUMBLE_MIN_FALL
                && rewardFallDistance < BelvotorRules.CROUCH_SHOCKWAVE_MIN_FALL) {
            sendGroundRumble(level, player, impactPos, rewardFallDistance, false,
                    isCursedRitualShovel(shovel) ? 0.33f : 1.0f);
        }
        if (absorbing && !fromLava && BelvotorOminousData.isAwakened(shovel) && rewardFallDistance > 3.0) {
            queueCookableSlamTargets(level, player, impactPos);
        }

        if (absorbing && !fromLava && rewardFallDistance >= BelvotorRules.CROUCH_SHOCKWAVE_MIN_FALL) {
            boolean damagedEntity = playCrouchSlamShockwave(level, player, impactPos, landingState, shovel, rewardFallDistance);
            if (damagedEntity && rewardFallDistance >= BelvotorRules.CROUCH_SHOCKWAVE_MIN_FALL) {
                awardAdvancement(player, FOR_HONOUR_ADVANCEMENT_ID, "for_honour");
            }
        }
        if (absorbing && !fromLava && BelvotorOminousData.isAwakened(shovel)) {
            applyPersistanceSlam(level, player, impactPos, rewardFallDistance);
        }
        if (absorbing && !fromLava && rewardFallDistance > 3.0 && hasFunctionalUpheaval(player, shovel)) {
            scheduleUpheavalSlam(level, player, impactPos, rewardFallDistance);
        }
        if (absorbing && !fromLava && rewardFallDistance > 3.0) {
            plantStuckShovel(level, player, impactPos, landingState);
        }

        double safeJumpMax = belvotorImpactSafeFallLimit(player, shovel);
        // Overload is the distance past the safe limit, never negative. For example, a safe limit
        // of 30 and a fall of 42 gives 12.
        double overload = Math.max(0.0, fallDistance - safeJumpMax);
        boolean woodenChaos = false;
        int chainJumpCount = 0;
        int lavaBouncesUsed = BelvotorStateManager.getLavaBouncesUsed(player.getUUID());
        Vec3 outgoing;
        if (!absorbing) {
            // Awakened shovels skip the normal height rule, using min(fall, 85) / 1.6. So 40 gives
            // 25 and 100 gives 53.125.
            double baseHeight = BelvotorOminousData.isAwakened(shovel)
                    ? Math.min(fallDistance, PERSISTANCE_SAFE_MAX_FALL) / BelvotorRules.BOUNCE_HEIGHT_DIVISOR
                    : BelvotorRules.targetBounceHeight(fallDistance);
            double launchY = BelvotorRules.launchVelocityForHeight(player, baseHeight);
            // A chained bounce gets no 2.5x horizontal boost, and its speed is also limited
            // against the launch speed.
            double horizontalMultiplier = chained ? 1.0 : BelvotorRules.FIRST_JUMP_HORIZONTAL_MULTIPLIER;
            double recoverableHorizontalSpeed = preservedHorizontalSpeed;
            if (chained && !fromWater) {
                recoverableHorizontalSpeed = BelvotorRules.limitChainedHorizontalSpeed(
                        recoverableHorizontalSpeed,
                        launchY
                );
            }
            double baseHorizontalSpeed = recoverableHorizontalSpeed * horizontalMultiplier;
            double aimedHorizontalSpeed = BelvotorRules.aimedHorizontalSpeed(
                    baseHorizontalSpeed,
                    launchY,
                    player.getXRot()
            );
            double aimedVerticalSpeed = BelvotorRules.aimedVerticalSpeed(
                    baseHorizontalSpeed,
                    launchY,
                    player.getXRot()
            );
            // The bounce direction comes from yaw, not from the incoming direction. Incoming
            // motion only contributes its speed.
            float yawRadians = player.getYRot() * Mth.DEG_TO_RAD;
            double aimedDirectionX = -Mth.sin(yawRadians);
            double aimedDirectionZ = Mth.cos(yawRadians);
            outgoing = new Vec3(
                    aimedDirectionX * aimedHorizontalSpeed,
                    aimedVerticalSpeed,
                    aimedDirectionZ * aimedHorizontalSpeed
            );
            // The opening rocket is marked used here, so it helps at most once until that flag is
            // reset.
            if (rocketAssisted) {
                BelvotorStateManager.markOpeningRocketUsed(player.getUUID());
                double rocketBonus = BelvotorRules.rocketBonusVelocity(player);
                double rocketAngle = BelvotorRules.launchAngleRadians(player.getXRot());
                double rocketHorizontal = rocketBonus * Math.cos(rocketAngle);
                double rocketVertical = rocketBonus * Math.sin(rocketAngle);
                outgoing = outgoing.add(
                        aimedDirectionX * rocketHorizontal,
                        rocketVertical,
                        aimedDirectionZ * rocketHorizontal
                );
            }
            if (concordanceFinalRocket) {
                double rocketBonus = BelvotorRules.concordanceFinalRocketBonusVelocity(player);
                double rocketAngle = BelvotorRules.launchAngleRadians(player.getXRot());
                double rocketHorizontal = rocketBonus * Math.cos(rocketAngle);
                double rocketVertical = rocketBonus * Math.sin(rocketAngle);
                outgoing = outgoing.add(
                        aimedDirectionX * rocketHorizontal,
                        rocketVertical,
                        aimedDirectionZ * rocketHorizontal
                );
            }
            // Doubling comes after both rocket bonuses, so their horizontal part is doubled too.
            // Vertical speed is unchanged.
            if (precisionLanding) {
                outgoing = new Vec3(outgoing.x * 2.0, outgoing.y, outgoing.z * 2.0);
            }
            // A cursed shovel throws the player in a random direction. Horizontal speed is 78–98%
            // of the computed value with a floor of 0.34, and lift is 84–102%.
            if (isCursedRitualShovel(shovel)) {
                double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
                double horizontal = Math.max(0.34, Math.hypot(outgoing.x, outgoing.z)
                        * (0.78 + level.getRandom().nextDouble() * 0.20));
                double awkwardLift = outgoing.y * (0.84 + level.getRandom().nextDouble() * 0.18);
                outgoing = new Vec3(Math.cos(angle) * horizontal, awkwardLift, Math.sin(angle) * horizontal);
                level.playSound(null, impactPos, SoundEvents.VILLAGER_NO, SoundSource.PLAYERS,
                        0.42f, 1.22f + level.getRandom().nextFloat() * 0.18f);
                level.playSound(null, impactPos, SoundEvents.SLIME_SQUISH_SMALL, SoundSource.PLAYERS,
                        0.34f, 0.72f + level.getRandom().nextFloat() * 0.12f);
            }
            // Chain, lava and lily-pad counters advance only on real bounces, never on absorbing
            // slams.
            chainJumpCount = BelvotorStateManager.recordChainJump(player.getUUID(), gameTime, maxChainJumps);
            if (fromLava) {
                lavaBouncesUsed = BelvotorStateManager.recordLavaBounce(player.getUUID());
            }
            // Every bounce reports whether it landed on a lily pad, so a non-lily landing can
            // affect the streak. Three or more awards the advancement.
            int lilyPadStreak = BelvotorStateManager.recordLilyPadJump(player.getUUID(), lilyPadLanding);
            if (lilyPadLanding) {
                submergeLilyPad(level, player, impactPos);
                if (lilyPadStreak >= 3) {
                    awardAdvancement(player, HOP_SKIP_JUMP_ADVANCEMENT_ID, "hop_skip_and_a_jump");
                }
            }
            if (rocketAssisted) {
                if (persistance) {
                    level.playSound(null, player.getX(), player.getY(), player.getZ(),
                            SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.PLAYERS, 0.18f, 1.12f);
                } else {
                    playRocketAssist(level, player, outgoing, precisionLanding);
                }
            }
            if (concordanceFinalRocket) {
                playRocketAssist(level, player, outgoing, precisionLanding);
            }
        } else {
            // An absorbing slam keeps the incoming horizontal speed, drops vertical speed to zero
            // and ends the chain.
            outgoing = new Vec3(incomingX, 0.0, incomingZ);
            BelvotorStateManager.clearChain(player.getUUID());
        }
        // Both ends are inclusive, so 55.0 and 65.0 both boom.
        if (!absorbing
                && !precisionLanding
                && rewardFallDistance >= 55.0
                && rewardFallDistance <= 65.0) {
            playMomentumBoom(level, player);
        }
        if (!absorbing
                && !fromLava
                && !precisionLanding
                && rewardFallDistance >= BelvotorRules.GROUND_QUAKE_THRESHOLD) {
            playMassiveGroundQuake(level, player, impactPos, landingState, rewardFallDistance);
        }

        if (perfectJump) {
            celebratePerfectJump(level, player, shovel, eleganceLevel, precisionLanding);
        }
        if (!absorbing && (elegant || perfectJump)) {
            BelvotorPerfectTrails.start(player, elegant);
        }

        if (!fromLava) {
            BelvotorImpactMarks.add(player, impactPos, landingState, rewardFallDistance);
        }
        PacketDistributor.sendToPlayer(player, new ImpactFeedbackPayload(
                !absorbing,
                absorbing,
                (float) overload,
                true,
                outgoing.x,
                outgoing.y,
                outgoing.z,
                woodenChaos,
                perfectJump,
                rocketAssisted,
                chainJumpCount,
                lavaBouncesUsed,
                BelvotorPlayerData.getPersistanceUltCharge(player)
        ));
        // The launch is applied on the server as well as sent in the payload.
        applyLaunchImmediately(player, outgoing);
        if (!absorbing) {
            BelvotorMomentumTracker.restartAfterBounce(player, outgoing);
            BelvotorLeafPass.grantPostBounceGrace(player);
        }
        // Per-fall state is cleared only after the launch has been applied and sent.
        BelvotorStateManager.clear(player.getUUID());
    }

    private static int shatterGlass(ServerLevel level, ServerPlayer player, ItemStack shovel, BlockPos center, double fallDistance) {
        int minOffset;
        int maxOffset;
        // Area by fall: 90 or more breaks 5x5, 32 or more breaks 3x3, and anything less breaks
        // only the centre block, all on the centre's Y level.
        if (fallDistance >= BelvotorRules.MASSIVE_GLASS_BURST_THRESHOLD) {
            minOffset = -2;
            maxOffset = 2;
        } else if (fallDistance >= BelvotorRules.GLASS_BURST_THRESHOLD) {
            minOffset = -1;
            maxOffset = 1;
        } else {
            minOffset = 0;
            maxOffset = 0;
        }

        int broken = 0;
        // Awakened shovels always act as Silk Touch here.
        boolean silkTouch = BelvotorOminousData.isAwakened(shovel) || getVanillaEnchantmentLevel(player, shovel, Enchantments.SILK_TOUCH) > 0;
        for (int dx = minOffset; dx <= maxOffset; dx++) {
            for (int dz = minOffset; dz <= maxOffset; dz++) {
                BlockPos pos = center.offset(dx, 0, dz);
                BlockState state = level.getBlockState(pos);
                if (state.is(BelvotorTags.FRAGILE_GLASS)) {
                    BlockEntity blockEntity = level.getBlockEntity(pos);
                    Item expectedSilkDrop = silkTouch ? state.getBlock().asItem() : Items.AIR;
                    // The count is taken before any drop exists so markPendingSilkPickup can tell
                    // a later pickup from items already held. It is -1 when no silk drop is
                    // expected.
                    int silkInventoryCountBefore = expectedSilkDrop != Items.AIR ? player.getInventory().countItem(expectedSilkDrop) : -1;
                    // Drops are spawned here with the player and shovel as loot context, so Silk
                    // Touch applies, and destroyBlock below passes false so the block is not
                    // dropped a second time. 512 is the neighbour-update recursion limit.
                    Block.dropResources(state, level, pos, blockEntity, player, shovel);
                    if (level.destroyBlock(pos, false, player, 512)) {
                        broken++;
                        if (expectedSilkDrop != Items.AIR) {
                            // Only blocks that were actually destroyed register a pending pickup,
                            // so a failed destroy leaves no stale entry.
                            markPendingSilkPickup(player, expectedSilkDrop, silkInventoryCountBefore);
                        }
                    }
                }
            }
        }
        return broken;
    }

    private static void damageEntitiesBelow(ServerLevel level, ServerPlayer player, ItemStack shovel, BlockPos impactPos, double fallDistance) {
        // Scale runs from 0 at 20 blocks to 1 at 64, so the radius grows from 1.05 to 1.90. A
        // 42-block fall gives scale 0.5 and radius 1.475.
        double scale = Mth.clamp((fallDistance - 20.0) / 44.0, 0.0, 1.0);
        double radius = 1.05 + scale * 0.85;
        AABB stompArea = new AABB(
            player.getX() - radius, impactPos.getY() - 1.2, player.getZ() - radius,
            player.getX() + radius, impactPos.getY() + 1.35, player.getZ() + radius
        );
        float baseDamage = (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // The bonus is one point per 8 blocks past 20, capped at 10 from 100 blocks up. A 36-block
        // fall adds 2.
        float fallBonus = (float) Mth.clamp((fallDistance - 20.0) / 8.0, 0.0, 10.0);

        DamageSource damageSource = player.damageSources().playerAttack(player);
        for (LivingEntity target : level.getEntitiesOfClass(
            LivingEntity.class,
            stompArea,
            entity -> entity.isAlive() && entity != player)) {
            // Shovel enchantments modify the combined base and fall damage for each target
            // separately.
            float damage = EnchantmentHelper.modifyDamage(level, shovel, target, damageSource, baseDamage + fallBonus);
            target.hurt(damageSource, damage);
        }
    }

    private static void applyLaunchImmediately(ServerPlayer player, Vec3 velocity) {
        player.setDeltaMovement(velocity);
        player.setOnGround(false);
        // hurtMarked makes the server send the new motion to the client. Fall distance is reset so
        // the launch does not carry an earlier fall into the next landing.
        player.hurtMarked = true;
        player.hasImpulse = true;
        player.resetFallDistance();
    }

    private static void applyPaddingToOrdinaryFall(LivingFallEvent event, ServerPlayer player) {
        ItemStack shovel = player.getMainHandItem();
        // Only a shovel held in the main hand pads an ordinary fall.
        if (!shovel.is(ItemTags.SHOVELS)) {
            return;
        }
        if (BelvotorOminousData.isAwakened(shovel)) {
            // For awakened shovels, hasPaddingSource requires the Agility head combo, and the
            // Padding enchantment is ignored.
            if (!hasPaddingSource(player, shovel)) {
                return;
            }

            float distance = event.getDistance();
            // Awakened padding cancels falls up to 32 blocks. Above that, the distance is the safe
            // distance plus the excess, so only the blocks past 32 count. For example, safe 3 and
            // a fall of 40 give 11.
            if (distance <= 32.0f) {
                event.setDistance(0.0f);
            } else {
                float vanillaSafeDistance = (float) player.getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
                event.setDistance(vanillaSafeDistance + (distance - 32.0f));
            }
            return;
        }
        if (!hasPaddingSource(player, shovel)) {
            return;
        }

        // Padding extends the safe fall distance by the vanilla safe fall distance once more.
        float vanillaSafeDistance = (float) player.getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        event.setDistance(Math.max(0.0f, event.getDistance() - vanillaSafeDistance));
    }

    private static boolean hasPaddingBounceWindow(ServerPlayer player) {
        if (player == null) {
            return false;
        }

        // Hotbar slots 0 to 8 plus the offhand are checked, and the main-hand item is one of the
        // hotbar slots. A null player has no window.
        for (int slot = 0; slot < 9; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (hasPaddingSource(player, stack)) {
                return true;
            }
        }
        return hasPaddingSource(player, player.getOffhandItem());
    }

    private static boolean hasPaddingSource(ServerPlayer player, ItemStack shovel) {
        if (player == null || shovel == null || shovel.isEmpty() || !shovel.is(ItemTags.SHOVELS)) {
            return false;
        }

        // Awakened shovels take padding only from the combo, never from the enchantment.
        if (BelvotorOminousData.isAwakened(shovel)) {
            return hasPersistanceAgilityCombo(player, shovel);
        }

        // If the enchantment is absent from the registry, the lookup yields null and no shovel
        // counts as padded.
        Holder.Reference<Enchantment> padding = player.registryAccess()
            .lookupOrThrow(Registries.ENCHANTMENT)
            .get(PADDING_ENCHANTMENT_KEY)
            .orElse(null);
        return padding != null && shovel.getEnchantmentLevel(padding) > 0;
    }

    private static boolean hasFunctionalPadding(ServerPlayer player, ItemStack shovel) {
        return hasPaddingSource(player, shovel);
    }

    private static boolean hasPersistanceAgilityCombo(ServerPlayer player, ItemStack shovel) {
        return player != null
            && BelvotorOminousData.isAwakened(shovel)
            && player.getItemBySlot(EquipmentSlot.HEAD).is(BelvotorItems.AGILITY.get());
    }

    private static void tickFunctionalPaddingEffect(ServerPlayer player) {
        ItemStack shovel = player.getMainHandItem();
        boolean combo = hasPersistanceAgilityCombo(player, shovel);
        boolean active = hasPaddingSource(player, shovel);
        if (combo) {
            MobEffectInstance current = player.getEffect(BelvotorEffects.CONCORDANCE);
            // A duration of -1 means infinite. The effect is re-added only when it is missing or
            // finite, so it is not reapplied every tick.
            if (current == null || !current.isInfiniteDuration()) {
                // The effect is neither ambient nor shown as particles, but its icon is visible.
                player.addEffect(new MobEffectInstance(BelvotorEffects.CONCORDANCE, MobEffectInstance.INFINITE_DURATION, 0, false, false, true));
            }
        } else if (player.hasEffect(BelvotorEffects.CONCORDANCE)) {
            player.removeEffect(BelvotorEffects.CONCORDANCE);
        }

        if (active) {
            MobEffectInstance current = player.getEffect(BelvotorEffects.PADDING);
            if (current == null || !current.isInfiniteDuration()) {
                player.addEffect(new MobEffectInstance(BelvotorEffects.PADDING, MobEffectInstance.INFINITE_DURATION, 0, false, false, true));
            }
        } else if (player.hasEffect(BelvotorEffects.PADDING)) {
            player.removeEffect(BelvotorEffects.PADDING);
        }
    }

    private static double belvotorImpactSafeFallLimit(ServerPlayer player, ItemStack shovel) {
        // Impact limits are 64 blocks, or 85 when awakened, and 1.25 times that with padding,
        // which gives 80 or 106.25.
        double base = BelvotorOminousData.isAwakened(shovel) ? PERSISTANCE_SAFE_MAX_FALL : BelvotorRules.SAFE_MAX_FALL;
        if (hasPaddingSource(player, shovel)) {
            return base * PADDING_HIGH_JUMP_SAFETY_MULTIPLIER;
        }
        return base;
    }

    private static void applyFallDamageRule(LivingFallEvent event, ServerPlayer player, double fallDistance) {
        ItemStack shovel = player.getMainHandItem();
        double safeMax = belvotorImpactSafeFallLimit(player, shovel);

        double overload = Math.max(0.0, fallDistance - safeMax);
        // At or under the limit the fall is fully cancelled.
        if (overload <= 0.0) {
            event.setDistance(0.0f);
        } else {
            // Beyond the limit, the event distance becomes 3 plus the overload, so with the
            // default safe fall distance of 3 the damage follows the overload alone. For example,
            // a limit of 64 and a fall of 70 give 9.
            event.setDistance((float) (3.0 + overload));
        }
    }

    private static void applyDirectFallDamageRule(ServerPlayer player, double fallDistance) {
        ItemStack shovel = player.getMainHandItem();
        double safeMax = belvotorImpactSafeFallLimit(player, shovel);

        double overload = Math.max(0.0, fallDistance - safeMax);
        if (overload <= 0.0) {
            return;
        }
        // This uses the same formula as applyFallDamageRule but deals the damage directly instead
        // of rewriting an event.
        player.causeFallDamage((float) (3.0 + overload), 1.0f, player.damageSources().fall());
    }

    private static void playPreImpactDigFeedback(ServerLevel level, ServerPlayer player, BlockState state, BlockPos pos, double fallDistance) {
        SoundType soundType = state.getSoundType(level, pos, player);
        level.playSound(
            null, player.getX(), pos.getY() + 1.02, player.getZ(),
            soundType.getHitSound(), SoundSource.PLAYERS,
            0.42f + (float) Math.min(0.22, fallDistance / 220.0), 0.82f + player.getRandom().nextFloat() * 0.16f
        );
        level.playSound(
            null, player.getX(), pos.getY() + 1.02, player.getZ(),
            SoundEvents.SHOVEL_FLATTEN, SoundSource.PLAYERS,
            0.42f, 0.82f + (float) Math.min(0.35, fallDistance / 190.0)
        );
    }
    private static void spawnTieredImpactParticles(ServerLevel level, ServerPlayer player, BlockState state, BlockPos pos, double fallDistance, boolean elegant) {
        double x = player.getX();
        double y = pos.getY() + 1.03;
        double z = player.getZ();
        // Tier scales 0 to 1 over falls of 0 to 64. The block-particle count is 18 plus up to 34,
        // so a 40-block fall gives 40.
        double tier = Mth.clamp(fallDistance / 64.0, 0.0, 1.0);
        int eleganceParticleBonus = 1;

        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state), x, y, z, (18 + (int) Math.min(34.0, fallDistance * 0.55)) * eleganceParticleBonus, 0.34 + tier * 0.34, 0.08 + tier * 0.12, 0.34 + tier * 0.34, 0.13 + tier * 0.08);
        level.sendParticles(ParticleTypes.DUST_PLUME, x, y + 0.02, z, (4 + (int) (tier * 10.0)) * eleganceParticleBonus, 0.28 + tier * 0.40, 0.04, 0.28 + tier * 0.40, 0.035);

        // Each threshold adds layers on top of the lower ones, so a 52-block fall spawns every
        // tier.
        if (fallDistance >= 8.0) {
            level.sendParticles(ParticleTypes.POOF, x, y + 0.06, z, 10 * eleganceParticleBonus, 0.42, 0.10, 0.42, 0.055);
            level.sendParticles(ParticleTypes.SMALL_GUST, x, y + 0.10, z, 5 * eleganceParticleBonus, 0.46, 0.12, 0.46, 0.060);
        }
        if (fallDistance >= 16.0) {
            level.sendParticles(ParticleTypes.CRIT, x, y + 0.13, z, 16 * eleganceParticleBonus, 0.52, 0.18, 0.52, 0.24);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y + 0.16, z, 10 * eleganceParticleBonus, 0.48, 0.18, 0.48, 0.16);
        }
        if (fallDistance >= 28.0) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y + 0.20, z, 18 * eleganceParticleBonus, 0.66, 0.24, 0.66, 0.22);
            level.sendParticles(ParticleTypes.SMALL_GUST, x, y + 0.16, z, 8 * eleganceParticleBonus, 0.70, 0.26, 0.70, 0.080);
        }
        if (fallDistance >= 40.0) {
            level.sendParticles(ParticleTypes.END_ROD, x, y + 0.25, z, 28 * eleganceParticleBonus, 0.72, 0.34, 0.72, 0.13);
            level.sendParticles(ParticleTypes.GUST_EMITTER_SMALL, x, y + 0.08, z, 1, 0.0, 0.0, 0.0, 0.0);
        }
        if (fallDistance >= 52.0) {
            level.sendParticles(ParticleTypes.FIREWORK, x, y + 0.28, z, 12 * eleganceParticleBonus, 1.15, 0.34, 1.15, 0.16);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y + 0.24, z, 30 * eleganceParticleBonus, 0.90, 0.34, 0.90, 0.28);
            level.sendParticles(ParticleTypes.END_ROD, x, y + 0.34, z, 40 * eleganceParticleBonus, 0.92, 0.44, 0.92, 0.17);
        }
    }

    private static void spawnWhiteImpactSpiral(ServerLevel level, ServerPlayer player, BlockPos pos, double fallDistance, boolean elegant) {
        double x = player.getX();
        double y = pos.getY() + 1.05;
        double z = player.getZ();
        // Strength runs from 0 at 40 blocks to 1 at 80, raising the spiral height from 2.5 to 4.7
        // and the radius from 0.72 to 1.40.
        double strength = Mth.clamp((fallDistance - 40.0) / 40.0, 0.0, 1.0);
        int points = elegant ? 48 : 42;
        int strands = 2;
        double height = 2.5 + strength * 2.2;
        double maxRadius = 0.72 + strength * 0.68;

        for (int strand = 0; strand < strands; strand++) {
            // The two strands start half a turn apart.
            double phase = strand * (Math.PI * 2.0 / strands);
            for (int i = 0; i < points; i++) {
                double t = i / (double) (points - 1);
                // Elegant spirals make 3.25 turns and others make 2.5. t runs 0 to 1, so each
                // strand ends at the full height and radius.
                double angle = phase + t * Math.PI * (elegant ? 6.5 : 5.0);
                double radius = 0.12 + maxRadius * (0.25 + 0.75 * t);
                double px = x + Math.cos(angle) * radius;
                double py = y + t * height;
                double pz = z + Math.sin(angle) * radius;
                level.sendParticles(ParticleTypes.END_ROD, px, py, pz, 1, 0.015, 0.035 + t * 0.025, 0.015, 0.012);
            }
        }
    }

    private static void playImpactSounds(ServerPlayer player, BlockState state, double fallDistance, boolean absorbing, boolean perfectJump) {
        double dangerousOverload = Math.max(0.0, fallDistance - 66.0);

        // Precision surfaces and lily pads take priority only when not absorbing. Absorbing
        // landings use playForOthers, so the landing player does not hear them.
        if (!absorbing && state.is(BelvotorTags.PRECISION_SURFACES)) {
            playPrecisionLandingSounds(player, state, fallDistance);
            return;
        }
        if (!absorbing && state.is(Blocks.LILY_PAD)) {
            play(player, SoundEvents.PLAYER_SPLASH_HIGH_SPEED, 0.42f, 0.78f);
            play(player, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, 0.52f, 0.72f);
            return;
        }
        if (absorbing) {
            playForOthers(player, SoundEvents.MACE_SMASH_GROUND_HEAVY, 0.92f, 0.68f);
            playForOthers(player, SoundEvents.ANVIL_LAND, 0.36f, 0.86f);
            return;
        }
        if (perfectJump) {
            play(player, SoundEvents.BREEZE_JUMP, 0.88f, 1.28f);
            play(player, SoundEvents.MACE_SMASH_AIR, 0.48f, 1.22f);
            play(player, SoundEvents.WIND_CHARGE_THROW, 0.48f, 1.34f);
            return;
        }

        if (fallDistance >= 66.0) {
            // Pitch drops from 0.82 by 0.008 per block past 66, bottoming at 0.60 after 27.5
            // blocks.
            float stressPitch = Math.max(0.58f, 0.82f - (float) Math.min(0.22, dangerousOverload * 0.008));
            play(player, SoundEvents.MACE_SMASH_GROUND_HEAVY, 0.80f, stressPitch);
            play(player, SoundEvents.BREEZE_LAND, 0.54f, 0.66f);
            play(player, SoundEvents.WIND_CHARGE_THROW, 0.24f, 0.72f);
            return;
        }
        if (fallDistance > 65.0) {
            play(player, SoundEvents.BREEZE_LAND, 0.46f, 0.78f);
            play(player, SoundEvents.MACE_SMASH_AIR, 0.24f, 0.82f);
            play(player, SoundEvents.WIND_CHARGE_THROW, 0.20f, 0.80f);
            return;
        }

        // Use a short air rustle, soft shovel flatten, and crisp accent only on larger falls.
        float normalized = (float) Mth.clamp(fallDistance / 62.5, 0.0, 1.0);
        play(player, SoundEvents.BREEZE_LAND, 0.34f + normalized * 0.16f, 0.70f + normalized * 0.16f);
        play(player, SoundEvents.SHOVEL_FLATTEN, 0.20f + normalized * 0.10f, 0.76f + normalized * 0.08f);
        if (fallDistance >= 24.0) {
            play(player, SoundEvents.MACE_SMASH_AIR, 0.16f + normalized * 0.12f, 0.78f + normalized * 0.10f);
        }
        if (fallDistance >= 50.0) {
            play(player, SoundEvents.WIND_CHARGE_THROW, 0.20f, 0.82f);
        }
    }

    private static void playPrecisionLandingSounds(ServerPlayer player, BlockState state, double fallDistance) {
        // Energy runs from 0 at 2 blocks to 1 at 64. The final pitch is capped at 2.0.
        float energy = (float) Mth.clamp((fallDistance - 2.0) / 62.0, 0.0, 1.0);
        if (state.is(Blocks.END_ROD)) {
            play(player, SoundEvents.AMETHYST_BLOCK_CHIME, 0.52f, 1.52f);
            play(player, SoundEvents.AMETHYST_BLOCK_RESONATE, 0.40f, 1.70f);
            play(player, SoundEvents.CHAIN_HIT, 0.30f, 1.88f);
            play(player, SoundEvents.METAL_HIT, 0.22f, 1.98f);
            play(player, SoundEvents.AMETHYST_BLOCK_CHIME, 0.30f, Math.min(2.0f, 1.82f + energy * 0.16f));
        } else {
            play(player, SoundEvents.CHAIN_HIT, 0.44f, 1.54f);
            play(player, SoundEvents.METAL_HIT, 0.34f, 1.68f);
            play(player, SoundEvents.ANVIL_LAND, 0.20f, 1.82f);
            play(player, SoundEvents.AMETHYST_BLOCK_CHIME, 0.30f, 1.92f);
            play(player, SoundEvents.CHAIN_HIT, 0.24f, Math.min(2.0f, 1.84f + energy * 0.14f));
        }
    }

    private static void playMomentumBoom(ServerLevel level, ServerPlayer player) {
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.72f, 1.22f);
        level.sendParticles(ParticleTypes.EXPLOSION, player.getX(), player.getY() + 0.15, player.getZ(), 5, 0.35, 0.12, 0.35, 0.03);
    }

    private static void celebratePerfectJump(ServerLevel level, ServerPlayer player, ItemStack shovel, int eleganceLevel, boolean precisionLanding) {
        long now = level.getGameTime();
        // Far-past default that cannot overflow when subtracted from the game time.
        long last = LAST_PERFECT_CELEBRATION_TICK.getOrDefault(player.getUUID(), -4611686018427387904L);
        // A celebration within 10 ticks of the previous one for the same player is skipped.
        if (now - last <= PERFECT_CELEBRATION_DEBOUNCE_TICKS) {
            return;
        }
        // The tick is stored before any reward, so repeat calls inside the window give nothing.
        LAST_PERFECT_CELEBRATION_TICK.put(player.getUUID(), now);
        if (BelvotorOminousData.isAwakened(shovel)) {
            // Only awakened shovels add ultimate charge.
            BelvotorPlayerData.addPersistanceUltCharge(player);
        }

        double x = player.getX();
        double y = player.getY() + 0.18;
        double z = player.getZ();

        // Precision landings get no sounds here, only the particles below.
        if (!precisionLanding) {
            level.playSound(null, x, y, z, SoundEvents.ARROW_HIT_PLAYER, SoundSource.PLAYERS, 0.78f, 1.42f);
            level.playSound(null, x, y, z, SoundEvents.WIND_CHARGE_THROW, SoundSource.PLAYERS, 0.72f, 1.18f);

            float[] xpPitches = new float[] {0.80f, 0.94f, 1.10f, 1.28f, 1.48f, 1.72f, 1.96f};
            for (int i = 0; i < xpPitches.length; i++) {
                // Volume steps down by 0.04 per orb, from 0.50 to 0.26, while the pitch rises.
                level.playSound(null, x, y, z, SoundEvents.EXPERIENCE_ORB_PICKUP, SoundSource.PLAYERS, Math.max(0.22f, 0.50f - i * 0.04f), xpPitches[i]);
            }
            level.playSound(null, x, y, z, SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.PLAYERS, 0.28f, 1.10f);
        }

        level.sendParticles(ParticleTypes.ENCHANT, x, y + 0.6, z, 14, 1.05, 0.26, 1.05, 0.18);
        level.sendParticles(ParticleTypes.ENCHANTED_HIT, x, y + 0.48, z, 10, 0.95, 0.24, 0.95, 0.16);
        level.sendParticles(ParticleTypes.GLOW, x, y + 0.72, z, 8, 1.15, 0.30, 1.15, 0.08);
        level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, x, y + 0.68, z, 6, 1.10, 0.28, 1.10, 0.09);

        boolean firstPerfect = awardPerfectAdvancement(player);
        // The XP orb is awarded only when awardPerfectAdvancement returns true.
        if (firstPerfect) {
            int xpReward = xpForTenLevels(player);
            ExperienceOrb.award(level, new Vec3(x, y + 0.15, z), xpReward);
        }

        for (ServerPlayer nearby : level.players()) {
            // The radius is compared squared, which is 128 blocks. The celebrating player is
            // included.
            if (nearby.isAlive() && nearby.distanceToSqr(player) <= 128.0 * 128.0) {
                // PERFECT_RADIUS_BUFF_TICKS is 1200 ticks, or 60 seconds at 20 ticks per second, at level I.
                nearby.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, PERFECT_RADIUS_BUFF_TICKS, 0, false, true, true));
                nearby.addEffect(new MobEffectInstance(MobEffects.REGENERATION, PERFECT_RADIUS_BUFF_TICKS, 0, false, true, true));
                nearby.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, PERFECT_RADIUS_BUFF_TICKS, 0, false, true, true));
            }
        }

        spawnPerfectFireworkShow(level, player, x, y, z, eleganceLevel);
    }

    private static int xpForTenLevels(ServerPlayer player) {
        int total = 0;
        // A negative level is clamped to 0 before summing.
        int startLevel = Math.max(0, player.experienceLevel);
        for (int level = startLevel; level < startLevel + 10; level++) {
            total += xpNeededForNextLevel(level);
        }
        // From level 0 the ten levels sum to 160. Never returns less than 1.
        return Math.max(1, total);
    }

    private static int xpNeededForNextLevel(int level) {
        // The per-level XP cost. Level 0 costs 7, level 14 costs 35, level 15 costs 37, and level
        // 30 costs 112.
        if (level >= 30) return 9 * level - 158;
        if (level >= 15) return 5 * level - 38;
        return 2 * level + 7;
    }

    private static FireworkExplosion perfectFireworkExplosion(int index, boolean elegant, boolean persistance) {
        FireworkExplosion.Shape[] shapes = new FireworkExplosion.Shape[]{
                FireworkExplosion.Shape.SMALL_BALL,
                FireworkExplosion.Shape.LARGE_BALL,
                FireworkExplosion.Shape.STAR,
                FireworkExplosion.Shape.BURST
        };
        // The alternate palette is used only when the shovel is both awakened and elegant.
        int[][] palettes = persistance && elegant ? new int[][]{
                {11006646, 13743103, 12842443},
                {12881663, 10217650, 14730495},
                {12120258, 12164351, 14153950},
                {9559976, 14002431, 12578760}
        } : new int[][]{
                {16751272, 16765578, 16773286},
                {10810559, 9822207, 12105471},
                {15771903, 16758735, 11069951},
                {16773800, 11137279, 13154047}
        };
        // floorMod keeps a negative index inside the palette.
        int[] colours = palettes[Math.floorMod(index, palettes.length)];
        // The fade colours come from the next palette, so they always differ from the main
        // colours.
        int[] fades = palettes[Math.floorMod(index + 1, palettes.length)];
        return new FireworkExplosion(shapes[Math.floorMod(index, shapes.length)],
                IntList.of(colours[0], colours[1], colours[2]),
                IntList.of(fades[0], fades[1], fades[2]),
                true,
                elegant || (index & 1) == 0);
    }

    private static void spawnPerfectFireworkShow(ServerLevel level, ServerPlayer player, double x, double y, double z, int eleganceLevel) {
        boolean elegant = eleganceLevel > 0;
        boolean persistance = BelvotorOminousData.isAwakened(player.getMainHandItem());
        // The first straightRockets of the loop rise near-vertically and the rest fan out. That
        // makes 11 rockets when elegant and 7 otherwise.
        int straightRockets = elegant ? 3 : 2;
        int fanRockets = elegant ? 8 : 5;
        int rocketCount = straightRockets + fanRockets;
        int rocketFlightDuration = elegant ? 12 : 6;
        for (int i = 0; i < rocketCount; i++) {
            double angle = player.getRandom().nextDouble() * Math.PI * 2.0;
            boolean straightRocket = i < straightRockets;
            double horizontal = straightRocket ? 0.025 + player.getRandom().nextDouble() * 0.055 : 0.12 + player.getRandom().nextDouble() * 0.22;
            double vertical = straightRocket ? 0.50 + player.getRandom().nextDouble() * 0.13 : 0.30 + player.getRandom().nextDouble() * 0.25;
            ItemStack rocketStack = new ItemStack(Items.FIREWORK_ROCKET);
            FireworkExplosion explosion = perfectFireworkExplosion(i, elegant, persistance);
            rocketStack.set(DataComponents.FIREWORKS, new Fireworks(rocketFlightDuration, List.of(explosion)));
            double originRadius = (straightRocket ? 2.05 : 1.55) + player.getRandom().nextDouble() * (straightRocket ? 0.85 : 0.95);
            double originX = x + Math.cos(angle) * originRadius;
            double originZ = z + Math.sin(angle) * originRadius;
            FireworkRocketEntity rocket = new FireworkRocketEntity(level, rocketStack, originX, y + 0.18 + player.getRandom().nextDouble() * 0.30, originZ, true);
            rocket.setSilent(true);
            // Lets rockets spawned near the ground rise through blocks.
            rocket.noPhysics = true;
            rocket.setDeltaMovement(Math.cos(angle) * horizontal, vertical, Math.sin(angle) * horizontal);
            level.addFreshEntity(rocket);
            // Always in 0..6.
            int colourIndex = (i * 2 + player.getRandom().nextInt(7)) % 7;
            int shapeIndex = i % 4;
            // Straight rockets pop at age 22..30 and fan rockets at age 16..26.
            int popAge = (straightRocket ? 22 : 16) + player.getRandom().nextInt(straightRocket ? 9 : 11);
            BelvotorRocketTrails.trackCelebrationRocket(player, rocket, colourIndex, shapeIndex, popAge, elegant, false);
        }
        // Ring of firework sparks around the origin.
        for (int i = 0; i < (elegant ? 26 : 16); i++) {
            double angle = Math.PI * 2.0 * i / (elegant ? 26.0 : 16.0);
            double radius = 1.75;
            level.sendParticles(ParticleTypes.FIREWORK, x + Math.cos(angle) * radius, y + 0.85, z + Math.sin(angle) * radius, 1, 0.0, 0.0, 0.0, 0.02);
        }
        // Five-armed star of end rod particles.
        for (int arm = 0; arm < 5; arm++) {
            // The first arm starts at -π/2, so the star has a fixed orientation.
            double angle = -Math.PI / 2.0 + arm * (Math.PI * 2.0 / 5.0);
            for (int step = 1; step <= (elegant ? 8 : 5); step++) {
                double radius = 0.8 + step * 0.3;
                level.sendParticles(ParticleTypes.END_ROD, x + Math.cos(angle) * radius, y + 1.1 + step * 0.04, z + Math.sin(angle) * radius, 1, 0.0, 0.0, 0.0, 0.01);
            }
        }
        // Confetti fountain.
        for (int i = 0; i < (elegant ? 12 : 7); i++) {
            double angle = player.getRandom().nextDouble() * Math.PI * 2.0;
            double speed = 0.25 + player.getRandom().nextDouble() * 0.45;
            double fountainRadius = 1.15 + player.getRandom().nextDouble() * 0.75;
            level.sendParticles(ParticleTypes.FIREWORK, x + Math.cos(angle) * fountainRadius, y + 0.24, z + Math.sin(angle) * fountainRadius, 1, Math.cos(angle) * speed, 0.45 + player.getRandom().nextDouble() * 0.55, Math.sin(angle) * speed, 0.16);
        }
        // The awakened and elegant set has 4 colours instead of 7. Every use indexes modulo its
        // length.
        Vector3f[] rainbow = persistance && elegant ? new Vector3f[]{
                new Vector3f(0.62f, 1.00f, 0.72f),
                new Vector3f(0.74f, 1.00f, 0.82f),
                new Vector3f(0.82f, 0.58f, 1.00f),
                new Vector3f(0.92f, 0.72f, 1.00f)
        } : new Vector3f[]{
                new Vector3f(1.00f, 0.58f, 0.62f),
                new Vector3f(1.00f, 0.72f, 0.50f),
                new Vector3f(1.00f, 0.94f, 0.58f),
                new Vector3f(0.62f, 0.94f, 0.68f),
                new Vector3f(0.58f, 0.84f, 1.00f),
                new Vector3f(0.70f, 0.64f, 1.00f),
                new Vector3f(0.92f, 0.62f, 1.00f)
        };
        // Outward dust bursts.
        int outwardBursts = elegant ? 28 : 18;
        for (int i = 0; i < outwardBursts; i++) {
            Vector3f colour = rainbow[i % rainbow.length];
            DustParticleOptions dust = new DustParticleOptions(colour, elegant ? 2.15f : 1.75f);
            double angle = player.getRandom().nextDouble() * Math.PI * 2.0;
            double speed = (elegant ? 0.72 : 0.55) + player.getRandom().nextDouble() * (elegant ? 0.82 : 0.58);
            double vertical = 0.18 + player.getRandom().nextDouble() * (elegant ? 0.85 : 0.62);
            double burstRadius = 1.1 + player.getRandom().nextDouble() * 0.85;
            double burstX = x + Math.cos(angle) * burstRadius;
            double burstZ = z + Math.sin(angle) * burstRadius;
            // A count of 0 makes the offset act as the particle's motion, scaled by the last
            // argument.
            level.sendParticles(dust, burstX, y + 0.48, burstZ, 0, Math.cos(angle) * speed, vertical, Math.sin(angle) * speed, 1.0);
            if (i % 2 == 0) {
                level.sendParticles(ParticleTypes.FIREWORK, burstX, y + 0.48, burstZ, 0, Math.cos(angle) * speed * 0.82, vertical * 0.86, Math.sin(angle) * speed * 0.82, 1.0);
            }
        }
        // Rainbow rings.
        int rainbowPasses = elegant ? 4 : 2;
        for (int pass = 0; pass < rainbowPasses; pass++) {
            double radius = 1.2 + pass * 0.30;
            for (int i = 0; i < rainbow.length; i++) {
                // Each pass is rotated a further 0.31 rad so the rings do not line up.
                double angle = Math.PI * 2.0 * i / rainbow.length + pass * 0.31;
                DustParticleOptions dust = new DustParticleOptions(rainbow[i], elegant ? 1.95f : 1.55f);
                level.sendParticles(dust, x + Math.cos(angle) * radius, y + 0.62 + pass * 0.095, z + Math.sin(angle) * radius, elegant ? 5 : 3, 0.16, 0.18, 0.16, 0.055);
            }
        }
        // Final scatter of coloured dust.
        int colourBursts = elegant ? 20 : 12;
        for (int i = 0; i < colourBursts; i++) {
            Vector3f colour = rainbow[i % rainbow.length];
            DustParticleOptions dust = new DustParticleOptions(colour, elegant ? 1.75f : 1.40f);
            double angle = player.getRandom().nextDouble() * Math.PI * 2.0;
            double radius = 0.45 + player.getRandom().nextDouble() * (elegant ? 3.8 : 2.8);
            level.sendParticles(dust, x + Math.cos(angle) * radius, y + 0.35 + player.getRandom().nextDouble() * (elegant ? 3.1 : 2.3), z + Math.sin(angle) * radius, elegant ? 3 : 2, 0.12, 0.16, 0.12, 0.045);
        }
    }

    private static void playLavaBounceFeedback(ServerLevel level, ServerPlayer player, BlockPos impactPos, double fallDistance) {
        double x = player.getX();
        double y = impactPos.getY() + 1.02;
        double z = player.getZ();
        level.playSound(null, x, y, z, SoundEvents.LAVA_POP, SoundSource.PLAYERS, 0.82f, 1.18f);
        level.playSound(null, x, y, z, SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.44f, 1.35f);
        level.playSound(null, x, y, z, SoundEvents.WIND_CHARGE_BURST.value(), SoundSource.PLAYERS, 0.35f, 0.82f);
        // The count grows with the fall and is capped at 44. A 40-block fall gives 16 + 14 = 30.
        int count = 16 + (int) Math.min(28.0, fallDistance * 0.35);
        level.sendParticles(ParticleTypes.LAVA, x, y, z, Math.max(6, count / 4), 0.75, 0.08, 0.75, 0.08);
        level.sendParticles(ParticleTypes.FLAME, x, y + 0.08, z, count, 0.95, 0.16, 0.95, 0.10);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, x, y + 0.20, z, Math.max(6, count / 3), 0.75, 0.18, 0.75, 0.07);
        level.sendParticles(ParticleTypes.SMALL_GUST, x, y + 0.25, z, 8, 0.62, 0.12, 0.62, 0.045);
    }

    private static void submergeLilyPad(ServerLevel level, ServerPlayer player, BlockPos pos) {
        if (!level.getBlockState(pos).is(Blocks.LILY_PAD)) return;
        // The pad comes back 37 ticks after it is removed.
        long restoreTick = level.getGameTime() + BelvotorRules.LILY_PAD_RESTORE_TICKS;
        // Stores an immutable copy, since the caller's position may be a mutable cursor.
        SUBMERGED_LILY_PADS.computeIfAbsent(level.dimension(), ignored -> new HashMap<>()).put(pos.immutable(), restoreTick);
        LilyPadDipPayload payload = new LilyPadDipPayload(pos.getX(), pos.getY(), pos.getZ(), BelvotorRules.LILY_PAD_DIP_DOWN_TICKS, BelvotorRules.LILY_PAD_DIP_HOLD_TICKS, BelvotorRules.LILY_PAD_DIP_UP_TICKS);
        Vec3 center = Vec3.atCenterOf(pos);
        for (ServerPlayer viewer : level.players()) {
            // Only players within 64 blocks of the pad get the dip animation.
            if (viewer.distanceToSqr(center.x, center.y, center.z) <= 64.0 * 64.0) {
                PacketDistributor.sendToPlayer(viewer, payload);
            }
        }
        // Only clients are updated. Neighbours are not notified of the removal.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        level.sendParticles(ParticleTypes.BUBBLE, center.x, pos.getY() - 0.35, center.z, 14, 0.34, 0.24, 0.34, 0.045);
        level.sendParticles(ParticleTypes.SPLASH, center.x, pos.getY() + 0.02, center.z, 7, 0.38, 0.05, 0.38, 0.035);
    }

    private static void tickSubmergedLilyPads(ServerLevel level) {
        Map<BlockPos, Long> pending = SUBMERGED_LILY_PADS.get(level.dimension());
        if (pending == null || pending.isEmpty()) return;
        long now = level.getGameTime();
        Iterator<Map.Entry<BlockPos, Long>> iterator = pending.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<BlockPos, Long> entry = iterator.next();
            // Entries that are not yet due stay for a later tick.
            if (now < entry.getValue()) continue;
            BlockPos pos = entry.getKey();
            BlockState current = level.getBlockState(pos);
            BlockState lily = Blocks.LILY_PAD.defaultBlockState();
            // The pad is restored only if the spot is still air and a lily pad can survive there.
            if (current.isAir() && lily.canSurvive(level, pos)) {
                level.setBlockAndUpdate(pos, lily);
            }
            // The entry is removed even when nothing was restored, so a blocked spot is never
            // retried.
            iterator.remove();
        }
        // An emptied dimension map is dropped, so the early return above stays cheap.
        if (pending.isEmpty()) {
            SUBMERGED_LILY_PADS.remove(level.dimension());
        }
    }

    private static void playRocketAssist(ServerLevel level, ServerPlayer player, Vec3 outgoing, boolean precisionLanding) {
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.PLAYERS, 0.58f, 1.06f);
        Vec3 horizontal = new Vec3(outgoing.x, 0.0, outgoing.z);
        // With no horizontal motion the puff falls back to a fixed offset along +Z.
        Vec3 back = horizontal.lengthSqr() > 0.00001 ? horizontal.normalize().scale(-1.45) : new Vec3(0.0, 0.0, 0.65);
        double bx = player.getX() + back.x;
        double by = player.getY() + 0.35;
        double bz = player.getZ() + back.z;
        level.sendParticles(ParticleTypes.FIREWORK, bx, by, bz, 7, 0.38, 0.18, 0.38, 0.07);
        level.sendParticles(ParticleTypes.SMALL_GUST, bx, by + 0.18, bz, 4, 0.42, 0.22, 0.42, 0.045);
        spawnRocketAssistPop(level, player, bx, by, bz, outgoing);
        BelvotorRocketTrails.startAssist(player);
    }

    private static void spawnRocketAssistPop(ServerLevel level, ServerPlayer player, double x, double y, double z, Vec3 outgoing) {
        ItemStack rocketStack = new ItemStack(Items.FIREWORK_ROCKET);
        FireworkExplosion explosion = new FireworkExplosion(
                FireworkExplosion.Shape.SMALL_BALL,
                IntList.of(14146786, 15856629, 12568529),
                IntList.of(16777215, 14214122),
                true,
                false
        );
        // A flight duration of 1 makes the pop burst almost at once.
        rocketStack.set(DataComponents.FIREWORKS, new Fireworks(1, List.of(explosion)));
        FireworkRocketEntity rocket = new FireworkRocketEntity(level, rocketStack, x, y + 0.12, z, true);
        rocket.setSilent(true);
        rocket.noPhysics = true;
        Vec3 direction = outgoing.lengthSqr() > 0.00001 ? outgoing.normalize() : new Vec3(0.0, 1.0, 0.0);
        // The rocket drifts against the outgoing direction and always rises, by at least 0.28.
        rocket.setDeltaMovement(-direction.x * 0.08, 0.28 + Math.max(0.0, direction.y) * 0.08, -direction.z * 0.08);
        level.addFreshEntity(rocket);
        BelvotorRocketTrails.trackCelebrationRocket(player, rocket, player.getRandom().nextInt(7), 2, 12, false, true);
    }

    private static boolean canUseWindGustNearGround(ServerPlayer player) {
        // Being on the ground always qualifies. Otherwise solid ground must lie within 1.52 blocks
        // below the feet.
        if (player.onGround()) return true;
        double feetY = player.getBoundingBox().minY;
        Vec3 start = new Vec3(player.getX(), feetY + 0.02, player.getZ());
        Vec3 end = start.add(0.0, -1.52, 0.0);
        // Fluids are ignored, so water under the player does not count as ground.
        BlockHitResult hit = player.level().clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        if (hit.getType() != HitResult.Type.BLOCK) return false;
        return start.y - hit.getLocation().y <= 1.52;
    }

    public static void handleWindGhust(ServerPlayer player, boolean ultimateRequest) {
        ItemStack shovel = player.getMainHandItem();
        // Only a shovel held in the main hand works, and never while gliding, while the player has
        // an entry in the state manager, or while airborne away from the ground.
        if (!shovel.is(ItemTags.SHOVELS) || player.isFallFlying() || BelvotorStateManager.get(player.getUUID()) != null || !canUseWindGustNearGround(player)) return;

        // An awakened shovel always acts as level 1, whatever its enchantment level.
        int knockbackLevel = BelvotorOminousData.isAwakened(shovel) ? 1 : getVanillaEnchantmentLevel(player, shovel, WIND_GHUST_ENCHANTMENT_KEY);
        if (knockbackLevel <= 0) return;

        long gameTime = player.level().getGameTime();
        // A player with no stored tick gets a far-past default. Long.MIN_VALUE / 4 keeps gameTime
        // - last from overflowing, so the first gust always passes the 40-tick cooldown.
        long last = LAST_GUST_TICK.getOrDefault(player.getUUID(), Long.MIN_VALUE / 4);
        if (gameTime - last < GUST_COOLDOWN_TICKS) return;

        boolean corruptedGust = ultimateRequest && BelvotorOminousData.isAwakened(shovel)
                && player.onGround()
                && player.isShiftKeyDown()
                && BelvotorPlayerData.getPersistanceUltCharge(player) >= BelvotorOminousData.PERSISTANCE_ULT_MAX_CHARGE;
        // An ultimate request that does not qualify is dropped rather than turned into a normal
        // gust, and it leaves the cooldown untouched.
        if (ultimateRequest && !corruptedGust) return;

        // The cooldown is stamped only after every check has passed, so a rejected request costs
        // nothing.
        LAST_GUST_TICK.put(player.getUUID(), gameTime);
        if (corruptedGust) {
            BelvotorPlayerData.consumePersistanceUlt(player);
        }

        ServerLevel level = (ServerLevel) player.level();
        Vec3 look = player.getLookAngle().normalize();
        // Start slightly in front of the eyes.
        Vec3 origin = player.getEyePosition().add(look.scale(0.55));

        // Build a right vector perpendicular to look (projected onto horizontal plane).
        Vec3 right = new Vec3(-look.z, 0.0, look.x);
        // Looking straight up or down makes the horizontal projection zero, so it cannot be
        // normalized.
        if (right.lengthSqr() < 0.0001) {
            // Looking straight up/down — fall back to world X axis.
            right = new Vec3(1.0, 0.0, 0.0);
        } else {
            right = right.normalize();
        }
        // Up vector perpendicular to both right and look.
        Vec3 up = right.cross(look);
        if (up.lengthSqr() < 0.0001) {
            up = new Vec3(0.0, 1.0, 0.0);
        } else {
            up = up.normalize();
        }

        double entityGustPower = 1.19;
        double selfGustPower = 0.85;
        // At level 1 this gives (1.55 + 0.65) * 1.19 = 2.618 horizontal, 0.215 * 1.19 ≈ 0.256
        // vertical, and a range of 37 blocks.
        double baseStrength = (1.55 + knockbackLevel * 0.65) * entityGustPower;
        double verticalStrength = (0.18 + knockbackLevel * 0.035) * entityGustPower;
        double maxRange = corruptedGust ? 60.0 : (35.0 + knockbackLevel * 2.0);
        boolean elegantGust = !corruptedGust && getEleganceLevel(player, shovel) > 0;

        // Each player has at most one active gust, and a new gust replaces the previous one.
        ACTIVE_GUSTS.put(player.getUUID(), new ActiveWindGust(
                player.getUUID(), origin, look, right, up,
                knockbackLevel, maxRange, baseStrength, verticalStrength, elegantGust, corruptedGust, gameTime));

        // xRot of 40 or more means looking down. Only a normal gust pushes the player opposite the
        // look direction, and a corrupted gust never does.
        if (!corruptedGust && player.getXRot() >= 40.0F) {
            double reactionStrength = (1.05 + knockbackLevel * 0.18) * selfGustPower;
            Vec3 reaction = look.scale(-reactionStrength);
            Vec3 current = player.getDeltaMovement();
            // Launch height is the larger of a flat lift and the upward part of the recoil. At
            // level 1 looking straight down: flat is (0.62 + 0.06) * 0.85 = 0.578, recoil is 1.23
            // * 0.85 + 0.085 = 1.1305, so 1.1305 wins.
            double launchY = Math.max((0.62 + knockbackLevel * 0.06) * selfGustPower, reaction.y + 0.085);
            // Vertical speed is only ever raised here, never lowered, so an existing upward motion
            // is kept.
            player.setDeltaMovement(current.x + reaction.x, Math.max(current.y, launchY), current.z + reaction.z);
            player.setOnGround(false);
            // Marks the velocity change so it reaches the client.
            player.hurtMarked = true;
            player.hasImpulse = true;
            // The self-launch clears fall distance, so the gust does not also set up fall damage.
            player.resetFallDistance();
        }

        if (corruptedGust) {
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WIND_CHARGE_THROW, SoundSource.PLAYERS, 1.18f, 0.42f);
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WITHER_SHOOT, SoundSource.PLAYERS, 0.78f, 0.62f);
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.PLAYERS, 0.58f, 0.56f);
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.28f, 0.72f);
            // Only the caster's screen shakes.
            PacketDistributor.sendToPlayer(player, new GroundShakePayload(14, 0.48f));
        } else {
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.WIND_CHARGE_THROW, SoundSource.PLAYERS, 0.82f, 0.72f + knockbackLevel * 0.08f);
            level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.BREEZE_SHOOT, SoundSource.PLAYERS, 0.62f, 1.10f + knockbackLevel * 0.06f);
        }

        // Reads back the gust stored just above, so it is never null here.
        spawnWindGustMouthAccent(level, ACTIVE_GUSTS.get(player.getUUID()));
    }

    /**
     * The front moves 1.55 blocks per tick, or 0.31 when corrupted. A 30-block range is therefore
     * covered in about 20 ticks, or about 97 ticks when corrupted, which fits inside the 45 and
     * 220 tick lifetimes.
     */
    private static void tickActiveWindGust(ServerPlayer player) {
        ActiveWindGust gust = ACTIVE_GUSTS.get(player.getUUID());
        if (gust == null) {
            return;
        }

        long maxLifetime = gust.corrupted ? 220L : 45L;
        // A gust that outlives its lifetime is dropped at once, together with any curl lifts it
        // still holds.
        if (player.level().getGameTime() - gust.startedTick > maxLifetime) {
            ACTIVE_GUSTS.remove(player.getUUID());
            return;
        }

        ServerLevel level = (ServerLevel) player.level();
        // Lifts are ticked before the front moves, so a lift queued during this tick's hits first
        // applies next tick.
        tickWindCurlLifts(level, gust);

        double previousFront = gust.frontDistance;
        double travelPerTick = gust.corrupted ? 0.31 : 1.55;
        gust.frontDistance = Math.min(gust.maxRange, gust.frontDistance + travelPerTick);
        double progress = Mth.clamp(gust.frontDistance / gust.maxRange, 0.0, 1.0);

        // Once the front is capped at maxRange it stops moving. From then on no hits or world
        // effects run, but the gust stays alive so pending curl lifts can finish.
        if (gust.frontDistance > previousFront + 1.0e-5) {
            hitEntitiesWithTravelingGust(level, player, gust, previousFront, gust.frontDistance);
            rumbleGustVegetationAtFront(level, gust, previousFront, gust.frontDistance, progress);
            pushLooseBlocksAtGustFront(level, gust, previousFront, gust.frontDistance);
            if (gust.corrupted) {
                corruptEnvironmentAtGustFront(level, gust, previousFront, gust.frontDistance);
                long age = level.getGameTime() - gust.startedTick;
                // age counts from startedTick, so these sounds repeat every 15 and every 46 ticks
                // while the front is still moving.
                if (age % 15L == 0L) {
                    Vec3 evilFront = gust.origin.add(gust.look.scale(gust.frontDistance));
                    level.playSound(
                            null,
                            evilFront.x,
                            evilFront.y,
                            evilFront.z,
                            SoundEvents.LAVA_POP,
                            SoundSource.HOSTILE,
                            0.48F,
                            0.55F + level.getRandom().nextFloat() * 0.16F
                    );
                }
                if (age % 46L == 0L) {
                    Vec3 evilFront = gust.origin.add(gust.look.scale(gust.frontDistance));
                    level.playSound(
                            null,
                            evilFront.x,
                            evilFront.y,
                            evilFront.z,
                            SoundEvents.WITHER_AMBIENT,
                            SoundSource.HOSTILE,
                            0.34F,
                            0.63F
                    );
                }
            }
            spawnTravelingGustTunnel(level, gust, gust.frontDistance, progress);
        }

        if (gust.frontDistance >= gust.maxRange - 1.0e-4 && gust.curlLifts.isEmpty()) {
            ACTIVE_GUSTS.remove(player.getUUID());
        }
    }

    private static boolean isVerdantCoinTarget(LivingEntity entity) {
        return entity instanceof Enemy;
    }

    private static void awardVerdantUltCoin(ServerLevel level, ServerPlayer owner, LivingEntity defeated, ActiveWindGust gust) {
        gust.coinsSpawned++;
        ItemStack coinStack = new ItemStack(BelvotorItems.VERDANT_COIN.get());
        BelvotorVerdantCoinData.randomizeColor(coinStack, level.getRandom());

        ItemEntity coin = new ItemEntity(
                level,
                defeated.getX(),
                defeated.getY() + defeated.getBbHeight() * 0.62,
                defeated.getZ(),
                coinStack
        );
        double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
        double outward = 0.09 + level.getRandom().nextDouble() * 0.08;
        coin.setDeltaMovement(
                Math.cos(angle) * outward,
                0.28 + level.getRandom().nextDouble() * 0.10,
                Math.sin(angle) * outward
        );
        coin.setPickUpDelay(10);
        coin.setInvulnerable(true);
        level.addFreshEntity(coin);

        level.sendParticles(
                ParticleTypes.HAPPY_VILLAGER,
                coin.getX(),
                coin.getY(),
                coin.getZ(),
                5,
                0.13,
                0.15,
                0.13,
                0.01
        );
        level.playSound(
                null,
                coin.blockPosition(),
                SoundEvents.AMETHYST_CLUSTER_HIT,
                SoundSource.PLAYERS,
                0.26F,
                1.42F + level.getRandom().nextFloat() * 0.10F
        );
    }

    private static void hitEntitiesWithTravelingGust(ServerLevel level,
                                                     ServerPlayer owner,
                                                     ActiveWindGust gust,
                                                     double previousFront,
                                                     double currentFront) {
        // The 1.65 margin exceeds the 1.45 rumble band outside the tube, so rumble targets fall
        // inside the search box.
        double outerRadius = gustTubeRadius(currentFront) + 1.65;
        Vec3 shellStart = gust.origin.add(gust.look.scale(Math.max(0.0, previousFront - 1.4)));
        Vec3 shellEnd = gust.origin.add(gust.look.scale(currentFront + 1.4));
        AABB area = new AABB(shellStart, shellEnd).inflate(outerRadius);

        for (Entity entity : level.getEntities(owner, area, candidate -> candidate.isAlive() && candidate != owner)) {
            boolean redirectableProjectile = isWindRedirectableProjectile(entity);
            if (!redirectableProjectile
                    && !(entity instanceof LivingEntity)
                    && !(entity instanceof ItemEntity)
                    && !entity.isPushable()) {
                continue;
            }

            Vec3 targetPoint = entity.position().add(0.0, entity.getBbHeight() * 0.5, 0.0);
            Vec3 relative = targetPoint.subtract(gust.origin);
            double along = relative.dot(gust.look);
            // The slab covers the stretch from the previous front to the current one, with 1.2
            // blocks of overlap on each side, so entities between two ticks' fronts are not
            // skipped. The 0.15 floor excludes anything at or behind the origin.
            if (along < Math.max(0.15, previousFront - 1.2) || along > currentFront + 1.2) {
                continue;
            }

            Vec3 axial = gust.look.scale(along);
            Vec3 radialVector = relative.subtract(axial);
            double radial = radialVector.length();
            double tubeRadius = gustTubeRadius(along);
            double progress = Mth.clamp(along / gust.maxRange, 0.0, 1.0);
            double visualFade = Mth.clamp(1.0 - progress * 0.84, 0.16, 1.0);
            // hitEntityIds limits each entity to one hit per gust. An entity already hit that is
            // still inside the tube falls through both branches and gets nothing.
            if (radial <= tubeRadius && gust.hitEntityIds.add(entity.getId())) {
                // Projectiles are only redirected. They take no damage or push and do not count
                // toward the advancement.
                if (redirectableProjectile && entity instanceof Projectile projectile) {
                    redirectProjectileWithWind(owner, gust, projectile, radialVector, tubeRadius);
                    continue;
                }

                if (gust.corrupted && entity instanceof LivingEntity living) {
                    // Example: attack damage 4 gives 12 damage. The result is never below 1.
                    float corruptedDamage = (float) Math.max(1.0, owner.getAttributeValue(Attributes.ATTACK_DAMAGE) * 3.0);
                    boolean coinTarget = isVerdantCoinTarget(living);
                    if (coinTarget) {
                        PENDING_ULT_COIN_KILLS.put(
                                living.getUUID(),
                                new PendingUltCoinKill(owner.getUUID(), level.getGameTime() + 100L, gust)
                        );
                    }
                    boolean hurt = living.hurt(level.damageSources().playerAttack(owner), corruptedDamage);
                    // The coin is awarded only if this call still removes the pending entry, so
                    // one entry yields at most one coin.
                    if (coinTarget && hurt && (living.isDeadOrDying() || living.getHealth() <= 0.0F)) {
                        PendingUltCoinKill stillPending = PENDING_ULT_COIN_KILLS.remove(living.getUUID());
                        if (stillPending != null) {
                            awardVerdantUltCoin(level, owner, living, stillPending.gust());
                        }
                    }
                }

                // Push scale falls from 1.0 on the axis to 0.76 at the tube wall. Example: radial
                // at half the tube radius gives 0.88.
                double radialScale = Mth.clamp(1.0 - ((radial / Math.max(0.01, tubeRadius)) * 0.24), 0.76, 1.0);
                double strength = gust.baseStrength * radialScale;
                double horizontalness = Mth.clamp(1.0 - Math.abs(gust.look.y), 0.0, 1.0);
                // horizontalness is 1 for a level look and 0 straight up or down. Example: a level
                // gust adds 0.11 × baseStrength to verticalStrength.
                double lift = gust.verticalStrength + gust.baseStrength * 0.110 * (horizontalness * horizontalness);
                Vec3 pushDirection = gust.look;
                if (radialVector.lengthSqr() > 1.0e-5) {
                    // Blends 8% outward from the axis so that pushed entities spread away from the
                    // centre line.
                    pushDirection = gust.look.scale(0.92).add(radialVector.normalize().scale(0.08)).normalize();
                }

                double targetMultiplier = 1.0;
                if (entity instanceof ServerPlayer pushedPlayer) {
                    boolean shielded = pushedPlayer.getMainHandItem().is(Items.SHIELD)
                            || pushedPlayer.getOffhandItem().is(Items.SHIELD);
                    // Holding a shield in either hand cancels the push. Shielded players are not
                    // counted in pushedEntities.
                    targetMultiplier = shielded ? 0.0 : 0.85;
                } else if (entity instanceof Chicken) {
                    targetMultiplier = 1.5;
                }
                if (targetMultiplier > 0.0) {
                    boolean mostlyHorizontal = horizontalness >= 0.55;
                    Vec3 push;
                    // When |look.y| ≤ 0.45, the push is flattened to horizontal. The lift is then
                    // given over 7 ticks by a curl lift, with at least 0.10 × baseStrength,
                    // instead of all at once. A later put for the same entity replaces its pending
                    // lift.
                    if (mostlyHorizontal) {
                        Vec3 flat = new Vec3(pushDirection.x, 0.0, pushDirection.z);
                        // A zero flat push direction falls back to the flat look. If that is zero
                        // too, no horizontal push is applied.
                        if (flat.lengthSqr() < 1.0e-6) {
                            flat = new Vec3(gust.look.x, 0.0, gust.look.z);
                        }
                        flat = flat.lengthSqr() > 1.0e-6 ? flat.normalize() : Vec3.ZERO;
                        push = flat.scale(strength * targetMultiplier);
                        double curlLift = Math.max(lift, gust.baseStrength * 0.10) * targetMultiplier;
                        gust.curlLifts.put(
                                entity.getId(),
                                new WindCurlLift(entity.getId(), curlLift, 7)
                        );
                    } else {
                        Vec3 direct = pushDirection.scale(strength * targetMultiplier);
                        push = new Vec3(direct.x, direct.y + lift * targetMultiplier, direct.z);
                    }
                    entity.setDeltaMovement(entity.getDeltaMovement().add(push));
                    entity.hasImpulse = true;
                    if (entity instanceof ServerPlayer hurtPlayer) {
                        // Marking the player causes the changed velocity to be sent to that
                        // player's client.
                        hurtPlayer.hurtMarked = true;
                    }
                    gust.pushedEntities++;
                }
                // Checked on every hit, so the tenth push of one gust grants it once.
                if (!gust.advancementAwarded && gust.pushedEntities >= 10) {
                    awardAdvancement(owner, CLEAR_THE_RUNWAY_ADVANCEMENT_ID, "clear_the_runway");
                    gust.advancementAwarded = true;
                }
            } else if (radial > tubeRadius && radial <= tubeRadius + 1.45 && gust.rumbledEntityIds.add(entity.getId())) {
                // edge is 1 at the tube wall and 0 at 1.45 blocks out. The per-entity sine phase
                // makes neighbours sway in different directions. Each entity is rumbled at most
                // once per gust.
                double edge = 1.0 - Mth.clamp((radial - tubeRadius) / 1.45, 0.0, 1.0);
                double wobble = (0.010 + edge * 0.018) * visualFade * Math.sin(level.getGameTime() * 1.65 + entity.getId() * 0.91);
                Vec3 tremor = gust.right.scale(wobble).add(gust.up.scale((0.004 + edge * 0.008) * visualFade));
                entity.setDeltaMovement(entity.getDeltaMovement().add(tremor));
                entity.hasImpulse = true;
                if (entity instanceof ServerPlayer pushedPlayer) {
                    pushedPlayer.hurtMarked = true;
                }
            }
        }

    }

    private static void corruptEnvironmentAtGustFront(ServerLevel level,
                                                      ActiveWindGust gust,
                                                      double previousFront,
                                                      double currentFront) {
        // Example: at front 10 the tube radius is 2.32, and 2.32 × 0.44 ≈ 1.02, which is raised to
        // the 1.8 floor.
        double radius = Mth.clamp(gustTubeRadius(currentFront) * 0.44, 1.8, 7.25);
        Vec3 front = gust.origin.add(gust.look.scale((previousFront + currentFront) * 0.5));

        for (int sample = 0; sample < 30; sample++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
            // Taking the square root spreads samples evenly over the disc's area instead of
            // bunching them at the centre.
            double sampleRadius = Math.sqrt(level.getRandom().nextDouble()) * radius;
            double x = front.x + Math.cos(angle) * sampleRadius;
            double z = front.z + Math.sin(angle) * sampleRadius;
            BlockPos start = BlockPos.containing(x, front.y + 2.0, z);
            BlockPos surface = null;
            // Scans 11 blocks, from 2 above the front's height down to 8 below it. If no solid
            // block is found, the sample is skipped.
            for (int dy = 0; dy >= -10; dy--) {
                BlockPos candidate = start.offset(0, dy, 0);
                BlockState state = level.getBlockState(candidate);
                if (!state.isAir() && !state.getCollisionShape(level, candidate).isEmpty()) {
                    surface = candidate.immutable();
                    break;
                }
            }
            if (surface == null) {
                continue;
            }

            BlockState old = level.getBlockState(surface);
            // Blocks with block entities are never replaced.
            if (old.hasBlockEntity()) {
                continue;
            }

            BlockState replacement = null;
            boolean fusedGlass = false;
            if (old.is(Blocks.SAND)) {
                replacement = Blocks.GLASS.defaultBlockState();
                fusedGlass = true;
            } else if (old.is(Blocks.RED_SAND)) {
                replacement = Blocks.ORANGE_STAINED_GLASS.defaultBlockState();
                fusedGlass = true;
            } else if (old.is(Blocks.GRASS_BLOCK) || old.is(Blocks.DIRT) || old.is(Blocks.DIRT_PATH)
                    || old.is(Blocks.PODZOL) || old.is(Blocks.ROOTED_DIRT) || old.is(Blocks.MYCELIUM)) {
                // Odds: coarse dirt 48%, rooted dirt 19%, podzol 15%, mossy cobblestone 18%.
                int roll = level.getRandom().nextInt(100);
                replacement = roll < 48 ? Blocks.COARSE_DIRT.defaultBlockState()
                        : roll < 67 ? Blocks.ROOTED_DIRT.defaultBlockState()
                        : roll < 82 ? Blocks.PODZOL.defaultBlockState()
                        : Blocks.MOSSY_COBBLESTONE.defaultBlockState();
            } else if (old.is(Blocks.STONE) || old.is(Blocks.COBBLESTONE) || old.is(Blocks.ANDESITE)
                    || old.is(Blocks.DIORITE) || old.is(Blocks.GRANITE) || old.is(Blocks.TUFF)
                    || old.is(Blocks.DEEPSLATE) || old.is(Blocks.STONE_BRICKS)) {
                int roll = level.getRandom().nextInt(100);
                // Odds: mossy cobblestone 60%, mossy stone bricks 28%, coarse dirt 12%.
                replacement = roll < 60 ? Blocks.MOSSY_COBBLESTONE.defaultBlockState()
                        : roll < 88 ? Blocks.MOSSY_STONE_BRICKS.defaultBlockState()
                        : Blocks.COARSE_DIRT.defaultBlockState();
            } else if (old.is(Blocks.GRAVEL)) {
                replacement = level.getRandom().nextBoolean()
                        ? Blocks.COARSE_DIRT.defaultBlockState()
                        : Blocks.ROOTED_DIRT.defaultBlockState();
            }

            // Skips rolls that land on the same block, for example podzol rolling podzol, so no
            // effects play for an unchanged block.
            if (replacement != null && !replacement.is(old.getBlock())) {
                level.setBlockAndUpdate(surface, replacement);
                level.sendParticles(
                        new BlockParticleOption(ParticleTypes.BLOCK, replacement),
                        surface.getX() + 0.5,
                        surface.getY() + 1.02,
                        surface.getZ() + 0.5,
                        fusedGlass ? 8 : 3,
                        0.30,
                        0.08,
                        0.30,
                        fusedGlass ? 0.045 : 0.020
                );
                if (fusedGlass) {
                    level.sendParticles(
                            ParticleTypes.LAVA,
                            surface.getX() + 0.5,
                            surface.getY() + 1.05,
                            surface.getZ() + 0.5,
                            3,
                            0.25,
                            0.10,
                            0.25,
                            0.025
                    );
                    level.playSound(null, surface, SoundEvents.GLASS_PLACE, SoundSource.BLOCKS, 0.48F, 0.62F + level.getRandom().nextFloat() * 0.15F);
                }

                BlockPos above = surface.above();
                BlockState mushroom = Blocks.BROWN_MUSHROOM.defaultBlockState();
                // Mushrooms never grow on fused glass. Otherwise there is a 12% chance, and only
                // into air where a mushroom can survive.
                if (!fusedGlass && level.getRandom().nextFloat() < 0.12F
                        && level.getBlockState(above).isAir()
                        && mushroom.canSurvive(level, above)) {
                    level.setBlockAndUpdate(above, mushroom);
                }
            }

            // Set fire next to the first flammable wood or leaves found just above the surface.
            for (int dy = 0; dy <= 3; dy++) {
                // This runs even when nothing was replaced. dy 0 tests the surface block itself.
                BlockPos burnPos = surface.above(dy);
                BlockState burnState = level.getBlockState(burnPos);
                if (burnState.is(BlockTags.LOGS) || burnState.is(BlockTags.LEAVES)
                        || burnState.is(BlockTags.PLANKS)) {
                    // Each matching block gets fire on the first open side that allows it. The dy
                    // scan does not stop, so one sample can light up to four fires.
                    Direction[] directions = {Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.EAST,
                            Direction.WEST};
                    for (Direction direction : directions) {
                        BlockPos firePos = burnPos.relative(direction);
                        BlockState fire = Blocks.FIRE.defaultBlockState();
                        if (level.getBlockState(firePos).isAir() && fire.canSurvive(level, firePos)) {
                            level.setBlockAndUpdate(firePos, fire);
                            level.sendParticles(ParticleTypes.FLAME, firePos.getX() + 0.5, firePos.getY() + 0.35, firePos.getZ() + 0.5, 5, 0.2, 0.18, 0.2, 0.015);
                            break;
                        }
                    }
                }
            }
        }

        Vec3 boil = front.add(0.0, 0.15, 0.0);
        level.sendParticles(ParticleTypes.LAVA, boil.x, boil.y, boil.z, 6, radius * 0.42, 0.18, radius * 0.42, 0.020);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, boil.x, boil.y + 0.25, boil.z, 3, radius * 0.30, 0.12, radius * 0.30, 0.012);
    }

    private static boolean isWindRedirectableProjectile(Entity entity) {
        return entity instanceof AbstractArrow || entity instanceof LargeFireball;
    }

    private static void redirectProjectileWithWind(ServerPlayer owner,
                                                   ActiveWindGust gust,
                                                   Projectile projectile,
                                                   Vec3 radialVector,
                                                   double tubeRadius) {
        Vec3 direction = gust.look;
        if (radialVector.lengthSqr() > 1.0e-5) {
            // The outward tilt grows with distance from the axis, reaching at most 4% at the tube
            // wall.
            double edge = Mth.clamp(radialVector.length() / Math.max(0.01, tubeRadius), 0.0, 1.0);
            direction = gust.look.scale(0.96).add(radialVector.normalize().scale(0.04 * edge)).normalize();
        }

        // The speed is set absolutely rather than added, so the projectile's incoming velocity is
        // discarded.
        double speed = projectile instanceof LargeFireball ? 2.85 : 3.65;
        Vec3 redirected = direction.scale(speed);
        projectile.setDeltaMovement(redirected);
        // Also sets the client-side motion so the new path shows without waiting for the next
        // velocity sync.
        projectile.lerpMotion(redirected.x, redirected.y, redirected.z);
        projectile.hasImpulse = true;
        if (projectile instanceof LargeFireball) {
            // A redirected large fireball now counts as the gust owner's.
            projectile.setOwner(owner);
        }
    }

    private static void tickWindCurlLifts(ServerLevel level, ActiveWindGust gust) {
        Iterator<WindCurlLift> iterator = gust.curlLifts.values().iterator();
        while (iterator.hasNext()) {
            WindCurlLift curl = iterator.next();
            Entity entity = level.getEntity(curl.entityId);
            // Lifts on entities that are gone or dead are discarded.
            if (entity == null || !entity.isAlive()) {
                iterator.remove();
                continue;
            }

            // Spread the total lift over the duration along an ease-in (quadratic) curve.
            int nextAge = curl.age + 1;
            double previousT = Mth.clamp(curl.age / (double) curl.durationTicks, 0.0, 1.0);
            double nextT = Mth.clamp(nextAge / (double) curl.durationTicks, 0.0, 1.0);
            double previousCurve = previousT * previousT;
            double nextCurve = nextT * nextT;
            // Each tick gets the growth of t² over that tick, so the per-tick amounts sum to
            // totalLift. Example: totalLift 0.7 over 7 ticks gives 0.014 on the first tick and
            // 0.186 on the last.
            double liftThisTick = curl.totalLift * (nextCurve - previousCurve);
            entity.setDeltaMovement(entity.getDeltaMovement().add(0.0, liftThisTick, 0.0));
            entity.hasImpulse = true;
            if (entity instanceof ServerPlayer pushedPlayer) {
                pushedPlayer.hurtMarked = true;
            }

            curl.age = nextAge;
            if (curl.age >= curl.durationTicks) {
                iterator.remove();
            }
        }
    }

    private static double gustTubeRadius(double distance) {
        double d = Math.max(0.0, distance);
        // The radius grows 0.12 per block up to 14 blocks, 0.46 per block from 14 to 28, and 0.68
        // per block beyond 28. Examples: 1.12 at 0 and 5.56 at 20.
        return 1.12 + d * 0.12 + Math.max(0.0, d - 14.0) * 0.34 + Math.max(0.0, d - 28.0) * 0.22;
    }

    private static void spawnWindGustMouthAccent(ServerLevel level, ActiveWindGust gust) {
        if (gust == null) {
            return;
        }
        if (gust.corrupted) {
            spawnCorruptedWindGustMouthAccent(level, gust);
            return;
        }

        double distance = 1.45;
        double radius = gustTubeRadius(distance);
        // The ring rotates 0.15 radians per tick of gust age.
        double phase = (level.getGameTime() - gust.startedTick) * 0.15;

        for (int i = 0; i < 10; i++) {
            // Skips indices 2, 5 and 8, so 7 of the 10 ring points emit particles.
            if (i % 3 == 2) {
                continue;
            }
            double angle = phase + i * (Math.PI * 2.0 / 10.0);
            Vec3 point = gust.origin
                    .add(gust.look.scale(distance))
                    .add(gust.right.scale(Math.cos(angle) * radius))
                    .add(gust.up.scale(Math.sin(angle) * radius));
            if (gust.elegant && (i % 20) < 11) {
                level.sendParticles(eleganceWindDust(i, 0.0), point.x, point.y, point.z, 1, 0.01, 0.01, 0.01, 0.002);
            } else {
                level.sendParticles(ParticleTypes.SMALL_GUST, point.x, point.y, point.z, 1, 0.01, 0.01, 0.01, 0.004);
            }
            if (i == 0 || i == 6) {
                level.sendParticles(ParticleTypes.POOF, point.x, point.y, point.z, 1, 0.012, 0.012, 0.012, 0.006);
            }
        }
    }

    /**
     * Twelve points at a fixed 1.72 from the origin, alternating red and purple, with a witch
     * particle at i 0 and 6.
     */
    private static void spawnCorruptedWindGustMouthAccent(ServerLevel level, ActiveWindGust gust) {
        DustParticleOptions red = new DustParticleOptions(new Vector3f(0.92F, 0.06F, 0.10F), 1.05F);
        DustParticleOptions purple = new DustParticleOptions(new Vector3f(0.46F, 0.04F, 0.72F), 1.10F);
        double distance = 1.72D;
        double radius = gustTubeRadius(distance) * 1.34D;
        // Phase counts ticks since the gust started, so the rotation is the same for every gust at
        // the same age.
        double phase = (level.getGameTime() - gust.startedTick) * 0.09D;

        for (int i = 0; i < 12; i++) {
            double angle = phase + i * (Math.PI / 6.0D);
            Vec3 point = gust.origin
                .add(gust.look.scale(distance))
                .add(gust.right.scale(Math.cos(angle) * radius))
                .add(gust.up.scale(Math.sin(angle) * radius));
            level.sendParticles((i & 1) == 0 ? red : purple, point.x, point.y, point.z, 1, 0.025D, 0.025D, 0.025D, 0.003D);
            if (i % 6 == 0) {
                level.sendParticles(ParticleTypes.WITCH, point.x, point.y, point.z, 1, 0.025D, 0.025D, 0.025D, 0.002D);
            }
        }
    }

    private static void spawnCorruptedTravelingGustTunnel(ServerLevel level, ActiveWindGust gust, double frontDistance, double progress) {
        DustParticleOptions red = new DustParticleOptions(new Vector3f(0.90F, 0.035F, 0.08F), 1.05F);
        DustParticleOptions purple = new DustParticleOptions(new Vector3f(0.42F, 0.025F, 0.68F), 1.10F);
        BlockHitResult downwardFloorImpact = findDownwardGustFloorImpact(level, gust, frontDistance + 0.65D);
        // No floor hit gives infinity, so the floor comparisons below never cull a ring.
        double downwardFloorDistance = downwardFloorImpact == null ? Double.POSITIVE_INFINITY : downwardFloorImpact.getLocation().distanceTo(gust.origin);

        int ringCount = 3;
        // 18 points at progress 0, rising to 30 at full progress.
        int points = 18 + (int) Math.round(progress * 12.0D);
        double phase = (level.getGameTime() - gust.startedTick) * 0.095D;

        for (int ring = 0; ring < ringCount; ring++) {
            double distance = frontDistance - ring * 0.48D;
            // Rings nearer than 2.25 or more than 0.16 past the floor hit are not drawn.
            if (distance < 2.25D || distance > downwardFloorDistance + 0.16D) {
                continue;
            }
            double radius = gustTubeRadius(distance) * (1.08D + ring * 0.035D);
            for (int i = 0; i < points; i++) {
                double angle = phase + ring * 0.15D + i * (Math.PI * 2.0D / points);
                double wobble = Math.sin(level.getGameTime() * 0.19D + i * 0.67D + ring) * 0.11D;
                Vec3 point = gust.origin
                    .add(gust.look.scale(distance - Math.abs(wobble) * 0.10D))
                    .add(gust.right.scale(Math.cos(angle) * (radius + wobble)))
                    .add(gust.up.scale(Math.sin(angle) * (radius + wobble)));
                // + binds tighter than &, so this alternates on the parity of i + ring.
                level.sendParticles((i + ring & 1) == 0 ? red : purple, point.x, point.y, point.z, 1, 0.030D, 0.030D, 0.030D, 0.003D);
                if ((i + ring * 3) % 9 == 0) {
                    level.sendParticles(ParticleTypes.WITCH, point.x, point.y, point.z, 1, 0.040D, 0.040D, 0.040D, 0.003D);
                }
            }
        }

        if (frontDistance > 5.0D) {
            // The inner pair is centred no farther than the floor hit.
            Vec3 center = gust.origin.add(gust.look.scale(Math.min(frontDistance, downwardFloorDistance)));
            double innerRadius = gustTubeRadius(frontDistance) * 0.74D;
            for (int i = 0; i < 2; i++) {
                double angle = phase + i * Math.PI;
                Vec3 point = center
                    .add(gust.right.scale(Math.cos(angle) * innerRadius))
                    .add(gust.up.scale(Math.sin(angle) * innerRadius));
                level.sendParticles((i & 1) == 0 ? red : purple, point.x, point.y, point.z, 1, 0.018D, 0.018D, 0.018D, 0.001D);
            }
        }

        if (downwardFloorImpact != null && frontDistance > downwardFloorDistance + 0.05D) {
            Vec3 floor = downwardFloorImpact.getLocation().add(0.0D, 0.035D, 0.0D);
            // The floor ring widens 1.35 per block past the impact, kept between 0.8 and 9.
            double spread = Mth.clamp((frontDistance - downwardFloorDistance) * 1.35D, 0.8D, 9.0D);
            int floorPoints = 30;
            for (int i = 0; i < floorPoints; i++) {
                double angle = phase + i * (Math.PI * 2.0D / floorPoints);
                Vec3 point = floor.add(Math.cos(angle) * spread, 0.0D, Math.sin(angle) * spread);
                level.sendParticles((i & 1) == 0 ? red : purple, point.x, point.y, point.z, 1, 0.035D, 0.015D, 0.035D, 0.003D);
            }
        }
    }

    private static void spawnTravelingGustTunnel(ServerLevel level, ActiveWindGust gust, double frontDistance, double progress) {
        // A null gust draws nothing; corrupted gusts use their own tunnel.
        if (gust == null) {
            return;
        }
        if (gust.corrupted) {
            spawnCorruptedTravelingGustTunnel(level, gust, frontDistance, progress);
            return;
        }
        BlockHitResult downwardFloorImpact = findDownwardGustFloorImpact(level, gust, frontDistance + 0.65D);
        double downwardFloorDistance = downwardFloorImpact == null ? Double.POSITIVE_INFINITY : downwardFloorImpact.getLocation().distanceTo(gust.origin);

        // Two rings early, three mid-travel, two late. Late points per ring grow from 24 to 40;
        // progress 0.8 gives 24 + 8 = 32.
        int ringCount = progress < 0.18D ? 2 : progress < 0.72D ? 3 : 2;
        int pointsPerRing = progress < 0.18D ? 17 : progress < 0.60D ? 22 : 24 + (int) Math.round(((progress - 0.60D) / 0.40D) * 16.0D);
        double phaseBase = (level.getGameTime() - gust.startedTick) * 0.17D;

        for (int ringIndex = 0; ringIndex < ringCount; ringIndex++) {
            double distance = frontDistance - ringIndex * 0.78D;
            if (distance < 0.72D || distance > downwardFloorDistance + 0.18D) {
                continue;
            }
            double localProgress = Mth.clamp(distance / gust.maxRange, 0.0D, 1.0D);
            // Ranges from 2/3 at distance 1.45 or less up to 1 at 4.45. For example, distance 2.95
            // gives 2/3 + 0.5 * 1/3 = 5/6.
            double mouthVisibility = Mth.clamp(2.0D / 3.0D + Mth.clamp((distance - 1.45D) / 3.00D, 0.0D, 1.0D) * (1.0D / 3.0D), 2.0D / 3.0D, 1.0D);
            double radius = gustTubeRadius(distance);
            double phase = phaseBase + ringIndex * 0.24D;
            double spread = 0.008D + localProgress * 0.028D;
            // Stays at 1 until localProgress 0.45, then falls to 0.18 at full range. Below it,
            // whiteStride thins the gust puffs to every second or fourth point.
            double whitePresence = Mth.clamp(1.0D - Math.max(0.0D, localProgress - 0.45D) / 0.55D * 0.82D, 0.18D, 1.0D);
            float grey = (float) (0.72D - localProgress * 0.22D);
            DustParticleOptions dissipatingDust = new DustParticleOptions(new Vector3f(grey, grey + 0.025F, grey + 0.045F), (float) (0.72D - localProgress * 0.18D));

            for (int i = 0; i < pointsPerRing; i++) {
                // Close to the mouth, a fixed share of the ring's points is skipped to thin it out.
                if (mouthVisibility < 0.999D) {
                    // Deterministic thinning: points whose sample is at or above the kept share
                    // are dropped, and the same points drop every tick. With mouthVisibility 2/3
                    // the cutoff is 67, so i=2 on ring 0 (sample 74) is skipped.
                    int sample = Math.floorMod(i * 37 + ringIndex * 19, 100);
                    if (sample >= (int) Math.round(mouthVisibility * 100.0D)) {
                        continue;
                    }
                }
                double angle = phase + i * (Math.PI * 2.0D / pointsPerRing);
                Vec3 point = gust.origin
                    .add(gust.look.scale(distance))
                    .add(gust.right.scale(Math.cos(angle) * radius))
                    .add(gust.up.scale(Math.sin(angle) * radius));
                // Elegant gusts turn 11 of every 20 index residues into pastel dust instead of a
                // gust puff.
                boolean pastelPoint = gust.elegant && Math.floorMod(i * 7 + ringIndex * 3 + (int) Math.floor(distance * 2.0D), 20) < 11;
                int whiteStride = whitePresence > 0.72D ? 1 : whitePresence > 0.38D ? 2 : 4;
                if (pastelPoint) {
                    level.sendParticles(eleganceWindDust(i + ringIndex * 5, localProgress), point.x, point.y, point.z, 1, spread * 0.70D, spread * 0.70D, spread * 0.70D, 0.002D);
                } else if (((i + ringIndex) % whiteStride) == 0) {
                    level.sendParticles(ParticleTypes.SMALL_GUST, point.x, point.y, point.z, 1, spread, spread, spread, 0.006D);
                }
                // Grey dissipating dust appears only past 48% of range, on alternate points.
                if (!pastelPoint && localProgress > 0.48D && ((i + ringIndex) & 1) == 0) {
                    level.sendParticles(dissipatingDust, point.x, point.y, point.z, 1, spread * 0.55D, spread * 0.55D, spread * 0.55D, 0.002D);
                }
                // An inner ring, every third point, is drawn only in the middle of the range. Its
                // radius is never below 0.92.
                if (localProgress >= 0.20D && localProgress < 0.74D && (i % 3) == 0) {
                    double innerRadius = Math.max(0.92D, radius * 0.77D);
                    double innerAngle = angle + 0.11D;
                    Vec3 inner = gust.origin
                        .add(gust.look.scale(distance - 0.10D))
                        .add(gust.right.scale(Math.cos(innerAngle) * innerRadius))
                        .add(gust.up.scale(Math.sin(innerAngle) * innerRadius));
                    boolean pastelInner = gust.elegant && Math.floorMod(i * 3 + ringIndex * 7 + (int) Math.floor(distance), 20) < 11;
                    if (pastelInner) {
                        level.sendParticles(eleganceWindDust(i + 2, localProgress), inner.x, inner.y, inner.z, 1, spread * 0.62D, spread * 0.62D, spread * 0.62D, 0.002D);
                    } else {
                        level.sendParticles(ParticleTypes.SMALL_GUST, inner.x, inner.y, inner.z, 1, spread * 0.62D, spread * 0.62D, spread * 0.62D, 0.004D);
                    }
                }
            }
        }

        // The trailing roll is drawn only when no floor was hit, since the floor spread replaces
        // it.
        if (progress > 0.72D && downwardFloorImpact == null) {
            // Late in the gust's travel, draw a grey roll of dust bands trailing
            // behind the wavefront.
            double curl = Mth.clamp((progress - 0.72D) / 0.28D, 0.0D, 1.0D);
            int curlPoints = 28 + (int) Math.round(curl * 20.0D);
            double[] radiusMultipliers = new double[]{1.055D, 1.115D, 1.035D};
            double[] backOffsets = new double[]{0.25D, 0.90D, 1.75D};
            double phase = phaseBase + 0.38D;
            for (int band = 0; band < radiusMultipliers.length; band++) {
                // Back offsets scale with curl, so the bands start on the front and fan backward
                // as curl grows.
                double back = backOffsets[band] * curl;
                double distance = Math.max(0.75D, frontDistance - back);
                double localProgress = Mth.clamp(distance / gust.maxRange, 0.0D, 1.0D);
                double radius = gustTubeRadius(frontDistance) * Mth.lerp(curl, 1.0D, radiusMultipliers[band]);
                float grey = (float) (0.58D - curl * 0.13D + band * 0.025D);
                DustParticleOptions curlDust = new DustParticleOptions(new Vector3f(grey, grey + 0.020F, grey + 0.040F), (float) (0.58D - band * 0.055D));
                for (int i = 0; i < curlPoints; i++) {
                    double angle = phase + band * 0.17D + i * (Math.PI * 2.0D / curlPoints);
                    Vec3 point = gust.origin
                        .add(gust.look.scale(distance))
                        .add(gust.right.scale(Math.cos(angle) * radius))
                        .add(gust.up.scale(Math.sin(angle) * radius));
                    boolean pastel = gust.elegant && Math.floorMod(i * 5 + band * 7 + (int) Math.floor(distance), 20) < 11;
                    if (pastel) {
                        level.sendParticles(eleganceWindDust(i + band * 3, localProgress), point.x, point.y, point.z, 1, 0.015D, 0.015D, 0.015D, 0.001D);
                    } else if (((i + band) & 1) == 0) {
                        level.sendParticles(curlDust, point.x, point.y, point.z, 1, 0.012D, 0.012D, 0.012D, 0.001D);
                    }
                }
            }
        }

        if (downwardFloorImpact != null && frontDistance > downwardFloorDistance + 0.05D) {
            spawnDownwardFloorGust(level, gust, downwardFloorImpact, downwardFloorDistance, frontDistance);
        }
    }

    private static BlockHitResult findDownwardGustFloorImpact(ServerLevel level, ActiveWindGust gust, double maxDistance) {
        // Only gusts aimed downward (look.y below -0.10) can hit a floor. The clip also needs the
        // owner as an online ServerPlayer, otherwise there is no floor impact.
        if (gust == null || gust.look.y >= -0.10D || maxDistance <= 0.25D) {
            return null;
        }
        Player ownerPlayer = level.getPlayerByUUID(gust.ownerId);
        if (!(ownerPlayer instanceof ServerPlayer owner)) {
            return null;
        }
        Vec3 end = gust.origin.add(gust.look.scale(Math.min(gust.maxRange, maxDistance)));
        BlockHitResult hit = level.clip(new ClipContext(gust.origin, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        // Only an upward-facing face counts as floor; walls and ceilings return null.
        return hit.getType() == HitResult.Type.BLOCK && hit.getDirection() == Direction.UP ? hit : null;
    }

    private static void spawnDownwardFloorGust(ServerLevel level, ActiveWindGust gust, BlockHitResult floorImpact, double impactDistance, double frontDistance) {
        Vec3 rawFlat = new Vec3(gust.look.x, 0.0D, gust.look.z);
        // A gust fired nearly straight down has almost no horizontal direction,
        // so it spreads outward radially instead.
        boolean radialSpread = rawFlat.lengthSqr() < 0.04D;
        Vec3 flat = radialSpread ? new Vec3(1.0D, 0.0D, 0.0D) : rawFlat.normalize();
        // flat rotated 90 degrees in the horizontal plane, giving the lane axis.
        Vec3 side = new Vec3(-flat.z, 0.0D, flat.x);
        Player ownerPlayer = level.getPlayerByUUID(gust.ownerId);
        if (!(ownerPlayer instanceof ServerPlayer owner)) {
            return;
        }

        // Only a band about 1.9 long behind the floor front is drawn, capped at 9 of floor travel.
        // For example, front 10 and impact 6 give travel 2.1 to 4; at floor travel 12 start and
        // end both clamp to 9.
        double floorTravel = Math.max(0.0D, frontDistance - impactDistance);
        double previousFloorTravel = Math.max(0.0D, floorTravel - 1.70D);
        double endTravel = Math.min(9.0D, floorTravel);
        double startTravel = Math.max(0.0D, Math.min(endTravel, previousFloorTravel - 0.20D));
        Vec3 impact = floorImpact.getLocation().add(0.0D, 0.035D, 0.0D);
        double shimmerTime = (level.getGameTime() - gust.startedTick) * 0.72D;
        DustParticleOptions floorDust = new DustParticleOptions(new Vector3f(0.76F, 0.79F, 0.82F), 0.60F);
        if (radialSpread) {
            int radialDirections = 12;
            // The small epsilon keeps the end step despite accumulated floating-point error in the
            // stepped loop.
            for (double travel = startTravel; travel <= endTravel + 0.00001D; travel += 0.32D) {
                for (int ray = 0; ray < radialDirections; ray++) {
                    double angle = ray * (Math.PI * 2.0D / radialDirections);
                    Vec3 rayDir = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
                    Vec3 raySide = new Vec3(-rayDir.z, 0.0D, rayDir.x);
                    double shimmy = Math.sin(shimmerTime + travel * 2.85D + ray * 1.37D) * (0.055D + Math.min(0.075D, travel * 0.008D));
                    double pulse = Math.cos(shimmerTime * 0.77D + travel * 3.10D + ray * 0.61D) * 0.030D;
                    Vec3 guess = impact.add(rayDir.scale(travel + pulse)).add(raySide.scale(shimmy));
                    Vec3 floorPoint = findFloorPoint(level, owner, guess);
                    if (floorPoint == null) {
                        continue;
                    }
                    // A wall here skips only this ray at this step; later steps of the same ray
                    // are still tried.
                    BlockHitResult wallHit = level.clip(new ClipContext(floorPoint.add(0.0D, 0.16D, 0.0D), floorPoint.add(0.0D, 0.16D, 0.0D).add(rayDir.scale(0.30D)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
                    if (wallHit.getType() == HitResult.Type.BLOCK && wallHit.getDirection().getAxis().isHorizontal()) {
                        continue;
                    }
                    spawnFloorWindParticle(level, gust, floorDust, floorPoint, ray + (int) Math.round(travel * 6.0D), travel);
                }
            }
            return;
        }

        for (double travel = startTravel; travel <= endTravel + 0.00001D; travel += 0.30D) {
            // Five lanes across a front that widens as it travels; a wall ahead
            // stops the surge.
            double width = Math.min(2.15D, 0.34D + travel * 0.24D);
            Vec3 centreGuess = impact.add(flat.scale(travel));
            Vec3 centreFloor = findFloorPoint(level, owner, centreGuess);
            if (centreFloor == null) {
                continue;
            }
            BlockHitResult wallHit = level.clip(new ClipContext(centreFloor.add(0.0D, 0.18D, 0.0D), centreFloor.add(0.0D, 0.18D, 0.0D).add(flat.scale(0.62D)), ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
            if (wallHit.getType() == HitResult.Type.BLOCK && wallHit.getDirection().getAxis().isHorizontal()) {
                // Unlike the radial case, a wall ahead of the centre line ends the whole
                // directional spread, not just this step.
                return;
            }
            for (int lane = -2; lane <= 2; lane++) {
                double laneFactor = lane / 2.0D;
                // A small sinusoidal shimmy sideways and fore-aft.
                double shimmy = Math.sin(shimmerTime + travel * 3.05D + lane * 1.25D) * (0.065D + Math.abs(laneFactor) * 0.035D);
                double foreAft = Math.cos(shimmerTime * 0.81D + travel * 2.30D + lane * 0.74D) * 0.028D;
                Vec3 laneGuess = centreGuess.add(side.scale(laneFactor * width + shimmy)).add(flat.scale(foreAft));
                Vec3 floorPoint = findFloorPoint(level, owner, laneGuess);
                if (floorPoint == null) {
                    continue;
                }
                spawnFloorWindParticle(level, gust, floorDust, floorPoint, lane + (int) Math.round(travel * 5.0D), travel);
            }
        }
    }

    private static void spawnFloorWindParticle(ServerLevel level, ActiveWindGust gust, DustParticleOptions floorDust, Vec3 floorPoint, int index, double travel) {
        // index*7 mod 5 is below 2 only when index mod 5 is 0 or 3, so two in five floor points
        // are pastel on elegant gusts.
        boolean pastel = gust.elegant && Math.floorMod(index * 7, 5) < 2;
        if (pastel) {
            level.sendParticles(eleganceWindDust(index, 0.45D), floorPoint.x, floorPoint.y, floorPoint.z, 1, 0.040D, 0.012D, 0.040D, 0.005D);
        } else if ((index & 1) == 0) {
            level.sendParticles(ParticleTypes.SMALL_GUST, floorPoint.x, floorPoint.y, floorPoint.z, 1, 0.055D, 0.010D, 0.055D, 0.011D);
        } else {
            level.sendParticles(floorDust, floorPoint.x, floorPoint.y, floorPoint.z, 1, 0.038D, 0.008D, 0.038D, 0.004D);
        }
    }

    /**
     * Probes from 1.25 above to 2.25 below the guess. A drop deeper than that, or no upward-facing
     * face, gives null and the point is skipped.
     */
    private static Vec3 findFloorPoint(ServerLevel level, ServerPlayer owner, Vec3 guess) {
        Vec3 start = guess.add(0.0D, 1.25D, 0.0D);
        Vec3 end = guess.add(0.0D, -2.25D, 0.0D);
        BlockHitResult hit = level.clip(new ClipContext(start, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, owner));
        if (hit.getType() == HitResult.Type.BLOCK && hit.getDirection() == Direction.UP) {
            return hit.getLocation().add(0.0D, 0.045D, 0.0D);
        }
        return null;
    }

    private static DustParticleOptions eleganceWindDust(int index, double progress) {
        Vector3f[] palette = new Vector3f[]{
            new Vector3f(1.0F, 0.72F, 0.78F),
            new Vector3f(1.0F, 0.84F, 0.63F),
            new Vector3f(0.96F, 0.95F, 0.68F),
            new Vector3f(0.70F, 0.94F, 0.78F),
            new Vector3f(0.68F, 0.86F, 1.0F),
            new Vector3f(0.84F, 0.72F, 1.0F)
        };
        // floorMod keeps negative indices, such as lane -2 at travel 0, inside the palette; -2
        // maps to entry 4.
        Vector3f color = palette[Math.floorMod(index, palette.length)];
        // Scale shrinks from 0.88 to 0.76 over the clamped progress.
        float scale = (float) (0.88D - Mth.clamp(progress, 0.0D, 1.0D) * 0.12D);
        return new DustParticleOptions(color, scale);
    }

    private static void rumbleGustVegetationAtFront(ServerLevel level, ActiveWindGust gust, double previousFront, double currentFront, double progress) {
        // Caps each gust at 160 disturbed blocks. The check is repeated inside the loop because
        // the set grows while iterating.
        if (gust.disturbedVegetation.size() >= 160) {
            return;
        }

        Vec3 center = gust.origin.add(gust.look.scale(currentFront));
        int reach = (int) Math.ceil(gustTubeRadius(currentFront) + 1.15D);
        BlockPos centerPos = BlockPos.containing(center.x, center.y, center.z);
        for (BlockPos cursor : BlockPos.betweenClosed(
            centerPos.getX() - reach,
            centerPos.getY() - reach,
            centerPos.getZ() - reach,
            centerPos.getX() + reach,
            centerPos.getY() + reach,
            centerPos.getZ() + reach
        )) {
            if (gust.disturbedVegetation.size() >= 160) {
                break;
            }
            // betweenClosed hands out one reused mutable cursor, so the position must be copied
            // before it is stored in the set or used as a key.
            BlockPos pos = cursor.immutable();
            if (gust.disturbedVegetation.contains(pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (!isWindReactiveVegetation(state)) {
                continue;
            }

            Vec3 blockCenter = Vec3.atCenterOf(pos);
            Vec3 relative = blockCenter.subtract(gust.origin);
            double along = relative.dot(gust.look);
            // Covers the slab swept since the last tick plus a 1.15 margin, never closer than 0.15
            // to the origin. The set keeps overlapping slabs from hitting a block twice.
            if (along < Math.max(0.15D, previousFront - 1.15D) || along > currentFront + 1.15D) {
                continue;
            }
            Vec3 radialVector = relative.subtract(gust.look.scale(along));
            double radial = radialVector.length();
            // Only blocks within the tube radius plus 1.05 of the gust axis react.
            if (radial > gustTubeRadius(along) + 1.05D) {
                continue;
            }

            gust.disturbedVegetation.add(pos);
            // Velocity fades from 1 at launch to 0.42 at full progress.
            double fade = Mth.clamp(1.0D - progress * 0.58D, 0.42D, 1.0D);
            double px = pos.getX() + 0.5D;
            double py = pos.getY() + 0.55D;
            double pz = pos.getZ() + 0.5D;

            BlockParticleOption bits = new BlockParticleOption(ParticleTypes.BLOCK, state);
            // Leaves shed two debris particles before 45% progress, one after.
            int debris = state.is(BlockTags.LEAVES) ? (progress < 0.45D ? 2 : 1) : 1;
            level.sendParticles(bits, px, py, pz, debris, 0.18D, 0.12D, 0.18D, 0.03D * fade);
            level.sendParticles(ParticleTypes.SMALL_GUST, px, py, pz, 1, 0.12D, 0.10D, 0.12D, 0.005D);
            sendVegetationRumble(level, pos, (float) (0.72D + fade * 0.58D));
        }
    }

    /**
     * Same list as isWindBreakablePlant plus leaves, so leaves rumble but are never broken by
     * wind.
     */
    private static boolean isWindReactiveVegetation(BlockState state) {
        Block block = state.getBlock();
        return state.is(BlockTags.LEAVES)
            || block instanceof BushBlock
            || state.is(Blocks.VINE)
            || state.is(Blocks.CAVE_VINES)
            || state.is(Blocks.CAVE_VINES_PLANT)
            || state.is(Blocks.WEEPING_VINES)
            || state.is(Blocks.WEEPING_VINES_PLANT)
            || state.is(Blocks.TWISTING_VINES)
            || state.is(Blocks.TWISTING_VINES_PLANT)
            || state.is(Blocks.SUGAR_CANE)
            || state.is(Blocks.BAMBOO)
            || state.is(Blocks.BAMBOO_SAPLING);
    }

    private static void sendVegetationRumble(ServerLevel level, BlockPos pos, float strength) {
        VegetationRumblePayload payload = new VegetationRumblePayload(pos.getX(), pos.getY(), pos.getZ(), 50, strength);
        double x = pos.getX() + 0.5D;
        double y = pos.getY() + 0.5D;
        double z = pos.getZ() + 0.5D;
        for (ServerPlayer nearby : level.players()) {
            // Only players within 48 blocks of the block centre receive the rumble.
            if (nearby.distanceToSqr(x, y, z) <= 48.0D * 48.0D) {
                PacketDistributor.sendToPlayer(nearby, payload);
            }
        }
    }

    private static void pushLooseBlocksAtGustFront(ServerLevel level, ActiveWindGust gust, double previousFront, double currentFront) {
        // Caps how many loose blocks one gust may move in total over its lifetime.
        int maxMovedPerGust = 20;
        if (gust.pushedLooseBlocks >= maxMovedPerGust) {
            return;
        }
        GustBlockStep step = horizontalGustStep(gust.look);
        if (step == null) {
            return;
        }

        Vec3 center = gust.origin.add(gust.look.scale(currentFront));
        int reach = (int) Math.ceil(gustTubeRadius(currentFront) + 1.65D);
        BlockPos centerPos = BlockPos.containing(center.x, center.y, center.z);
        List<BlockPos> candidates = new ArrayList<>();
        for (BlockPos cursor : BlockPos.betweenClosed(
            centerPos.getX() - reach,
            centerPos.getY() - reach,
            centerPos.getZ() - reach,
            centerPos.getX() + reach,
            centerPos.getY() + reach,
            centerPos.getZ() + reach
        )) {
            BlockPos pos = cursor.immutable();
            if (gust.pushedLooseBlockPositions.contains(pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (!isWindPushableLooseBlock(state)) {
                continue;
            }

            Vec3 relative = Vec3.atCenterOf(pos).subtract(gust.origin);
            double along = relative.dot(gust.look);
            // The window covers what the front swept since the last tick, with 1.35 blocks of
            // margin each side so no block falls between ticks. Blocks within 0.15 of the origin
            // are never pushed.
            if (along < Math.max(0.15D, previousFront - 1.35D) || along > currentFront + 1.35D) {
                continue;
            }

            Vec3 radialVector = relative.subtract(gust.look.scale(along));
            if (radialVector.length() > gustTubeRadius(along) + 1.45D) {
                continue;
            }

            candidates.add(pos);
        }

        // Candidates nearest the tube axis go first. The radial term outweighs the distance from
        // the front by a large factor.
        candidates.sort(Comparator.comparingDouble(pos -> {
            Vec3 relative = Vec3.atCenterOf(pos).subtract(gust.origin);
            double along = relative.dot(gust.look);
            Vec3 radial = relative.subtract(gust.look.scale(along));
            return radial.lengthSqr() * 10.0D + Math.abs(along - currentFront) * 0.08D;
        }));
        for (BlockPos pos : candidates) {
            if (gust.pushedLooseBlocks >= maxMovedPerGust) {
                return;
            }
            // Checked again because pushing an earlier candidate's line may already have claimed
            // this position.
            if (gust.pushedLooseBlockPositions.contains(pos)) {
                continue;
            }
            tryPushLooseBlockLine(level, gust, pos, step, maxMovedPerGust);
        }
    }

    /**
     * Returns null for a look vector with almost no horizontal part, so a vertical gust pushes
     * nothing. For example, (0.9, 0, 0.3) normalises to about (0.949, 0.316). nz is below the
     * threshold, so the step is (1, 0).
     */
    private static GustBlockStep horizontalGustStep(Vec3 look) {
        double length = Math.hypot(look.x, look.z);
        if (length < 0.0001D) {
            return null;
        }
        double nx = look.x / length;
        double nz = look.z / length;
        // sin(22.5 degrees): splits the horizontal direction into eight octants
        double diagonalThreshold = 0.3826834323650898D;
        int dx = Math.abs(nx) >= diagonalThreshold ? (nx >= 0.0D ? 1 : -1) : 0;
        int dz = Math.abs(nz) >= diagonalThreshold ? (nz >= 0.0D ? 1 : -1) : 0;
        if (dx == 0 && dz == 0) {
            return null;
        }
        return new GustBlockStep(dx, dz);
    }

    private static int looseBlockSlideDistance(double along) {
        if (along <= 8.0D) {
            return 3;
        }
        if (along <= 18.0D) {
            return 2;
        }
        return 1;
    }

    private static boolean isWindPushableLooseBlock(BlockState state) {
        return state.is(Blocks.SAND)
            || state.is(Blocks.RED_SAND)
            || state.is(Blocks.GRAVEL)
            || state.getBlock() instanceof ConcretePowderBlock;
    }

    private static boolean isWindBreakablePlant(BlockState state) {
        Block block = state.getBlock();
        return block instanceof BushBlock
            || state.is(Blocks.VINE)
            || state.is(Blocks.CAVE_VINES)
            || state.is(Blocks.CAVE_VINES_PLANT)
            || state.is(Blocks.WEEPING_VINES)
            || state.is(Blocks.WEEPING_VINES_PLANT)
            || state.is(Blocks.TWISTING_VINES)
            || state.is(Blocks.TWISTING_VINES_PLANT)
            || state.is(Blocks.SUGAR_CANE)
            || state.is(Blocks.BAMBOO)
            || state.is(Blocks.BAMBOO_SAPLING);
    }

    private static void tryPushLooseBlockLine(ServerLevel level, ActiveWindGust gust, BlockPos start, GustBlockStep step, int maxMovedPerGust) {
        int remaining = maxMovedPerGust - gust.pushedLooseBlocks;
        if (remaining <= 0) {
            return;
        }
        BlockPos first = start.immutable();
        // Walks upstream to the first block of the contiguous run, at most 20 steps. If a block
        // behind it was already pushed by this gust, the run is skipped.
        for (int i = 0; i < maxMovedPerGust; i++) {
            BlockPos upstream = step.move(first, -1);
            if (!isWindPushableLooseBlock(level.getBlockState(upstream))) {
                break;
            }
            if (gust.pushedLooseBlockPositions.contains(upstream)) {
                return;
            }
            first = upstream;
        }

        List<BlockPos> line = new ArrayList<>();
        // The line is moved whole or not at all. A line touching a position this gust already
        // pushed, or longer than the remaining budget, is left alone.
        for (BlockPos cursor = first; isWindPushableLooseBlock(level.getBlockState(cursor)); cursor = step.move(cursor, 1)) {
            if (gust.pushedLooseBlockPositions.contains(cursor)) {
                return;
            }
            line.add(cursor);
            if (line.size() > maxMovedPerGust || line.size() > remaining) {
                return;
            }
        }
        if (line.isEmpty()) {
            return;
        }
        // Slide distance comes from the upstream end only, so every block in the line moves the
        // same amount and the line stays contiguous.
        double closestAlong = Vec3.atCenterOf(first).subtract(gust.origin).dot(gust.look);
        int slideDistance = looseBlockSlideDistance(closestAlong);
        Set<BlockPos> sources = new HashSet<>(line);
        Set<BlockPos> plantsToBreak = new HashSet<>();
        // Every cell a block would cross must be air, another block of the line, or a breakable
        // plant. Anything else cancels the push before the world is changed.
        for (BlockPos from : line) {
            for (int stepIndex = 1; stepIndex <= slideDistance; stepIndex++) {
                BlockPos through = step.move(from, stepIndex);
                if (sources.contains(through)) {
                    continue;
                }
                BlockState throughState = level.getBlockState(through);
                if (throughState.isAir()) {
                    continue;
                }
                if (!isWindBreakablePlant(throughState)) {
                    return;
                }
                plantsToBreak.add(through.immutable());
            }
        }

        for (BlockPos plant : plantsToBreak) {
            if (isWindBreakablePlant(level.getBlockState(plant))) {
                level.destroyBlock(plant, true);
            }
        }

        // A 3-block slide takes 12 ticks, 2 blocks takes 9, and 1 block takes 6.
        int duration = 6 + (slideDistance - 1) * 3;
        // Slides start from the downstream end so each block's source is already air when the
        // block behind it checks that spot as its target. Example: with a slide distance of 1, the
        // second block's target is the first block's old position.
        for (int i = line.size() - 1; i >= 0; i--) {
            BlockPos from = line.get(i);
            BlockPos to = step.move(from, slideDistance);
            BlockState moving = level.getBlockState(from);
            if (!startLooseBlockSlide(level, gust.ownerId, from, to, moving, duration)) {
                return;
            }
            // Source and target are both recorded, so this gust never moves a block twice or
            // pushes anything into a cell it just filled.
            gust.pushedLooseBlockPositions.add(from.immutable());
            gust.pushedLooseBlockPositions.add(to.immutable());
        }
        gust.pushedLooseBlocks += line.size();
    }

    private static boolean startLooseBlockSlide(ServerLevel level, UUID ownerId, BlockPos from, BlockPos to, BlockState state, int durationTicks) {
        if (!isWindPushableLooseBlock(state) || !level.getBlockState(to).isAir()) {
            return false;
        }
        // The source is cleared at once. The block exists only in client animation until the slide
        // finishes in tickLooseBlockSlides.
        level.setBlock(from, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        LooseBlockSlidePayload payload = new LooseBlockSlidePayload(
            from.getX(),
            from.getY(),
            from.getZ(),
            to.getX(),
            to.getY(),
            to.getZ(),
            net.minecraft.world.level.block.Block.getId(state),
            durationTicks
        );
        double mx = (from.getX() + to.getX()) * 0.5D + 0.5D;
        double my = (from.getY() + to.getY()) * 0.5D + 0.5D;
        double mz = (from.getZ() + to.getZ()) * 0.5D + 0.5D;
        // Only players within 64 blocks of the slide midpoint receive the animation.
        for (ServerPlayer nearby : level.players()) {
            if (nearby.distanceToSqr(mx, my, mz) <= 64.0D * 64.0D) {
                PacketDistributor.sendToPlayer(nearby, payload);
            }
        }
        ACTIVE_LOOSE_BLOCK_SLIDES.computeIfAbsent(ownerId, ignored -> new ArrayList<>())
            .add(new ActiveLooseBlockSlide(from.immutable(), to.immutable(), state, durationTicks));
        return true;
    }

    private static void tickLooseBlockSlides(ServerPlayer owner) {
        List<ActiveLooseBlockSlide> slides = ACTIVE_LOOSE_BLOCK_SLIDES.get(owner.getUUID());
        if (slides == null || slides.isEmpty()) {
            return;
        }
        ServerLevel level = (ServerLevel) owner.level();
        for (int i = slides.size() - 1; i >= 0; i--) {
            ActiveLooseBlockSlide slide = slides.get(i);
            slide.age++;
            // At the end of the slide the block lands on its target if that is still air,
            // otherwise back at its source. If neither is free it drops as an item at the target.
            if (!slide.placed && slide.age >= slide.durationTicks) {
                if (level.getBlockState(slide.target).isAir()) {
                    level.setBlock(slide.target, slide.state, Block.UPDATE_ALL);
                } else if (level.getBlockState(slide.source).isAir()) {
                    level.setBlock(slide.source, slide.state, Block.UPDATE_ALL);
                } else {
                    net.minecraft.world.level.block.Block.popResource(level, slide.target, new ItemStack(slide.state.getBlock().asItem()));
                }
                slide.placed = true;
            }
            // The entry is kept 2 ticks past placement before removal. Iterating backwards lets
            // entries be removed in place.
            if (slide.age >= slide.durationTicks + 2) {
                slides.remove(i);
            }
        }
        if (slides.isEmpty()) {
            ACTIVE_LOOSE_BLOCK_SLIDES.remove(owner.getUUID());
        }
    }

    private static void tickLavaProofImpactBurst(ServerPlayer player) {
        ActiveLavaProofImpactBurst burst = ACTIVE_LAVA_PROOF_BURSTS.get(player.getUUID());
        if (burst == null) {
            return;
        }
        burst.age++;
        ServerLevel level = (ServerLevel) player.level();
        // Emits one flame per tick for 8 ticks with extra lava at ticks 3 and 6. The burst is
        // removed on tick 9.
        if (burst.age <= 8) {
            level.sendParticles(ParticleTypes.SMALL_FLAME, burst.origin.x, burst.origin.y, burst.origin.z,
                1, 0.28D, 0.07D, 0.28D, 0.01D);
            if (burst.age == 3 || burst.age == 6) {
                level.sendParticles(ParticleTypes.LAVA, burst.origin.x, burst.origin.y, burst.origin.z,
                    1, 0.25D, 0.025D, 0.25D, 0.01D);
            }
        } else {
            ACTIVE_LAVA_PROOF_BURSTS.remove(player.getUUID());
        }
    }

    private static void spawnLavaProofImpactSparks(ServerLevel level, ServerPlayer player, BlockPos impactPos) {
        // The origin is at the player's horizontal position, just above the top face of the
        // impacted block.
        Vec3 origin = new Vec3(player.getX(), impactPos.getY() + 1.035D, player.getZ());
        level.sendParticles(ParticleTypes.LAVA, origin.x, origin.y, origin.z,
            3, 0.30D, 0.04D, 0.30D, 0.018D);
        level.sendParticles(ParticleTypes.SMALL_FLAME, origin.x, origin.y, origin.z,
            3, 0.30D, 0.065D, 0.30D, 0.012D);
        // A new impact replaces any running burst for this player and restarts it from age 0.
        ACTIVE_LAVA_PROOF_BURSTS.put(player.getUUID(), new ActiveLavaProofImpactBurst(origin));
    }

    private static void markPendingSilkPickup(ServerPlayer player, Item item, int inventoryCountBefore) {
        // The pickup window is 100 game ticks after the mark.
        long expiryTick = player.level().getGameTime() + SILK_PICKUP_WINDOW_TICKS;
        Map<Item, PendingSilkPickup> pending = PENDING_SILK_PICKUPS.computeIfAbsent(player.getUUID(), ignored -> new HashMap<>());
        // A repeated mark for the same item keeps the smaller earlier count and the later expiry.
        pending.compute(item, (ignored, existing) -> {
            if (existing == null) {
                return new PendingSilkPickup(inventoryCountBefore, expiryTick);
            }
            return new PendingSilkPickup(Math.min(existing.inventoryCountBefore(), inventoryCountBefore), Math.max(existing.expiryTick(), expiryTick));
        });
    }

    @SubscribeEvent
    public static void onSilkPickup(ItemEntityPickupEvent.Post event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        ItemStack originalPickup = event.getOriginalStack();
        // Coin pickups return here, so they never trigger the shovel, ritual or silk-pickup checks
        // below.
        if (originalPickup.is(BelvotorItems.VERDANT_COIN.get())) {
            awardAdvancement(player, FIRST_VERDANT_COIN_ADVANCEMENT_ID, "first_verdant_coin");
            // A stack reporting 0 still counts as one coin. The balance is read before the
            // collected coin items are removed.
            int collected = Math.max(1, originalPickup.getCount());
            int startingCoins = BelvotorPlayerData.getCoinCount(player);
            removeCollectedCoinItems(player, collected);
            CoinBalanceResult balance = resolveCoinPouchPickup(player, startingCoins, collected);
            BelvotorPlayerData.applyBalancedCoinPickup(
                player,
                balance.finalCoins(),
                collected,
                balance.acceptedIncoming(),
                0
            );
            if (balance.rejectedIncoming() > 0) {
                scheduleCoinRedrop(player, balance.rejectedIncoming());
            }
            return;
        }

        if (isCursedRitualShovel(event.getOriginalStack())) {
            player.addEffect(new MobEffectInstance(BelvotorEffects.FEAR, MobEffectInstance.INFINITE_DURATION, 0, false, false, true));
        }
        if (BelvotorOminousData.isAwakened(event.getOriginalStack())) {
            awardAdvancement(player, CURSED_LIGHTNING_ADVANCEMENT_ID, "answered_by_the_storm");
            if (player.level() instanceof ServerLevel serverLevel) {
                BlockPos pickupPos = event.getItemEntity().blockPosition();
                broadcastRitualMusic(serverLevel, new RitualMusicPayload(RitualMusicPayload.FADE_PERSISTANCE, pickupPos.getX(), pickupPos.getY(), pickupPos.getZ()), pickupPos, 96.0D);
                scheduleRitualArenaBarDecay(serverLevel, pickupPos);
            }
        }

        Map<Item, PendingSilkPickup> pending = PENDING_SILK_PICKUPS.get(player.getUUID());
        if (pending == null || pending.isEmpty()) {
            return;
        }

        long now = player.level().getGameTime();
        // Expired entries are pruned before the lookup. A match within the window awards the
        // advancement once and clears every pending item for this player.
        pending.entrySet().removeIf(entry -> entry.getValue().expiryTick() < now);

        PendingSilkPickup expected = pending.get(originalPickup.getItem());
        if (expected != null && expected.expiryTick() >= now && !originalPickup.isEmpty()) {
            awardAdvancement(player, ILL_TAKE_THAT_ADVANCEMENT_ID, "ill_take_that");
            pending.clear();
        }

        // Empty per-player maps are removed so the static map only holds players with live
        // entries.
        if (pending.isEmpty()) {
            PENDING_SILK_PICKUPS.remove(player.getUUID());
        }
    }

    /**
     * The starting balance is clamped to 0..38. Below 20 every coin stays, from 20 to 37 each coin
     * stays with a 33% chance, and at 38 none stay. Example: 18 coins plus 5 incoming means 2 are
     * certain, then 3 rolls.
     */
    private static CoinBalanceResult resolveCoinPouchPickup(ServerPlayer player, int startingCoins, int incomingCoins) {
        int coins = Mth.clamp(startingCoins, 0, BelvotorPlayerData.COIN_POUCH_CAPACITY);
        int incoming = Math.max(0, incomingCoins);

        int accepted = 0;
        for (int i = 0; i < incoming; i++) {
            boolean stays;
            if (coins < BelvotorPlayerData.COIN_POUCH_GUARANTEED_STACK) {
                stays = true;
            } else if (coins >= BelvotorPlayerData.COIN_POUCH_CAPACITY) {
                stays = false;
            } else {
                stays = player.getRandom().nextDouble() < 0.33D;
            }

            if (stays) {
                coins++;
                accepted++;
            }
        }

        int rejected = Math.max(0, incoming - accepted);
        return new CoinBalanceResult(coins, accepted, 0, rejected);
    }

    private static void scheduleCoinRedrop(ServerPlayer player, int amount) {
        if (player == null || amount <= 0) {
            return;
        }

        long now = player.level().getGameTime();
        // Amounts merge into one queue. A new rejection can push the next drop later, to 44 ticks
        // from now, but never earlier.
        PENDING_COIN_REDROPS.compute(player.getUUID(), (id, existing) -> {
            if (existing == null) {
                return new PendingCoinRedrop(amount, now + 44L);
            }

            existing.remaining += amount;
            existing.nextDropTick = Math.max(existing.nextDropTick, now + 44L);
            return existing;
        });
    }

    private static void tickPendingCoinRedrops(ServerPlayer player) {
        PendingCoinRedrop pending = PENDING_COIN_REDROPS.get(player.getUUID());
        if (pending == null || pending.remaining <= 0) {
            PENDING_COIN_REDROPS.remove(player.getUUID());
            return;
        }

        long now = player.level().getGameTime();
        if (now < pending.nextDropTick) {
            return;
        }
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }

        // At most 2 coins leave every 6 ticks. Example: 5 rejected coins drop 2, 2 and 1 at 44, 50
        // and 56 ticks after scheduling.
        int dropNow = Math.min(2, pending.remaining);
        for (int i = 0; i < dropNow; i++) {
            ItemStack coinStack = new ItemStack(BelvotorItems.VERDANT_COIN.get());
            BelvotorVerdantCoinData.randomizeColor(coinStack, player.getRandom());
            ItemEntity coin = new ItemEntity(level, player.getX(), player.getY() + 1.15D, player.getZ(), coinStack);
            double angle = player.getRandom().nextDouble() * Math.PI * 2.0D;
            double speed = 0.13D + player.getRandom().nextDouble() * 0.08D;
            coin.setDeltaMovement(Math.cos(angle) * speed, 0.20D + player.getRandom().nextDouble() * 0.055D, Math.sin(angle) * speed);
            // Each coin is thrown in a random horizontal direction at 0.13–0.21 speed and
            // 0.20–0.255 upward. It can be picked up after 32 ticks and then goes through the
            // pouch balance again.
            coin.setPickUpDelay(32);
            coin.setInvulnerable(true);
            level.addFreshEntity(coin);
        }

        level.playSound(null, player.blockPosition(), SoundEvents.BUBBLE_COLUMN_BUBBLE_POP, SoundSource.PLAYERS, 0.48F, 1.42F + player.getRandom().nextFloat() * 0.14F);
        level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_CLUSTER_HIT, SoundSource.PLAYERS, 0.22F, 1.28F + player.getRandom().nextFloat() * 0.12F);
        level.playSound(null, player.blockPosition(), SoundEvents.CHAIN_HIT, SoundSource.PLAYERS, 0.24F, 1.62F + player.getRandom().nextFloat() * 0.20F);

        pending.remaining -= dropNow;
        pending.nextDropTick = now + 6L;
        if (pending.remaining <= 0) {
            PENDING_COIN_REDROPS.remove(player.getUUID());
        }
    }

    private static void dropVerdantCoinsAtPlayer(ServerPlayer player, int amount, int pickupDelay) {
        if (player == null || amount <= 0 || !(player.level() instanceof ServerLevel level)) return;
        int remaining = amount;
        while (remaining > 0) {
            // Coins are split into stacks of at most 64. For example, 150 gives 64, 64 and 22.
            int stackSize = Math.min(64, remaining);
            ItemStack coinStack = new ItemStack(BelvotorItems.VERDANT_COIN.get(), stackSize);
            BelvotorVerdantCoinData.randomizeColor(coinStack, player.getRandom());
            ItemEntity coin = new ItemEntity(level, player.getX(), player.getY() + 1.05D, player.getZ(), coinStack);
            double angle = player.getRandom().nextDouble() * Math.PI * 2.0D;
            double speed = 0.10D + player.getRandom().nextDouble() * 0.08D;
            coin.setDeltaMovement(Math.cos(angle) * speed, 0.18D + player.getRandom().nextDouble() * 0.08D, Math.sin(angle) * speed);
            // A negative delay is treated as 0.
            coin.setPickUpDelay(Math.max(0, pickupDelay));
            // Coins are invulnerable so damage such as fire or explosions does not destroy them
            // before pickup.
            coin.setInvulnerable(true);
            level.addFreshEntity(coin);
            remaining -= stackSize;
        }
        level.playSound(null, player.blockPosition(), SoundEvents.AMETHYST_CLUSTER_HIT, SoundSource.PLAYERS, 0.34F, 1.58F);
    }

    private static void removeCollectedCoinItems(ServerPlayer player, int amount) {
        // Slots are taken in order until amount is removed. If fewer coins exist, all of them are
        // removed. A negative amount removes nothing.
        int remaining = Math.max(0, amount);
        for (int slot = 0; slot < player.getInventory().getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.is(BelvotorItems.VERDANT_COIN.get())) continue;
            int remove = Math.min(remaining, stack.getCount());
            stack.shrink(remove);
            remaining -= remove;
        }
        player.getInventory().setChanged();
    }

    @SubscribeEvent
    public static void onItemTooltip(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (stack.is(BelvotorItems.SHOVEL_KNIGHT_STATUE.get())) {
            event.getToolTip().add(Component.literal("Only meant to be crafted if this can't spawn in your world.").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        }
        // The statue hint above applies to any stack. Everything below is for shovels only.
        if (!stack.is(ItemTags.SHOVELS)) return;
        if (stack.is(BelvotorItems.OMINOUS_SHOVEL.get())) {
            if (BelvotorOminousData.isAwakened(stack)) {
                event.getToolTip().add(Component.translatable("tooltip.belvotor.persistance.improved_handling").withStyle(ChatFormatting.GREEN));
                event.getToolTip().add(Component.translatable("tooltip.belvotor.persistance.double_perfect").withStyle(ChatFormatting.GOLD));
                event.getToolTip().add(Component.translatable("tooltip.belvotor.persistance.ult").withStyle(ChatFormatting.LIGHT_PURPLE));
                event.getToolTip().add(Component.translatable("tooltip.belvotor.persistance.double_ingredients").withStyle(ChatFormatting.AQUA));
                event.getToolTip().add(Component.translatable("tooltip.belvotor.persistance.unbreakable").withStyle(ChatFormatting.DARK_GREEN));
                event.getToolTip().add(Component.literal("Max 85 block jump").withStyle(ChatFormatting.DARK_GRAY));
            } else {
                event.getToolTip().add(Component.translatable("tooltip.belvotor.ominous_aura").withStyle(style -> style.withColor(ChatFormatting.DARK_PURPLE).withItalic(true)));
                event.getToolTip().add(Component.literal("Seems to be a quest item").withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
            }
        }
        if (BelvotorRocketData.getLoadedRockets(stack) > 0) {
            event.getToolTip().add(Component.translatable("tooltip.belvotor.rocket_loaded").withStyle(ChatFormatting.GREEN));
        }
        if (BelvotorUpgradeData.hasChainBinding(stack)) {
            event.getToolTip().add(Component.translatable("tooltip.belvotor.chain_bound").withStyle(ChatFormatting.GRAY));
        }
        if (BelvotorUpgradeData.isLavaProof(stack)) {
            event.getToolTip().add(Component.translatable("tooltip.belvotor.lava_proof").withStyle(ChatFormatting.GOLD));
        }
        if (BelvotorUpgradeData.hasBounce(stack)) {
            event.getToolTip().add(Component.translatable("tooltip.belvotor.bounce").withStyle(ChatFormatting.GREEN));
        }
    }

    /**
     * An awakened ominous shovel counts as having every upgrade, whatever its stored data says.
     */
    private static boolean hasFunctionalRocket(ItemStack shovel) {
        return BelvotorOminousData.isAwakened(shovel) || BelvotorRocketData.getLoadedRockets(shovel) > 0;
    }

    private static boolean hasFunctionalBounce(ItemStack shovel) {
        return BelvotorOminousData.isAwakened(shovel) || BelvotorUpgradeData.hasBounce(shovel);
    }

    private static boolean hasFunctionalLavaProof(ItemStack shovel) {
        return BelvotorOminousData.isAwakened(shovel) || BelvotorUpgradeData.isLavaProof(shovel);
    }

    private static boolean hasFunctionalUpheaval(ServerPlayer player, ItemStack shovel) {
        return BelvotorOminousData.isAwakened(shovel) || getVanillaEnchantmentLevel(player, shovel, UPHEAVAL_ENCHANTMENT_KEY) > 0;
    }

    private static int getEleganceLevel(ServerPlayer player, ItemStack shovel) {
        // Awakened shovels report level 1 regardless of any actual enchantment.
        if (BelvotorOminousData.isAwakened(shovel)) return 1;
        Holder.Reference<Enchantment> enchantment = player.registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .get(ELEGANCE_ENCHANTMENT_KEY)
                .orElse(null);
        // An enchantment missing from the registry reads as level 0 instead of failing.
        return enchantment == null ? 0 : shovel.getEnchantmentLevel(enchantment);
    }

    private static int getVanillaEnchantmentLevel(ServerPlayer player, ItemStack stack,
                                                  ResourceKey<Enchantment> key) {
        Holder.Reference<Enchantment> enchantment = player.registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .get(key)
                .orElse(null);
        return enchantment == null ? 0 : stack.getEnchantmentLevel(enchantment);
    }

    private static void reactToRedstoneImpact(ServerLevel level, ServerPlayer player, BlockPos impactPos,
                                              BlockState landingState, double fallDistance, boolean absorbing) {
        // Only an absorbed fall of 40 blocks or more counts as an explosion, and it is emitted
        // without a source entity.
        if (absorbing && fallDistance >= 40.0D) {
            level.gameEvent(null, GameEvent.EXPLODE, impactPos);
        } else {
            level.gameEvent(player, GameEvent.HIT_GROUND, impactPos);
        }

        if (landingState.is(Blocks.NOTE_BLOCK)) {
            level.blockEvent(impactPos, Blocks.NOTE_BLOCK, 0, 0);
        }

        if (!absorbing && landingState.getBlock() instanceof BasePressurePlateBlock) {
            BlockState pressed = landingState;
            BooleanProperty poweredProperty = findBooleanProperty(landingState, "powered");
            IntegerProperty platePowerProperty = findIntegerProperty(landingState, "power");
            // A boolean "powered" takes priority. Plates that have only an integer "power" are set
            // to full strength 15.
            if (poweredProperty != null) {
                pressed = pressed.setValue(poweredProperty, true);
            } else if (platePowerProperty != null) {
                pressed = pressed.setValue(platePowerProperty, 15);
            }
            // BlockStates are shared instances, so identity shows whether a property was found and
            // set. A plate with neither property is left alone.
            if (pressed != landingState) {
                level.setBlock(impactPos, pressed, Block.UPDATE_ALL);
                level.updateNeighborsAt(impactPos, landingState.getBlock());
                // The block below is updated too, because the plate powers through the block it
                // sits on.
                level.updateNeighborsAt(impactPos.below(), landingState.getBlock());
                // The plate's own scheduled tick can then re-check for entities and unpower it.
                level.scheduleTick(impactPos, landingState.getBlock(), 10);
            }
        }

        if (!absorbing && landingState.is(Blocks.TARGET)) {
            IntegerProperty powerProperty = findIntegerProperty(landingState, "power");
            if (powerProperty != null) {
                double centerX = impactPos.getX() + 0.5;
                double centerZ = impactPos.getZ() + 0.5;
                // This is the larger of the X and Z offsets from the block centre, scaled so the
                // block edge (0.5 away) gives 1.
                double miss = Mth.clamp(Math.max(Math.abs(player.getX() - centerX), Math.abs(player.getZ() - centerZ)) / 0.5, 0.0, 1.0);
                // A centre hit gives 15 and the edge gives 1. For example, a 0.25 offset gives
                // miss 0.5, floor(7.0) = 7, so power 8.
                int power = Mth.clamp(15 - (int) Math.floor(miss * 14.0), 1, 15);
                BlockState powered = landingState.setValue(powerProperty, power);
                level.setBlock(impactPos, powered, Block.UPDATE_ALL);
                level.updateNeighborsAt(impactPos, Blocks.TARGET);
                level.scheduleTick(impactPos, Blocks.TARGET, 8);
                level.playSound(null, impactPos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.72F, 1.55F);
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK, centerX, impactPos.getY() + 1.04, centerZ,
                        10 + power, 0.22, 0.05, 0.22, 0.05);
                awardAdvancement(player, KINETIC_INPUT_ADVANCEMENT_ID, "kinetic_input");
            }
        }
    }

    /**
     * The match needs both the type and the name. Returns null when the state has no such
     * property.
     */
    private static BooleanProperty findBooleanProperty(BlockState state, String name) {
        for (Property<?> property : state.getProperties()) {
            if (property instanceof BooleanProperty booleanProperty && property.getName().equals(name)) {
                return booleanProperty;
            }
        }
        return null;
    }

    private static IntegerProperty findIntegerProperty(BlockState state, String name) {
        for (Property<?> property : state.getProperties()) {
            if (property instanceof IntegerProperty integerProperty && property.getName().equals(name)) {
                return integerProperty;
            }
        }
        return null;
    }

    private static BlockPos resolveStuckShovelGround(ServerLevel level, ServerPlayer player, BlockPos impactPos) {
        double feetY = player.getBoundingBox().minY;
        // If no block in the five checked gives a surface, impactPos itself is used.
        BlockPos best = impactPos.immutable();
        double bestSurfaceY = Double.NEGATIVE_INFINITY;
        for (int dy = -2; dy <= 2; dy++) {
            BlockPos candidate = impactPos.offset(0, dy, 0);
            BlockState state = level.getBlockState(candidate);
            VoxelShape shape = state.getCollisionShape(level, candidate);
            if (state.isAir() || shape.isEmpty()) continue;
            double surfaceY = candidate.getY() + shape.max(Direction.Axis.Y);
            // The highest collision top within 0.55 blocks above the feet wins. For example, with
            // feet at y 64.0, a slab top at 64.5 qualifies but a full block top at 65.0 does not.
            if (surfaceY <= feetY + 0.55D && surfaceY > bestSurfaceY) {
                bestSurfaceY = surfaceY;
                best = candidate.immutable();
            }
        }
        return best;
    }

    private static boolean canAnchorStuckShovel(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Anchoring needs a solid, non-replaceable block with a collision shape. This excludes
        // air, plants, snow layers and similar blocks.
        return !state.isAir()
                && !state.canBeReplaced()
                && !state.getCollisionShape(level, pos).isEmpty();
    }

    private static void plantStuckShovel(ServerLevel level, ServerPlayer player, BlockPos impactPos,
                                         BlockState landingState) {
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty() || !held.is(ItemTags.SHOVELS)) return;
        // Landing on fragile glass that cannot anchor only plays a sound. The shovel stays in
        // hand.
        if (landingState.is(BelvotorTags.FRAGILE_GLASS) && !canAnchorStuckShovel(level, impactPos)) {
            level.playSound(null, player.blockPosition(), SoundEvents.GRAVEL_BREAK, SoundSource.PLAYERS, 0.28F, 1.18F);
            return;
        }

        BlockPos key = resolveStuckShovelGround(level, player, impactPos);
        if (!canAnchorStuckShovel(level, key)) {
            level.playSound(null, player.blockPosition(), SoundEvents.GRAVEL_BREAK, SoundSource.PLAYERS, 0.28F, 1.18F);
            return;
        }
        Map<BlockPos, ActiveStuckShovel> plantedInDimension = ACTIVE_STUCK_SHOVELS.computeIfAbsent(
                level.dimension(),
                ignored -> new HashMap<>()
        );
        // Only one shovel can be planted per block. A second attempt leaves the held item in hand.
        if (plantedInDimension.containsKey(key)) return;

        ItemStack planted = held.copy();
        // The planted copy is always a single item.
        planted.setCount(1);
        player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);

        BlockState plantedGroundState = level.getBlockState(key);
        // The particle texture falls back to the landed block when the resolved ground reads as
        // air.
        if (plantedGroundState.isAir()) plantedGroundState = landingState;

        ActiveStuckShovel active = new ActiveStuckShovel(player.getUUID(), planted, level.getGameTime());
        // This is fixed at planting time. Later weather changes do not alter whether the
        // clear-weather rejection timer applies.
        active.plantedWithoutThunder = !level.isThundering();
        plantedInDimension.put(key, active);
        BlockParticleOption pebble = new BlockParticleOption(ParticleTypes.BLOCK, plantedGroundState);
        double surfaceY = key.getY() + (plantedGroundState.getCollisionShape(level, key).isEmpty()
                ? 1.0D
                : plantedGroundState.getCollisionShape(level, key).max(Direction.Axis.Y));
        double y = surfaceY + 0.025D;
        for (int i = 0; i < 18; i++) {
            double angle = Math.PI * 2.0D * i / 18.0D + player.getRandom().nextDouble() * 0.18D;
            double radius = 0.22D + player.getRandom().nextDouble() * 0.68D;
            level.sendParticles(pebble,
                    key.getX() + 0.5D + Math.cos(angle) * radius,
                    y + player.getRandom().nextDouble() * 0.035D,
                    key.getZ() + 0.5D + Math.sin(angle) * radius,
                    1,
                    0.025D, 0.018D, 0.025D, 0.018D);
        }
        // Clients are told about the new planting with action 0. The warning pulse sends 1 and
        // rejection sends 2.
        broadcastStuckShovel(level, new StuckShovelPayload(StuckShovelPayload.SPAWN, key.getX(), key.getY(), key.getZ(), planted));
    }

    private static void tickStuckShovelStorms(ServerLevel level) {
        long now = level.getGameTime();
        // The put records this tick before the check, so a second call in the same tick sees its
        // own value and returns. The first call in a tick always finds an older value or null.
        Long last = LAST_STUCK_SHOVEL_STORM_SERVICE_TICK.put(level.dimension(), now);
        if (last != null && last == now) return;

        Map<BlockPos, ActiveStuckShovel> planted = ACTIVE_STUCK_SHOVELS.get(level.dimension());
        if (planted == null || planted.isEmpty()) return;

        // An explicit iterator is used so entries can be removed while walking the map without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<BlockPos, ActiveStuckShovel>> iterator = planted.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<BlockPos, ActiveStuckShovel> entry = iterator.next();
            BlockPos pos = entry.getKey();
            ActiveStuckShovel stuck = entry.getValue();

            // Only ominous shovels that are not yet awakened take part. Every other planted shovel
            // stays in the map untouched.
            if (!stuck.shovel.is(BelvotorItems.OMINOUS_SHOVEL.get())
                    || BelvotorOminousData.isAwakened(stuck.shovel)) continue;

            if (!stuck.stormTrialActive) {
                // Clamped so a game time earlier than the planting tick gives an age of 0, never a
                // negative one.
                long plantedAge = Math.max(0L, now - stuck.createdTick);
                // The rejection countdown runs only while the shovel was planted in clear weather
                // and it is still clear. Thunder arriving at any point pauses it.
                if (stuck.plantedWithoutThunder && !level.isThundering()) {
                    // The stage counter makes each warning fire exactly once. At 20 ticks per
                    // second the warnings come at 8 s and 9.5 s, and rejection comes at 10 s.
                    if (plantedAge >= 160L && stuck.unimpressedWarningStage < 1) {
                        stuck.unimpressedWarningStage = 1;
                        pulseUnimpressedOminousShovel(level, pos, 1);
                    }
                    if (plantedAge >= 190L && stuck.unimpressedWarningStage < 2) {
                        stuck.unimpressedWarningStage = 2;
                        pulseUnimpressedOminousShovel(level, pos, 2);
                    }
                    if (plantedAge >= 200L) {
                        rejectUnimpressedOminousShovel(level, pos, stuck);
                        // Removed through the iterator. The rejected shovel has already been
                        // dropped as an item, so it must not stay planted.
                        iterator.remove();
                        continue;
                    }
                }
                // A trial starts only when it is eligible. After that, stormTrialActive skips this
                // block and the trial is ticked on every later pass.
                if (!isEligibleOminousTrial(level, pos, stuck)) continue;
                beginOminousStormTrial(level, pos, stuck, now);
            }

            tickOminousStormTrial(level, pos, stuck, now);
            // A failed trial ends the planting. Whatever the trial did with the shovel, it is no
            // longer tracked here.
            if (stuck.failed) iterator.remove();
        }

        // Empty dimension maps are dropped so the map never holds stale keys.
        if (planted.isEmpty()) ACTIVE_STUCK_SHOVELS.remove(level.dimension());
    }

    private static void pulseUnimpressedOminousShovel(ServerLevel level, BlockPos origin, int stage) {
        broadcastStuckShovel(level, new StuckShovelPayload(StuckShovelPayload.SHAKE, origin.getX(), origin.getY(), origin.getZ(), ItemStack.EMPTY));
        double y = origin.getY() + 1.0D;
        level.sendParticles(ParticleTypes.POOF, origin.getX() + 0.5D, y, origin.getZ() + 0.5D,
                stage == 1 ? 8 : 12, 0.20D, 0.16D, 0.20D, 0.018D);
        level.sendParticles(ParticleTypes.CLOUD, origin.getX() + 0.5D, y + 0.04D, origin.getZ() + 0.5D,
                stage == 1 ? 4 : 6, 0.13D, 0.10D, 0.13D, 0.008D);
        level.playSound(null, origin, SoundEvents.GRAVEL_HIT, SoundSource.BLOCKS, 0.28F, stage == 1 ? 0.66F : 0.56F);
    }

    private static void rejectUnimpressedOminousShovel(ServerLevel level, BlockPos origin, ActiveStuckShovel stuck) {
        // The owner may be offline. The message is then skipped, but the shovel is still ejected.
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(stuck.ownerId);
        if (owner != null) {
            owner.displayClientMessage(Component.literal("The ominous shovel is not impressed")
                    .withStyle(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC), false);
        }
        ItemEntity rejected = new ItemEntity(level,
                origin.getX() + 0.5D,
                origin.getY() + 1.1D,
                origin.getZ() + 0.5D,
                stuck.shovel.copy());
        rejected.setDeltaMovement(0.0D, 0.34D, 0.0D);
        // A short pickup delay lets the shovel visibly pop up before anyone can grab it.
        rejected.setPickUpDelay(16);
        level.addFreshEntity(rejected);
        broadcastStuckShovel(level, new StuckShovelPayload(StuckShovelPayload.DROP, origin.getX(), origin.getY(), origin.getZ(), ItemStack.EMPTY));
        level.playSound(null, origin, SoundEvents.VILLAGER_NO, SoundSource.PLAYERS, 0.72F, 0.72F);
        level.playSound(null, origin, SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.BLOCKS, 0.42F, 1.42F);
        level.sendParticles(ParticleTypes.POOF, origin.getX() + 0.5D, origin.getY() + 1.0D, origin.getZ() + 0.5D,
                16, 0.28D, 0.22D, 0.28D, 0.035D);
    }

    private static boolean isEligibleOminousTrial(ServerLevel level, BlockPos pos, ActiveStuckShovel stuck) {
        if (!level.isThundering()) return false;
        if (!stuck.shovel.is(BelvotorItems.OMINOUS_SHOVEL.get())
                || BelvotorOminousData.isAwakened(stuck.shovel)) return false;
        // The shovel must have been planted for at least 100 ticks before a trial can begin.
        if (level.getGameTime() - stuck.createdTick < OMINOUS_TRIAL_ARM_TICKS) return false;
        return hasOpenRainCourt(level, pos);
    }

    private static boolean hasOpenRainCourt(ServerLevel level, BlockPos origin) {
        BlockPos aboveShovel = origin.above();
        // Only sky visibility of the single block above the shovel is checked.
        return level.canSeeSky(aboveShovel);
    }

	private static void beginOminousStormTrial(ServerLevel level, BlockPos pos, ActiveStuckShovel stuck, long now) {
		stuck.stormTrialActive = true;
		stuck.trialStartTick = now;
		// The first offering comes 45 to 99 ticks after the start, and the first corruption comes
		// 24 to 41 ticks after it.
		stuck.nextOfferingTick = now + 45L + level.getRandom().nextInt(55);
		stuck.nextCorruptionTick = now + 24 + level.getRandom().nextInt(18);
		stuck.rimLightningTriggered = false;
		stuck.arenaLocked = false;
		stuck.ritualEnemyTarget = 0;
		stuck.ritualEnemiesSpawned = 0;
		stuck.ritualWave = 1;
		// Long.MAX_VALUE blocks enemy spawning until the combat setup sets a real tick. A value of
		// -1 marks the next wave as unscheduled.
		stuck.nextEnemySpawnTick = Long.MAX_VALUE;
		stuck.nextWaveTick = -1L;
		stuck.awaitingFinalGaze = false;
		stuck.trialMusicFading = false;
		stuck.finalGazeTicks = 0;
		stuck.finalFocusCompleted = false;
		stuck.failed = false;
		if (stuck.torqueBossBar != null) stuck.torqueBossBar.removeAllPlayers();
		stuck.torqueBossId = null;
		stuck.torqueBossBar = null;
		stuck.torqueHalfWaveTriggered = false;
		stuck.nextTorqueAmbientTick = now + 80L;
		stuck.ritualEnemyIds.clear();
		stuck.ritualParticipantIds.clear();
		stuck.deadRitualParticipantIds.clear();
		spawnFloatingOminousRitualLanterns(level, pos, stuck, now);
		spawnOminousTrialOffering(level, pos, stuck, now, Items.BONE);
		spawnOminousTrialOffering(level, pos, stuck, now, Items.FERMENTED_SPIDER_EYE);
		spawnOminousTrialOffering(level, pos, stuck, now, Items.SKELETON_SKULL);
		broadcastRitualMusic(level, new RitualMusicPayload(RitualMusicPayload.START_OMINOUS_TRIAL, pos.getX(), pos.getY(), pos.getZ()), pos, 96.0D);
		level.playSound(null, pos, SoundEvents.AMBIENT_SOUL_SAND_VALLEY_MOOD.value(), SoundSource.AMBIENT, 0.55F, 0.7F);
		spawnOminousTrialFireworks(level, pos, 34, false);
	}

	private static void tickOminousStormTrial(ServerLevel level, BlockPos pos, ActiveStuckShovel stuck, long now) {
		tickRitualLanterns(level, stuck, now);
		tickRitualOfferings(level, stuck, now);
		// The clamp keeps the elapsed time at zero or above if now is earlier than the start tick.
		long ritualElapsed = Math.max(0L, now - stuck.trialStartTick);
		spawnRitualBorderParticles(level, pos, now, ritualElapsed);
		defuseCreepersDuringRitual(level, pos);
		for (ServerPlayer participant : ritualPlayersInCircle(level, pos)) stuck.ritualParticipantIds.add(participant.getUUID());
		// This only fails once someone has joined and every joined player has died. An empty
		// participant set never fails here.
		if (!stuck.ritualParticipantIds.isEmpty() && stuck.deadRitualParticipantIds.containsAll(stuck.ritualParticipantIds)) {
			failOminousStormTrial(level, pos, stuck);
			return;
		}
		if (stuck.completionTick > 0L) {
			// A completion countdown set before the final focus is done is cancelled, and the
			// trial drops back to waiting for the gaze.
			if (!stuck.finalFocusCompleted) {
				stuck.completionTick = -1L;
				stuck.awaitingFinalGaze = true;
				stuck.finalGazeTicks = 0;
				return;
			}
			if (now % 3 == 0) spawnOminousTrialFireworks(level, pos, 14, true);
			if (now >= stuck.completionTick) {
				clearRitualLanterns(level, stuck);
				clearRitualOfferings(level, stuck);
				awakenOminousStuckShovel(level, pos, stuck);
				stuck.completionTick = -1L;
				stuck.stormTrialActive = false;
			}
			return;
		}
		boolean combatPhase = ritualElapsed >= OMINOUS_TRIAL_STORM_TICKS;
		// Worked example: at elapsed 350, buildup is 0.5, which gives 3 attempts with a 28-tick
		// delay. Just before 700, it gives 4 attempts with about a 12-tick delay.
		float buildup = Mth.clamp(ritualElapsed / (float) OMINOUS_TRIAL_STORM_TICKS, 0.0F, 1.0F);
		if (now >= stuck.nextCorruptionTick) {
			final int attempts;
			final int nextDelay;
			if (!combatPhase) {
				attempts = 1 + Mth.floor(buildup * 4.0F);
				nextDelay = Math.max(8, Math.round(44.0F - buildup * 32.0F));
			} else if (stuck.ritualWave >= 2) {
				attempts = 8;
				nextDelay = 5 + level.getRandom().nextInt(5);
			} else {
				attempts = 5;
				nextDelay = 8 + level.getRandom().nextInt(7);
			}
			corruptOminousTrialGround(level, pos, attempts);
			stuck.nextCorruptionTick = now + nextDelay;
		}
		if (now >= stuck.nextOfferingTick) {
			Item offering = switch (level.getRandom().nextInt(3)) {
				case 1 -> Items.FERMENTED_SPIDER_EYE;
				case 2 -> Items.SKELETON_SKULL;
				default -> Items.BONE;
			};
			spawnOminousTrialOffering(level, pos, stuck, now, offering);
			// Offerings come every 38 to 92 ticks in combat and every 55 to 109 ticks before it.
			stuck.nextOfferingTick = now + (combatPhase ? 38 : 55) + level.getRandom().nextInt(55);
		}
		if (!combatPhase) {
			keepRitualEnemiesInsideInnerRing(level, pos, stuck);
			// After 200 of the 700 build-up ticks, 500 ticks remain, which is 25 seconds at 20
			// ticks per second.
			if (!stuck.entryWarningSent && ritualElapsed >= OMINOUS_TRIAL_ENTRY_WARNING_TICKS) {
				stuck.entryWarningSent = true;
				Component warning = Component.literal("25 seconds left for players to enter arena.");
				Vec3 centre = Vec3.atCenterOf(pos);
				for (ServerPlayer player : level.players()) {
					if (player.isAlive() && !player.isSpectator() && player.distanceToSqr(centre) <= 128.0D * 128.0D) {
						// Fade in over 30 ticks, hold for 100, fade out over 30. The empty title
						// is sent because the subtitle is only shown along with a title.
						player.connection.send(new ClientboundSetTitlesAnimationPacket(30, 20 * 5, 30));
						player.connection.send(new ClientboundSetTitleTextPacket(Component.empty()));
						player.connection.send(new ClientboundSetSubtitleTextPacket(warning));
					}
				}
			}
			long remaining = OMINOUS_TRIAL_STORM_TICKS - ritualElapsed;
			long pulseInterval = remaining <= 200L ? 8L : remaining <= 600L ? 14L : 26L;
			if (now % pulseInterval == 0L) {
				int count = remaining <= 200L ? 16 : remaining <= 600L ? 11 : 7;
				spawnOminousTrialFireworks(level, pos, count, remaining <= 80L);
			}
			return;
		}
		// This runs once, on the first combat tick. arenaLocked is true only if at least one bar
		// was placed, and the bars are kept by dimension and origin.
		if (!stuck.rimLightningTriggered) {
			stuck.rimLightningTriggered = true;
			spawnRitualRimLightning(level, pos);
			List<BlockPos> bars = placeRitualArenaBars(level, pos);
			stuck.arenaLocked = !bars.isEmpty();
			if (!bars.isEmpty()) RITUAL_ARENA_BARS.computeIfAbsent(level.dimension(), ignored -> new HashMap<>())
					.put(pos.immutable(), bars);
			List<ServerPlayer> participants = ritualPlayersInCircle(level, pos);
			// Bars are already placed before this empty check, so a trial that fails here still
			// leaves its bars recorded.
			if (participants.isEmpty()) {
				failOminousStormTrial(level, pos, stuck);
				return;
			}
			for (ServerPlayer participant : participants) stuck.ritualParticipantIds.add(participant.getUUID());
			stuck.ritualWave = 1;
			// One player gives 8 enemies, two give 10, and three or more give 12.
			stuck.ritualEnemyTarget = Mth.clamp(6 + participants.size() * 2, 8, 12);
			stuck.ritualEnemiesSpawned = 0;
			for (int spawnIndex = 0; spawnIndex < stuck.ritualEnemyTarget; spawnIndex++) {
				if (spawnRitualEnemy(level, pos, spawnIndex, false)) stuck.ritualEnemiesSpawned++;
			}
			// Spawns that failed are retried through the ongoing spawn path starting 10 ticks
			// later.
			stuck.nextEnemySpawnTick = stuck.ritualEnemiesSpawned < stuck.ritualEnemyTarget ? now + 10L : Long.MAX_VALUE;
			level.playSound(null, pos, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1.25F, 0.56F);
			level.playSound(null, pos, SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 0.42F, 0.48F);
		}
		tickRitualEnemies(level, pos, stuck, now);
		if (now % (stuck.ritualWave >= 2 ? 5L : 8L) == 0L) {
			spawnOminousTrialFireworks(level, pos, stuck.ritualWave >= 2 ? 13 : 9, false);
		}
		if (now % RITUAL_BORDER_SIDE_FIREWORKS_INTERVAL == 0L) spawnRitualSideFireworks(level, pos, stuck.ritualWave);
	}

	private static void spawnRitualRimLightning(ServerLevel level, BlockPos origin) {
		double startAngle = level.getRandom().nextDouble() * Math.PI * 2.0D;
		for (int i = 0; i < 6; i++) {
			double angle = startAngle + (i * Math.PI * 2.0D / 6.0D);
			// The +0.5 offsets centre the strikes on the origin block. The heightmap then puts
			// each bolt on the top surface.
			int x = Mth.floor(origin.getX() + 0.5D + Math.cos(angle) * OMINOUS_TRIAL_ARENA_RADIUS);
			int z = Mth.floor(origin.getZ() + 0.5D + Math.sin(angle) * OMINOUS_TRIAL_ARENA_RADIUS);
			int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
			LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
			if (bolt == null) continue;
			bolt.moveTo(x + 0.5D, y, z + 0.5D);
			// A visual-only bolt sets no fire and deals no damage.
			bolt.setVisualOnly(true);
			level.addFreshEntity(bolt);
		}
		level.playSound(null, origin, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, 2.0F, 0.68F);
		level.sendParticles(ParticleTypes.ELECTRIC_SPARK, origin.getX() + 0.5D, origin.getY() + 2.0D, origin.getZ() + 0.5D,
			80, OMINOUS_TRIAL_ARENA_RADIUS, 2.0D, OMINOUS_TRIAL_ARENA_RADIUS, 0.05D);
	}

	private static List<BlockPos> placeRitualArenaBars(ServerLevel level, BlockPos origin) {
		List<BlockPos> placed = new ArrayList<>();
		placeRitualRing(level, origin, OMINOUS_TRIAL_ARENA_RADIUS, Blocks.IRON_BARS, 4, placed);
		placeRitualRing(level, origin, OMINOUS_RITUAL_BARRIER_RADIUS, Blocks.BARRIER, 7, placed);
		return placed;
	}

	private static void placeRitualRing(ServerLevel level, BlockPos origin, double radius, Block block, int height, List<BlockPos> placed) {
		int scan = Mth.ceil(radius + 0.75D);
		for (int dx = -scan; dx <= scan; dx++) {
			for (int dz = -scan; dz <= scan; dz++) {
				double distance = Math.hypot(dx, dz);
				// This keeps cells whose distance lies within 0.52 of the radius, a band about one
				// block wide. The scan bound in the line above covers it: radius 14 gives 15 and
				// radius 20 gives 21.
				if (Math.abs(distance - radius) > 0.52D) continue;
				int x = origin.getX() + dx;
				int z = origin.getZ() + dz;
				int feetY = ritualTerrainSurfaceY(level, origin, x, z);
				for (int dy = 0; dy < height; dy++) {
					BlockPos target = new BlockPos(x, feetY + dy, z);
					BlockState existing = level.getBlockState(target);
					// Solid blocks are left in place and not recorded, so the list holds only
					// positions this code actually set.
					if (!existing.isAir() && !existing.getCollisionShape(level, target).isEmpty()) continue;
					// This uses only UPDATE_CLIENTS, so neighbouring blocks receive no update.
					level.setBlock(target, block.defaultBlockState(), Block.UPDATE_CLIENTS);
					placed.add(target.immutable());
				}
			}
		}
	}

	/**
	 * Scans downward from origin.Y+12 to origin.Y-12, clamped to the build limits. It returns the
	 * first spot whose ground collides and whose feet and head cells do not. Barriers and iron
	 * bars are never ground and always count as passable, so bars already placed do not lift later
	 * rings or teleports. If nothing qualifies, it falls back to origin.Y+1.
	 */
	private static int ritualTerrainSurfaceY(ServerLevel level, BlockPos origin, int x, int z) {
		int top = Math.min(level.getMaxBuildHeight() - 3, origin.getY() + 12);
		int bottom = Math.max(level.getMinBuildHeight() + 1, origin.getY() - 12);
		for (int y = top; y >= bottom; y--) {
			BlockPos groundPos = new BlockPos(x, y, z);
			BlockState ground = level.getBlockState(groundPos);
			if (ground.is(Blocks.BARRIER) || ground.is(Blocks.IRON_BARS) || ground.getCollisionShape(level, groundPos).isEmpty()) continue;
			BlockPos feet = groundPos.above();
			BlockPos head = feet.above();
			BlockState feetState = level.getBlockState(feet);
			BlockState headState = level.getBlockState(head);
			boolean feetFree = feetState.is(Blocks.BARRIER) || feetState.is(Blocks.IRON_BARS) || feetState.getCollisionShape(level, feet).isEmpty();
			boolean headFree = headState.is(Blocks.BARRIER) || headState.is(Blocks.IRON_BARS) || headState.getCollisionShape(level, head).isEmpty();
			if (feetFree && headFree) return y + 1;
		}
		return origin.getY() + 1;
	}

	private static void tickRitualEnemies(ServerLevel level, BlockPos origin, ActiveStuckShovel stuck, long now) {
		// Ids that no longer resolve to a living entity are dropped first, so the clear check
		// below counts only living enemies.
		stuck.ritualEnemyIds.removeIf(id -> {
			Entity entity = level.getEntity(id);
			return !(entity instanceof LivingEntity living) || !living.isAlive();
		});
		keepRitualEnemiesInsideInnerRing(level, origin, stuck);
		tickRitualShovelBouncers(level, origin, stuck, now);
		tickRitualEnemyRecentering(level, origin, stuck, now);
		tickTorqueBoss(level, origin, stuck, now);
		if (now % 8L == 0L) {
			for (UUID id : stuck.ritualEnemyIds) {
				Entity entity = level.getEntity(id);
				if (!(entity instanceof LivingEntity living) || !living.isAlive()) continue;
				level.sendParticles(ParticleTypes.OMINOUS_SPAWNING,
					living.getX(), living.getY() + living.getBbHeight() * 0.58D, living.getZ(),
					stuck.ritualWave >= 3 ? 4 : 2, living.getBbWidth() * 0.38D, living.getBbHeight() * 0.28D, living.getBbWidth() * 0.38D, 0.006D);
				level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME,
					living.getX(), living.getY() + 0.18D, living.getZ(),
					stuck.ritualWave >= 3 ? 2 : 1, living.getBbWidth() * 0.30D, 0.12D, living.getBbWidth() * 0.30D, 0.004D);
			}
		}
		// While the final gaze is pending, no enemies spawn and no wave advances.
		if (stuck.awaitingFinalGaze) {
			tickFinalRitualGaze(level, origin, stuck);
			return;
		}
		if (stuck.ritualEnemiesSpawned < stuck.ritualEnemyTarget && now >= stuck.nextEnemySpawnTick) {
			boolean spawned = stuck.ritualWave >= 3
				? spawnRitualBossZombie(level, origin)
				: spawnRitualEnemy(level, origin, stuck.ritualEnemiesSpawned, stuck.ritualWave >= 2);
			if (spawned) stuck.ritualEnemiesSpawned++;
			// The delay advances even when a spawn fails, so a failure is retried after the same
			// gap.
			stuck.nextEnemySpawnTick = now + (stuck.ritualWave >= 2 ? OMINOUS_TRIAL_ELITE_SPAWN_INTERVAL_TICKS : OMINOUS_TRIAL_ENEMY_SPAWN_INTERVAL_TICKS);
		}
		boolean waveCleared = stuck.ritualEnemiesSpawned >= stuck.ritualEnemyTarget && stuck.ritualEnemyIds.isEmpty();
		if (!waveCleared) return;
		if (stuck.ritualWave == 1) {
			// A negative nextWaveTick means no transition is scheduled yet. The first cleared tick
			// schedules one and plays the cue only once.
			if (stuck.nextWaveTick < 0L) {
				stuck.nextWaveTick = now + OMINOUS_TRIAL_SECOND_WAVE_DELAY_TICKS;
				level.playSound(null, origin, SoundEvents.OMINOUS_BOTTLE_DISPOSE, SoundSource.HOSTILE, 1.0F, 0.55F);
				level.sendParticles(ParticleTypes.SOUL,
					origin.getX() + 0.5D, origin.getY() + 1.0D, origin.getZ() + 0.5D,
					45, 6.0D, 0.7D, 6.0D, 0.035D);
			}
			if (now >= stuck.nextWaveTick) {
				stuck.ritualWave = 2;
				// The count uses every player who ever joined, dead ones included. One player
				// gives 4 enemies, and four or more give 7.
				stuck.ritualEnemyTarget = Mth.clamp(3 + stuck.ritualParticipantIds.size(), 4, 7);
				stuck.ritualEnemiesSpawned = 0;
				stuck.nextEnemySpawnTick = now + 12L;
				stuck.nextWaveTick = -1L;
				level.playSound(null, origin, SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 0.78F, 0.66F);
			}
			return;
		}
		if (stuck.ritualWave == 2) {
			if (stuck.nextWaveTick < 0L) {
				stuck.nextWaveTick = now + OMINOUS_TRIAL_THIRD_WAVE_DELAY_TICKS;
				spawnOminousTrialFireworks(level, origin, 92, true);
				level.playSound(null, origin, SoundEvents.FIREWORK_ROCKET_TWINKLE, SoundSource.PLAYERS, 1.15F, 0.72F);
				level.playSound(null, origin, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.HOSTILE, 0.82F, 0.52F);
			}
			if (now >= stuck.nextWaveTick) {
				stuck.ritualWave = 3;
				stuck.ritualEnemyTarget = 1;
				stuck.ritualEnemiesSpawned = 0;
				stuck.nextEnemySpawnTick = now + 18L;
				stuck.nextWaveTick = -1L;
				level.playSound(null, origin, SoundEvents.ZOMBIE_VILLAGER_CURE, SoundSource.HOSTILE, 0.72F, 0.45F);
				level.playSound(null, origin, SoundEvents.WITHER_AMBIENT, SoundSource.HOSTILE, 0.74F, 0.78F);
			}
			return;
		}
		// Clearing wave 3 leads to the final gaze, and the music fade payload is sent only once.
		clearTorqueBossState(level, stuck);
		stuck.awaitingFinalGaze = true;
		stuck.finalGazeTicks = 0;
		if (!stuck.trialMusicFading) {
			stuck.trialMusicFading = true;
			broadcastRitualMusic(level, new RitualMusicPayload(RitualMusicPayload.QUICK_FADE_OMINOUS, origin.getX(), origin.getY(), origin.getZ()), origin, 96.0D);
		}
		level.playSound(null, origin, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.AMBIENT, 0.82F, 0.62F);
		tickFinalRitualGaze(level, origin, stuck);
	}

	private static void keepRitualEnemiesInsideInnerRing(ServerLevel level, BlockPos origin, ActiveStuckShovel stuck) {
		if (stuck.ritualEnemyIds.isEmpty()) return;
		double centreX = origin.getX() + 0.5D;
		double centreZ = origin.getZ() + 0.5D;
		double maxRadius = 12.65D;
		double returnRadius = 12.1D;
		// 12.65 squared is 160.0225, so this test checks the same limit as maxRadius without
		// taking a square root for every enemy.
		double maxRadiusSq = 160.0225D;
		for (UUID id : new ArrayList<>(stuck.ritualEnemyIds)) {
			Entity entity = level.getEntity(id);
			if (!(entity instanceof LivingEntity living) || !living.isAlive()) continue;
			double dx = living.getX() - centreX;
			double dz = living.getZ() - centreZ;
			double distanceSq = dx * dx + dz * dz;
			if (distanceSq <= maxRadiusSq) continue;
			double distance = Math.sqrt(distanceSq);
			// A zero horizontal offset has no direction, so +X is used instead of dividing by
			// zero.
			double nx = distance > 1.0E-6D ? dx / distance : 1.0D;
			double nz = distance > 1.0E-6D ? dz / distance : 0.0D;
			// Enemies beyond 12.65 blocks are put back at 12.1 blocks along the same bearing. The
			// gap keeps them from sitting on the limit, and both radii lie inside the 14-block
			// iron bar ring.
			double safeX = centreX + nx * returnRadius;
			double safeZ = centreZ + nz * returnRadius;
			int surfaceY = ritualTerrainSurfaceY(level, origin, Mth.floor(safeX), Mth.floor(safeZ));
			living.teleportTo(safeX, surfaceY + 0.05D, safeZ);
			Vec3 velocity = living.getDeltaMovement();
			// Only the outward part of the velocity is removed, so inward or sideways motion
			// survives and the push does not carry the enemy straight back out.
			double outward = velocity.x * nx + velocity.z * nz;
			if (outward > 0.0D) velocity = velocity.subtract(nx * outward, 0.0D, nz * outward);
			living.setDeltaMovement(velocity.x, Math.max(velocity.y, 0.02D), velocity.z);
			living.hasImpulse = true;
		}
	}

	private static void tickRitualEnemyRecentering(ServerLevel level, BlockPos origin, ActiveStuckShovel stuck, long now) {
		for (UUID id : new ArrayList<>(stuck.ritualEnemyIds)) {
			Entity entity = level.getEntity(id);
			if (!(entity instanceof LivingEntity living) || !living.isAlive()) continue;
			// A missing tag reads as 0 and is skipped. Otherwise, an enemy alive for 2400 ticks
			// (two minutes at 20 ticks per second) is pulled to the centre, healed to full and
			// re-stamped, so this repeats every 2400 ticks.
			long born = living.getPersistentData().getLong("BelvotorTrialSpawnTick");
			if (born <= 0L || now - born < RITUAL_ENEMY_RECENTER_TICKS) continue;
			int x = origin.getX();
			int z = origin.getZ();
			int y = ritualTerrainSurfaceY(level, origin, x, z);
			living.teleportTo(origin.getX() + 0.5D, y + 0.05D, origin.getZ() + 0.5D);
			living.setDeltaMovement(0.0D, 0.18D, 0.0D);
			living.setHealth(living.getMaxHealth());
			living.getPersistentData().putLong("BelvotorTrialSpawnTick", now);
			level.sendParticles(ParticleTypes.OMINOUS_SPAWNING,
				living.getX(), living.getY() + 0.8D, living.getZ(),
				living.getPersistentData().getBoolean("BelvotorTorque") ? 54 : 28, 0.55D, 0.8D, 0.55D, 0.04D);
			level.playSound(null, living.blockPosition(), living.getPersistentData().getBoolean("BelvotorTorque")
				? BelvotorSounds.TORQUE_SPAWN.get() : SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.HOSTILE,
				living.getPersistentData().getBoolean("BelvotorTorque") ? 1.25F : 0.65F,
				living.getPersistentData().getBoolean("BelvotorTorque") ? 0.92F : 0.70F);
		}
	}

    private static void tickRitualShovelBouncers(ServerLevel level, BlockPos origin, ActiveStuckShovel stuck, long now) {
        Map<UUID, RitualShovelBouncer> bouncers = RITUAL_SHOVEL_BOUNCERS.get(level.dimension());
        if (bouncers == null || bouncers.isEmpty()) {
            return;
        }
        // An explicit iterator lets entries be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<UUID, RitualShovelBouncer>> iterator = bouncers.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, RitualShovelBouncer> entry = iterator.next();
            UUID id = entry.getKey();
            RitualShovelBouncer state = entry.getValue();
            Entity entity = level.getEntity(id);
            // A bouncer is kept only while its entity is a live Mob listed in this stuck shovel's
            // ritualEnemyIds. Any other entry is dropped here together with its floating shovel.
            if (!(entity instanceof Mob mob) || !mob.isAlive() || !stuck.ritualEnemyIds.contains(id)) {
                // The visual has to be discarded before the entry goes, because nothing else holds
                // its ID.
                discardRitualShovelVisual(level, state);
                iterator.remove();
                continue;
            }

            if (!state.airborne && now >= state.nextBounceTick && mob.onGround()) {
                LivingEntity target = mob.getTarget();
                Vec3 toward;
                if (target != null && target.isAlive()) {
                    toward = new Vec3(target.getX() - mob.getX(), 0.0, target.getZ() - mob.getZ());
                } else {
                    double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
                    toward = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
                }
                // A target directly above or below gives a zero horizontal vector, so the hop
                // falls back to +X to keep a direction.
                if (toward.lengthSqr() < 0.00001) {
                    toward = new Vec3(1.0, 0.0, 0.0);
                }
                // The torque variant hops flatter and farther (0.52 across, 0.92 up) than normal
                // bouncers (0.34 across, 1.48 up).
                toward = toward.normalize().scale(state.torque ? 0.52 : 0.34);
                mob.setDeltaMovement(toward.x, state.torque ? 0.92 : 1.48, toward.z);
                if (!state.torque) {
                    // Normal bouncers hold a stone shovel only while airborne, and it is cleared
                    // on landing. A drop chance of 0 means a kill in mid-air never drops it.
                    mob.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.STONE_SHOVEL));
                    mob.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
                }
                // Flags the new velocity so it is sent to clients.
                mob.hasImpulse = true;
                state.airborne = true;
                state.launchTick = now;

                // Floating shovel that follows the mob while it is in the air
                ItemEntity shovelVisual = new ItemEntity(
                        level,
                        mob.getX(),
                        mob.getY() - 0.22,
                        mob.getZ(),
                        new ItemStack(state.torque ? Items.IRON_SHOVEL : Items.STONE_SHOVEL)
                );
                shovelVisual.setNoGravity(true);
                shovelVisual.setInvulnerable(true);
                // Together with no gravity and invulnerability, this keeps the visual in place and
                // out of players' hands.
                shovelVisual.setPickUpDelay(Short.MAX_VALUE);
                shovelVisual.setDeltaMovement(Vec3.ZERO);
                // The ID is stored only if the spawn succeeded, otherwise the hop goes on without
                // a visual.
                if (level.addFreshEntity(shovelVisual)) {
                    state.shovelVisualId = shovelVisual.getUUID();
                }
                level.sendParticles(ParticleTypes.GUST, mob.getX(), mob.getY() + 0.05, mob.getZ(), state.torque ? 7 : 4, 0.28, 0.10, 0.28, 0.035);
                if (state.torque) {
                    level.playSound(null, mob.blockPosition(), SoundEvents.MACE_SMASH_AIR, SoundSource.HOSTILE, 0.90F, 0.62F);
                } else {
                    level.playSound(null, mob.blockPosition(), SoundEvents.BREEZE_JUMP, SoundSource.HOSTILE, 0.52F, 1.08F);
                    level.playSound(null, mob.blockPosition(), SoundEvents.MACE_SMASH_AIR, SoundSource.HOSTILE, 0.34F, 1.0F);
                    level.playSound(null, mob.blockPosition(), SoundEvents.SHOVEL_FLATTEN, SoundSource.HOSTILE, 0.26F, 0.88F);
                }
            }

            if (state.airborne) {
                Entity shovelVisual = state.shovelVisualId == null ? null : level.getEntity(state.shovelVisualId);
                if (shovelVisual != null) {
                    // Re-positioned every tick so the visual follows the mob.
                    shovelVisual.teleportTo(mob.getX(), mob.getY() - 0.34, mob.getZ());
                }
                // The grace of more than 4 ticks keeps the mob from counting as landed while it is
                // still on the ground during takeoff. On landing the next hop is 42 to 83 ticks
                // later for torque and 90 to 179 ticks later otherwise.
                if (now - state.launchTick > 4 && mob.onGround()) {
                    discardRitualShovelVisual(level, state);
                    if (!state.torque) {
                        mob.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
                    }
                    state.airborne = false;
                    state.nextBounceTick = now + (state.torque ? 42L + level.getRandom().nextInt(42) : 90L + level.getRandom().nextInt(90));
                    // Landing shockwave knocks nearby players away
                    double radius = state.torque ? 5.25 : 3.70;
                    // The search area is an inflated box, not a circle, so players near its
                    // corners can be farther than the radius and still be pushed.
                    List<ServerPlayer> nearby = level.getEntitiesOfClass(
                            ServerPlayer.class,
                            mob.getBoundingBox().inflate(radius, 2.0, radius),
                            Entity::isAlive
                    );
                    for (ServerPlayer player : nearby) {
                        Vec3 away = new Vec3(player.getX() - mob.getX(), 0.0, player.getZ() - mob.getZ());
                        if (away.lengthSqr() < 0.0001) {
                            away = new Vec3(1.0, 0.0, 0.0);
                        }
                        away = away.normalize();
                        double power = state.torque ? 1.32 : 0.82;
                        player.push(away.x * power, state.torque ? 0.44 : 0.28, away.z * power);
                        // Without hurtMarked the push on a player is not sent to that player's
                        // client.
                        player.hurtMarked = true;
                    }
                    BlockPos below = mob.blockPosition().below();
                    BlockState groundState = level.getBlockState(below);
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, groundState), mob.getX(), mob.getY() + 0.08, mob.getZ(), state.torque ? 48 : 22, 0.65, 0.12, 0.65, 0.16);
                    level.sendParticles(ParticleTypes.GUST, mob.getX(), mob.getY() + 0.16, mob.getZ(), state.torque ? 8 : 3, 0.42, 0.16, 0.42, 0.05);
                    if (state.torque) {
                        level.playSound(null, mob.blockPosition(), SoundEvents.MACE_SMASH_GROUND, SoundSource.HOSTILE, 1.15F, 0.58F);
                    } else {
                        level.playSound(null, mob.blockPosition(), SoundEvents.BREEZE_LAND, SoundSource.HOSTILE, 0.46F, 0.80F);
                        level.playSound(null, mob.blockPosition(), SoundEvents.MACE_SMASH_GROUND, SoundSource.HOSTILE, 0.48F, 0.86F);
                        level.playSound(null, mob.blockPosition(), SoundEvents.SHOVEL_FLATTEN, SoundSource.HOSTILE, 0.24F, 0.80F);
                    }
                }
            }
        }
        // An empty per-dimension map is dropped so the early return above applies next tick.
        if (bouncers.isEmpty()) {
            RITUAL_SHOVEL_BOUNCERS.remove(level.dimension());
        }
    }

    /**
     * Can be called repeatedly. The ID is cleared even if the entity is already gone.
     */
    private static void discardRitualShovelVisual(ServerLevel level, RitualShovelBouncer state) {
        if (state.shovelVisualId == null) {
            return;
        }
        Entity shovelVisual = level.getEntity(state.shovelVisualId);
        if (shovelVisual != null) {
            shovelVisual.discard();
        }
        state.shovelVisualId = null;
    }

    /**
     * Does nothing without a boss ID. A missing, dead or non-Zombie boss clears all boss state.
     */
    private static void tickTorqueBoss(ServerLevel level, BlockPos shovelPos, ActiveStuckShovel stuck, long now) {
        if (stuck.torqueBossId == null) {
            return;
        }
        Entity entity = level.getEntity(stuck.torqueBossId);
        if (!(entity instanceof Zombie torque) || !torque.isAlive()) {
            clearTorqueBossState(level, stuck);
            return;
        }
        if (stuck.torqueBossBar != null) {
            // Max health is floored at 1 so the division cannot hit zero, e.g. 30/60 gives
            // progress 0.5.
            stuck.torqueBossBar.setProgress(Mth.clamp(torque.getHealth() / Math.max(1.0F, torque.getMaxHealth()), 0.0F, 1.0F));
            // Only players inside the ritual circle see the bar. Those who leave the circle are
            // removed.
            Set<UUID> inside = new HashSet<>();
            for (ServerPlayer player : ritualPlayersInCircle(level, shovelPos)) {
                inside.add(player.getUUID());
                stuck.torqueBossBar.addPlayer(player);
            }
            // The player list is copied first because removePlayer changes the bar's player
            // collection.
            List<ServerPlayer> current = new ArrayList<>(stuck.torqueBossBar.getPlayers());
            for (ServerPlayer player : current) {
                if (!inside.contains(player.getUUID())) {
                    stuck.torqueBossBar.removePlayer(player);
                }
            }
        }
        if (now >= stuck.nextTorqueAmbientTick) {
            // The next ambient sound comes 85 to 159 ticks later.
            stuck.nextTorqueAmbientTick = now + 85L + level.getRandom().nextInt(75);
            level.playSound(
                    null,
                    torque.blockPosition(),
                    BelvotorSounds.TORQUE_AMBIENT.get(),
                    SoundSource.HOSTILE,
                    0.86F,
                    0.92F + level.getRandom().nextFloat() * 0.14F
            );
        }
        // Fires once when health drops to half or below, e.g. at 30 or less for a max of 60. The
        // flag prevents a repeat.
        if (!stuck.torqueHalfWaveTriggered && torque.getHealth() <= torque.getMaxHealth() * 0.50F) {
            stuck.torqueHalfWaveTriggered = true;
            level.playSound(null, torque.blockPosition(), SoundEvents.GOAT_HORN_SOUND_VARIANTS.get(0).value(), SoundSource.HOSTILE, 1.70F, 0.72F);
            level.playSound(null, torque.blockPosition(), BelvotorSounds.TORQUE_ROAR.get(), SoundSource.HOSTILE, 1.45F, 0.92F);
            level.sendParticles(ParticleTypes.OMINOUS_SPAWNING, torque.getX(), torque.getY() + 1.2, torque.getZ(), 72, 1.0, 1.1, 1.0, 0.055);
            for (int i = 0; i < 5; i++) {
                Zombie child = EntityType.ZOMBIE.create(level);
                if (child == null) {
                    continue;
                }
                child.setBaby(true);
                // Five babies are spread 72 degrees apart with up to 0.25 rad of jitter, 2.2 to
                // 3.8 blocks from the boss.
                double childAngle = (Math.PI * 2.0 * i / 5.0) + level.getRandom().nextDouble() * 0.25;
                double radius = 2.2 + level.getRandom().nextDouble() * 1.6;
                double desiredX = torque.getX() + Math.cos(childAngle) * radius;
                double desiredZ = torque.getZ() + Math.sin(childAngle) * radius;
                double centerX = shovelPos.getX() + 0.5;
                double centerZ = shovelPos.getZ() + 0.5;
                double dx = desiredX - centerX;
                double dz = desiredZ - centerZ;
                double distance = Math.hypot(dx, dz);
                // Pull children that would land too far out back toward the shovel
                double maxRadius = 12.0;
                // Example: a child landing 15 blocks out is scaled by 12/15 = 0.8 back to 12
                // blocks.
                if (distance > maxRadius && distance > 0.00001) {
                    double scale = maxRadius / distance;
                    desiredX = centerX + dx * scale;
                    desiredZ = centerZ + dz * scale;
                }
                int x = Mth.floor(desiredX);
                int z = Mth.floor(desiredZ);
                int y = ritualTerrainSurfaceY(level, shovelPos, x, z);
                child.moveTo(x + 0.5, y + 0.05, z + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
                child.setPersistenceRequired();
                child.addEffect(new MobEffectInstance(MobEffects.GLOWING, MobEffectInstance.INFINITE_DURATION, 0, false, false, false));
                child.getPersistentData().putLong("BelvotorTrialSpawnTick", now);
                // A child is tracked as a ritual enemy only if it actually spawned.
                if (level.addFreshEntity(child)) {
                    stuck.ritualEnemyIds.add(child.getUUID());
                }
            }
        }
    }

    /**
     * Removes the boss's own bouncer entry and visual and detaches its boss bar. Safe to call when
     * either is already null.
     */
    private static void clearTorqueBossState(ServerLevel level, ActiveStuckShovel stuck) {
        if (stuck.torqueBossBar != null) {
            stuck.torqueBossBar.removeAllPlayers();
        }
        if (stuck.torqueBossId != null) {
            Map<UUID, RitualShovelBouncer> bouncers = RITUAL_SHOVEL_BOUNCERS.get(level.dimension());
            if (bouncers != null) {
                RitualShovelBouncer state = bouncers.remove(stuck.torqueBossId);
                if (state != null) {
                    discardRitualShovelVisual(level, state);
                }
                if (bouncers.isEmpty()) {
                    RITUAL_SHOVEL_BOUNCERS.remove(level.dimension());
                }
            }
        }
        stuck.torqueBossBar = null;
        stuck.torqueBossId = null;
    }

    /**
     * Even indexes spawn Bogged and odd indexes spawn Zombies. Returns false if creation or
     * spawning fails.
     */
    private static boolean spawnRitualEnemy(ServerLevel level, BlockPos shovelPos, int index, boolean elite) {
        Mob enemy = index % 2 == 0 ? EntityType.BOGGED.create(level) : EntityType.ZOMBIE.create(level);
        if (enemy == null) {
            return false;
        }
        double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
        double baseRadius = elite ? 7.0 : 5.5;
        double variance = elite ? 4.5 : 6.0;
        // The spawn distance is 5.5 to 11.5 blocks for normal enemies and 7 to 11.5 for elites.
        double radius = baseRadius + level.getRandom().nextDouble() * variance;
        double centerX = shovelPos.getX() + 0.5;
        double centerZ = shovelPos.getZ() + 0.5;
        int x = Mth.floor(centerX + Math.cos(angle) * radius);
        int z = Mth.floor(centerZ + Math.sin(angle) * radius);
        int y = ritualTerrainSurfaceY(level, shovelPos, x, z);
        enemy.moveTo(x + 0.5, y + 0.05, z + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        enemy.setPersistenceRequired();
        enemy.addEffect(new MobEffectInstance(MobEffects.GLOWING, MobEffectInstance.INFINITE_DURATION, 0, false, false, false));
        // Brief heavy slowness and resistance on emerging: elites get 42 and 38 ticks at amplifier
        // 2, normal enemies 34 and 24 ticks at amplifier 4.
        enemy.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, elite ? 42 : 34, elite ? 2 : 4, false, false, false));
        enemy.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, elite ? 38 : 24, elite ? 2 : 4, false, false, false));
        enemy.setDeltaMovement(0.0, elite ? 0.24 : 0.18, 0.0);
        if (elite) {
            AttributeInstance scale = enemy.getAttribute(Attributes.SCALE);
            if (scale != null) {
                scale.setBaseValue(1.28);
            }
            AttributeInstance health = enemy.getAttribute(Attributes.MAX_HEALTH);
            if (health != null) {
                // Health is set after the base value changes so the enemy starts full, e.g. a base
                // of 20 becomes 29.
                health.setBaseValue(health.getBaseValue() * 1.45);
                enemy.setHealth(enemy.getMaxHealth());
            }
            AttributeInstance damage = enemy.getAttribute(Attributes.ATTACK_DAMAGE);
            if (damage != null) {
                // Damage rises by at least 1.5, e.g. a base of 3 gives max(3.9, 4.5) = 4.5.
                damage.setBaseValue(Math.max(damage.getBaseValue() * 1.30, damage.getBaseValue() + 1.5));
            }
            ItemStack helmet = new ItemStack(index % 2 == 0 ? Items.IRON_HELMET : Items.CHAINMAIL_HELMET);
            ItemStack chest = new ItemStack(index % 3 == 0 ? Items.GOLDEN_CHESTPLATE : Items.CHAINMAIL_CHESTPLATE);
            ItemStack boots = new ItemStack(index % 2 == 0 ? Items.CHAINMAIL_BOOTS : Items.IRON_BOOTS);
            helmet.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            chest.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            boots.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true);
            enemy.setItemSlot(EquipmentSlot.HEAD, helmet);
            enemy.setItemSlot(EquipmentSlot.CHEST, chest);
            enemy.setItemSlot(EquipmentSlot.FEET, boots);
            enemy.setDropChance(EquipmentSlot.HEAD, 0.0F);
            enemy.setDropChance(EquipmentSlot.CHEST, 0.0F);
            enemy.setDropChance(EquipmentSlot.FEET, 0.0F);
        }
        // Returning before any bookkeeping means a failed spawn leaves nothing tracked.
        if (!level.addFreshEntity(enemy)) {
            return false;
        }
        enemy.getPersistentData().putLong("BelvotorTrialSpawnTick", level.getGameTime());
        // About 38% of Zombies become shovel bouncers, first hopping 45 to 119 ticks after
        // spawning. Bogged never do.
        if (enemy instanceof Zombie && level.getRandom().nextFloat() < 0.38F) {
            RITUAL_SHOVEL_BOUNCERS.computeIfAbsent(level.dimension(), ignored -> new HashMap<>())
                    .put(enemy.getUUID(), new RitualShovelBouncer(false, level.getGameTime() + 45 + level.getRandom().nextInt(75)));
        }
        // The enemy is listed only if a stuck shovel is active at shovelPos. A bouncer whose mob
        // is not listed is dropped by tickRitualShovelBouncers.
        Map<BlockPos, ActiveStuckShovel> shovelsByPos = ACTIVE_STUCK_SHOVELS.get(level.dimension());
        ActiveStuckShovel stuck = shovelsByPos == null ? null : shovelsByPos.get(shovelPos);
        if (stuck != null) {
            stuck.ritualEnemyIds.add(enemy.getUUID());
        }
        // The particles take the block just below the spawn cell.
        BlockPos groundPos = new BlockPos(x, y - 1, z);
        BlockState groundState = level.getBlockState(groundPos);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, groundState), x + 0.5, y + 0.15, z + 0.5, elite ? 54 : 32, 0.58, 0.22, 0.58, elite ? 0.14 : 0.10);
        level.sendParticles(elite ? ParticleTypes.SOUL_FIRE_FLAME : ParticleTypes.ASH, x + 0.5, y + 0.55, z + 0.5, elite ? 26 : 18, 0.44, 0.55, 0.44, 0.025);
        level.playSound(null, new BlockPos(x, y, z), index % 2 == 0 ? SoundEvents.SKELETON_AMBIENT : SoundEvents.ZOMBIE_AMBIENT,
                SoundSource.HOSTILE, elite ? 1.12F : 0.88F, elite ? 0.48F : 0.66F);
        return true;
    }

    private static boolean spawnRitualBossZombie(ServerLevel level, BlockPos center) {
        Zombie zombie = EntityType.ZOMBIE.create(level);
        if (zombie == null) {
            return false;
        }

        // Picks a random point on a ring 5.5 to 7.5 blocks from the center block's middle.
        double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
        double radius = 5.5 + level.getRandom().nextDouble() * 2.0;
        int x = Mth.floor(center.getX() + 0.5 + Math.cos(angle) * radius);
        int z = Mth.floor(center.getZ() + 0.5 + Math.sin(angle) * radius);
        int y = ritualTerrainSurfaceY(level, center, x, z);
        // Placed at the middle of the block, slightly above the surface height.
        zombie.moveTo(x + 0.5, y + 0.05, z + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        zombie.setPersistenceRequired();

        zombie.setCustomName(Component.literal("Torque").withStyle(ChatFormatting.DARK_AQUA, ChatFormatting.BOLD));
        zombie.setCustomNameVisible(true);
        // A duration of -1 is infinite, so the glow lasts as long as the zombie does. Resistance
        // II lasts only the first 50 ticks.
        zombie.addEffect(new MobEffectInstance(MobEffects.GLOWING, MobEffectInstance.INFINITE_DURATION, 0, false, false, false));
        zombie.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 50, 1, false, false, false));

        zombie.getPersistentData().putBoolean("BelvotorTorque", true);
        zombie.getPersistentData().putLong("BelvotorTrialSpawnTick", level.getGameTime());
        AttributeInstance scale = zombie.getAttribute(Attributes.SCALE);
        if (scale != null) {
            scale.setBaseValue(1.72);
        }
        AttributeInstance health = zombie.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            health.setBaseValue(TORQUE_MAX_HEALTH);
            // Health is refilled after raising the maximum so the zombie starts at the full 96.
            zombie.setHealth(zombie.getMaxHealth());
        }
        AttributeInstance damage = zombie.getAttribute(Attributes.ATTACK_DAMAGE);
        if (damage != null) {
            // The base damage is raised to 7.5 but never lowered if it is already higher.
            damage.setBaseValue(Math.max(TORQUE_ATTACK_DAMAGE, damage.getBaseValue()));
        }
        AttributeInstance speed = zombie.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.setBaseValue(TORQUE_MOVEMENT_SPEED);
        }
        AttributeInstance knockback = zombie.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (knockback != null) {
            knockback.setBaseValue(0.42D);
        }
        AttributeInstance armor = zombie.getAttribute(Attributes.ARMOR);
        if (armor != null) {
            armor.setBaseValue(7.0D);
        }

        ItemStack chest = new ItemStack(Items.LEATHER_CHESTPLATE);
        ItemStack legs = new ItemStack(Items.LEATHER_LEGGINGS);
        ItemStack boots = new ItemStack(Items.LEATHER_BOOTS);
        chest.set(DataComponents.DYED_COLOR, new DyedItemColor(0x173D46, false));
        legs.set(DataComponents.DYED_COLOR, new DyedItemColor(0x102D35, false));
        boots.set(DataComponents.DYED_COLOR, new DyedItemColor(0x274A50, false));
        zombie.setItemSlot(EquipmentSlot.CHEST, chest);
        zombie.setItemSlot(EquipmentSlot.LEGS, legs);
        zombie.setItemSlot(EquipmentSlot.FEET, boots);
        // Zero drop chance means the dyed armor never drops.
        zombie.setDropChance(EquipmentSlot.CHEST, 0.0F);
        zombie.setDropChance(EquipmentSlot.LEGS, 0.0F);
        zombie.setDropChance(EquipmentSlot.FEET, 0.0F);

        ItemStack weapon = new ItemStack(Items.IRON_SHOVEL);
        Registry<Enchantment> enchantments = level.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        Holder.Reference<Enchantment> knockbackEnchantment = enchantments.getHolderOrThrow(Enchantments.KNOCKBACK);
        Holder.Reference<Enchantment> sharpnessEnchantment = enchantments.getHolderOrThrow(Enchantments.SHARPNESS);
        EnchantmentHelper.updateEnchantments(weapon, mutable -> {
            mutable.set(knockbackEnchantment, 2);
            mutable.set(sharpnessEnchantment, 3);
        });
        zombie.setItemSlot(EquipmentSlot.MAINHAND, weapon);
        zombie.setDropChance(EquipmentSlot.MAINHAND, 0.0F);
        // If the spawn is refused, nothing has been registered in ritual state yet, so nothing
        // needs undoing.
        if (!level.addFreshEntity(zombie)) {
            return false;
        }

        // Boss tracking and the boss bar apply only when a stuck shovel is registered at exactly
        // this center. The bouncer below is registered either way.
        Map<BlockPos, ActiveStuckShovel> byCenter = ACTIVE_STUCK_SHOVELS.get(level.dimension());
        ActiveStuckShovel stuck = byCenter == null ? null : byCenter.get(center);
        if (stuck != null) {
            stuck.ritualEnemyIds.add(zombie.getUUID());
            stuck.torqueBossId = zombie.getUUID();
            stuck.torqueHalfWaveTriggered = false;
            stuck.nextTorqueAmbientTick = level.getGameTime() + 50L;
            // Only players inside the circle at spawn time are added to the bar.
            stuck.torqueBossBar = new ServerBossEvent(Component.literal("Torque"), BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.PROGRESS);
            stuck.torqueBossBar.setProgress(1.0F);
            for (ServerPlayer player : ritualPlayersInCircle(level, center)) {
                stuck.torqueBossBar.addPlayer(player);
            }
        }
        // The first bounce is scheduled 36 ticks after spawn.
        RITUAL_SHOVEL_BOUNCERS.computeIfAbsent(level.dimension(), ignored -> new HashMap<>()).put(zombie.getUUID(), new RitualShovelBouncer(true, level.getGameTime() + 36L));

        // Particles use the block just under the spawn point, so the burst matches the ground.
        BlockState soil = level.getBlockState(new BlockPos(x, y - 1, z));
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, soil), x + 0.5, y + 0.15, z + 0.5, 112, 0.88, 0.34, 0.88, 0.20);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, x + 0.5, y + 1.10, z + 0.5, 72, 0.82, 1.18, 0.82, 0.055);
        level.sendParticles(ParticleTypes.OMINOUS_SPAWNING, x + 0.5, y + 1.35, z + 0.5, 58, 0.72, 1.18, 0.72, 0.030);
        BlockPos torquePos = new BlockPos(x, y, z);
        level.playSound(null, torquePos, BelvotorSounds.TORQUE_SPAWN.get(), SoundSource.HOSTILE, 1.65F, 0.96F);
        level.playSound(null, torquePos, SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 0.52F, 0.68F);
        level.playSound(null, torquePos, SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 0.78F, 0.58F);
        level.playSound(null, torquePos, SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 0.86F, 0.56F);
        level.playSound(null, torquePos, SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.HOSTILE, 0.42F, 0.72F);
        return true;
    }

    private static void defuseCreepersDuringRitual(ServerLevel level, BlockPos center) {
        double radius = 15.5;
        // Covers 15.5 blocks horizontally and 6 blocks vertically around the center.
        AABB area = new AABB(center).inflate(radius, 6.0, radius);
        for (Creeper creeper : level.getEntitiesOfClass(Creeper.class, area, Entity::isAlive)) {
            // A swell direction of -1 makes a swelling creeper back down instead of building
            // toward an explosion.
            creeper.setSwellDir(-1);
        }
    }

    private static void tickFinalRitualGaze(ServerLevel level, BlockPos center, ActiveStuckShovel stuck) {
        List<ServerPlayer> players = ritualPlayersInCircle(level, center);
        if (players.isEmpty()) {
            stuck.finalGazeTicks = 0;
            return;
        }

        // Every player inside the circle has to be looking at the shovel for the gaze to build up.
        boolean allLooking = true;
        for (ServerPlayer player : players) {
            Vec3 shovel = Vec3.atCenterOf(center).add(0.0, 0.55, 0.0);
            Vec3 view = shovel.subtract(player.getEyePosition());
            // A dot product below 0.80 means the view is more than about 37 degrees off the
            // shovel. The length check skips normalizing a near-zero vector when the eye sits on
            // the aim point.
            if (view.lengthSqr() < 1.0E-6 || player.getLookAngle().normalize().dot(view.normalize()) < OMINOUS_FINAL_GAZE_DOT) {
                allLooking = false;
                break;
            }
        }
        if (!allLooking) {
            // The reset packet is sent only when a gaze was actually building, so players looking
            // away are not sent packets every tick.
            if (stuck.finalGazeTicks > 0) {
                for (ServerPlayer player : players) {
                    PacketDistributor.sendToPlayer(player, new RitualFocusPayload(0.0F, false));
                }
            }
            stuck.finalGazeTicks = 0;
            // Looking away clears completion as well as the counter, so the full 120 ticks must be
            // held again.
            stuck.finalFocusCompleted = false;
            return;
        }

        // The gaze counter is capped at 120 ticks, so progress is ticks / 120. For example, 60
        // held ticks give 0.5.
        stuck.finalGazeTicks = Math.min(OMINOUS_FINAL_GAZE_HOLD_TICKS, stuck.finalGazeTicks + 1);
        float progress = Mth.clamp(stuck.finalGazeTicks / (float) OMINOUS_FINAL_GAZE_HOLD_TICKS, 0.0F, 1.0F);
        for (ServerPlayer player : players) {
            PacketDistributor.sendToPlayer(player, new RitualFocusPayload(progress, false));
        }
        // The shovel shakes more often as the gaze progresses.
        int shakeDelay = Math.max(1, Math.round(7.0F - progress * 6.0F));
        if (stuck.finalGazeTicks % shakeDelay == 0) {
            broadcastStuckShovel(level, new StuckShovelPayload(StuckShovelPayload.SHAKE, center.getX(), center.getY(), center.getZ(), ItemStack.EMPTY));
        }
        if (stuck.finalGazeTicks % 5 == 0) {
            float pitch = 0.70F + progress * 0.78F;
            float volume = 0.22F + progress * 0.38F;
            level.playSound(null, center, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.AMBIENT, volume, pitch);
            if (stuck.finalGazeTicks % 10 == 0) {
                level.playSound(null, center, SoundEvents.BEACON_AMBIENT, SoundSource.AMBIENT, 0.08F + progress * 0.18F, 0.62F + progress * 0.30F);
                level.playSound(null, center, SoundEvents.RESPAWN_ANCHOR_CHARGE, SoundSource.AMBIENT, 0.10F + progress * 0.28F, 0.48F + progress * 0.55F);
            }
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, center.getX() + 0.5, center.getY() + 1.00, center.getZ() + 0.5, 7 + Math.round(progress * 22.0F), 0.30, 0.72, 0.30, 0.045 + progress * 0.035);
        }
        // This branch runs on every tick that the gaze stays held at 120. The completionTick guard
        // in triggerScriptedFinalRitualStrike makes only the first call act.
        if (stuck.finalGazeTicks >= OMINOUS_FINAL_GAZE_HOLD_TICKS) {
            stuck.finalFocusCompleted = true;
            for (ServerPlayer player : players) {
                PacketDistributor.sendToPlayer(player, new RitualFocusPayload(0.0F, true));
            }
            triggerScriptedFinalRitualStrike(level, center, stuck);
        }
    }

    private static void failOminousStormTrial(ServerLevel level, BlockPos center, ActiveStuckShovel stuck) {
        // The failed flag makes a repeated call a no-op.
        if (stuck.failed) {
            return;
        }
        stuck.failed = true;
        stuck.stormTrialActive = false;
        clearRitualLanterns(level, stuck);
        clearRitualOfferings(level, stuck);
        // Enemies that are not currently loaded return null and are not discarded, but their ids
        // are still dropped by the clear below.
        for (UUID id : new ArrayList<>(stuck.ritualEnemyIds)) {
            Entity entity = level.getEntity(id);
            if (entity != null) {
                level.sendParticles(ParticleTypes.POOF, entity.getX(), entity.getY() + 0.7, entity.getZ(), 8, 0.35, 0.55, 0.35, 0.03);
                entity.discard();
            }
        }
        stuck.ritualEnemyIds.clear();
        clearTorqueBossState(level, stuck);
        broadcastRitualMusic(level, new RitualMusicPayload(RitualMusicPayload.QUICK_FADE_OMINOUS, center.getX(), center.getY(), center.getZ()), center, 96.0);
        scheduleRitualArenaBarDecay(level, center);
        stuck.arenaLocked = false;

        // The shovel falls back down as an item that can be picked up again.
        ItemEntity dropped = new ItemEntity(level, center.getX() + 0.5, center.getY() + 3.2, center.getZ() + 0.5, stuck.shovel.copy());
        dropped.setDeltaMovement(0.0, -0.18, 0.0);
        dropped.setPickUpDelay(30);
        level.addFreshEntity(dropped);
        broadcastStuckShovel(level, new StuckShovelPayload(StuckShovelPayload.DROP, center.getX(), center.getY(), center.getZ(), ItemStack.EMPTY));
        level.playSound(null, center, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS, 1.0F, 0.45F);
        level.playSound(null, center, SoundEvents.WITHER_HURT, SoundSource.HOSTILE, 0.68F, 0.55F);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, center.getX() + 0.5, center.getY() + 1.20, center.getZ() + 0.5, 42, 0.75, 1.05, 0.75, 0.035);
    }

    private static void triggerScriptedFinalRitualStrike(ServerLevel level, BlockPos center, ActiveStuckShovel stuck) {
        // Once completionTick is set below, every later call returns here, so the strike happens
        // once per ritual.
        if (!stuck.finalFocusCompleted || stuck.completionTick > 0L) {
            return;
        }
        scheduleRitualArenaBarDecay(level, center);
        stuck.arenaLocked = false;

        LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(level);
        if (bolt != null) {
            bolt.moveTo(Vec3.atBottomCenterOf(center.above()));
            // The central bolt is a real strike. The four forks below are visual only.
            bolt.setVisualOnly(false);
            level.addFreshEntity(bolt);
        }

        // Four visual-only forks around the shovel.
        for (int i = 0; i < 4; i++) {
            // Forks are spaced 90 degrees apart with up to 0.18 radians of jitter, 2.6 blocks out.
            double angle = i * Math.PI * 0.5 + level.getRandom().nextDouble() * 0.18;
            LightningBolt fork = EntityType.LIGHTNING_BOLT.create(level);
            if (fork != null) {
                fork.moveTo(center.getX() + 0.5 + Math.cos(angle) * 2.6, center.getY() + 0.30, center.getZ() + 0.5 + Math.sin(angle) * 2.6);
                fork.setVisualOnly(true);
                level.addFreshEntity(fork);
            }
        }

        level.sendParticles(ParticleTypes.FLASH, center.getX() + 0.5, center.getY() + 1.25, center.getZ() + 0.5, 4, 0.18, 0.35, 0.18, 0.0);
        level.sendParticles(ParticleTypes.END_ROD, center.getX() + 0.5, center.getY() + 1.40, center.getZ() + 0.5, 70, 1.35, 1.80, 1.35, 0.12);
        level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, center.getX() + 0.5, center.getY() + 0.75, center.getZ() + 0.5, 55, 1.10, 0.80, 1.10, 0.065);
        spawnNamedRitualAllays(level, center);

        // Completion lands 36 ticks after the strike.
        stuck.completionTick = level.getGameTime() + 36L;
        spawnOminousTrialFireworks(level, center, 110, true);
        level.playSound(null, center, SoundEvents.LIGHTNING_BOLT_THUNDER, SoundSource.WEATHER, 2.20F, 0.58F);
        level.playSound(null, center, SoundEvents.TRIDENT_THUNDER.value(), SoundSource.WEATHER, 1.35F, 0.72F);
        level.playSound(null, center, SoundEvents.TOTEM_USE, SoundSource.PLAYERS, 0.72F, 0.56F);
    }

    private static void corruptOminousTrialGround(ServerLevel level, BlockPos center, int patches) {
        // Makes at least one attempt even when patches is zero or negative.
        int attempts = Math.max(1, patches);
        for (int i = 0; i < attempts; i++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
            // Taking the square root of a uniform value spreads points evenly over the ring's area
            // instead of bunching them near the inner edge. The radius runs from 2 to 14.
            double radius = 2.0 + Math.sqrt(level.getRandom().nextDouble()) * 12.0;
            int x = center.getX() + Mth.floor(Math.cos(angle) * radius);
            int z = center.getZ() + Mth.floor(Math.sin(angle) * radius);
            BlockPos target = findRitualSurface(level, center, x, z);
            if (target == null) {
                continue;
            }
            BlockState state = level.getBlockState(target);
            // Already-pending positions are skipped so one block is never scheduled twice. The
            // replacement blocks are themselves corruptible, so a finished patch can be picked
            // again.
            if (!isRitualCorruptibleSurface(state) || isRitualMorphPending(level, target)) {
                continue;
            }
            // 62% mossy cobblestone, with the remaining 38% split evenly between deepslate and
            // cobbled deepslate.
            BlockState replacement = level.getRandom().nextFloat() < 0.62F
                    ? Blocks.MOSSY_COBBLESTONE.defaultBlockState()
                    : (level.getRandom().nextBoolean() ? Blocks.DEEPSLATE.defaultBlockState() : Blocks.COBBLED_DEEPSLATE.defaultBlockState());
            scheduleRitualBlockMorph(level, target, state, replacement);
        }
    }

    // Topmost non-air block with air above it, scanning from 6 above to 7 below the center.
    private static BlockPos findRitualSurface(ServerLevel level, BlockPos center, int x, int z) {
        for (int y = center.getY() + 6; y >= center.getY() - 7; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.getBlockState(pos);
            if (!state.isAir() && level.getBlockState(pos.above()).isAir()) {
                return pos.immutable();
            }
        }
        // Null when no block in the 14-block range has air directly above it, for example an
        // all-air column. Callers skip that spot.
        return null;
    }

    private static boolean isRitualCorruptibleSurface(BlockState state) {
        return state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.DIRT) || state.is(Blocks.COARSE_DIRT)
                || state.is(Blocks.PODZOL) || state.is(Blocks.ROOTED_DIRT) || state.is(Blocks.STONE)
                || state.is(Blocks.COBBLESTONE) || state.is(Blocks.ANDESITE) || state.is(Blocks.DIORITE)
                || state.is(Blocks.GRANITE) || state.is(Blocks.TUFF) || state.is(Blocks.MOSS_BLOCK)
                || state.is(Blocks.MOSSY_COBBLESTONE) || state.is(Blocks.DEEPSLATE) || state.is(Blocks.COBBLED_DEEPSLATE);
    }

    private static boolean isRitualMorphPending(ServerLevel level, BlockPos pos) {
        List<PendingRitualMorph> pending = PENDING_RITUAL_MORPHS.get(level.dimension());
        if (pending == null) {
            return false;
        }
        for (PendingRitualMorph morph : pending) {
            // This matches on originalTarget, not target, because target can change after the
            // morph is created.
            if (morph.originalTarget.equals(pos)) {
                return true;
            }
        }
        return false;
    }

    private static void scheduleRitualBlockMorph(ServerLevel level, BlockPos target, BlockState original,
            BlockState replacement) {
        long now = level.getGameTime();
        // The morph is scheduled only when the cell five blocks up is air. Otherwise nothing is
        // sent or recorded.
        BlockPos spawnPos = target.above(5);
        if (!level.getBlockState(spawnPos).isAir()) {
            return;
        }

        LooseBlockSlidePayload payload = new LooseBlockSlidePayload(
                spawnPos.getX(),
                spawnPos.getY(),
                spawnPos.getZ(),
                target.getX(),
                target.getY(),
                target.getZ(),
                Block.getId(replacement),
                OMINOUS_MORPH_DURATION_TICKS);
        double mx = target.getX() + 0.5;
        // The player range check is centred halfway along the five-block descent.
        double my = target.getY() + 2.5;
        double mz = target.getZ() + 0.5;

        for (ServerPlayer nearby : level.players()) {
            if (nearby.distanceToSqr(mx, my, mz) <= 64 * 64) {
                PacketDistributor.sendToPlayer(nearby, payload);
            }
        }
        // The end tick matches the 120-tick slide sent to clients.
        PendingRitualMorph morph = new PendingRitualMorph(target.immutable(), original, replacement, now,
                now + OMINOUS_MORPH_DURATION_TICKS);

        // Interaction proxy standing in for the descending block.
        Interaction proxy = EntityType.INTERACTION.create(level);
        if (proxy != null) {
            CompoundTag proxyTag = new CompoundTag();
            // Width, height and response are applied by round-tripping the entity through its
            // saved tag and loading it back.
            proxy.saveWithoutId(proxyTag);
            proxyTag.putFloat("width", 1.35F);
            proxyTag.putFloat("height", 1.35F);
            proxyTag.putBoolean("response", true);
            proxy.load(proxyTag);
            // The Interaction's position is the bottom of its box. Subtracting half the 1.35
            // height centres the box on the block centre.
            proxy.moveTo(spawnPos.getX() + 0.5, spawnPos.getY() + 0.5 - 0.675, spawnPos.getZ() + 0.5);
            proxy.getPersistentData().putBoolean("BelvotorRitualMorphProxy", true);
            if (level.addFreshEntity(proxy)) {
                morph.proxyId = proxy.getUUID();
            }
        }

        PENDING_RITUAL_MORPHS.computeIfAbsent(level.dimension(), ignored -> new ArrayList<>()).add(morph);
    }

    private static void scheduleUpheavalSlam(ServerLevel level, ServerPlayer player, BlockPos impactPos, double fallDistance) {
        List<PendingUpheavalBlock> active = PENDING_UPHEAVAL_BLOCKS.get(level.dimension());
        if (active != null) {
            for (PendingUpheavalBlock block : active) {
                // Any active block whose origin is within 3 blocks of this impact cancels the
                // whole slam, so repeated slams cannot stack on the same ground.
                if (block.originalPos.distSqr(impactPos) <= 9.0) {
                    return;
                }
            }
        }

        List<BlockPos> candidates = new ArrayList<>();
        int radius = Mth.ceil(UPHEAVAL_RADIUS);
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // This keeps a disc of radius 5 around the impact column.
                if (dx * dx + dz * dz > UPHEAVAL_RADIUS * UPHEAVAL_RADIUS) {
                    continue;
                }
                // Skip the impact column and its four direct neighbours.
                if (dx * dx + dz * dz < 2) {
                    continue;
                }
                int x = impactPos.getX() + dx;
                int z = impactPos.getZ() + dz;
                BlockPos surface = findUpheavalSurface(level, impactPos.getY(), x, z);
                if (surface != null && !candidates.contains(surface)) {
                    candidates.add(surface);
                }
            }
        }
        if (candidates.isEmpty()) {
            return;
        }

        // Shuffle with the level's random source.
        for (int i = candidates.size() - 1; i > 0; i--) {
            int j = level.getRandom().nextInt(i + 1);
            BlockPos tmp = candidates.get(i);
            candidates.set(i, candidates.get(j));
            candidates.set(j, tmp);
        }
        long now = level.getGameTime();
        List<PendingUpheavalBlock> pending = PENDING_UPHEAVAL_BLOCKS.computeIfAbsent(level.dimension(), ignored -> new ArrayList<>());
        // Fall distance 40 maps to 0 and 64 maps to 1. The count then runs from 5 to 10 blocks.
        // For example, a fall of 52 gives 0.5, floor(2.5 + 0.5) = 3, so 8 blocks.
        double highSlamProgress = Mth.clamp((fallDistance - 40.0) / Math.max(1.0, 24.0), 0.0, 1.0);
        int desiredCount = UPHEAVAL_BLOCK_COUNT + Mth.floor(highSlamProgress * 5.0 + 0.5);
        int count = Math.min(desiredCount, candidates.size());
        for (int i = 0; i < count; i++) {
            BlockPos pos = candidates.get(i);
            pending.add(new PendingUpheavalBlock(pos, level.getBlockState(pos), player.getUUID(), now));
        }
        // The blocks just added are the last count entries, since the list is only appended here.
        // Each gets a zero-distance 20-tick slide covering its tremble phase.
        for (int i = pending.size() - count; i < pending.size(); i++) {
            PendingUpheavalBlock block = pending.get(i);
            sendUpheavalSlide(level, block.originalPos, block.originalPos, block.state, UPHEAVAL_RUMBLE_TICKS);
        }
        level.playSound(null, impactPos, SoundEvents.PISTON_CONTRACT, SoundSource.BLOCKS, 0.6F, 0.62F);
    }

    private static BlockPos findUpheavalSurface(ServerLevel level, int baseY, int x, int z) {
        // Scan from y+2 down to y-3 for the top-most solid, breakable block without a block entity.
        for (int dy = 2; dy >= -3; dy--) {
            BlockPos pos = new BlockPos(x, baseY + dy, z);
            BlockState state = level.getBlockState(pos);
            if (state.isAir() || state.canBeReplaced()) {
                continue;
            }
            if (state.is(Blocks.BEDROCK) || state.is(Blocks.BARRIER) || state.is(Blocks.IRON_BARS)) {
                continue;
            }
            float destroySpeed = state.getDestroySpeed(level, pos);
            // A negative destroy speed marks an unbreakable block.
            if (destroySpeed < 0.0F) {
                continue;
            }
            // Lifting sets the cell to air and returning places only the stored state, so block
            // entity data would not survive. Such blocks are never picked.
            if (state.hasBlockEntity()) {
                continue;
            }
            // Require air directly above and at hover height.
            if (level.getBlockState(pos.above()).isAir() && level.getBlockState(pos.above(UPHEAVAL_RISE_BLOCKS)).isAir()) {
                return pos.immutable();
            }
        }
        return null;
    }

    private static Interaction createUpheavalProxy(ServerLevel level, PendingUpheavalBlock block, Vec3 center) {
        Interaction proxy = EntityType.INTERACTION.create(level);
        if (proxy == null) {
            return null;
        }
        CompoundTag proxyTag = new CompoundTag();
        proxy.saveWithoutId(proxyTag);
        proxyTag.putFloat("width", 1.35F);
        proxyTag.putFloat("height", 1.35F);
        proxyTag.putBoolean("response", true);
        proxy.load(proxyTag);
        proxy.moveTo(center.x, center.y - 0.675, center.z);
        proxy.getPersistentData().putBoolean("BelvotorUpheavalProxy", true);
        // On failure this returns null and leaves proxyId unchanged.
        if (!level.addFreshEntity(proxy)) {
            return null;
        }
        block.proxyId = proxy.getUUID();
        return proxy;
    }

    private static BlockPos aimedFloatingBlockDestination(ServerLevel level, ServerPlayer player, Vec3 projectileOrigin, double distance) {
        Vec3 look = player.getLookAngle();
        if (look.lengthSqr() < 0.000001) {
            look = new Vec3(0.0, 0.0, 1.0);
        }
        look = look.normalize();
        double horizontalLength = Math.hypot(look.x, look.z);
        // Looking straight up or down leaves no horizontal part, so the yaw supplies the heading
        // instead.
        Vec3 horizontal = horizontalLength > 0.00001
                ? new Vec3(look.x / horizontalLength, 0.0, look.z / horizontalLength)
                : new Vec3(-Mth.sin(player.getYRot() * Mth.DEG_TO_RAD), 0.0, Mth.cos(player.getYRot() * Mth.DEG_TO_RAD));
        // Low pitch throws slightly downward; looking up blends toward an upward arc.
        double upwardIntent = Mth.clamp((look.y - 0.50) / 0.36, 0.0, 1.0);
        double vertical = Mth.lerp(upwardIntent, -0.105, Mth.clamp(look.y * 0.82, 0.18, 0.72));
        Vec3 direction = new Vec3(horizontal.x, vertical, horizontal.z).normalize();

        Mob homingTarget = findFloatingBlockHomingTarget(level, player, projectileOrigin, direction, distance);
        if (homingTarget != null) {
            Vec3 toMob = homingTarget.getBoundingBox().getCenter().subtract(projectileOrigin);
            if (toMob.lengthSqr() > 0.000001) {
                // Steers 18% toward the chosen mob while keeping 82% of the aimed direction.
                direction = direction.scale(0.82).add(toMob.normalize().scale(0.18)).normalize();
            }
        }

        // The ray starts 0.55 out so a collider at the origin itself is not reported.
        Vec3 start = projectileOrigin.add(direction.scale(0.55));
        Vec3 end = projectileOrigin.add(direction.scale(distance));
        BlockHitResult hit = level.clip(new ClipContext(
                start,
                end,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                player));
        // A block hit lands in the cell on the struck face. A miss lands in the cell holding the
        // ray's end.
        BlockPos destination = hit.getType() == HitResult.Type.BLOCK
                ? hit.getBlockPos().relative(hit.getDirection())
                : BlockPos.containing(end);

        // One step up is taken only once, and the new cell is not checked again.
        if (!level.getBlockState(destination).canBeReplaced() && !level.getBlockState(destination).isAir()) {
            destination = destination.above();
        }
        return destination.immutable();
    }

    private static Mob findFloatingBlockHomingTarget(ServerLevel level, ServerPlayer player, Vec3 origin, Vec3 direction, double distance) {
        Vec3 end = origin.add(direction.scale(distance));
        AABB search = new AABB(origin, end).inflate(5.5);
        Mob best = null;
        double bestScore = Double.MAX_VALUE;
        for (Mob mob : level.getEntitiesOfClass(Mob.class, search, entity -> entity.isAlive())) {
            Vec3 toMob = mob.getBoundingBox().getCenter().subtract(origin);
            double range = toMob.length();
            if (range < 0.75 || range > distance + 5.5) {
                continue;
            }
            Vec3 unit = toMob.scale(1.0 / range);
            double forward = unit.dot(direction);
            // A forward cosine below 0.48 means the mob is more than about 61 degrees off the aim
            // line.
            if (forward < 0.48) {
                continue;
            }
            double along = toMob.dot(direction);
            if (along < 0.0) {
                continue;
            }
            double perpendicular = Math.sqrt(Math.max(0.0, toMob.lengthSqr() - along * along));
            if (perpendicular > 5.5) {
                continue;
            }
            // Distance from the aim line dominates. For example, a mob 2 blocks off the line at
            // range 20 scores 2.9 + 0.7 = 3.6.
            double score = perpendicular * 1.45 + range * 0.035;
            if (score < bestScore) {
                bestScore = score;
                best = mob;
            }
        }
        return best;
    }

    private static void sendUpheavalSlide(ServerLevel level, BlockPos from, BlockPos to, BlockState state, int duration) {
        LooseBlockSlidePayload payload = new LooseBlockSlidePayload(
                from.getX(),
                from.getY(),
                from.getZ(),
                to.getX(),
                to.getY(),
                to.getZ(),
                Block.getId(state),
                duration);
        Vec3 center = Vec3.atCenterOf(from);
        for (ServerPlayer nearby : level.players()) {
            if (nearby.distanceToSqr(center) <= 64.0 * 64.0) {
                PacketDistributor.sendToPlayer(nearby, payload);
            }
        }
    }

    private static boolean attackUpheavalBlock(ServerPlayer player, ServerLevel level, Entity targetEntity) {
        // Only Interaction proxies created by createUpheavalProxy carry this tag.
        if (!(targetEntity instanceof Interaction) || !targetEntity.getPersistentData().getBoolean("BelvotorUpheavalProxy")) {
            return false;
        }
        List<PendingUpheavalBlock> pending = PENDING_UPHEAVAL_BLOCKS.get(level.dimension());
        if (pending == null) {
            return false;
        }
        PendingUpheavalBlock found = null;
        for (PendingUpheavalBlock block : pending) {
            // Only rising or hovering blocks can be hit, and a block already in flight cannot be
            // struck again.
            if ((block.rising || block.hovering) && !block.flung && block.proxyId != null && block.proxyId.equals(targetEntity.getUUID())) {
                found = block;
                break;
            }
        }
        if (found == null) {
            return false;
        }
        // Hit the block — fling it toward where the player is aiming.
        Vec3 from = targetEntity.getBoundingBox().getCenter();
        BlockPos destination = aimedFloatingBlockDestination(level, player, from, 32.0);
        double distance = from.distanceTo(Vec3.atCenterOf(destination));
        // Roughly 1.35 blocks per tick, bounded to 6..24 ticks. For example, 20 blocks gives
        // ceil(14.8) = 15 ticks.
        int duration = Mth.clamp(Mth.ceil(distance / 1.35), 6, 24);
        found.rising = false;
        found.hovering = false;
        found.flung = true;
        found.flungStart = from;
        found.target = destination.immutable();
        found.phaseEndTick = level.getGameTime() + duration;
        // Cleared so this flight can strike mobs anew.
        found.hitEntityIds.clear();

        sendUpheavalSlide(level, BlockPos.containing(from), destination, found.state, duration);
        level.playSound(null, BlockPos.containing(from), SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 0.72F, 1.55F);
        level.sendParticles(ParticleTypes.GUST, from.x, from.y, from.z, 4, 0.22, 0.22, 0.22, 0.04);
        return true;
    }

    private static void tickUpheavalBlocks(ServerLevel level) {
        long now = level.getGameTime();
        // The map's put returns the previous tick, so a second call in the same game tick returns
        // early and no block advances twice. The very first call sees null and proceeds.
        Long serviced = LAST_UPHEAVAL_SERVICE_TICK.put(level.dimension(), now);
        if (serviced != null && serviced == now) {
            return;
        }
        List<PendingUpheavalBlock> pending = PENDING_UPHEAVAL_BLOCKS.get(level.dimension());
        if (pending == null || pending.isEmpty()) {
            return;
        }
        Iterator<PendingUpheavalBlock> iterator = pending.iterator();
        while (iterator.hasNext()) {
            PendingUpheavalBlock block = iterator.next();
            Entity proxy = block.proxyId == null ? null : level.getEntity(block.proxyId);

            if (!block.rising && !block.hovering && !block.flung && !block.returning) {
                if (now < block.phaseEndTick) {
                    // Tremble particles for a brief delay before the lift.
                    if (now % 4 == 0) {
                        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, block.state),
                                block.originalPos.getX() + 0.5, block.originalPos.getY() + 1.03,
                                block.originalPos.getZ() + 0.5, 3, 0.18, 0.03, 0.18, 0.015);
                    }
                    continue;
                }
                // Lift phase: air-out the original block and start a visual slide up to hover height.
                BlockState current = level.getBlockState(block.originalPos);
                // If the block changed during the tremble, the entry is dropped without touching
                // the world.
                if (!current.equals(block.state)) {
                    iterator.remove();
                    continue;
                }
                level.setBlockAndUpdate(block.originalPos, Blocks.AIR.defaultBlockState());
                block.rising = true;
                block.phaseEndTick = now + UPHEAVAL_RISE_TICKS;
                createUpheavalProxy(level, block, Vec3.atCenterOf(block.originalPos));
                sendUpheavalSlide(level, block.originalPos, block.hoverPos, block.state, UPHEAVAL_RISE_TICKS);
                level.playSound(null, block.originalPos, SoundEvents.PISTON_EXTEND, SoundSource.BLOCKS, 0.58F, 0.72F);
                continue;
            }

            if (block.rising) {
                // Smoothstep easing of the 30-tick rise. For example, with 24 ticks left, linear
                // is 0.2 and eased is 0.2 * 0.2 * 2.6 = 0.104.
                double linear = Mth.clamp(1.0 - ((block.phaseEndTick - now) / (double) UPHEAVAL_RISE_TICKS), 0.0, 1.0);
                double eased = linear * linear * (3.0 - 2.0 * linear);
                Vec3 riseFrom = Vec3.atCenterOf(block.originalPos);
                Vec3 riseTo = Vec3.atCenterOf(block.hoverPos);
                Vec3 risePos = riseFrom.add(riseTo.subtract(riseFrom).scale(eased));
                if (proxy != null) {
                    proxy.teleportTo(risePos.x, risePos.y - 0.675, risePos.z);
                }
                if (now < block.phaseEndTick) {
                    continue;
                }
                block.rising = false;
                block.hovering = true;
                block.phaseEndTick = now + UPHEAVAL_HOVER_TICKS;
                // The proxy is recreated at hover height if it could not be found during the rise.
                if (proxy == null) {
                    createUpheavalProxy(level, block, riseTo);
                }
                // A long zero-distance slide keeps clients showing the block at hover height for
                // the whole hover phase.
                sendUpheavalSlide(level, block.hoverPos, block.hoverPos, block.state, UPHEAVAL_HOVER_TICKS);
                continue;
            }

            if (block.hovering) {
                // Ash drift while the block hovers.
                if (now < block.phaseEndTick) {
                    if (now % 6 == 0) {
                        level.sendParticles(ParticleTypes.ASH,
                                block.hoverPos.getX() + 0.5, block.hoverPos.getY() + 0.55,
                                block.hoverPos.getZ() + 0.5, 2, 0.18, 0.18, 0.18, 0.005);
                    }
                    continue;
                }
                // Hover expired naturally — slide back to the original position.
                if (proxy != null) {
                    proxy.discard();
                }
                block.proxyId = null;
                block.hovering = false;
                block.returning = true;
                block.phaseEndTick = now + UPHEAVAL_RETURN_TICKS;
                sendUpheavalSlide(level, block.hoverPos, block.originalPos, block.state, UPHEAVAL_RETURN_TICKS);
                continue;
            }

            if (block.flung && block.flungStart != null) {
                Vec3 current = proxy != null ? proxy.position().add(0.0, 0.675, 0.0) : block.flungStart;
                double remaining = Math.max(1.0, block.phaseEndTick - now);
                Vec3 dest = Vec3.atCenterOf(block.target);
                // Moving 1/remaining of the leftover distance each tick gives equal steps that
                // arrive exactly at the end tick. For example, with 4 ticks left it covers a
                // quarter, then a third, a half, then the rest. The proxy's own position, 0.675
                // below the centre, carries that progress between ticks.
                Vec3 newPos = current.add(dest.subtract(current).scale(Math.min(1.0, 1.0 / remaining)));
                if (proxy != null) {
                    proxy.teleportTo(newPos.x, newPos.y - 0.675, newPos.z);
                }
                Vec3 dir = dest.subtract(block.flungStart);
                if (dir.lengthSqr() > 1.0E-6) {
                    dir = dir.normalize();
                }
                AABB hitBox = new AABB(newPos.x - 0.58, newPos.y - 0.58, newPos.z - 0.58,
                        newPos.x + 0.58, newPos.y + 0.58, newPos.z + 0.58);
                Player ownerPlayer = level.getPlayerByUUID(block.ownerId);
                ServerPlayer owner = ownerPlayer instanceof ServerPlayer sp ? sp : null;
                for (Mob victim : level.getEntitiesOfClass(Mob.class, hitBox, entity -> entity.isAlive())) {
                    // Set.add returns false for a mob already struck, so each mob is hit at most
                    // once per flight.
                    if (!block.hitEntityIds.add(victim.getUUID())) {
                        continue;
                    }
                    // Damage is credited to the owner when they are in this level, otherwise to
                    // the proxy as a falling block, otherwise generic.
                    boolean hurt = victim.hurt(
                            owner != null
                                    ? level.damageSources().playerAttack(owner)
                                    : proxy != null
                                    ? level.damageSources().fallingBlock(proxy)
                                    : level.damageSources().generic(),
                            9.0F);
                    if (hurt) {
                        // knockback pushes away from the given vector, so the negated flight
                        // direction sends the victim along the flight path.
                        victim.knockback(1.0, -dir.x, -dir.z);
                        // Upward push grows with the flight's vertical component and is clamped to
                        // -0.35..1.1.
                        victim.push(0.0, Mth.clamp(0.22 + dir.y * 0.9, -0.35, 1.1), 0.0);
                        level.sendParticles(ParticleTypes.CRIT, victim.getX(), victim.getY() + victim.getBbHeight() * 0.55,
                                victim.getZ(), 8, 0.25, 0.25, 0.25, 0.08);
                        level.playSound(null, victim.blockPosition(), SoundEvents.PLAYER_ATTACK_CRIT,
                                SoundSource.PLAYERS, 0.72F, 0.86F);
                    }
                }
                if (now < block.phaseEndTick) {
                    continue;
                }
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, block.state), dest.x, dest.y, dest.z,
                        18, 0.34, 0.10, 0.34, 0.080);
                if (proxy != null) {
                    proxy.discard();
                }
                block.proxyId = null;
                block.flung = false;
                block.returning = true;
                // Setting the end tick to now without a continue lets the returning check below
                // run in this same tick, so a flung block is restored or dropped as soon as it
                // lands.
                block.phaseEndTick = now;
            }

            if (block.returning && now >= block.phaseEndTick) {
                BlockState current = level.getBlockState(block.originalPos);
                // The stored state is placed only into air or a replaceable cell. Otherwise it is
                // not placed, and the entry is still removed.
                if (current.isAir() || current.canBeReplaced()) {
                    level.setBlockAndUpdate(block.originalPos, block.state);
                }
                iterator.remove();
            }
        }
        // The empty list is removed so the map holds only dimensions with active blocks.
        if (pending.isEmpty()) {
            PENDING_UPHEAVAL_BLOCKS.remove(level.dimension());
        }
    }

    @SubscribeEvent
    public static void onAttackRitualFloatingBlock(AttackEntityEvent event) {
        // Only server-side player attacks are handled.
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) return;
        Entity targetEntity = event.getTarget();
        // An upheaval-block hit takes precedence and cancels the attack outright.
        if (attackUpheavalBlock(player, level, targetEntity)) {
            event.setCanceled(true);
            return;
        }
        // Only Interaction entities tagged as morph proxies are redirected.
        if (!(targetEntity instanceof Interaction interaction) || !targetEntity.getPersistentData().getBoolean("BelvotorRitualMorphProxy")) return;

        List<PendingRitualMorph> pending = PENDING_RITUAL_MORPHS.get(level.dimension());
        if (pending == null) return;

        PendingRitualMorph found = null;
        for (PendingRitualMorph morph : pending) {
            // Proxies that are already in flight are skipped. A second hit on them returns without
            // cancelling, so the attack proceeds as normal.
            if (!morph.flung && morph.proxyId != null && morph.proxyId.equals(interaction.getUUID())) {
                found = morph;
                break;
            }
        }
        if (found == null) return;

        event.setCanceled(true);
        Vec3 from = interaction.getBoundingBox().getCenter();
        BlockPos destination = aimedFloatingBlockDestination(level, player, from, 32.0D);
        double distance = from.distanceTo(Vec3.atCenterOf(destination));
        // Flight time is about 1.35 blocks per tick, clamped to 6..24 ticks. For example, 20
        // blocks gives ceil(14.8) = 15 ticks, 4 blocks rises to 6, and 40 blocks caps at 24.
        int duration = Mth.clamp(Mth.ceil(distance / 1.35D), 6, 24);
        found.flung = true;
        found.flungStart = from;
        found.flungOwnerId = player.getUUID();
        // Clearing the set lets each enemy be hit once per flight.
        found.flungHitEntityIds.clear();
        found.target = destination.immutable();
        found.endTick = level.getGameTime() + duration;

        LooseBlockSlidePayload payload = new LooseBlockSlidePayload(
                Mth.floor(from.x),
                Mth.floor(from.y),
                Mth.floor(from.z),
                destination.getX(),
                destination.getY(),
                destination.getZ(),
                Block.getId(found.replacement),
                duration
        );
        // Only players within 64 blocks get the slide payload (squared distance 4096).
        for (ServerPlayer nearby : level.players()) {
            if (nearby.distanceToSqr(from) <= 64.0D * 64.0D) {
                PacketDistributor.sendToPlayer(nearby, payload);
            }
        }

        level.playSound(null, BlockPos.containing(from), SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 0.72F, 1.55F);
        level.sendParticles(ParticleTypes.GUST, from.x, from.y, from.z, 4, 0.22D, 0.22D, 0.22D, 0.04D);
    }

    private static void tickRitualBlockMorphs(ServerLevel level) {
        long now = level.getGameTime();
        // put returns the previous tick, so a repeat call in the same game tick returns here
        // before moving anything.
        Long previous = LAST_RITUAL_MORPH_SERVICE_TICK.put(level.dimension(), now);
        if (previous != null && previous == now) return;
        List<PendingRitualMorph> pending = PENDING_RITUAL_MORPHS.get(level.dimension());
        if (pending == null || pending.isEmpty()) return;

        Iterator<PendingRitualMorph> iterator = pending.iterator();
        while (iterator.hasNext()) {
            PendingRitualMorph morph = iterator.next();
            double px;
            double py;
            double pz;
            if (morph.flung && morph.flungStart != null) {
                double flightDuration = Math.max(1.0D, morph.endTick - morph.startTick);
                Entity proxy = morph.proxyId == null ? null : level.getEntity(morph.proxyId);
                Vec3 currentPos = proxy != null ? proxy.position().add(0.0D, 0.675D, 0.0D) : morph.flungStart;
                // Each tick covers the remaining distance divided by the remaining ticks, so the
                // proxy arrives exactly at endTick. For example, 6 blocks left with 3 ticks to go
                // moves 2 blocks. Once endTick has passed, remaining is held at 1 and the step
                // reaches the destination.
                double remaining = Math.max(1.0D, morph.endTick - now);
                Vec3 dest = Vec3.atCenterOf(morph.target);
                Vec3 step = dest.subtract(currentPos).scale(Math.min(1.0D, 1.0D / remaining));
                Vec3 moved = currentPos.add(step);
                px = moved.x;
                py = moved.y;
                pz = moved.z;
            } else {
                double span = Math.max(1.0D, morph.endTick - morph.startTick);
                // Smoothstep easing from 5.45 down to 0.45 above the block. At t = 0.5, eased is
                // 0.5, so py sits 2.95 above the block's Y.
                double t = Mth.clamp((now - morph.startTick) / span, 0.0D, 1.0D);
                double eased = t * t * (3.0D - 2.0D * t);
                px = morph.originalTarget.getX() + 0.5D;
                py = Mth.lerp(eased, morph.originalTarget.getY() + 5.45D, morph.originalTarget.getY() + 0.45D);
                pz = morph.originalTarget.getZ() + 0.5D;
            }
            Entity proxy = morph.proxyId == null ? null : level.getEntity(morph.proxyId);
            if (proxy != null) proxy.teleportTo(px, py - 0.675D, pz);
            if (morph.flung && morph.flungStart != null) {
                Vec3 destinationCenter = Vec3.atCenterOf(morph.target);
                Vec3 flight = destinationCenter.subtract(morph.flungStart);
                // A zero-length flight stays the zero vector, so knockback is then only the
                // vertical lift.
                if (flight.lengthSqr() > 1.0E-6D) flight = flight.normalize();
                AABB impactBox = new AABB(px - 0.58D, py - 0.58D, pz - 0.58D, px + 0.58D, py + 0.58D, pz + 0.58D);
                ServerPlayer owner = null;
                if (morph.flungOwnerId != null) {
                    Player possibleOwner = level.getPlayerByUUID(morph.flungOwnerId);
                    if (possibleOwner instanceof ServerPlayer serverOwner) owner = serverOwner;
                }
                for (LivingEntity victim : level.getEntitiesOfClass(LivingEntity.class, impactBox, entity -> entity.isAlive() && entity instanceof Enemy)) {
                    // add returns false for enemies already struck during this flight.
                    if (!morph.flungHitEntityIds.add(victim.getUUID())) continue;
                    // Damage is credited to the owner while they are online. Otherwise it comes
                    // from the proxy as a falling block, or is generic when the proxy is gone.
                    boolean hurt = victim.hurt(owner != null ? level.damageSources().playerAttack(owner) : proxy != null ? level.damageSources().fallingBlock(proxy) : level.damageSources().generic(), 9.0F);
                    if (hurt) {
                        // Knockback follows the flight direction with a 0.34 upward bias, and the
                        // vertical part is clamped to -0.30..1.25.
                        victim.push(flight.x * 1.05D, Mth.clamp(0.34D + flight.y * 0.95D, -0.30D, 1.25D), flight.z * 1.05D);
                        level.sendParticles(ParticleTypes.CRIT, victim.getX(), victim.getY() + victim.getBbHeight() * 0.55D, victim.getZ(), 8, 0.25D, 0.25D, 0.25D, 0.08D);
                        level.playSound(null, victim.blockPosition(), SoundEvents.PLAYER_ATTACK_CRIT, SoundSource.PLAYERS, 0.72F, 0.86F);
                    }
                }
            }
            level.sendParticles(morph.flung ? ParticleTypes.ELECTRIC_SPARK : ParticleTypes.ASH, px, py, pz, morph.flung ? 5 : 3, 0.20D, 0.20D, 0.20D, morph.flung ? 0.025D : 0.008D);
            if (!morph.flung && now % 3L == 0L) level.sendParticles(ParticleTypes.SMOKE, px, py - 0.2D, pz, 1, 0.08D, 0.10D, 0.08D, 0.004D);

            // Landing places the block only into air or replaceable space for a flung block. For
            // an eased block, the original state or a corruptible surface must still be there.
            // Either way the morph ends and its proxy is discarded.
            if (now >= morph.endTick) {
                if (morph.flung) {
                    BlockState current = level.getBlockState(morph.target);
                    if (current.isAir() || current.canBeReplaced()) level.setBlockAndUpdate(morph.target, morph.replacement);
                } else {
                    BlockState current = level.getBlockState(morph.originalTarget);
                    if (current.equals(morph.original) || isRitualCorruptibleSurface(current)) level.setBlockAndUpdate(morph.originalTarget, morph.replacement);
                }
                BlockPos landing = morph.flung ? morph.target : morph.originalTarget;
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, morph.replacement), landing.getX() + 0.5D, landing.getY() + 1.03D, landing.getZ() + 0.5D, morph.flung ? 18 : 8, 0.34D, 0.1D, 0.34D, morph.flung ? 0.08D : 0.035D);
                if (proxy != null) proxy.discard();
                iterator.remove();
            }
        }
        // The dimension's entry is dropped once its last morph finishes.
        if (pending.isEmpty()) PENDING_RITUAL_MORPHS.remove(level.dimension());
    }

    /**
     * Picks the arena center nearest the pickup, strictly within 40 blocks. Barriers are cleared
     * at once and iron bars are queued to break over time.
     */
    private static void scheduleRitualArenaBarDecay(ServerLevel level, BlockPos pickupPos) {
        Map<BlockPos, List<BlockPos>> arenas = RITUAL_ARENA_BARS.get(level.dimension());
        if (arenas == null || arenas.isEmpty()) return;

        BlockPos chosen = null;
        double bestDistance = 40.0D * 40.0D;
        for (BlockPos center : arenas.keySet()) {
            double distance = center.distSqr(pickupPos);
            if (distance < bestDistance) {
                bestDistance = distance;
                chosen = center;
            }
        }
        if (chosen == null) return;

        // The arena is removed before its blocks are examined, so the same arena can never be
        // scheduled twice.
        List<BlockPos> arenaBlocks = arenas.remove(chosen);
        if (arenas.isEmpty()) RITUAL_ARENA_BARS.remove(level.dimension());
        if (arenaBlocks == null) return;

        List<BlockPos> bars = new ArrayList<>();
        for (BlockPos pos : arenaBlocks) {
            BlockState state = level.getBlockState(pos);
            if (state.is(Blocks.BARRIER)) {
                // Updates clients only, with no neighbour updates.
                level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
            } else if (state.is(Blocks.IRON_BARS)) {
                bars.add(pos.immutable());
            }
        }
        if (bars.isEmpty()) return;

        // Sorted by descending Y. Breaking pops from the end of the list, so bars fall from the
        // lowest layer upwards.
        bars.sort(Comparator.<BlockPos>comparingInt(p -> p.getY()).reversed());
        PENDING_RITUAL_BAR_DECAYS.computeIfAbsent(level.dimension(), ignored -> new ArrayList<>())
                .add(new PendingRitualBarDecay(chosen, bars, level.getGameTime() + 4L));
        level.playSound(null, chosen, SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS, 0.68F, 0.72F);
    }

    private static void tickRitualBarDecays(ServerLevel level) {
        long now = level.getGameTime();
        // Same once-per-tick guard as for morphs.
        Long last = LAST_RITUAL_BAR_DECAY_SERVICE_TICK.put(level.dimension(), now);
        if (last != null && last == now) return;
        List<PendingRitualBarDecay> pending = PENDING_RITUAL_BAR_DECAYS.get(level.dimension());
        if (pending == null || pending.isEmpty()) return;

        Iterator<PendingRitualBarDecay> iterator = pending.iterator();
        while (iterator.hasNext()) {
            PendingRitualBarDecay decay = iterator.next();
            if (now < decay.nextBreakTick) continue;
            int brokenThisTick = 0;
            // At most 4 bars break per batch. Positions that are no longer iron bars are popped
            // without counting towards that limit.
            while (!decay.bars.isEmpty() && brokenThisTick < 4) {
                BlockPos barPos = decay.bars.remove(decay.bars.size() - 1);
                if (!level.getBlockState(barPos).is(Blocks.IRON_BARS)) continue;
                level.setBlockAndUpdate(barPos, Blocks.AIR.defaultBlockState());
                level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.IRON_BARS.defaultBlockState()), barPos.getX() + 0.5D, barPos.getY() + 0.5D, barPos.getZ() + 0.5D, 7, 0.26D, 0.38D, 0.26D, 0.055D);
                // Only the first bar of each batch plays sounds, to avoid stacking them.
                if (brokenThisTick == 0) {
                    level.playSound(null, barPos, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.48F, 0.72F + level.getRandom().nextFloat() * 0.2F);
                    level.playSound(null, barPos, SoundEvents.CHAIN_HIT, SoundSource.BLOCKS, 0.30F, 0.82F + level.getRandom().nextFloat() * 0.24F);
                }
                brokenThisTick++;
            }
            // Batches run every 2 ticks. For example, 20 bars break at +4, +6, +8, +10 and +12.
            decay.nextBreakTick = now + 2L;
            if (decay.bars.isEmpty()) {
                level.playSound(null, decay.center, SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 0.75F, 1.22F);
                iterator.remove();
            }
        }
        if (pending.isEmpty()) PENDING_RITUAL_BAR_DECAYS.remove(level.dimension());
    }

    /**
     * A ring of dust at radius 14 that grows denser, larger and faster as the ritual runs.
     */
    private static void spawnRitualBorderParticles(ServerLevel level, BlockPos origin, long now, long ritualElapsed) {
        // Runs on even ticks only.
        if ((now & 1L) != 0L) return;
        double radius = OMINOUS_TRIAL_ARENA_RADIUS;
        // Progress reaches 1 at 700 elapsed ticks. At 350 ticks, progress 0.5 gives 8 clusters of
        // 2 particles at scale 0.98. Clusters range from 4 to 12 and particles per cluster from 1
        // to 4.
        double progress = Mth.clamp(ritualElapsed / (double) OMINOUS_TRIAL_STORM_TICKS, 0.0D, 1.0D);
        int clusters = 4 + Mth.floor(progress * 8.0D);
        int particlesPerCluster = 1 + Mth.floor(progress * 3.0D);
        float scale = (float) (0.72D + progress * 0.52D);
        DustParticleOptions green = new DustParticleOptions(new Vector3f(0.26F, 1.0F, 0.39F), scale);
        double spinSpeed = 0.006D + progress * 0.018D;
        double spin = now * spinSpeed;

        for (int cluster = 0; cluster < clusters; cluster++) {
            double angle = spin + Math.PI * 2.0D * cluster / clusters;
            int x = Mth.floor(origin.getX() + 0.5D + Math.cos(angle) * radius);
            int z = Mth.floor(origin.getZ() + 0.5D + Math.sin(angle) * radius);
            // The rounded column is used only to look up surface height. The particles themselves
            // use the exact circle point below.
            int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            double bob = Math.sin(now * (0.07D + progress * 0.06D) + cluster * 0.9D) * (0.10D + progress * 0.16D);
            double px = origin.getX() + 0.5D + Math.cos(angle) * radius;
            double pz = origin.getZ() + 0.5D + Math.sin(angle) * radius;
            level.sendParticles(green, px, surfaceY + 1.12D + bob, pz, particlesPerCluster, 0.08D + progress * 0.10D, 0.06D + progress * 0.08D, 0.08D + progress * 0.10D, 0.003D + progress * 0.005D);
        }
    }

    /**
     * Spawns up to 8 lanterns at radius 6, one every 45 degrees, on top of the terrain.
     */
    private static void spawnFloatingOminousRitualLanterns(ServerLevel level, BlockPos origin, ActiveStuckShovel stuck, long now) {
        double radius = 6.0D;
        // Earlier lanterns are removed first, so respawning never leaves duplicates.
        clearRitualLanterns(level, stuck);
        for (int i = 0; i < 8; i++) {
            double angle = (Math.PI * 2.0D * i) / 8.0D;
            int x = Mth.floor(origin.getX() + 0.5D + Math.cos(angle) * radius);
            int z = Mth.floor(origin.getZ() + 0.5D + Math.sin(angle) * radius);
            int airY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos lanternPos = new BlockPos(x, airY, z);
            BlockPos supportPos = lanternPos.below();
            // A spot is skipped unless the surface cell is air and the block below has a sturdy
            // top face.
            if (!level.getBlockState(lanternPos).isAir() || !level.getBlockState(supportPos).isFaceSturdy(level, supportPos, Direction.UP)) continue;

            Vec3 hover = new Vec3(x + 0.5D, airY + 2.55D, z + 0.5D);
            ItemEntity lantern = new ItemEntity(level, hover.x, hover.y, hover.z, new ItemStack(Items.LANTERN));
            lantern.setNoGravity(true);
            lantern.setInvulnerable(true);
            // The largest short pickup delay keeps the item from being picked up.
            lantern.setPickUpDelay(Short.MAX_VALUE);
            lantern.setDeltaMovement(Vec3.ZERO);
            level.addFreshEntity(lantern);
            // The record is what lets tickRitualLanterns move the item and clearRitualLanterns
            // discard it.
            stuck.ritualLanterns.add(new RitualLantern(lantern.getUUID(), hover, lanternPos, now));
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, hover.x, hover.y, hover.z, 4, 0.12D, 0.12D, 0.12D, 0.006D);
        }
    }

    private static void tickRitualLanterns(ServerLevel level, ActiveStuckShovel stuck, long now) {
        if (stuck.ritualLanterns.isEmpty()) return;
        Iterator<RitualLantern> iterator = stuck.ritualLanterns.iterator();
        while (iterator.hasNext()) {
            RitualLantern lantern = iterator.next();
            Entity entity = level.getEntity(lantern.entityId);
            // A lantern whose entity is gone is dropped from tracking.
            if (!(entity instanceof ItemEntity item)) {
                iterator.remove();
                continue;
            }
            long age = Math.max(0L, now - lantern.startedTick);
            // Each lantern hovers for 42 ticks, then eases down over 28 ticks, for 70 ticks in
            // total.
            if (age < 42L) {
                // Phase offsets derived from position keep the lanterns from bobbing in unison.
                double bob = Math.sin(age * 0.22D + lantern.targetPos.asLong() * 0.00013D) * 0.11D;
                double driftX = Math.sin(age * 0.095D + lantern.targetPos.getX()) * 0.055D;
                double driftZ = Math.cos(age * 0.087D + lantern.targetPos.getZ()) * 0.055D;
                item.setPos(lantern.hoverBase.x + driftX, lantern.hoverBase.y + bob, lantern.hoverBase.z + driftZ);
                if (age % 9L == 0L) level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, item.getX(), item.getY(), item.getZ(), 2, 0.07D, 0.08D, 0.07D, 0.003D);
                continue;
            }

            float descent = Mth.clamp((age - 42L) / 28.0F, 0.0F, 1.0F);
            float eased = descent * descent * (3.0F - 2.0F * descent);
            double targetY = lantern.targetPos.getY() + 0.42D;
            double y = Mth.lerp(eased, lantern.hoverBase.y, targetY);
            item.setPos(lantern.hoverBase.x, y, lantern.hoverBase.z);
            // The lantern stays an item until the descent is complete.
            if (descent < 1.0F) continue;

            // The item is removed even when the block cannot be placed. In that case the lantern
            // simply vanishes.
            item.discard();
            BlockState current = level.getBlockState(lantern.targetPos);
            BlockPos support = lantern.targetPos.below();
            if ((current.isAir() || current.canBeReplaced()) && level.getBlockState(support).isFaceSturdy(level, support, Direction.UP)) {
                level.setBlockAndUpdate(lantern.targetPos, Blocks.LANTERN.defaultBlockState());
                level.sendParticles(ParticleTypes.FLAME, lantern.targetPos.getX() + 0.5D, lantern.targetPos.getY() + 0.55D, lantern.targetPos.getZ() + 0.5D, 5, 0.10D, 0.12D, 0.10D, 0.006D);
                level.playSound(null, lantern.targetPos, SoundEvents.LANTERN_PLACE, SoundSource.BLOCKS, 0.45F, 1.15F + level.getRandom().nextFloat() * 0.12F);
            }
            iterator.remove();
        }
    }

    private static void clearRitualLanterns(ServerLevel level, ActiveStuckShovel stuck) {
        // Iterates over a copy, and the tracking list is cleared afterwards.
        for (RitualLantern lantern : new ArrayList<>(stuck.ritualLanterns)) {
            Entity entity = level.getEntity(lantern.entityId);
            if (entity != null) entity.discard();
        }
        stuck.ritualLanterns.clear();
    }

    /**
     * Places one held offering at a random point on a ring around the origin block's centre, 2 to
     * 8 blocks out and 3 to 7.5 blocks up.
     */
    private static void spawnOminousTrialOffering(ServerLevel level, BlockPos origin, ActiveStuckShovel stuck, long now, Item offeringItem) {
        // The list is in spawn order, so index 0 is the oldest. Evicting it first keeps at most 12
        // offerings per shovel.
        if (stuck.ritualOfferings.size() >= 12) {
            RitualOffering oldest = stuck.ritualOfferings.remove(0);
            Entity oldEntity = level.getEntity(oldest.entityId);
            if (oldEntity != null) oldEntity.discard();
        }

        double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
        double radius = 2.0 + level.getRandom().nextDouble() * 6.0;
        double y = origin.getY() + 3.0 + level.getRandom().nextDouble() * 4.5;
        Vec3 base = new Vec3(
                origin.getX() + 0.5 + Math.cos(angle) * radius,
                y,
                origin.getZ() + 0.5 + Math.sin(angle) * radius
        );
        ItemEntity offering = new ItemEntity(level, base.x, base.y, base.z, new ItemStack(offeringItem));
        offering.setNoGravity(true);
        offering.setInvulnerable(true);
        // A pickup delay of Short.MAX_VALUE (32767) never counts down in ItemEntity, so no player
        // can collect an offering.
        offering.setPickUpDelay(Short.MAX_VALUE);
        offering.setDeltaMovement(Vec3.ZERO);
        level.addFreshEntity(offering);

        stuck.ritualOfferings.add(new RitualOffering(
                offering.getUUID(),
                base,
                level.getRandom().nextDouble() * Math.PI * 2.0,
                now
        ));
        level.sendParticles(ParticleTypes.SOUL, base.x, base.y, base.z, 5, 0.18, 0.18, 0.18, 0.008);
    }

    /**
     * Drops records whose entity is gone, dead or no longer an item. It also pins the survivors in
     * place each tick, since knockback or water could move them.
     */
    private static void tickRitualOfferings(ServerLevel level, ActiveStuckShovel stuck, long now) {
        Iterator<RitualOffering> iterator = stuck.ritualOfferings.iterator();
        while (iterator.hasNext()) {
            RitualOffering offering = iterator.next();
            Entity entity = level.getEntity(offering.entityId);
            if (!(entity instanceof ItemEntity item) || !item.isAlive()) {
                iterator.remove();
                continue;
            }

            item.setNoGravity(true);
            // Only resets velocity when the item has actually drifted, so a still item is left
            // alone.
            if (item.getDeltaMovement().lengthSqr() > 1.0E-6) {
                item.setDeltaMovement(Vec3.ZERO);
            }
            // Adding the entity id staggers the ash, so each offering puffs every 8 ticks but not
            // all on the same tick.
            if ((now + item.getId()) % 8L == 0L) {
                level.sendParticles(ParticleTypes.ASH, item.getX(), item.getY() + 0.12, item.getZ(), 2, 0.08, 0.08, 0.08, 0.003);
            }
        }
    }

    /**
     * The record list is always emptied, including records whose entity is not currently loaded.
     */
    private static void clearRitualOfferings(ServerLevel level, ActiveStuckShovel stuck) {
        for (RitualOffering offering : stuck.ritualOfferings) {
            Entity entity = level.getEntity(offering.entityId);
            if (entity != null) {
                level.sendParticles(ParticleTypes.POOF, entity.getX(), entity.getY(), entity.getZ(), 5, 0.16, 0.16, 0.16, 0.02);
                entity.discard();
            }
        }
        stuck.ritualOfferings.clear();
    }

    /**
     * Fires two rockets from opposite sides (baseAngle and baseAngle + PI), 23 to 25.5 blocks from
     * the origin.
     */
    private static void spawnRitualSideFireworks(ServerLevel level, BlockPos origin, int wave) {
        int[] colors = new int[] { 0x59E47B, 0x7CCBFF, 0xB56CFF, 0xF2D65C };
        double baseAngle = level.getRandom().nextDouble() * Math.PI * 2.0;
        for (int side = 0; side < 2; side++) {
            double angle = baseAngle + side * Math.PI;
            double radius = 23.0 + level.getRandom().nextDouble() * 2.5;
            double x = origin.getX() + 0.5 + Math.cos(angle) * radius;
            double z = origin.getZ() + 0.5 + Math.sin(angle) * radius;
            double y = origin.getY() + 0.35;

            // The palette rotates every 36 ticks. For example, at game time 720 with side 0 and
            // wave 1, the index is (20 + 0 + 1) mod 4 = 1, giving colours 1 and 2 with fade colour
            // 3. floorMod keeps the index non-negative.
            int base = Math.floorMod((int) (level.getGameTime() / 36L) + side + wave, colors.length);
            // Every third 36-tick step is a creeper; otherwise even steps burst and odd steps
            // star. At step 20, side 0 is a burst (20 mod 3 = 2, even) and side 1 is a creeper (21
            // mod 3 = 0).
            FireworkExplosion.Shape shape = ((level.getGameTime() / 36L) + side) % 3L == 0L
                    ? FireworkExplosion.Shape.CREEPER
                    : ((((level.getGameTime() / 36L) + side) & 1L) == 0L ? FireworkExplosion.Shape.BURST : FireworkExplosion.Shape.STAR);
            // Always trailed; twinkle is added from wave 2 on.
            FireworkExplosion explosion = new FireworkExplosion(
                    shape,
                    IntList.of(colors[base], colors[(base + 1) % colors.length]),
                    IntList.of(colors[(base + 2) % colors.length]),
                    true,
                    wave >= 2
            );
            ItemStack rocketStack = new ItemStack(Items.FIREWORK_ROCKET);
            rocketStack.set(DataComponents.FIREWORKS, new Fireworks(1, List.of(explosion)));
            // Passing true keeps the velocity set below instead of a straight vertical launch.
            // noPhysics lets the rocket rise through blocks.
            FireworkRocketEntity rocket = new FireworkRocketEntity(level, rocketStack, x, y, z, true);
            rocket.noPhysics = true;
            rocket.setDeltaMovement(
                    Math.cos(angle) * 0.04,
                    0.68 + level.getRandom().nextDouble() * 0.18,
                    Math.sin(angle) * 0.04
            );
            level.addFreshEntity(rocket);
        }
    }

    /**
     * A climax raises the cloud from 2.1 to 3.7 blocks and widens the spread.
     */
    private static void spawnOminousTrialFireworks(ServerLevel level, BlockPos pos, int count, boolean climax) {
        double baseY = pos.getY() + (climax ? 3.7 : 2.1);
        level.sendParticles(
                ParticleTypes.FIREWORK,
                pos.getX() + 0.5,
                baseY,
                pos.getZ() + 0.5,
                count,
                climax ? 2.5 : 1.65,
                climax ? 2.3 : 1.3,
                climax ? 2.5 : 1.65,
                climax ? 0.075 : 0.075
        );
        DustParticleOptions green = new DustParticleOptions(new Vector3f(0.42F, 1.0F, 0.48F), climax ? 1.35F : 0.95F);
        DustParticleOptions purple = new DustParticleOptions(new Vector3f(0.72F, 0.34F, 1.0F), climax ? 1.35F : 0.95F);
        // Each dust colour gets half the firework count but never fewer than 3. For example, 115
        // firework particles give 57 of each.
        level.sendParticles(green, pos.getX() + 0.5, baseY, pos.getZ() + 0.5, Math.max(3, count / 2), 1.55, 1.25, 1.55, 0.05);
        level.sendParticles(purple, pos.getX() + 0.5, baseY + 0.25, pos.getZ() + 0.5, Math.max(3, count / 2), 1.55, 1.25, 1.55, 0.05);
        if (climax && level.getRandom().nextFloat() < 0.35F) {
            level.playSound(null, pos, SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.PLAYERS, 0.72F, 0.82F);
        }
    }

    /**
     * Living non-spectators inside the circle, nearest first by full 3D distance to the block
     * centre.
     */
    private static List<ServerPlayer> ritualPlayersInCircle(ServerLevel level, BlockPos origin) {
        Vec3 centre = Vec3.atCenterOf(origin);
        List<ServerPlayer> participants = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            if (!player.isAlive() || player.isSpectator()) continue;
            double dx = player.getX() - centre.x;
            double dz = player.getZ() - centre.z;
            // Within a 14-block horizontal radius and 8 blocks vertically of the ritual origin.
            if (dx * dx + dz * dz > OMINOUS_RITUAL_PARTICIPANT_RADIUS_SQR || Math.abs(player.getY() - origin.getY()) > 8.0) continue;
            participants.add(player);
        }
        // Sorting nearest first lets ritualParticipants keep the closest players when it caps the
        // list.
        participants.sort((a, b) -> Double.compare(a.distanceToSqr(centre), b.distanceToSqr(centre)));
        return participants;
    }

    /**
     * At most the 5 nearest players. The sublist is copied so the result does not depend on the
     * backing list.
     */
    private static List<ServerPlayer> ritualParticipants(ServerLevel level, BlockPos origin) {
        List<ServerPlayer> participants = ritualPlayersInCircle(level, origin);
        if (participants.size() > OMINOUS_RITUAL_MAX_NAMED_ALLAYS) {
            return new ArrayList<>(participants.subList(0, OMINOUS_RITUAL_MAX_NAMED_ALLAYS));
        } else {
            return participants;
        }
    }

    /**
     * One named allay per participant, evenly spaced. For example, 4 participants sit 90 degrees
     * apart. If create returns null, that slot stays empty rather than being respaced.
     */
    private static void spawnNamedRitualAllays(ServerLevel level, BlockPos origin) {
        List<ServerPlayer> participants = ritualParticipants(level, origin);
        if (participants.isEmpty()) {
            return;
        }

        double spin = level.getRandom().nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < participants.size(); i++) {
            ServerPlayer participant = participants.get(i);
            Mob allay = EntityType.ALLAY.create(level);
            if (allay == null) {
                continue;
            }

            double angle = spin + i * (Math.PI * 2.0 / participants.size());
            double radius = 2.25 + level.getRandom().nextDouble() * 1.35;
            double x = origin.getX() + 0.5 + Math.cos(angle) * radius;
            double z = origin.getZ() + 0.5 + Math.sin(angle) * radius;
            double y = origin.getY() + 1.35 + level.getRandom().nextDouble() * 0.65;
            allay.moveTo(x, y, z, level.getRandom().nextFloat() * 360.0F, 0.0F);
            allay.setCustomName(Component.literal(participant.getGameProfile().getName()));
            allay.setCustomNameVisible(true);
            // Persistence keeps the named allays from despawning.
            allay.setPersistenceRequired();
            level.addFreshEntity(allay);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, x, y + 0.35, z, 12, 0.24, 0.32, 0.24, 0.045);
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, x, y + 0.2, z, 7, 0.18, 0.22, 0.18, 0.018);
        }
    }

    /**
     * Does nothing if the shovel is already awakened, so repeated calls do not replay the effects.
     */
    private static void awakenOminousStuckShovel(ServerLevel level, BlockPos pos, ActiveStuckShovel stuck) {
        if (BelvotorOminousData.isAwakened(stuck.shovel)) {
            return;
        }
        spawnOminousTrialFireworks(level, pos, 115, true);
        BelvotorOminousData.awaken(stuck.shovel);
        // awakenedTick starts the 60-tick interaction lock in handleStuckShovelInteraction.
        stuck.awakenedTick = level.getGameTime();
        stuck.shovel.setCount(1);
        // Resetting the hit count makes the five-hit extraction start from zero after awakening.
        stuck.extractionHits = 0;
        broadcastStuckShovel(level, new StuckShovelPayload(StuckShovelPayload.UPDATE, pos.getX(), pos.getY(), pos.getZ(), stuck.shovel));
        // The owner may be offline, in which case the advancement is not awarded.
        ServerPlayer ritualOwner = level.getServer().getPlayerList().getPlayer(stuck.ownerId);
        if (ritualOwner != null) {
            awardAdvancement(ritualOwner, CURSED_LIGHTNING_ADVANCEMENT_ID, "answered_by_the_storm");
        }
        broadcastRitualMusic(level, new RitualMusicPayload(RitualMusicPayload.START_PERSISTANCE, pos.getX(), pos.getY(), pos.getZ()), pos, 96.0);
        level.playSound(null, pos, SoundEvents.WITHER_SPAWN, SoundSource.PLAYERS, 0.74F, 0.48F);
        level.playSound(null, pos, SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.PLAYERS, 0.88F, 0.68F);
        level.playSound(null, pos, SoundEvents.END_PORTAL_SPAWN, SoundSource.PLAYERS, 0.48F, 0.62F);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, pos.getX() + 0.5, pos.getY() + 1.35, pos.getZ() + 0.5, 46, 0.65, 1.2, 0.65, 0.11);
    }

    /**
     * Unbreakable(false) hides the unbreakable tooltip line, and the glint override suppresses the
     * shine the enchantment would add.
     */
    private static ItemStack createAgilityRewardStack(ServerLevel level) {
        ItemStack stack = new ItemStack(BelvotorItems.AGILITY.get());
        stack.set(DataComponents.UNBREAKABLE, new Unbreakable(false));
        stack.set(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, false);
        Registry<Enchantment> enchantments = level.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        Holder.Reference<Enchantment> respiration = enchantments.getHolderOrThrow(Enchantments.RESPIRATION);
        EnchantmentHelper.updateEnchantments(stack, mutable -> mutable.set(respiration, 3));
        // Keep the enchantment but hide it from the tooltip.
        ItemEnchantments hidden = stack.get(DataComponents.ENCHANTMENTS);
        if (hidden != null) {
            stack.set(DataComponents.ENCHANTMENTS, hidden.withTooltip(false));
        }
        return stack;
    }

    /**
     * Returns true when the click hit a tracked shovel and was consumed, and false when no shovel
     * is near. The checks run in order: ritual lock, post-awakening lock, 20-tick creation grace,
     * five-hit extraction of an awakened unclaimed shovel, then removal and drop.
     */
    private static boolean handleStuckShovelInteraction(ServerPlayer player, BlockPos clickedPos, boolean extractionHit) {
        ServerLevel level = player.serverLevel();
        Map<BlockPos, ActiveStuckShovel> byPos = ACTIVE_STUCK_SHOVELS.get(level.dimension());
        if (byPos == null || byPos.isEmpty()) {
            return false;
        }

        // The click may land on the shovel's block or the blocks directly below or above it.
        BlockPos found = null;
        ActiveStuckShovel stuck = null;
        // Candidates are checked in this order and the first match wins.
        for (BlockPos candidate : new BlockPos[]{clickedPos, clickedPos.below(), clickedPos.above()}) {
            ActiveStuckShovel value = byPos.get(candidate);
            if (value != null) { found = candidate; stuck = value; break; }
        }
        if (stuck == null || found == null) {
            return false;
        }

        long now = level.getGameTime();
        boolean awakenedArtifact = BelvotorOminousData.isAwakened(stuck.shovel);
        // Any active trial state locks the shovel, unless the trial failed or the shovel is
        // already awakened.
        boolean ritualInteractionLocked = !awakenedArtifact
                && !stuck.failed
                && (stuck.stormTrialActive || stuck.trialStartTick >= 0L || stuck.arenaLocked
                    || stuck.awaitingFinalGaze || stuck.completionTick > 0L);
        if (ritualInteractionLocked) {
            broadcastStuckShovel(level, new StuckShovelPayload(StuckShovelPayload.SHAKE,
                    found.getX(), found.getY(), found.getZ(), ItemStack.EMPTY));
            level.playSound(null, found, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS, 0.34F, 0.58F);
            return true;
        }
        // Blocks interaction for 60 ticks after awakening.
        if (awakenedArtifact && stuck.awakenedTick > 0L && now - stuck.awakenedTick < OMINOUS_PERSISTANCE_TOUCH_LOCK_TICKS) {
            broadcastStuckShovel(level, new StuckShovelPayload(StuckShovelPayload.SHAKE,
                    found.getX(), found.getY(), found.getZ(), ItemStack.EMPTY));
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, found.getX() + 0.5, found.getY() + 1.15, found.getZ() + 0.5, 8, 0.32, 0.48, 0.32, 0.045);
            level.playSound(null, found, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.45F, 0.62F);
            return true;
        }

        long age = now - stuck.createdTick;
        // A freshly placed shovel ignores clicks for its first 20 ticks.
        if (age < BelvotorRules.STUCK_SHOVEL_LOCK_TICKS) {
            broadcastStuckShovel(level, new StuckShovelPayload(StuckShovelPayload.SHAKE,
                    found.getX(), found.getY(), found.getZ(), ItemStack.EMPTY));
            level.playSound(null, found, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.PLAYERS, 0.45F, 1.55F);
            return true;
        }

        // Only non-hit clicks clank. Hits 1 to 4 return early, and the 5th falls through to
        // removal. Pitch rises 0.105 per hit: hit 1 gives 0.725 and hit 5 gives 1.145. Sparks are
        // 3 + 2n, so 13 on hit 5.
        boolean firstPersistanceExtraction = BelvotorOminousData.isAwakened(stuck.shovel)
                && !BelvotorOminousData.isAgilityClaimed(stuck.shovel);
        if (firstPersistanceExtraction) {
            if (!extractionHit) {
                broadcastStuckShovel(level, new StuckShovelPayload(StuckShovelPayload.SHAKE,
                        found.getX(), found.getY(), found.getZ(), ItemStack.EMPTY));
                level.playSound(null, found, SoundEvents.CHAIN_HIT, SoundSource.PLAYERS, 0.38F, 0.72F);
                return true;
            }
            stuck.extractionHits++;
            broadcastStuckShovel(level, new StuckShovelPayload(StuckShovelPayload.SHAKE,
                    found.getX(), found.getY(), found.getZ(), ItemStack.EMPTY));
            float progressPitch = 0.62F + stuck.extractionHits * 0.105F;
            level.playSound(null, found, SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.28F + stuck.extractionHits * 0.035F, progressPitch);
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, found.getX() + 0.5, found.getY() + 1.1, found.getZ() + 0.5,
                    3 + stuck.extractionHits * 2, 0.28, 0.4, 0.28, 0.035);
            if (stuck.extractionHits < 5) {
                spawnPersistanceExtractionFireworks(level, player, stuck.extractionHits, false);
                // Hit 3 gets the long rumble and hit 4 the heavy rumble and launch. The climax
                // rumble is reserved for hit 5.
                if (stuck.extractionHits == 3) {
                    sendPersistanceExtractionThirdRumble(level, found);
                } else if (stuck.extractionHits == 4) {
                    sendPersistanceExtractionFourthRumble(level, found);
                }
                return true;
            }
            spawnPersistanceExtractionFireworks(level, player, stuck.extractionHits, true);
            sendPersistanceExtractionClimaxRumble(level, found);
            scheduleGoodEndingSecondWave(level, player);
            awardAdvancement(player, GOOD_ENDING_ADVANCEMENT_ID, "good_ending");
        }
        // Reached either by the 5th extraction hit or directly for a shovel that is not awaiting
        // its first extraction.
        byPos.remove(found);
        broadcastStuckShovel(level, new StuckShovelPayload(StuckShovelPayload.DROP,
                found.getX(), found.getY(), found.getZ(), ItemStack.EMPTY));

        if (firstPersistanceExtraction) {
            // Marked before the shovel copy below is made, so whatever this records on the stack
            // travels with the dropped shovel.
            BelvotorOminousData.markAgilityClaimed(stuck.shovel);
            ItemEntity agilityDrop = new ItemEntity(level, player.getX(), player.getY() + 0.48, player.getZ(), createAgilityRewardStack(level));
            agilityDrop.setDeltaMovement(0.035, 0.24, -0.025);
            // The reward can be collected immediately, while the shovel itself waits 8 ticks.
            agilityDrop.setPickUpDelay(0);
            level.addFreshEntity(agilityDrop);
            level.playSound(null, player.blockPosition(), SoundEvents.ARMOR_EQUIP_IRON.value(), SoundSource.PLAYERS, 0.82F, 0.78F);
        }

        ItemEntity dropped = new ItemEntity(level, found.getX() + 0.5, found.getY() + 1.05, found.getZ() + 0.5, stuck.shovel.copy());
        dropped.setDeltaMovement(0.0, 0.10, 0.0);
        dropped.setPickUpDelay(8);
        level.addFreshEntity(dropped);
        level.playSound(null, found, SoundEvents.IRON_TRAPDOOR_OPEN, SoundSource.PLAYERS, 0.34F, 1.48F);
        level.playSound(null, found, SoundEvents.GRAVEL_BREAK, SoundSource.PLAYERS, 0.42F, 0.92F);
        if (byPos.isEmpty()) {
            ACTIVE_STUCK_SHOVELS.remove(level.dimension());
        }
        return true;
    }

    /**
     * Sends the 180-tick rumble to players within 42 blocks of the block centre.
     */
    private static void sendPersistanceExtractionThirdRumble(ServerLevel level, BlockPos center) {
        GroundRumblePayload longLowRumble = new GroundRumblePayload(
                center.getX(), center.getY(), center.getZ(),
                180, 0.30F, 0, 10
        );
        for (ServerPlayer nearby : level.players()) {
            if (nearby.distanceToSqr(Vec3.atCenterOf(center)) <= 42.0 * 42.0) {
                PacketDistributor.sendToPlayer(nearby, longLowRumble);
            }
        }
        level.playSound(null, center, SoundEvents.GRAVEL_HIT, SoundSource.PLAYERS, 0.38F, 0.48F);
    }

    /**
     * Sends two rumbles to players within 48 blocks. Players within 22 blocks also get a shake
     * that scales linearly with distance and is floored at 0.3: strength 1.12 at the centre, 0.56
     * at 11 blocks, and 0.336 at 20 blocks.
     */
    private static void sendPersistanceExtractionFourthRumble(ServerLevel level, BlockPos center) {
        List<GroundRumblePayload> payloads = List.of(
                new GroundRumblePayload(center.getX(), center.getY(), center.getZ(), 78, 1.04F, 0, 0),
                new GroundRumblePayload(center.getX(), center.getY(), center.getZ(), 66, 0.68F, 6, 13)
        );
        Vec3 centerVec = Vec3.atCenterOf(center);
        for (ServerPlayer nearby : level.players()) {
            double distanceSqr = nearby.distanceToSqr(centerVec);
            if (distanceSqr <= 48.0 * 48.0) {
                for (GroundRumblePayload payload : payloads) {
                    PacketDistributor.sendToPlayer(nearby, payload);
                }
            }
            if (distanceSqr <= 22.0 * 22.0) {
                float distanceScale = (float) (1.0 - Math.min(1.0, Math.sqrt(distanceSqr) / 22.0));
                PacketDistributor.sendToPlayer(nearby, new GroundShakePayload(24, 1.12F * Math.max(0.3F, distanceScale)));
            }
        }
        launchPlayersFromPersistanceExtraction(level, center, 14.0, 0.42, 0.82);
        level.playSound(null, center, SoundEvents.MACE_SMASH_GROUND, SoundSource.PLAYERS, 1.0F, 0.62F);
    }

    private static void sendPersistanceExtractionClimaxRumble(ServerLevel level, BlockPos center) {
        List<GroundRumblePayload> payloads = List.of(
                new GroundRumblePayload(center.getX(), center.getY(), center.getZ(), 108, 1.92f, 0, 0),
                new GroundRumblePayload(center.getX(), center.getY(), center.getZ(), 98, 1.48f, 7, 11),
                new GroundRumblePayload(center.getX(), center.getY(), center.getZ(), 88, 1.12f, 12, 18),
                new GroundRumblePayload(center.getX(), center.getY(), center.getZ(), 76, 0.78f, 19, 28)
        );
        Vec3 centerVec = Vec3.atCenterOf(center);
        for (ServerPlayer nearby : level.players()) {
            double distanceSqr = nearby.distanceToSqr(centerVec);
            // Players within 96 blocks get all four staggered rumbles. Only those within 48 also
            // get the shake.
            if (distanceSqr <= 96.0D * 96.0D) {
                for (GroundRumblePayload payload : payloads) {
                    PacketDistributor.sendToPlayer(nearby, payload);
                }
            }
            if (distanceSqr <= 48.0D * 48.0D) {
                // Shake strength falls off linearly to the 48-block edge but is floored at 0.2. At
                // 24 blocks the strength is 3.25 * 0.5 = 1.625, and at the edge it is 0.65.
                float distanceScale = (float) (1.0D - Math.min(1.0D, Math.sqrt(distanceSqr) / 48.0D));
                PacketDistributor.sendToPlayer(nearby, new GroundShakePayload(44, 3.25f * Math.max(0.2f, distanceScale)));
            }
        }
        launchPlayersFromPersistanceExtraction(level, center, 34.0D, 0.92D, 1.58D);
        level.playSound(null, center, SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.PLAYERS, 1.85f, 0.44f);
        level.sendParticles(ParticleTypes.DUST_PLUME, center.getX() + 0.5, center.getY() + 1.0, center.getZ() + 0.5,
                165, 9.0, 0.2, 9.0, 0.3);
    }

    private static void launchPlayersFromPersistanceExtraction(ServerLevel level, BlockPos center, double radius, double edgeLaunchY, double centerLaunchY) {
        Vec3 centerVec = Vec3.atCenterOf(center);
        double radiusSqr = radius * radius;
        for (ServerPlayer nearby : level.players()) {
            double distanceSqr = nearby.distanceToSqr(centerVec);
            if (!nearby.isAlive() || distanceSqr > radiusSqr) {
                continue;
            }
            double distance = Math.sqrt(distanceSqr);
            // Example with radius 34: a player 17 blocks away has closeness 0.5 and launchY = 0.92
            // + 0.5 * 0.66 = 1.25.
            double closeness = 1.0D - Mth.clamp(distance / radius, 0.0D, 1.0D);
            double launchY = Mth.lerp(closeness, edgeLaunchY, centerLaunchY);
            Vec3 motion = nearby.getDeltaMovement();
            // Math.max keeps any faster upward motion the player already has. Horizontal speed is
            // damped to 72%.
            nearby.setDeltaMovement(motion.x * 0.72D, Math.max(motion.y, launchY), motion.z * 0.72D);
            nearby.hasImpulse = true;
            // Resets accumulated fall distance, and Slow Falling for 180 ticks softens the landing
            // after the launch.
            nearby.fallDistance = 0.0f;
            nearby.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 180, 0, false, false, false));
        }
    }

    private static void spawnPersistanceExtractionFireworks(ServerLevel level, ServerPlayer player, int hit, boolean climax) {
        // Non-climax count grows with hit: 2 for hit 0 to 1, 3 for hit 2 to 3, and 4 from hit 4
        // on. The climax always uses 15.
        int count = climax ? 15 : 2 + Math.min(2, hit / 2);
        for (int i = 0; i < count; i++) {
            double angle = player.getRandom().nextDouble() * Math.PI * 2.0D;
            double radius = climax ? 1.3D + player.getRandom().nextDouble() * 3.1D : 1.5D + player.getRandom().nextDouble() * 1.8D;
            double x = player.getX() + Math.cos(angle) * radius;
            double z = player.getZ() + Math.sin(angle) * radius;
            double y = player.getY() + 0.18D;
            int[] greenPurple = {0x77e889, 0xb77af5, 0xc9ffd0, 0xe1c1ff};
            // floorMod keeps the palette index within 0..3. The colours and shape cycle together
            // so neighbouring rockets differ.
            int base = Math.floorMod(i + hit, greenPurple.length);
            FireworkExplosion.Shape shape = switch (Math.floorMod(i, 4)) {
                case 1 -> FireworkExplosion.Shape.STAR;
                case 2 -> FireworkExplosion.Shape.BURST;
                case 3 -> FireworkExplosion.Shape.CREEPER;
                default -> FireworkExplosion.Shape.SMALL_BALL;
            };
            FireworkExplosion explosion = new FireworkExplosion(
                    shape,
                    IntList.of(greenPurple[base], greenPurple[(base + 1) % greenPurple.length]),
                    IntList.of(greenPurple[(base + 2) % greenPurple.length]),
                    true,
                    true
            );
            ItemStack rocketStack = new ItemStack(Items.FIREWORK_ROCKET);
            rocketStack.set(DataComponents.FIREWORKS, new Fireworks(3, List.of(explosion)));
            FireworkRocketEntity rocket = new FireworkRocketEntity(level, rocketStack, x, y, z, true);
            rocket.setSilent(false);
            // noPhysics lets the rockets rise through blocks instead of colliding.
            rocket.noPhysics = true;
            double horizontal = climax
                    ? 0.08D + player.getRandom().nextDouble() * 0.20D
                    : 0.025D + player.getRandom().nextDouble() * 0.07D;
            rocket.setDeltaMovement(
                    Math.cos(angle) * horizontal,
                    climax ? 0.34D + player.getRandom().nextDouble() * 0.30D : 0.16D + player.getRandom().nextDouble() * 0.08D,
                    Math.sin(angle) * horizontal
            );
            level.addFreshEntity(rocket);
            int popAge = climax
                    ? 18 + player.getRandom().nextInt(24)
                    : 54 + hit * 8 + player.getRandom().nextInt(28);
            BelvotorRocketTrails.trackCelebrationRocket(player, rocket, base, i % 4, popAge, true, false);
        }
        if (climax) {
            level.playSound(null, player.blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 1.0f, 0.78f);
            level.sendParticles(ParticleTypes.FLASH, player.getX(), player.getY() + 2.0, player.getZ(), 8, 2.0, 1.4, 2.0, 0.01);
            level.sendParticles(ParticleTypes.FIREWORK, player.getX(), player.getY() + 2.2, player.getZ(), 90, 3.8, 2.5, 3.8, 0.16);
        }
    }

    private static void scheduleGoodEndingSecondWave(ServerLevel level, ServerPlayer player) {
        // The second wave is due 50 ticks after this call.
        PENDING_GOOD_ENDING_WAVES
                .computeIfAbsent(level.dimension(), ignored -> new ArrayList<>())
                .add(new PendingGoodEndingWave(player.getUUID(), player.position(), level.getGameTime() + 50L));
    }

    private static void tickGoodEndingWaves(ServerLevel level) {
        long now = level.getGameTime();
        // Only service each dimension once per game tick
        Long serviced = LAST_GOOD_ENDING_WAVE_SERVICE_TICK.put(level.dimension(), now);
        // The put already recorded this tick, so only the first call per tick gets past this
        // check.
        if (serviced != null && serviced == now) {
            return;
        }
        List<PendingGoodEndingWave> waves = PENDING_GOOD_ENDING_WAVES.get(level.dimension());
        if (waves == null || waves.isEmpty()) {
            return;
        }
        Iterator<PendingGoodEndingWave> iterator = waves.iterator();
        while (iterator.hasNext()) {
            PendingGoodEndingWave wave = iterator.next();
            // Waves not yet due stay in the list for a later tick.
            if (now < wave.triggerTick) {
                continue;
            }
            // The wave fires at the player's current position, not where it was scheduled. If the
            // player is offline the wave is dropped anyway, so it never lingers.
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(wave.playerId);
            if (player != null) {
                spawnGoodEndingGoldenWave(level, player.position(), player);
            }
            iterator.remove();
        }
        // Empty lists are removed so the map holds only dimensions with pending waves.
        if (waves.isEmpty()) {
            PENDING_GOOD_ENDING_WAVES.remove(level.dimension());
        }
    }

    private static void spawnGoodEndingGoldenWave(ServerLevel level, Vec3 origin, ServerPlayer owner) {
        int[] colors = {0xff8c2a, 0xffd23f, 0xfff1b8, 0xffffff};
        int count = 18;
        for (int i = 0; i < count; i++) {
            double angle = level.getRandom().nextDouble() * Math.PI * 2.0D;
            double radius = 1.4D + level.getRandom().nextDouble() * 4.2D;
            double x = origin.x + Math.cos(angle) * radius;
            double z = origin.z + Math.sin(angle) * radius;
            double y = origin.y + 0.20D;
            int base = Math.floorMod(i, colors.length);
            FireworkExplosion.Shape shape = switch (Math.floorMod(i, 4)) {
                case 1 -> FireworkExplosion.Shape.STAR;
                case 2 -> FireworkExplosion.Shape.BURST;
                case 3 -> FireworkExplosion.Shape.LARGE_BALL;
                default -> FireworkExplosion.Shape.SMALL_BALL;
            };
            FireworkExplosion explosion = new FireworkExplosion(
                    shape,
                    IntList.of(colors[base], colors[(base + 1) % colors.length]),
                    IntList.of(colors[(base + 2) % colors.length], 0xffffff),
                    true,
                    true
            );
            ItemStack rocketStack = new ItemStack(Items.FIREWORK_ROCKET);
            rocketStack.set(DataComponents.FIREWORKS, new Fireworks(3, List.of(explosion)));
            FireworkRocketEntity rocket = new FireworkRocketEntity(level, rocketStack, x, y, z, true);
            rocket.noPhysics = true;
            rocket.setDeltaMovement(
                    Math.cos(angle) * (0.025D + level.getRandom().nextDouble() * 0.075D),
                    0.92D + level.getRandom().nextDouble() * 0.32D,
                    Math.sin(angle) * (0.025D + level.getRandom().nextDouble() * 0.075D)
            );
            level.addFreshEntity(rocket);
            int popAge = 58 + level.getRandom().nextInt(28);
            // Without an owner the rockets still fly but are not tracked for trails.
            if (owner != null) {
                BelvotorRocketTrails.trackCelebrationRocket(owner, rocket, base, i % 4, popAge, true, false);
            }
        }
        level.playSound(null, BlockPos.containing(origin), SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.PLAYERS, 1.0f, 0.86f);
        level.sendParticles(ParticleTypes.FIREWORK, origin.x, origin.y + 2.0, origin.z, 65, 3.5, 1.7, 3.5, 0.11);
    }

    private static void broadcastRitualMusic(ServerLevel level, RitualMusicPayload payload, BlockPos center, double radius) {
        double radiusSqr = radius * radius;
        for (ServerPlayer nearby : level.players()) {
            // Distance is measured from the centre of the block.
            if (nearby.distanceToSqr(center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5) <= radiusSqr) {
                PacketDistributor.sendToPlayer(nearby, payload);
            }
        }
    }

    private static void applyPersistanceSlam(ServerLevel level, ServerPlayer player, BlockPos impactPos, double fallDistance) {
        long now = level.getGameTime();
        // A single block box inflated this way covers 25 x 9 x 25 blocks around the impact.
        AABB area = new AABB(impactPos).inflate(PERSISTANCE_SLAM_RADIUS, 4.0D, PERSISTANCE_SLAM_RADIUS);
        List<Mob> mobs = level.getEntitiesOfClass(Mob.class, area, candidate -> candidate.isAlive());
        if (mobs.isEmpty()) {
            return;
        }
        Map<UUID, Long> pacified = PACIFIED_MOBS.computeIfAbsent(level.dimension(), ignored -> new HashMap<>());
        Map<UUID, TemporaryVillager> temporary = TEMPORARY_VILLAGERS.computeIfAbsent(level.dimension(), ignored -> new HashMap<>());
        DustParticleOptions green = new DustParticleOptions(new org.joml.Vector3f(0.62f, 1.0f, 0.72f), 1.15f);
        DustParticleOptions purple = new DustParticleOptions(new org.joml.Vector3f(0.82f, 0.58f, 1.0f), 1.15f);
        for (Mob mob : mobs) {
            // Y is zeroed so the knockback direction is purely horizontal. The lift comes
            // separately from the upward term.
            Vec3 away = new Vec3(mob.getX() - (impactPos.getX() + 0.5D), 0.0D, mob.getZ() - (impactPos.getZ() + 0.5D));
            double distance = Math.sqrt(away.x * away.x + away.z * away.z);
            if (away.lengthSqr() < 0.00001D) {
                // Mob sits on the impact point: pick a stable pseudo-random direction from its id
                double angle = mob.getId() * 1.61803398875D;
                away = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
            } else {
                away = away.normalize();
            }
            // Scales slam strength with fall height: 3 blocks or less gives 0, 65 or more gives 1,
            // and a 34 block fall gives 0.5.
            double heightPower = Mth.clamp((fallDistance - 3.0D) / 62.0D, 0.0D, 1.0D);
            // Uses horizontal distance only. Mobs in the box corners beyond 12 blocks clamp to 0
            // and still get the minimum push.
            double edgeFactor = Mth.clamp(1.0D - distance / PERSISTANCE_SLAM_RADIUS, 0.0D, 1.0D);
            // Example: with heightPower 0.5 and a mob 6 blocks out (edgeFactor 0.5), radial is 3.3
            // * 0.69 ≈ 2.28 and upward is 0.79 * 0.81 ≈ 0.64.
            double radial = (2.25D + heightPower * 2.10D) * (0.38D + edgeFactor * 0.62D);
            double upward = (0.58D + heightPower * 0.42D) * (0.62D + edgeFactor * 0.38D);
            mob.push(away.x * radial, upward, away.z * radial);
            mob.hasImpulse = true;
            mob.setTarget(null);
            mob.setAggressive(false);
            // Amplifier 4 is Weakness V. Particles are hidden but the icon is shown.
            mob.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, PERSISTANCE_PACIFY_TICKS, 4, false, false, true));
            // Pacification expiry matches the 400-tick Weakness duration applied above.
            pacified.put(mob.getUUID(), now + PERSISTANCE_PACIFY_TICKS);
            level.sendParticles(green, mob.getX(), mob.getY() + mob.getBbHeight() * 0.55D, mob.getZ(), 7, 0.28D, Math.max(0.18D, mob.getBbHeight() * 0.35D), 0.28D, 0.015D);
            level.sendParticles(purple, mob.getX(), mob.getY() + mob.getBbHeight() * 0.62D, mob.getZ(), 7, 0.28D, Math.max(0.18D, mob.getBbHeight() * 0.35D), 0.28D, 0.015D);
            // ZombieVillager extends Zombie, so it is excluded explicitly. Other Zombie subclasses
            // such as husk and drowned still convert.
            if (mob instanceof Zombie zombie && !(mob instanceof ZombieVillager)) {
                Villager villager = EntityType.VILLAGER.create(level);
                if (villager != null) {
                    villager.moveTo(zombie.getX(), zombie.getY(), zombie.getZ(), zombie.getYRot(), zombie.getXRot());
                    villager.setDeltaMovement(zombie.getDeltaMovement());
                    // The zombie is removed only when the villager was actually added, so a failed
                    // spawn never makes a mob vanish without a replacement.
                    if (level.addFreshEntity(villager)) {
                        zombie.discard();
                        temporary.put(villager.getUUID(), new TemporaryVillager(now));
                    }
                }
            }
        }
        level.playSound(null, impactPos, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.PLAYERS, 1.05f, 0.58f);
        level.playSound(null, impactPos, SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 0.72f, 0.72f);
    }

    private static void tickPersistanceEffects(ServerLevel level) {
        long now = level.getGameTime();
        // Only service each dimension once per game tick
        Long serviced = LAST_PERSISTANCE_SERVICE_TICK.put(level.dimension(), now);
        if (serviced != null && serviced == now) {
            return;
        }
        Map<UUID, Long> pacified = PACIFIED_MOBS.get(level.dimension());
        if (pacified != null) {
            Iterator<Map.Entry<UUID, Long>> iterator = pacified.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, Long> entry = iterator.next();
                Entity entity = level.getEntity(entry.getKey());
                // A missing entity (unloaded or removed) or an expired entry stops pacification.
                if (entity == null || now >= entry.getValue()) {
                    iterator.remove();
                    continue;
                }
                // Target and aggression are cleared every tick, since the mob's AI may pick a
                // target again.
                if (entity instanceof Mob mob && mob.isAlive()) {
                    mob.setTarget(null);
                    mob.setAggressive(false);
                    // Offsetting by entity id staggers the particle ticks across mobs. Each mob
                    // shows particles every 8 ticks.
                    if ((now + mob.getId()) % 8L == 0L) {
                        DustParticleOptions green = new DustParticleOptions(new org.joml.Vector3f(0.62f, 1.0f, 0.72f), 0.82f);
                        DustParticleOptions purple = new DustParticleOptions(new org.joml.Vector3f(0.82f, 0.58f, 1.0f), 0.82f);
                        level.sendParticles(green, mob.getX(), mob.getY() + mob.getBbHeight() * 0.60D, mob.getZ(), 1, 0.20D, 0.20D, 0.20D, 0.005D);
                        level.sendParticles(purple, mob.getX(), mob.getY() + mob.getBbHeight() * 0.52D, mob.getZ(), 1, 0.20D, 0.20D, 0.20D, 0.005D);
                    }
                }
            }
            // Empty maps are removed so only dimensions with live entries are kept.
            if (pacified.isEmpty()) {
                PACIFIED_MOBS.remove(level.dimension());
            }
        }

        Map<UUID, TemporaryVillager> temporary = TEMPORARY_VILLAGERS.get(level.dimension());
        if (temporary == null || temporary.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<UUID, TemporaryVillager>> iterator = temporary.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, TemporaryVillager> entry = iterator.next();
            Entity entity = level.getEntity(entry.getKey());
            // Dead, missing or no-longer-villager entries are simply dropped and never revert.
            if (!(entity instanceof Villager villager) || !villager.isAlive()) {
                iterator.remove();
                continue;
            }
            TemporaryVillager state = entry.getValue();
            // Reverts to a zombie villager at the same spot. The villager is discarded and
            // untracked even if the zombie villager could not be created.
            if (now >= state.revertTick) {
                ZombieVillager zombieVillager = EntityType.ZOMBIE_VILLAGER.create(level);
                if (zombieVillager != null) {
                    zombieVillager.moveTo(villager.getX(), villager.getY(), villager.getZ(), villager.getYRot(), villager.getXRot());
                    zombieVillager.setDeltaMovement(villager.getDeltaMovement());
                    level.addFreshEntity(zombieVillager);
                }
                level.sendParticles(ParticleTypes.SMOKE, villager.getX(), villager.getY() + 0.9D, villager.getZ(), 18, 0.32D, 0.48D, 0.32D, 0.025D);
                villager.discard();
                iterator.remove();
                continue;
            }
            // Ambient particles appear every 3 ticks. Since 9 is a multiple of 3, the witch
            // particles are a subset on every 9th tick.
            if ((now + villager.getId()) % 3L == 0L) {
                DustParticleOptions sickGreenAmbient = new DustParticleOptions(new org.joml.Vector3f(0.48f, 1.0f, 0.54f), 0.92f);
                DustParticleOptions sickPurpleAmbient = new DustParticleOptions(new org.joml.Vector3f(0.72f, 0.35f, 0.92f), 0.92f);
                level.sendParticles(sickGreenAmbient, villager.getX(), villager.getY() + 0.88D, villager.getZ(), 3, 0.24D, 0.38D, 0.24D, 0.008D);
                level.sendParticles(sickPurpleAmbient, villager.getX(), villager.getY() + 1.02D, villager.getZ(), 3, 0.24D, 0.38D, 0.24D, 0.008D);
                if ((now + villager.getId()) % 9L == 0L) {
                    level.sendParticles(ParticleTypes.WITCH, villager.getX(), villager.getY() + 1.0D, villager.getZ(), 2, 0.22D, 0.32D, 0.22D, 0.005D);
                }
            }
            // Each villager takes at most 8 bursts of 1 magic damage before it reverts.
            if (state.painBursts >= 8 || now < state.nextPainTick) {
                continue;
            }
            villager.hurt(level.damageSources().magic(), 1.0f);
            state.painBursts++;
            // At least 20 ticks are assumed remaining, so spacing never collapses near reversion.
            long remaining = Math.max(20L, state.revertTick - now);
            // Spreads the remaining bursts over the time left before reversion. Example: the first
            // burst lands at tick 160 after conversion, so painBursts is 1, remaining is 1040 and
            // the divisor is 8, giving spacing 130. The next burst then comes 65 to 129 ticks
            // later. Math.max(1, ...) keeps the divisor positive even at the eighth burst.
            long spacing = Math.max(14L, remaining / Math.max(1, 9 - state.painBursts));
            // The random bound is kept at least 1 because Random.nextInt throws on a bound of 0.
            state.nextPainTick = now + (spacing / 2L) + level.getRandom().nextInt((int) Math.max(1L, spacing / 2L));
            level.sendParticles(ParticleTypes.WITCH, villager.getX(), villager.getY() + 1.0D, villager.getZ(), 14, 0.34D, 0.52D, 0.34D, 0.018D);
            DustParticleOptions sickGreen = new DustParticleOptions(new org.joml.Vector3f(0.48f, 1.0f, 0.54f), 1.05f);
            DustParticleOptions sickPurple = new DustParticleOptions(new org.joml.Vector3f(0.72f, 0.35f, 0.92f), 1.05f);
            level.sendParticles(sickGreen, villager.getX(), villager.getY() + 0.95D, villager.getZ(), 7, 0.30D, 0.45D, 0.30D, 0.016D);
            level.sendParticles(sickPurple, villager.getX(), villager.getY() + 1.05D, villager.getZ(), 7, 0.30D, 0.45D, 0.30D, 0.016D);
        }
        if (temporary.isEmpty()) {
            TEMPORARY_VILLAGERS.remove(level.dimension());
        }
    }

    private static void queueCookableSlamTargets(ServerLevel level, ServerPlayer player, BlockPos impactPos) {
        double x = player.getX();
        double z = player.getZ();
        // The search box spans 10 blocks each way from the player horizontally, and from 1 below
        // to 5 above the impact height.
        AABB aabb = new AABB(x - PERSISTANCE_COOK_RADIUS, impactPos.getY() - 1.0D, z - PERSISTANCE_COOK_RADIUS, x + PERSISTANCE_COOK_RADIUS, impactPos.getY() + 5.0D, z + PERSISTANCE_COOK_RADIUS);
        Map<UUID, PendingCookedSlam> pending = PENDING_COOKED_SLAMS.computeIfAbsent(level.dimension(), key -> new HashMap<>());
        long now = level.getGameTime();
        for (Mob mob : level.getEntitiesOfClass(Mob.class, aabb, BelvotorEvents::isCookableSlamMob)) {
            // A mob already in flight is not hurt or launched again by a second slam.
            if (pending.containsKey(mob.getUUID())) continue;
            mob.hurt(level.damageSources().playerAttack(player), 1.0F);
            // A mob killed by the 1-point hit is never queued, so it just dies normally.
            if (!mob.isAlive()) continue;
            Vec3 motion = mob.getDeltaMovement();
            // Horizontal motion is cut to 30% and the upward speed is at least 1.12.
            mob.setDeltaMovement(motion.x * 0.30D, Math.max(1.12D, motion.y + 1.12D), motion.z * 0.30D);
            mob.hasImpulse = true;
            pending.put(mob.getUUID(), new PendingCookedSlam(player.getUUID(), now));
        }
    }

    private static boolean isPendingCookedSlam(ServerLevel level, LivingEntity target) {
        Map<UUID, PendingCookedSlam> pending = PENDING_COOKED_SLAMS.get(level.dimension());
        return pending != null && pending.containsKey(target.getUUID());
    }

    private static boolean isCookableSlamMob(Mob mob) {
        EntityType<?> type = mob.getType();
        return type == EntityType.COW || type == EntityType.MOOSHROOM || type == EntityType.PIG
                || type == EntityType.CHICKEN || type == EntityType.SHEEP || type == EntityType.RABBIT
                || type == EntityType.COD || type == EntityType.SALMON || type == EntityType.HOGLIN;
    }

    private static boolean isCookedFood(ItemStack stack) {
        return stack.is(Items.COOKED_BEEF) || stack.is(Items.COOKED_PORKCHOP) || stack.is(Items.COOKED_CHICKEN)
                || stack.is(Items.COOKED_MUTTON) || stack.is(Items.COOKED_RABBIT) || stack.is(Items.COOKED_COD)
                || stack.is(Items.COOKED_SALMON);
    }

    private static void tickCookedSlamEffects(ServerLevel level) {
        long now = level.getGameTime();
        // The previous service tick is swapped in, and the method returns if it already ran this
        // game tick for this dimension. This keeps the timers and particles to one pass per tick
        // even when it is called more than once per tick, such as once per player.
        Long lastService = LAST_COOKED_SLAM_SERVICE_TICK.put(level.dimension(), now);
        if (lastService != null && lastService == now) return;

        Map<UUID, PendingCookedSlam> pending = PENDING_COOKED_SLAMS.get(level.dimension());
        if (pending != null) {
            Iterator<Map.Entry<UUID, PendingCookedSlam>> iterator = pending.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<UUID, PendingCookedSlam> entry = iterator.next();
                Entity entity = level.getEntity(entry.getKey());
                PendingCookedSlam state = entry.getValue();
                // The entry is dropped if the mob died, was unloaded (getEntity found nothing) or
                // is no longer a Mob.
                if (!(entity instanceof Mob mob) || !mob.isAlive()) {
                    iterator.remove();
                    continue;
                }
                if (!state.sounded && now >= state.soundTick) {
                    mob.playAmbientSound();
                    state.sounded = true;
                }
                // Until cookTick the entry stays queued, so later ticks come back to it.
                if (now < state.cookTick) continue;

                // The drop origin is captured before death, 35% up the body and never below 0.25.
                Vec3 deathOrigin = mob.position().add(0.0D, Math.max(0.25D, mob.getBbHeight() * 0.35D), 0.0D);
                mob.igniteForSeconds(3.0F);
                // If the owner is offline, fire damage is used instead, so the kill does not
                // depend on the owner being present.
                ServerPlayer owner = level.getServer().getPlayerList().getPlayer(state.ownerId);
                // Damage is the larger of 64 and 8× max health: max health 4 gives 64, and 10
                // gives 80.
                float lethal = Math.max(64.0F, mob.getMaxHealth() * 8.0F);
                if (owner != null) mob.hurt(level.damageSources().playerAttack(owner), lethal);
                else mob.hurt(level.damageSources().onFire(), lethal);
                // If the damage did not finish the mob, kill() does.
                if (mob.isAlive()) mob.kill();
                // Drops near the death point get particles for 32 ticks.
                COOKED_DROP_TRAILS.computeIfAbsent(level.dimension(), key -> new ArrayList<>()).add(new CookedDropTrail(deathOrigin, now + 32L));
                iterator.remove();
            }
            if (pending.isEmpty()) PENDING_COOKED_SLAMS.remove(level.dimension());
        }

        List<CookedDropTrail> trails = COOKED_DROP_TRAILS.get(level.dimension());
        if (trails == null || trails.isEmpty()) return;
        DustParticleOptions cookingBrown = new DustParticleOptions(new Vector3f(0.48F, 0.27F, 0.11F), 0.82F);
        Iterator<CookedDropTrail> trailIterator = trails.iterator();
        while (trailIterator.hasNext()) {
            CookedDropTrail trail = trailIterator.next();
            // A trail still shows on its endTick itself and is removed on the tick after.
            if (now > trail.endTick) {
                trailIterator.remove();
                continue;
            }
            // The trail scans an 8-block cube centered on the death point.
            AABB search = new AABB(trail.origin, trail.origin).inflate(4.0D, 4.0D, 4.0D);
            for (ItemEntity item : level.getEntitiesOfClass(ItemEntity.class, search, drop -> isCookedFood(drop.getItem()))) {
                level.sendParticles(cookingBrown, item.getX(), item.getY() + 0.10D, item.getZ(), 2, 0.08D, 0.08D, 0.08D, 0.008D);
            }
        }
        if (trails.isEmpty()) COOKED_DROP_TRAILS.remove(level.dimension());
    }

    private static boolean isCursedRitualShovel(ItemStack stack) {
        return stack != null
                && !stack.isEmpty()
                && stack.is(BelvotorItems.OMINOUS_SHOVEL.get())
                && !BelvotorOminousData.isAwakened(stack);
    }

    private static boolean isOminousArtifact(ItemStack stack) {
        return stack != null
                && !stack.isEmpty()
                && stack.is(BelvotorItems.OMINOUS_SHOVEL.get());
    }

    private static void tickCursedDroppedShovelCreep(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        AABB search = player.getBoundingBox().inflate(CURSED_SHOVEL_CREEP_RADIUS, 3.0D, CURSED_SHOVEL_CREEP_RADIUS);
        List<ItemEntity> drops = level.getEntitiesOfClass(
                ItemEntity.class,
                search,
                item -> isCursedRitualShovel(item.getItem())
        );

        if (drops.isEmpty()) {
            return;
        }

        for (ItemEntity drop : drops) {
            ServerPlayer nearest = null;
            // This is a squared distance, so only players within 10 blocks count. A drop moves
            // only for its nearest living non-spectator player, so calling this per player never
            // steers one drop twice in a tick.
            double nearestDistance = CURSED_SHOVEL_CREEP_RADIUS_SQR;
            for (ServerPlayer candidate : level.players()) {
                if (!candidate.isAlive() || candidate.isSpectator()) {
                    continue;
                }
                double distance = candidate.distanceToSqr(drop);
                if (distance < nearestDistance) {
                    nearestDistance = distance;
                    nearest = candidate;
                }
            }
            if (nearest != player) {
                continue;
            }

            // For its first 20 ticks a drop falls normally, with gravity restored.
            if (drop.tickCount < 20) {
                drop.setNoGravity(false);
                continue;
            }

            // The target is 0.82 above the player's feet.
            Vec3 toPlayer = player.position().add(0.0D, 0.82D, 0.0D).subtract(drop.position());
            double distance = toPlayer.length();
            drop.setNoGravity(true);
            // Within 1.25 blocks the drop is steered every 2 ticks; farther away, every 5.
            int steerInterval = distance <= CURSED_SHOVEL_SUCTION_RADIUS ? 2 : 5;
            if ((drop.tickCount % steerInterval) != 0) {
                if (distance <= CURSED_SHOVEL_SUCTION_RADIUS) {
                    // The pick-up delay is cleared on the ticks in between too, so a close drop
                    // stays collectible.
                    drop.setPickUpDelay(0);
                }
                continue;
            }

            Vec3 current = drop.getDeltaMovement();
            if (distance <= CURSED_SHOVEL_SUCTION_RADIUS) {
                drop.setPickUpDelay(0);
                // This guards the divide by distance when the drop sits at the target.
                if (distance > 0.0001D) {
                    Vec3 desired = toPlayer.scale(1.0D / distance).scale(0.060D);
                    // The result is 78% of current velocity blended with 22% of a 0.06-per-tick
                    // pull toward the player.
                    drop.setDeltaMovement(current.scale(0.78D).add(desired.scale(0.22D)));
                    drop.hasImpulse = true;
                }
                continue;
            }

            Vec3 floorDirection = new Vec3(toPlayer.x, 0.0D, toPlayer.z);
            double vx = current.x * 0.84D;
            double vz = current.z * 0.84D;
            if (floorDirection.lengthSqr() > 0.00001D) {
                Vec3 desired = floorDirection.normalize().scale(0.012D);
                // Horizontal speed decays by 0.84 and is clamped to ±0.018 per tick, so the drop
                // creeps rather than flies.
                vx = Mth.clamp(vx + desired.x * 0.16D, -0.018D, 0.018D);
                vz = Mth.clamp(vz + desired.z * 0.16D, -0.018D, 0.018D);
            }

            double floorY = cursedDropFloorY(level, drop);
            double desiredY = floorY + 0.46D;
            // The drop hovers 0.46 above the floor, correcting by 4% of the height error clamped
            // to ±0.01. A drop 1 block too high gets -0.01.
            double vy = Mth.clamp((desiredY - drop.getY()) * 0.04D, -0.010D, 0.010D);
            drop.setDeltaMovement(vx, vy, vz);
            drop.hasImpulse = true;
        }
    }

    private static double cursedDropFloorY(ServerLevel level, ItemEntity drop) {
        BlockPos start = BlockPos.containing(drop.getX(), drop.getY(), drop.getZ());
        // Scans the drop's own block and the 4 below, taking the top of the first collision shape
        // found.
        for (int dy = 0; dy >= -4; dy--) {
            BlockPos pos = start.offset(0, dy, 0);
            BlockState state = level.getBlockState(pos);
            VoxelShape shape = state.getCollisionShape(level, pos);
            if (!shape.isEmpty()) {
                return pos.getY() + shape.max(Direction.Axis.Y);
            }
        }
        // With no floor found, the target height ends up 0.04 above the drop, which gives a slight
        // rise of about 0.0016 per tick.
        return drop.getY() - 0.42D;
    }

    private static void tickOminousGroundRot(ServerPlayer player) {
        if (player == null) {
            return;
        }

        UUID playerId = player.getUUID();
        // Any disqualifying state clears the cooldown, so the next qualifying walk starts a fresh
        // 8-tick delay.
        if (!player.isAlive() || player.isSpectator() || player.isPassenger()
                || !playerCarriesUnawakenedOminous(player)) {
            NEXT_OMINOUS_GROUND_ROT_TICK.remove(playerId);
            return;
        }

        Vec3 velocity = player.getDeltaMovement();
        double horizontalSpeedSqr = (velocity.x * velocity.x) + (velocity.z * velocity.z);
        // Standing still or leaving the ground pauses rot without touching the cooldown.
        if (horizontalSpeedSqr < 0.0012D || !isOminousWalkingOnFloor(player)) {
            return;
        }

        long now = player.level().getGameTime();
        // On the first qualifying tick the next rot is scheduled 8 ticks ahead rather than
        // happening at once.
        long next = NEXT_OMINOUS_GROUND_ROT_TICK.getOrDefault(playerId, now + 8L);
        if (!NEXT_OMINOUS_GROUND_ROT_TICK.containsKey(playerId)) {
            NEXT_OMINOUS_GROUND_ROT_TICK.put(playerId, next);
        }
        if (now < next) {
            return;
        }

        ServerLevel level = (ServerLevel) player.level();
        BlockPos pos = findOminousGroundSurface(level, player);
        if (pos == null) {
            NEXT_OMINOUS_GROUND_ROT_TICK.put(playerId, now + 8L);
            return;
        }

        BlockState old = level.getBlockState(pos);
        BlockState replacement = ominousGroundReplacement(player, old);
        // A roll that lands on the same block, such as podzol to podzol, is a no-op and only waits
        // 8 ticks.
        if (replacement == null || replacement.is(old.getBlock())) {
            NEXT_OMINOUS_GROUND_ROT_TICK.put(playerId, now + 8L);
            return;
        }

        level.setBlockAndUpdate(pos, replacement);
        level.sendParticles(
                new BlockParticleOption(ParticleTypes.BLOCK, replacement),
                pos.getX() + 0.5D,
                pos.getY() + 1.02D,
                pos.getZ() + 0.5D,
                7,
                0.38D,
                0.07D,
                0.38D,
                0.030D
        );
        level.sendParticles(
                new DustParticleOptions(new Vector3f(0.45F, 0.20F, 0.06F), 0.70F),
                pos.getX() + 0.5D,
                pos.getY() + 1.05D,
                pos.getZ() + 0.5D,
                3,
                0.30D,
                0.03D,
                0.30D,
                0.008D
        );

        BlockPos above = pos.above();
        BlockState mushroom = Blocks.BROWN_MUSHROOM.defaultBlockState();
        if (player.getRandom().nextFloat() < 0.30F
                && level.getBlockState(above).isAir()
                && mushroom.canSurvive(level, above)) {
            level.setBlockAndUpdate(above, mushroom);
        }

        // The next rot comes in 24 to 44 ticks, since nextInt(21) returns 0 to 20.
        NEXT_OMINOUS_GROUND_ROT_TICK.put(playerId, now + OMINOUS_GROUND_ROT_MIN_INTERVAL_TICKS + player.getRandom().nextInt(21));
    }

    private static BlockPos findOminousGroundSurface(ServerLevel level, ServerPlayer player) {
        Vec3 horizontal = new Vec3(player.getDeltaMovement().x, 0.0D, player.getDeltaMovement().z);
        // The search is centered 0.72 blocks behind the direction of motion, or under the player
        // when horizontal motion is negligible.
        Vec3 behind = horizontal.lengthSqr() > 0.000001D
                ? horizontal.normalize().scale(-0.72D)
                : Vec3.ZERO;
        // This sits 0.03 below the feet, so standing on a block's top lands inside that block
        // rather than the air above.
        int baseY = Mth.floor(player.getBoundingBox().minY - 0.03D);
        int[][] offsets = new int[][]{
                {0, 0},
                {Mth.floor(behind.x), Mth.floor(behind.z)},
                {1, 0},
                {-1, 0},
                {0, 1},
                {0, -1},
                {1, 1},
                {-1, 1},
                {1, -1},
                {-1, -1}
        };

        int originX = Mth.floor(player.getX() + behind.x);
        int originZ = Mth.floor(player.getZ() + behind.z);
        for (int[] offset : offsets) {
            for (int dy = 0; dy >= -3; dy--) {
                BlockPos candidate = new BlockPos(originX + offset[0], baseY + dy, originZ + offset[1]);
                BlockState state = level.getBlockState(candidate);
                // Air, block entities and blocks without collision are passed over so the scan
                // keeps looking lower in the column.
                if (state.isAir() || state.hasBlockEntity()) {
                    continue;
                }
                if (state.getCollisionShape(level, candidate).isEmpty()) {
                    continue;
                }
                // This call draws from the player's random and its result is discarded. The block
                // actually placed is rolled again by the caller.
                if (ominousGroundReplacement(player, state) != null) {
                    return candidate.immutable();
                }
                // The first solid block in this column cannot rot; try the next offset.
                break;
            }
        }

        return null;
    }

    /**
     * Returns null for blocks that cannot rot. For soil the odds are 52% coarse dirt, 20% rooted
     * dirt, 18% podzol and 10% mossy cobblestone.
     */
    private static BlockState ominousGroundReplacement(ServerPlayer player, BlockState old) {
        if (old.is(Blocks.GRASS_BLOCK)
                || old.is(Blocks.DIRT)
                || old.is(Blocks.DIRT_PATH)
                || old.is(Blocks.PODZOL)
                || old.is(Blocks.ROOTED_DIRT)
                || old.is(Blocks.MYCELIUM)) {
            int roll = player.getRandom().nextInt(100);
            return roll < 52
                    ? Blocks.COARSE_DIRT.defaultBlockState()
                    : roll < 72
                    ? Blocks.ROOTED_DIRT.defaultBlockState()
                    : roll < 90
                    ? Blocks.PODZOL.defaultBlockState()
                    : Blocks.MOSSY_COBBLESTONE.defaultBlockState();
        }

        if (old.is(Blocks.STONE)
                || old.is(Blocks.COBBLESTONE)
                || old.is(Blocks.ANDESITE)
                || old.is(Blocks.DIORITE)
                || old.is(Blocks.GRANITE)
                || old.is(Blocks.TUFF)
                || old.is(Blocks.DEEPSLATE)
                || old.is(Blocks.STONE_BRICKS)) {
            int roll = player.getRandom().nextInt(100);
            // For stone the odds are 65% mossy cobblestone, 23% mossy stone bricks and 12% coarse
            // dirt.
            return roll < 65
                    ? Blocks.MOSSY_COBBLESTONE.defaultBlockState()
                    : roll < 88
                    ? Blocks.MOSSY_STONE_BRICKS.defaultBlockState()
                    : Blocks.COARSE_DIRT.defaultBlockState();
        }

        if (old.is(Blocks.GRAVEL)) {
            return player.getRandom().nextBoolean()
                    ? Blocks.COARSE_DIRT.defaultBlockState()
                    : Blocks.ROOTED_DIRT.defaultBlockState();
        }

        return null;
    }

    private static boolean playerHoldsUnawakenedOminous(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        return isCursedRitualShovel(player.getMainHandItem()) || isCursedRitualShovel(player.getOffhandItem());
    }

    private static boolean playerCarriesUnawakenedOminous(ServerPlayer player) {
        if (player == null) {
            return false;
        }
        // Every slot of the inventory container is checked, not just the hands.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            if (isCursedRitualShovel(player.getInventory().getItem(slot))) {
                return true;
            }
        }
        return false;
    }

    private static void tickOminousArmorStandStalkers(ServerLevel level) {
        long now = level.getGameTime();
        // The put records this tick before the check, so a second call in the same game tick for
        // this dimension returns early and the stalkers are serviced once per tick however many
        // times this is called.
        Long lastServiceTick = LAST_OMINOUS_ARMOR_STAND_SERVICE_TICK.put(level.dimension(), now);
        if (lastServiceTick != null && lastServiceTick == now) return;

        Map<UUID, OminousArmorStandStalker> stalkers = OMINOUS_ARMOR_STAND_STALKERS
                .computeIfAbsent(level.dimension(), ignored -> new HashMap<>());
        Set<UUID> seen = new HashSet<>();

        for (ServerPlayer player : level.players()) {
            if (!player.isAlive() || player.isSpectator()) continue;
            if (!playerCarriesUnawakenedOminous(player)) continue;

            AABB searchBox = player.getBoundingBox().inflate(OMINOUS_ARMOR_STAND_RADIUS, 4.0D, OMINOUS_ARMOR_STAND_RADIUS);
            for (ArmorStand stand : level.getEntitiesOfClass(ArmorStand.class, searchBox, LivingEntity::isAlive)) {
                if (stand.isMarker() || stand.distanceToSqr(player) > OMINOUS_ARMOR_STAND_RADIUS_SQR) continue;
                // The first qualifying player to come within range claims the stand for the life
                // of its entry; other players skip it.
                OminousArmorStandStalker stalker = stalkers.computeIfAbsent(stand.getUUID(), ignored -> new OminousArmorStandStalker(player.getUUID(), now));
                if (!stalker.targetPlayerId.equals(player.getUUID())) continue;

                seen.add(stand.getUUID());

                if (stalker.shakeTicks > 0) {
                    // Post-decrement: remaining runs 10 down to 1, so the swing alternates sides
                    // and shrinks from 8.5 to 4.45 degrees before the yaw is restored.
                    int remaining = stalker.shakeTicks--;
                    float side = ((remaining & 1) == 0) ? -1.0f : 1.0f;
                    float shake = side * (4.0f + remaining * 0.45f);
                    stand.setYRot(stalker.shakeBaseYaw + shake);
                    stand.setYHeadRot(stalker.shakeBaseYaw + shake);
                    stand.setDeltaMovement(Vec3.ZERO);
                    if (stalker.shakeTicks == 0) {
                        stand.setYRot(stalker.shakeBaseYaw);
                        stand.setYHeadRot(stalker.shakeBaseYaw);
                    }
                    continue;
                }

                net.minecraft.world.phys.Vec3 standCenter = stand.getBoundingBox().getCenter();
                net.minecraft.world.phys.Vec3 toStand = standCenter.subtract(player.getEyePosition());
                double distance = toStand.length();
                // An eye at the stand's centre would divide by zero.
                if (distance < 0.0001D) continue;
                // Alignment is the cosine between the look direction and the stand. At -0.5 or
                // below the stand is 120 degrees or more off the look line; at 0.55 or above it is
                // within about 57 degrees. The clamp keeps rounding inside [-1, 1].
                double alignment = Mth.clamp(player.getLookAngle().normalize().dot(toStand.scale(1.0D / distance)), -1.0D, 1.0D);
                boolean deepBehind = alignment <= -0.5D;
                boolean clearlyVisible = alignment >= 0.55D;

                if (!stalker.hasBeenSeen) {
                    // Before first sight the stand cannot creep or attack; only a clear look unlocks it.
                    if (clearlyVisible) {
                        stalker.hasBeenSeen = true;
                        stalker.unseenSinceTick = -1L;
                    }
                    stand.setDeltaMovement(Vec3.ZERO);
                    continue;
                }

                if (deepBehind) {
                    // The timer starts on the first tick behind and is not reset by the side band,
                    // so the stand creeps only after 20 ticks (one second) behind.
                    if (stalker.unseenSinceTick < 0L) stalker.unseenSinceTick = now;
                    boolean unseenLongEnough = now - stalker.unseenSinceTick >= OMINOUS_ARMOR_STAND_MIN_UNSEEN_TICKS;
                    if (!unseenLongEnough) {
                        stand.setDeltaMovement(Vec3.ZERO);
                        continue;
                    }

                    net.minecraft.world.phys.Vec3 planarVector = player.position().subtract(stand.position());
                    net.minecraft.world.phys.Vec3 planar = new net.minecraft.world.phys.Vec3(planarVector.x, 0.0D, planarVector.z);
                    if (planar.lengthSqr() > 0.00001D) {
                        boolean tooClose = planar.length() <= 0.78D;
                        if (!tooClose) {
                            // A creep step is 0.0105 blocks per tick. It stops within 0.78 blocks
                            // horizontally, so the stand does not push into the player.
                            net.minecraft.world.phys.Vec3 step = planar.normalize().scale(OMINOUS_ARMOR_STAND_CREEP_SPEED);
                            stand.move(MoverType.SELF, step);
                            stand.setDeltaMovement(Vec3.ZERO);
                            stand.hasImpulse = true;
                            stalker.hasCreeped = true;
                            // atan2 gives a math angle; subtracting 90 degrees turns it into the
                            // game's yaw, so the stand faces the player.
                            float yaw = (float) (Mth.atan2(planarVector.z, planarVector.x) * (180.0D / Math.PI)) - 90.0f;
                            stand.setYRot(yaw);
                            stand.setYHeadRot(yaw);
                        }
                    }

                    // The distance runs from the eyes to the stand's centre. One hit of 3 damage
                    // is allowed per 20 ticks.
                    if (distance <= OMINOUS_ARMOR_STAND_ATTACK_RANGE && now >= stalker.nextAttackTick) {
                        stalker.nextAttackTick = now + OMINOUS_ARMOR_STAND_ATTACK_COOLDOWN;
                        player.hurt(level.damageSources().mobAttack(stand), 3.0F);
                        level.playSound(null, stand.blockPosition(), SoundEvents.ARMOR_STAND_HIT, SoundSource.HOSTILE, 0.56F, 0.64F);
                    }
                } else if (clearlyVisible) {
                    long unseenDuration = stalker.unseenSinceTick < 0L ? 0L : now - stalker.unseenSinceTick;
                    // Frozen means frozen: only creeping counts, and each catch needs at least a second unseen.
                    if (stalker.hasCreeped && unseenDuration >= OMINOUS_ARMOR_STAND_MIN_UNSEEN_TICKS) {
                        stalker.catches++;
                        stalker.hasCreeped = false;
                        stalker.unseenSinceTick = -1L;
                        if (stalker.catches >= OMINOUS_ARMOR_STAND_CATCHES_BEFORE_POP) {
                            collapseOminousArmorStand(level, stand);
                            stalkers.remove(stand.getUUID());
                        } else {
                            stalker.shakeBaseYaw = stand.getYRot();
                            stalker.shakeTicks = 10;
                            level.sendParticles(ParticleTypes.POOF, stand.getX(), stand.getY() + 1.0D, stand.getZ(), 5, 0.16D, 0.42D, 0.16D, 0.01D);
                            level.playSound(null, stand.blockPosition(), SoundEvents.ARMOR_STAND_HIT, SoundSource.PLAYERS, 0.48F, stalker.catches == 1 ? 0.72F : 0.58F);
                        }
                    } else {
                        // Without a creep a clear look resets the timer; after a creep with a
                        // short unseen time the timer is kept, so the catch can still count later.
                        if (!stalker.hasCreeped) stalker.unseenSinceTick = -1L;
                        stand.setDeltaMovement(Vec3.ZERO);
                    }
                } else {
                    // A near-90-degree side glance is not sight. It freezes the stand without resetting the behind timer.
                    stand.setDeltaMovement(Vec3.ZERO);
                }
            }
        }

        // Stands not serviced this tick are pruned, including those whose target stopped carrying
        // the item or left range, so their catches and timers start over if they are met again.
        stalkers.entrySet().removeIf(entry -> {
            if (seen.contains(entry.getKey())) {
                Entity entity = level.getEntity(entry.getKey());
                return !(entity instanceof ArmorStand stand && stand.isAlive());
            }
            return true;
        });
        if (stalkers.isEmpty()) OMINOUS_ARMOR_STAND_STALKERS.remove(level.dimension());
    }

    private static void collapseOminousArmorStand(ServerLevel level, ArmorStand stand) {
        Vec3 center = stand.position().add(0.0D, 0.35D, 0.0D);
        // Each stack is copied into a drop and its slot emptied, so the stand is bare when
        // discarded. The stand's own item drops too.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = stand.getItemBySlot(slot);
            if (stack.isEmpty()) continue;
            ItemEntity drop = new ItemEntity(level, center.x, center.y, center.z, stack.copy());
            drop.setDefaultPickUpDelay();
            drop.setDeltaMovement((level.getRandom().nextDouble() - 0.5D) * 0.12D, 0.10D + level.getRandom().nextDouble() * 0.08D, (level.getRandom().nextDouble() - 0.5D) * 0.12D);
            level.addFreshEntity(drop);
            stand.setItemSlot(slot, ItemStack.EMPTY);
        }
        ItemEntity armorStand = new ItemEntity(level, center.x, center.y, center.z, new ItemStack(Items.ARMOR_STAND));
        armorStand.setDefaultPickUpDelay();
        armorStand.setDeltaMovement(0.0D, 0.08D, 0.0D);
        level.addFreshEntity(armorStand);
        level.sendParticles(ParticleTypes.POOF, center.x, center.y + 0.5D, center.z, 18, 0.34D, 0.55D, 0.34D, 0.035D);
        level.playSound(null, stand.blockPosition(), SoundEvents.ARMOR_STAND_BREAK, SoundSource.PLAYERS, 0.92F, 0.82F);
        stand.discard();
    }

    private static void tickCursedShovelFear(ServerPlayer player) {
        ServerLevel level = (ServerLevel) player.level();
        long now = level.getGameTime();
        // Runs every 10 ticks. Adding the entity id spreads players over different ticks.
        if ((now + player.getId()) % CURSED_SHOVEL_FEAR_REFRESH_TICKS != 0L) return;

        Vec3 center = player.position().add(0.0D, player.getBbHeight() * 0.45D, 0.0D);

        boolean nearCursedShovel = player.getInventory().contains(BelvotorEvents::isCursedRitualShovel);

        if (!nearCursedShovel) {
            for (ServerPlayer otherPlayer : level.players()) {
                // 56.25 is 7.5 squared; every proximity test here uses a 7.5-block radius.
                if (otherPlayer == player || otherPlayer.distanceToSqr(player) > CURSED_SHOVEL_FEAR_RADIUS_SQR) {
                    continue;
                }
                if (otherPlayer.getInventory().contains(BelvotorEvents::isCursedRitualShovel)) {
                    nearCursedShovel = true;
                    break;
                }
            }
        }

        if (!nearCursedShovel) {
            AABB itemBox = player.getBoundingBox().inflate(CURSED_SHOVEL_FEAR_RADIUS);
            List<ItemEntity> droppedCursedShovels = level.getEntitiesOfClass(
                ItemEntity.class,
                itemBox,
                itemEntity -> isCursedRitualShovel(itemEntity.getItem())
            );
            nearCursedShovel = !droppedCursedShovels.isEmpty();
        }

        if (!nearCursedShovel) {
            Map<BlockPos, ActiveStuckShovel> stuckShovels = ACTIVE_STUCK_SHOVELS.get(level.dimension());
            if (stuckShovels != null) {
                for (Map.Entry<BlockPos, ActiveStuckShovel> entry : stuckShovels.entrySet()) {
                    ItemStack stackInStuckShovel = entry.getValue().shovel;
                    if (!isCursedRitualShovel(stackInStuckShovel)) {
                        continue;
                    }

                    Vec3 shovelCenter = Vec3.atCenterOf(entry.getKey()).add(0.0D, 0.55D, 0.0D);
                    if (shovelCenter.distanceToSqr(center) <= CURSED_SHOVEL_FEAR_RADIUS_SQR) {
                        nearCursedShovel = true;
                        break;
                    }
                }
            }
        }

        BlockPos playerPos = player.blockPosition();
        int visualContainerChecks = 0;

        // The scan covers 25 by 7 by 25 positions and keeps going after a match, because
        // containers beyond 7.5 blocks still draw glyphs, for at most 6 of them.
        for (BlockPos containerPos : BlockPos.betweenClosed(
            playerPos.offset(-CURSED_CONTAINER_SCAN_RADIUS, -3, -CURSED_CONTAINER_SCAN_RADIUS),
            playerPos.offset(CURSED_CONTAINER_SCAN_RADIUS, 3, CURSED_CONTAINER_SCAN_RADIUS)
        )) {
            BlockEntity blockEntity = level.getBlockEntity(containerPos);
            if (!(blockEntity instanceof Container inventory)) {
                continue;
            }

            if (inventory.hasAnyMatching(BelvotorEvents::isCursedRitualShovel)) {
                Vec3 containerCenter = Vec3.atCenterOf(containerPos).add(0.0D, 0.28D, 0.0D);
                if (containerCenter.distanceToSqr(center) <= CURSED_SHOVEL_FEAR_RADIUS_SQR) {
                    nearCursedShovel = true;
                }

                if (visualContainerChecks < 6) {
                    spawnEnchantTableGlyphToward(level, player, containerCenter, containerPos.asLong() ^ now, 1.55D);
                    spawnEnchantTableGlyphToward(level, player, containerCenter, containerPos.asLong() * 31L ^ now, 2.25D);
                    if ((now + containerPos.asLong()) % 20L == 0L) {
                        spawnEnchantTableGlyphToward(level, player, containerCenter, containerPos.asLong() * 73L ^ now, 3.05D);
                    }
                    spawnNearbyContainerGlyphTrails(level, player, containerPos, containerCenter, now);
                    visualContainerChecks++;
                }
            }
        }

        if (nearCursedShovel) {
            var fearEffect = player.getEffect(BelvotorEffects.FEAR);
            // An infinite fear already present is left alone, and a finite one is replaced by an
            // infinite one.
            if (fearEffect == null || !fearEffect.isInfiniteDuration()) {
                player.addEffect(new MobEffectInstance(BelvotorEffects.FEAR, MobEffectInstance.INFINITE_DURATION, 0, false, false, true));
            }
            makeNearbyNonHostileMobsFlee(level, player);
        } else if (player.hasEffect(BelvotorEffects.FEAR)) {
            // This removes fear of any duration once nothing cursed is near.
            player.removeEffect(BelvotorEffects.FEAR);
        }
    }

    private static void makeNearbyNonHostileMobsFlee(ServerLevel level, ServerPlayer player) {
        AABB abroadBox = player.getBoundingBox().inflate(9.0D, 4.0D, 9.0D);
        for (Mob mob : level.getEntitiesOfClass(Mob.class, abroadBox, candidate -> {
            if (!candidate.isAlive()) {
                return false;
            }
            // Neutral mobs flee even when they also count as enemies.
            return !(candidate instanceof Enemy) || candidate instanceof NeutralMob;
        })) {
            Vec3 fromPlayer = mob.position().subtract(player.position());
            if (fromPlayer.lengthSqr() < 0.0001D) {
                // A mob standing exactly on the player gets a fixed direction from its id times
                // the golden ratio, taken modulo a full turn.
                double angle = (mob.getId() * 1.61803398875D) % (Math.PI * 2.0D);
                fromPlayer = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
            } else {
                fromPlayer = new Vec3(fromPlayer.x, 0.0D, fromPlayer.z);
                // A mob straight above or below has no horizontal direction and is skipped.
                if (fromPlayer.lengthSqr() < 0.0001D) {
                    continue;
                }
                fromPlayer = fromPlayer.normalize();
            }

            double fleeDistance = 7.0D;
            double destinationX = mob.getX() + fromPlayer.x * fleeDistance;
            double destinationY = mob.getY();
            double destinationZ = mob.getZ() + fromPlayer.z * fleeDistance;
            // The target is 7 blocks straight out at the mob's own height, and it is re-issued on
            // every fear run.
            mob.getNavigation().moveTo(destinationX, destinationY, destinationZ, 1.18D);

            long gameTime = level.getGameTime();
            // The id offset keeps fleeing mobs from all sounding on the same tick.
            if (Math.floorMod(gameTime + mob.getId() * 17L, 64L) == 0L) {
                mob.playAmbientSound();
            }
        }
    }

    private static void tickOminousSecretTrail(ServerPlayer player) {
        if (player == null || !player.isAlive() || player.isSpectator() || !playerHoldsUnawakenedOminous(player)) {
            // A HashMap accepts a null key. Dropping the entry restarts the story from its first
            // word.
            OMINOUS_SECRET_TRAILS.remove(player == null ? null : player.getUUID());
            return;
        }

        OminousSecretTrail trail = OMINOUS_SECRET_TRAILS.computeIfAbsent(player.getUUID(), ignored -> new OminousSecretTrail(player.level().getGameTime()));
        Vec3 movement = player.getDeltaMovement();
        double horizontalSpeedSqr = movement.x * movement.x + movement.z * movement.z;
        // Sprinting always counts. Otherwise the squared horizontal speed must reach 0.00065,
        // about 0.0255 blocks per tick.
        boolean actuallyWalking = player.isSprinting() || horizontalSpeedSqr >= 0.00065D;
        if (!actuallyWalking || !isOminousWalkingOnFloor(player)) return;

        // The counter survives pauses in walking, so one word appears per 48 grounded walking
        // ticks in total.
        trail.groundedWalkingTicks++;
        if (trail.groundedWalkingTicks < OMINOUS_SECRET_WORD_INTERVAL_TICKS) return;
        trail.groundedWalkingTicks -= OMINOUS_SECRET_WORD_INTERVAL_TICKS;

        String secretWord = OMINOUS_SECRET_STORY[trail.wordIndex];
        showOminousStoryWord(player, trail.wordIndex, secretWord);
        trail.lastWordPos = player.position();
        // The index wraps so the story loops. The story array must be non-empty or the lookup
        // above throws.
        trail.wordIndex = (trail.wordIndex + 1) % OMINOUS_SECRET_STORY.length;
    }

    private static boolean isOminousWalkingOnFloor(ServerPlayer player) {
        if (player.onGround()) return true;
        // Rising or falling fast, or having fallen more than about half a block, is not walking.
        if (Math.abs(player.getDeltaMovement().y) > 0.095D || player.fallDistance > 0.55F) return false;

        ServerLevel level = (ServerLevel) player.level();
        int baseX = Mth.floor(player.getX());
        int baseZ = Mth.floor(player.getZ());
        // Sampling 0.04 below the feet finds a block whose top is flush with them.
        int floorY = Mth.floor(player.getBoundingBox().minY - 0.04D);

        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // The first solid block below each column decides; deeper blocks in that column are not checked.
                for (int dy = 0; dy >= -2; dy--) {
                    BlockPos floor = new BlockPos(baseX + dx, floorY + dy, baseZ + dz);
                    BlockState state = level.getBlockState(floor);
                    if (state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS)
                            || state.is(BlockTags.FLOWERS) || state.getBlock() instanceof BushBlock) continue;
                    VoxelShape shape = state.getCollisionShape(level, floor);
                    if (shape.isEmpty()) {
                        continue;
                    }
                    double topY = floor.getY() + shape.max(Direction.Axis.Y);
                    double support = player.getBoundingBox().minY - topY;
                    // A top up to 0.38 below the feet counts as floor, and so does a top above the
                    // feet.
                    if (support <= 0.38D) return true;
                    break;
                }
            }
        }
        return false;
    }

    private static double findOminousTextSurfaceY(ServerLevel level, double x, double playerY, double z) {
        int blockX = Mth.floor(x);
        int blockZ = Mth.floor(z);
        // The scan starts 0.3 above the feet and checks six blocks downward, falling back to the
        // player's Y when nothing solid is found.
        int firstY = Mth.floor(playerY + 0.3D);
        for (int yOffset = 0; yOffset >= -5; yOffset--) {
            BlockPos floorPos = new BlockPos(blockX, firstY + yOffset, blockZ);
            BlockState floorState = level.getBlockState(floorPos);
            if (floorState.is(Blocks.SHORT_GRASS) || floorState.is(Blocks.TALL_GRASS) || floorState.is(BlockTags.FLOWERS)) continue;
            VoxelShape collision = floorState.getCollisionShape(level, floorPos);
            if (!collision.isEmpty()) {
                return floorPos.getY() + collision.max(Direction.Axis.Y);
            }
        }
        return playerY;
    }

    private static void showOminousStoryWord(ServerPlayer player, int order, String word) {
        if (player == null || word == null || word.isBlank() || !(player.level() instanceof ServerLevel level)) return;

        Vec3 movement = player.getDeltaMovement();
        // This is the travel direction. The spawn subtracts it, so the word lands behind the
        // player.
        Vec3 backward = new Vec3(movement.x, 0.0D, movement.z);
        if (backward.lengthSqr() < 0.0004D) {
            // Barely moving: fall back to the facing direction.
            Vec3 look = player.getLookAngle();
            backward = new Vec3(look.x, 0.0D, look.z);
        }
        if (backward.lengthSqr() < 0.00001D) backward = new Vec3(0.0D, 0.0D, 1.0D);
        backward = backward.normalize();
        Vec3 right = new Vec3(-backward.z, 0.0D, backward.x);

        // Place the word on the floor about 1.25 to 1.6 blocks behind the player, with a small side offset.
        double backDistance = 1.25D + Math.floorMod(order * 17, 5) * 0.08D;
        // Even orders go left, odd ones right. Order 1 gives back 1.25 + (17 mod 5) * 0.08 = 1.41
        // and side +0.175; order 0 gives 1.25 and -0.12.
        double sideDistance = ((order & 1) == 0 ? -1.0D : 1.0D) * (0.12D + (order % 3) * 0.055D);
        Vec3 spawn = player.position().subtract(backward.scale(backDistance)).add(right.scale(sideDistance));
        double floorY = findOminousTextSurfaceY(level, spawn.x, player.getY(), spawn.z);

        OminousWordEntity text = new OminousWordEntity(BelvotorEntities.OMINOUS_WORD.get(), level);
        text.setWord(word);
        text.setLifetimeTicks(OMINOUS_SECRET_WORD_LIFETIME_TICKS);
        text.setPos(spawn.x, floorY + 0.12D, spawn.z);
        // The yaw turns the text to face the travel direction.
        float textYaw = (float) Math.toDegrees(Math.atan2(-backward.x, backward.z));
        text.setYRot(textYaw);
        level.addFreshEntity(text);

        DustParticleOptions emberColor = new DustParticleOptions(new Vector3f(1.0F, 0.43F, 0.09F), 0.8F);
        level.sendParticles(emberColor, spawn.x, floorY + 0.28D, spawn.z, 7, 0.2D, 0.09D, 0.2D, 0.018D);
        level.sendParticles(ParticleTypes.ENCHANT, spawn.x, floorY + 0.25D, spawn.z, 3, 0.16D, 0.06D, 0.16D, 0.015D);

        // Words that end a sentence chime louder and lower.
        boolean terminal = word.endsWith(".") || word.endsWith("!") || word.endsWith("?");
        float pitch = terminal ? 1.12F + player.getRandom().nextFloat() * 0.08F : 1.38F + player.getRandom().nextFloat() * 0.18F;
        player.playNotifySound(SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.AMBIENT, terminal ? 0.5F : 0.38F, pitch);
    }

    private static void spawnNearbyContainerGlyphTrails(ServerLevel level, ServerPlayer player, BlockPos cursedPos, Vec3 cursedCenter, long now) {
        int emitted = 0;
        for (BlockPos trailPos : BlockPos.betweenClosed(cursedPos.offset(-CURSED_CONTAINER_TRAIL_RADIUS, -2, -CURSED_CONTAINER_TRAIL_RADIUS), cursedPos.offset(CURSED_CONTAINER_TRAIL_RADIUS, 2, CURSED_CONTAINER_TRAIL_RADIUS))) {
            if (trailPos.equals(cursedPos)) {
                continue;
            }
            BlockEntity blockEntity = level.getBlockEntity(trailPos);
            if (!(blockEntity instanceof Container)) {
                continue;
            }

            Vec3 containerCenter = Vec3.atCenterOf(trailPos).add(0.0D, 0.28D, 0.0D);
            Vec3 toward = containerCenter.subtract(cursedCenter);
            // This skips a zero-length direction.
            if (toward.lengthSqr() < 1.0D) {
                continue;
            }

            // floorMod keeps negative packed positions in range, so each container pulses on 5 of
            // every 20 ticks.
            if (Math.floorMod(now + trailPos.asLong(), 20L) < 5L) {
                // With count 0 the offsets are sent as the particle's motion, aiming it from the
                // cursed container toward this one. Only this player receives it.
                level.sendParticles(player, ParticleTypes.ENCHANT, false, cursedCenter.x, cursedCenter.y, cursedCenter.z, 0, toward.x, toward.y, toward.z, 1.0D);
                emitted++;
            }

            if (emitted >= 4) {
                break;
            }
        }
    }

    /**
     * Places a glyph at the default distance of 0.82.
     */
    private static void spawnEnchantTableGlyphToward(ServerLevel level, ServerPlayer player, Vec3 containerCenter, long seed) {
        spawnEnchantTableGlyphToward(level, player, containerCenter, seed, 0.82D);
    }

    private static void spawnEnchantTableGlyphToward(ServerLevel level, ServerPlayer viewer, Vec3 target, long salt, double radius) {
        // Golden-ratio spread turns the salt into an evenly distributed angle around the target
        double phase = salt * 0.6180339887498948 % 1.0 * Math.PI * 2.0;
        // A negative salt leaves a negative remainder, so it is wrapped into 0 to 2 pi.
        if (phase < 0.0) {
            phase += Math.PI * 2.0;
        }

        double offX = Math.cos(phase) * radius;
        double offZ = Math.sin(phase) * radius;
        // With radius 2 the swing is 0.68, so offY ranges from -0.98 to 0.38.
        double offY = -0.3 + Math.sin(phase * 1.7) * Math.min(0.72, radius * 0.34);
        // A count of 0 sends exactly one particle and makes the client use the offsets as its
        // motion at speed 1.0 rather than as a random spread.
        level.sendParticles(viewer, ParticleTypes.ENCHANT, false, target.x, target.y, target.z, 0, offX, offY, offZ, 1.0);
    }

    private static void broadcastStuckShovel(ServerLevel level, StuckShovelPayload payload) {
        double x = payload.x() + 0.5;
        double y = payload.y() + 0.5;
        double z = payload.z() + 0.5;

        for (ServerPlayer viewer : level.players()) {
            // 4096 is 64 blocks squared, measured to the block centre.
            if (viewer.distanceToSqr(x, y, z) <= 4096.0) {
                PacketDistributor.sendToPlayer(viewer, payload);
            }
        }
    }

    /**
     * Core ring only, at full intensity.
     */
    private static void sendGroundRumble(ServerLevel level, ServerPlayer source, BlockPos impactPos, double fallDistance) {
        sendGroundRumble(level, source, impactPos, fallDistance, false, 1.0F);
    }

    private static void sendGroundRumble(ServerLevel level, ServerPlayer source, BlockPos impactPos, double fallDistance, boolean outerRings) {
        sendGroundRumble(level, source, impactPos, fallDistance, outerRings, 1.0F);
    }

    private static void sendGroundRumble(ServerLevel level, ServerPlayer source, BlockPos impactPos, double fallDistance, boolean outerRings, float intensityScale) {
        // A 80-block fall gives 1.25; an intensityScale of 0.33 cuts that to about 0.41, and the
        // floor of 0.55 only holds at full scale.
        float strength = (float) Mth.clamp(fallDistance / 64.0, 0.55, 1.55) * Mth.clamp(intensityScale, 0.0F, 1.0F);
        List<GroundRumblePayload> payloads = new ArrayList<>();
        payloads.add(new GroundRumblePayload(impactPos.getX(), impactPos.getY(), impactPos.getZ(), 72, strength, 0, 0));
        if (outerRings) {
            // Ritual slams top out at 1.55 * 0.33, about 0.51, so their core radius is always 2
            // and the rings sit at 3 and 4.
            int coreRadius = strength >= 0.995F ? 6 : (strength >= 0.8F ? 4 : 2);
            payloads.add(new GroundRumblePayload(impactPos.getX(), impactPos.getY(), impactPos.getZ(), 34, strength * 0.46F, coreRadius + 1, coreRadius + 1));
            payloads.add(new GroundRumblePayload(impactPos.getX(), impactPos.getY(), impactPos.getZ(), 24, strength * 0.28F, coreRadius + 2, coreRadius + 2));
        }

        for (ServerPlayer nearby : level.players()) {
            // Range is 32 blocks from the source player, not from impactPos.
            if (nearby.distanceToSqr(source) <= 1024.0) {
                for (GroundRumblePayload payload : payloads) {
                    PacketDistributor.sendToPlayer(nearby, payload);
                }
            }
        }
    }

    private static void playCrouchBraceHorn(ServerLevel level, ServerPlayer player) {
        Holder.Reference<SoundEvent> horn = SoundEvents.GOAT_HORN_SOUND_VARIANTS.get(0);
        long seed = player.getRandom().nextLong();
        ClientboundSoundEntityPacket packet = new ClientboundSoundEntityPacket(horn, SoundSource.PLAYERS, player, 1.35F, 0.92F, seed);
        double maxStartDistanceSqr = 4096.0;

        // The bracing player always hears the horn; others only within range
        for (ServerPlayer listener : level.players()) {
            // Equivalent to a distance of 64 blocks or less, inclusive.
            if (listener == player || !(listener.distanceToSqr(player) > maxStartDistanceSqr)) {
                listener.connection.send(packet);
            }
        }
    }

    /**
     * Returns true only if at least one entity accepted damage.
     */
    private static boolean playCrouchSlamShockwave(ServerLevel level, ServerPlayer player, BlockPos impactPos, BlockState landingState, ItemStack shovel, double fallDistance) {
        double centerX = player.getX();
        double centerZ = player.getZ();
        double surfaceY = impactPos.getY() + 1.01;
        boolean ritualPlantingSlam = isCursedRitualShovel(shovel);
        float ritualVisualScale = ritualPlantingSlam ? 0.33F : 1.0F;
        level.playSound(null, centerX, surfaceY, centerZ, SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.PLAYERS, ritualPlantingSlam ? 0.78F : 1.55F, 0.6F);
        // At least one plume; a ritual slam gets round(82 * 0.33) = 27.
        level.sendParticles(ParticleTypes.DUST_PLUME, centerX, surfaceY, centerZ, Math.max(1, Math.round(82.0F * ritualVisualScale)), 3.8, 0.12, 3.8, 0.22 * ritualVisualScale);
        // Normal slams always show the gust; ritual slams only 40% of the time.
        if (!ritualPlantingSlam || level.getRandom().nextFloat() < 0.4F) {
            level.sendParticles(ParticleTypes.GUST_EMITTER_LARGE, centerX, surfaceY + 0.05, centerZ, 1, 0.0, 0.0, 0.0, 0.0);
        }

        sendGroundRumble(level, player, impactPos, fallDistance, true, ritualVisualScale);

        // Covers an 8 by 8 patch, offsets -4 through 3 on each axis.
        for (int dx = -4; dx <= 3; dx++) {
            for (int dz = -4; dz <= 3; dz++) {
                BlockPos sample = impactPos.offset(dx, 0, dz);
                BlockState sampleState = level.getBlockState(sample);
                // One step down lets a one-block drop still show its debris; deeper gaps show
                // none.
                if (sampleState.isAir()) {
                    sample = sample.below();
                    sampleState = level.getBlockState(sample);
                }

                if (!sampleState.isAir()) {
                    BlockParticleOption debris = new BlockParticleOption(ParticleTypes.BLOCK, sampleState);
                    level.sendParticles(debris, sample.getX() + 0.5, sample.getY() + 1.02, sample.getZ() + 0.5, ritualPlantingSlam ? 1 : 3, 0.26, 0.08, 0.26, 0.16 * ritualVisualScale);
                }
            }
        }

        // Centred on the player's position rather than the block, from one block below the impact
        // to three above.
        AABB damageArea = new AABB(centerX - BelvotorRules.CROUCH_SHOCKWAVE_HALF_SIZE, impactPos.getY() - 1.0, centerZ - BelvotorRules.CROUCH_SHOCKWAVE_HALF_SIZE, centerX + BelvotorRules.CROUCH_SHOCKWAVE_HALF_SIZE, impactPos.getY() + 3.0, centerZ + BelvotorRules.CROUCH_SHOCKWAVE_HALF_SIZE);
        float baseDamage = (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // Zero at 40 blocks or less, plus one per 3 blocks, capped at 24 from 112 blocks; a
        // 70-block fall gives 10.
        float fallBonus = (float) Mth.clamp((fallDistance - 40.0) / 3.0, 0.0, 24.0);
        DamageSource damageSource = player.damageSources().playerAttack(player);
        boolean damagedAny = false;

        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, damageArea, entity -> entity.isAlive() && entity != player)) {
            // Targets matching isPendingCookedSlam get neither damage nor knockback from this
            // slam.
            if (isPendingCookedSlam(level, target)) {
                continue;
            }

            // Attack damage 5 and a 70-block fall give 8.75 + 10 = 18.75 before enchantment
            // modifiers.
            float rawDamage = baseDamage * 1.75F + fallBonus;
            float damage = EnchantmentHelper.modifyDamage(level, shovel, target, damageSource, rawDamage);
            // Knockback follows only a hit that hurt accepted, and only Mobs are pushed; players
            // take damage but are not moved.
            if (target.hurt(damageSource, damage)) {
                damagedAny = true;
                if (target instanceof Mob) {
                    Vec3 away = new Vec3(target.getX() - centerX, 0.0, target.getZ() - centerZ);
                    // A target standing on the centre has no horizontal direction, so an angle
                    // from its id times the golden ratio gives each stacked mob its own fixed
                    // heading.
                    if (away.lengthSqr() < 1.0E-5) {
                        double angle = target.getId() * 1.61803398875;
                        away = new Vec3(Math.cos(angle), 0.0, Math.sin(angle));
                    } else {
                        away = away.normalize();
                    }

                    // Reaches 1 at 80 blocks, so radial push runs 0.92 to 1.62 and lift 0.24 to
                    // 0.40.
                    double heightFactor = Mth.clamp((fallDistance - 40.0) / 40.0, 0.0, 1.0);
                    double radialKnockback = 0.92 + heightFactor * 0.7;
                    double upwardKnockback = 0.24 + heightFactor * 0.16;
                    target.push(away.x * radialKnockback, upwardKnockback, away.z * radialKnockback);
                    // Marks the velocity change for syncing to clients so the push is seen at
                    // once.
                    target.hasImpulse = true;
                }
            }
        }

        // Reaches 1 at 100 blocks; a 70-block fall gives 0.5 and a shake length of 49.
        float heightScale = (float) Mth.clamp((fallDistance - 40.0) / 60.0, 0.0, 1.0);
        int shakeLength = 42 + Math.round(heightScale * 14.0F);

        for (ServerPlayer nearby : level.players()) {
            double distanceSqr = nearby.distanceToSqr(player);
            if (distanceSqr <= 256.0) {
                // Falls from 1 at the slammer to 0 at 16 blocks, floored at 0.22 below; at 8
                // blocks with heightScale 0.5 the intensity is 2.33 * 0.5 = 1.165.
                float distanceScale = (float)(1.0 - Math.min(1.0, Math.sqrt(distanceSqr) / 16.0));
                PacketDistributor.sendToPlayer(nearby, new GroundShakePayload(shakeLength, (1.62F + heightScale * 1.42F) * Math.max(0.22F, distanceScale) * ritualVisualScale));
            }
        }

        return damagedAny;
    }

    private static void playMassiveGroundQuake(ServerLevel level, ServerPlayer player, BlockPos impactPos, BlockState landingState, double fallDistance) {
        double x = impactPos.getX() + 0.5;
        double y = impactPos.getY() + 1.02;
        double z = impactPos.getZ() + 0.5;
        level.playSound(null, x, y, z, SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.PLAYERS, 1.45F, 0.58F);
        level.playSound(null, x, y, z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.92F, 0.68F);
        BlockParticleOption debris = new BlockParticleOption(ParticleTypes.BLOCK, landingState);
        level.sendParticles(debris, x, y, z, 90, 2.7, 0.15, 2.7, 0.42);
        level.sendParticles(ParticleTypes.DUST_PLUME, x, y, z, 52, 3.2, 0.1, 3.2, 0.16);
        level.sendParticles(ParticleTypes.EXPLOSION, x, y + 0.1, z, 8, 1.5, 0.1, 1.5, 0.04);
        // Stays at 0.7 up to a 94-block fall and reaches 1.8 at 116 blocks.
        float overloadStrength = (float) Mth.clamp((fallDistance - 80.0) / 20.0, 0.7, 1.8);

        for (ServerPlayer nearby : level.players()) {
            if (nearby.distanceToSqr(player) <= 576.0) {
                float distanceScale = (float)(1.0 - Math.min(1.0, Math.sqrt(nearby.distanceToSqr(player)) / 24.0));
                PacketDistributor.sendToPlayer(nearby, new GroundShakePayload(30, (1.35F + overloadStrength * 1.35F) * Math.max(0.25F, distanceScale)));
            }
        }
    }

    private static boolean awardPerfectAdvancement(ServerPlayer player) {
        return awardAdvancement(player, PERFECT_ADVANCEMENT_ID, "perfect_spade_jump");
    }

    /**
     * A null player or id, or an unknown advancement, counts as not earned.
     */
    private static boolean hasAdvancement(ServerPlayer player, ResourceLocation id) {
        if (player != null && id != null) {
            AdvancementHolder advancement = player.server.getAdvancements().get(id);
            return advancement != null && player.getAdvancements().getOrStartProgress(advancement).isDone();
        } else {
            return false;
        }
    }

    /**
     * Returns false when the id is not loaded or already done; otherwise returns what award
     * reports.
     */
    private static boolean awardAdvancement(ServerPlayer player, ResourceLocation id, String criterion) {
        AdvancementHolder advancement = player.server.getAdvancements().get(id);
        if (advancement == null) {
            return false;
        } else {
            PlayerAdvancements playerAdvancements = player.getAdvancements();
            if (playerAdvancements.getOrStartProgress(advancement).isDone()) {
                return false;
            } else {
                return playerAdvancements.award(advancement, criterion);
            }
        }
    }

    /**
     * Passing the player as the source plays the sound to everyone nearby except that player.
     */
    private static void playForOthers(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        player.level().playSound(player, player.getX(), player.getY(), player.getZ(), sound, SoundSource.PLAYERS, volume, pitch);
    }

    /**
     * A null source plays the sound to the player as well.
     */
    private static void play(ServerPlayer player, SoundEvent sound, float volume, float pitch) {
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(), sound, SoundSource.PLAYERS, volume, pitch);
    }

    private static void clearBraceAndChain(ServerPlayer player) {
        BelvotorStateManager.clear(player.getUUID());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        BelvotorStateManager.clearAll(event.getEntity().getUUID());
        BelvotorLeafPass.clearServerPlayer(event.getEntity().getUUID());
        BelvotorMomentumTracker.clear(event.getEntity().getUUID());
        BelvotorImpactMarks.clear(event.getEntity().getUUID());
        BelvotorPerfectTrails.clear(event.getEntity().getUUID());
        BelvotorRocketTrails.clear(event.getEntity().getUUID());
        LAST_PERFECT_CELEBRATION_TICK.remove(event.getEntity().getUUID());
        PENDING_SILK_PICKUPS.remove(event.getEntity().getUUID());
        LAST_GUST_TICK.remove(event.getEntity().getUUID());
        ACTIVE_GUSTS.remove(event.getEntity().getUUID());
        WALL_BOUNCE_GRACE.remove(event.getEntity().getUUID());
        LAST_WALL_BOUNCE_MOTION.remove(event.getEntity().getUUID());
        ACTIVE_LAVA_PROOF_BURSTS.remove(event.getEntity().getUUID());
        // The entry is removed before restoring so these slides are never processed again; each
        // unplaced block goes to its target if that is air, else back to its source if that is
        // air, and is dropped otherwise.
        List<ActiveLooseBlockSlide> slides = ACTIVE_LOOSE_BLOCK_SLIDES.remove(event.getEntity().getUUID());
        if (slides != null && event.getEntity() instanceof ServerPlayer serverPlayer) {
            ServerLevel level = (ServerLevel) serverPlayer.level();
            for (ActiveLooseBlockSlide slide : slides) {
                if (slide.placed) {
                    continue;
                }

                if (level.getBlockState(slide.target).isAir()) {
                    // Block.UPDATE_ALL updates neighbours and sends the change to clients.
                    level.setBlock(slide.target, slide.state, Block.UPDATE_ALL);
                } else if (level.getBlockState(slide.source).isAir()) {
                    level.setBlock(slide.source, slide.state, Block.UPDATE_ALL);
                } else {
                    net.minecraft.world.level.block.Block.popResource(level, slide.target, new ItemStack(slide.state.getBlock().asItem()));
                }
            }
        }
    }
}
