package com.belvotor.belvotor;
import com.belvotor.belvotor.network.RitualFocusPayload;
import com.belvotor.belvotor.network.RitualMusicPayload;
import com.belvotor.belvotor.network.StuckShovelPayload;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BelvotorEvents {

    /**
     * All ritual state is kept per dimension, then keyed by the center position or the entity id.
     */
    private static final Map<ResourceKey<Level>, Map<BlockPos, ActiveStuckShovel>> ACTIVE_STUCK_SHOVELS = new HashMap<>();

    private static final Map<ResourceKey<Level>, List<PendingRitualMorph>> PENDING_RITUAL_MORPHS = new HashMap<>();
    private static final Map<ResourceKey<Level>, Map<UUID, RitualShovelBouncer>> RITUAL_SHOVEL_BOUNCERS = new HashMap<>();


    private static final class RitualShovelBouncer {
        final boolean torque;

        long nextBounceTick;

        /**
         * Long.MIN_VALUE marks a bouncer that has not launched yet.
         */
        long launchTick = Long.MIN_VALUE;

        boolean airborne;

        UUID shovelVisualId;

        RitualShovelBouncer(boolean torque, long nextBounceTick) {
            this.torque = torque;
            this.nextBounceTick = nextBounceTick;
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
        final Set<UUID> flungHitEntityIds = new HashSet<>();

        PendingRitualMorph(BlockPos target, BlockState original, BlockState replacement, long startTick, long endTick) {
            // Immutable copies are stored, so a mutable position passed in and reused later cannot
            // shift these keys.
            this.originalTarget = target.immutable();
            this.target = target.immutable();
            this.original = original;
            this.replacement = replacement;
            this.startTick = startTick;
            this.endTick = endTick;
        }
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
        zombie.addEffect(new MobEffectInstance(MobEffects.GLOWING, -1, 0, false, false, false));
        zombie.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 50, 1, false, false, false));

        zombie.getPersistentData().putBoolean("BelvotorTorque", true);
        zombie.getPersistentData().putLong("BelvotorTrialSpawnTick", level.getGameTime());
        AttributeInstance scale = zombie.getAttribute(Attributes.SCALE);
        if (scale != null) {
            scale.setBaseValue(1.72);
        }
        AttributeInstance health = zombie.getAttribute(Attributes.MAX_HEALTH);
        if (health != null) {
            health.setBaseValue(96.0D);
            // Health is refilled after raising the maximum so the zombie starts at the full 96.
            zombie.setHealth(zombie.getMaxHealth());
        }
        AttributeInstance damage = zombie.getAttribute(Attributes.ATTACK_DAMAGE);
        if (damage != null) {
            // The base damage is raised to 7.5 but never lowered if it is already higher.
            damage.setBaseValue(Math.max(7.5D, damage.getBaseValue()));
        }
        AttributeInstance speed = zombie.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed != null) {
            speed.setBaseValue(0.34D);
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
            if (view.lengthSqr() < 1.0E-6 || player.getLookAngle().normalize().dot(view.normalize()) < 0.80) {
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
        stuck.finalGazeTicks = Math.min(120, stuck.finalGazeTicks + 1);
        float progress = Mth.clamp(stuck.finalGazeTicks / 120.0F, 0.0F, 1.0F);
        for (ServerPlayer player : players) {
            PacketDistributor.sendToPlayer(player, new RitualFocusPayload(progress, false));
        }
        // The shovel shakes more often as the gaze progresses.
        int shakeDelay = Math.max(1, Math.round(7.0F - progress * 6.0F));
        if (stuck.finalGazeTicks % shakeDelay == 0) {
            broadcastStuckShovel(level, new StuckShovelPayload(1, center.getX(), center.getY(), center.getZ(), ItemStack.EMPTY));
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
        if (stuck.finalGazeTicks >= 120) {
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
        broadcastRitualMusic(level, new RitualMusicPayload(3, center.getX(), center.getY(), center.getZ()), center, 96.0);
        scheduleRitualArenaBarDecay(level, center);
        stuck.arenaLocked = false;

        // The shovel falls back down as an item that can be picked up again.
        ItemEntity dropped = new ItemEntity(level, center.getX() + 0.5, center.getY() + 3.2, center.getZ() + 0.5, stuck.shovel.copy());
        dropped.setDeltaMovement(0.0, -0.18, 0.0);
        dropped.setPickUpDelay(30);
        level.addFreshEntity(dropped);
        broadcastStuckShovel(level, new StuckShovelPayload(2, center.getX(), center.getY(), center.getZ(), ItemStack.EMPTY));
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

}
