package com.belvotor.belvotor;
import com.belvotor.belvotor.network.GroundRumblePayload;
import com.belvotor.belvotor.network.GroundShakePayload;
import com.belvotor.belvotor.network.RitualMusicPayload;
import com.belvotor.belvotor.network.StuckShovelPayload;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

public final class BelvotorEvents {
    private static final ResourceLocation CURSED_LIGHTNING_ADVANCEMENT_ID = ResourceLocation.fromNamespaceAndPath(
            "belvotor", "answered_by_the_storm");
    private static final ResourceLocation GOOD_ENDING_ADVANCEMENT_ID = ResourceLocation.fromNamespaceAndPath(
            "belvotor", "good_ending");

    /**
     * Open shovels, keyed by dimension and then by block position. A dimension's inner map is
     * dropped once its last shovel is removed.
     */
    private static final Map<ResourceKey<Level>, Map<BlockPos, ActiveStuckShovel>> ACTIVE_STUCK_SHOVELS = new HashMap<>();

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
            if (dx * dx + dz * dz > 196.0 || Math.abs(player.getY() - origin.getY()) > 8.0) continue;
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
        if (participants.size() > 5) {
            return new ArrayList<>(participants.subList(0, 5));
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
        broadcastStuckShovel(level, new StuckShovelPayload(3, pos.getX(), pos.getY(), pos.getZ(), stuck.shovel));
        // The owner may be offline, in which case the advancement is not awarded.
        ServerPlayer ritualOwner = level.getServer().getPlayerList().getPlayer(stuck.ownerId);
        if (ritualOwner != null) {
            awardAdvancement(ritualOwner, CURSED_LIGHTNING_ADVANCEMENT_ID, "answered_by_the_storm");
        }
        broadcastRitualMusic(level, new RitualMusicPayload(0, pos.getX(), pos.getY(), pos.getZ()), pos, 96.0);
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
            broadcastStuckShovel(level, new StuckShovelPayload(1,
                    found.getX(), found.getY(), found.getZ(), ItemStack.EMPTY));
            level.playSound(null, found, SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(), SoundSource.PLAYERS, 0.34F, 0.58F);
            return true;
        }
        // Blocks interaction for 60 ticks after awakening.
        if (awakenedArtifact && stuck.awakenedTick > 0L && now - stuck.awakenedTick < 60L) {
            broadcastStuckShovel(level, new StuckShovelPayload(1,
                    found.getX(), found.getY(), found.getZ(), ItemStack.EMPTY));
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, found.getX() + 0.5, found.getY() + 1.15, found.getZ() + 0.5, 8, 0.32, 0.48, 0.32, 0.045);
            level.playSound(null, found, SoundEvents.BEACON_DEACTIVATE, SoundSource.PLAYERS, 0.45F, 0.62F);
            return true;
        }

        long age = now - stuck.createdTick;
        // A freshly placed shovel ignores clicks for its first 20 ticks.
        if (age < 20L) {
            broadcastStuckShovel(level, new StuckShovelPayload(1,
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
                broadcastStuckShovel(level, new StuckShovelPayload(1,
                        found.getX(), found.getY(), found.getZ(), ItemStack.EMPTY));
                level.playSound(null, found, SoundEvents.CHAIN_HIT, SoundSource.PLAYERS, 0.38F, 0.72F);
                return true;
            }
            stuck.extractionHits++;
            broadcastStuckShovel(level, new StuckShovelPayload(1,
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
        broadcastStuckShovel(level, new StuckShovelPayload(2,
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
}
