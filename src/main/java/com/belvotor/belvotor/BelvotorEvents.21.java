package com.belvotor.belvotor;

import com.belvotor.belvotor.network.GroundRumblePayload;
import com.belvotor.belvotor.network.GroundShakePayload;
import com.belvotor.belvotor.network.StuckShovelPayload;
import com.belvotor.belvotor.state.BelvotorStateManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSoundEntityPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BelvotorEvents {
    private static final ResourceLocation PERFECT_ADVANCEMENT_ID = ResourceLocation.fromNamespaceAndPath("belvotor", "perfect_spade_jump");
    /**
     * Per-player state keyed by UUID; onLogout removes every entry so nothing outlives the
     * session.
     */
    private static final Map<UUID, Long> LAST_PERFECT_CELEBRATION_TICK = new HashMap();
    private static final Map<UUID, Map<Item, PendingSilkPickup>> PENDING_SILK_PICKUPS = new HashMap();
    private static final Map<UUID, Long> LAST_GUST_TICK = new HashMap();
    private static final Map<UUID, BelvotorEvents.ActiveWindGust> ACTIVE_GUSTS = new HashMap();
    private static final Map<UUID, List<ActiveLooseBlockSlide>> ACTIVE_LOOSE_BLOCK_SLIDES = new HashMap<>();
    private static final Map<UUID, ActiveLavaProofImpactBurst> ACTIVE_LAVA_PROOF_BURSTS = new HashMap<>();
    private static final Map<UUID, Vec3> LAST_WALL_BOUNCE_MOTION = new HashMap<>();
    private static final Map<UUID, BounceCollisionGrace> WALL_BOUNCE_GRACE = new HashMap<>();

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

    private static void spawnEnchantTableGlyphToward(ServerLevel level, ServerPlayer viewer, Vec3 target, long salt, double radius) {
        // Golden-ratio spread turns the salt into an evenly distributed angle around the target
        double phase = (double) salt * 0.6180339887498948 % 1.0 * 3.141592653589793 * 2.0;
        // A negative salt leaves a negative remainder, so it is wrapped into 0 to 2 pi.
        if (phase < 0.0) {
            phase += 6.283185307179586;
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
        double x = (double) payload.x() + 0.5;
        double y = (double) payload.y() + 0.5;
        double z = (double) payload.z() + 0.5;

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
        Holder.Reference<SoundEvent> horn = (Holder.Reference<SoundEvent>) SoundEvents.GOAT_HORN_SOUND_VARIANTS.get(0);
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
        double surfaceY = (double) impactPos.getY() + 1.01;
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
                    level.sendParticles(debris, (double)sample.getX() + 0.5, (double)sample.getY() + 1.02, (double)sample.getZ() + 0.5, ritualPlantingSlam ? 1 : 3, 0.26, 0.08, 0.26, 0.16 * ritualVisualScale);
                }
            }
        }

        // Centred on the player's position rather than the block, from one block below the impact
        // to three above.
        AABB damageArea = new AABB(centerX - 4.0, (double)impactPos.getY() - 1.0, centerZ - 4.0, centerX + 4.0, (double)impactPos.getY() + 3.0, centerZ + 4.0);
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
                        double angle = (double)target.getId() * 1.61803398875;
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
        double x = (double)impactPos.getX() + 0.5;
        double y = (double)impactPos.getY() + 1.02;
        double z = (double)impactPos.getZ() + 0.5;
        level.playSound(null, x, y, z, SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.PLAYERS, 1.45F, 0.58F);
        level.playSound(null, x, y, z, (SoundEvent) SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 0.92F, 0.68F);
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
                    // Flag 3 updates neighbours and sends the change to clients.
                    level.setBlock(slide.target, slide.state, 3);
                } else if (level.getBlockState(slide.source).isAir()) {
                    level.setBlock(slide.source, slide.state, 3);
                }
            }
        }
    }
}
