/*
 * Runs two server-side particle trails for players: a timed trail that start begins and tickOwner
 * advances once per tick, and a walking dust trail that tickWalkingElegance samples. State is kept
 * per player UUID in static maps. TrailState holds the countdown and age, TRAIL_HISTORY queues
 * recent positions so particles appear where the player was, WALK_HISTORY keeps the last walk
 * sample, and LAST_ELEGANCE_ROCKET_TICK spaces out the ambient fireworks. tickOwner does nothing
 * until start has run, and clear drops all four entries for a player. Colours come from RAINBOW,
 * or from PERSISTANCE_PASTELS when the main-hand item is awakened.
 */
package com.belvotor.belvotor;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

public final class BelvotorPerfectTrails {
    private BelvotorPerfectTrails() {
    }

    private static final int NORMAL_TRAIL_TICKS = 140; // 7 seconds.
    private static final int ELEGANCE_TRAIL_TICKS = 100; // 5 seconds.
    /**
     * Timed trail per player, where an absent entry means no trail; tickOwner replaces the record
     * every tick rather than changing it.
     */
    private static final Map<UUID, TrailState> ACTIVE = new HashMap<>();
    /**
     * Recent positions, one added per tickOwner call, used as a delay line so particles lag behind
     * the player.
     */
    private static final Map<UUID, java.util.ArrayDeque<Vec3>> TRAIL_HISTORY = new HashMap<>();
    /**
     * Last walk sample per player, written only on the ticks that tickWalkingElegance actually
     * samples.
     */
    private static final Map<UUID, Vec3> WALK_HISTORY = new HashMap<>();
    /**
     * Game time of the last ambient rocket; trail expiry leaves it in place, so a new elegance
     * trail still waits out the interval from the previous rocket.
     */
    private static final Map<UUID, Long> LAST_ELEGANCE_ROCKET_TICK = new HashMap<>();
    /**
     * Minimum game ticks between ambient rockets while airborne.
     */
    private static final int ELEGANCE_AMBIENT_ROCKET_INTERVAL = 44;

    /**
     * Starting again while a trail runs resets the countdown and age and reseeds the history with
     * the current position, so emission pauses for the full delay again.
     */
    public static void start(ServerPlayer player, boolean elegance) {
        int duration = elegance ? ELEGANCE_TRAIL_TICKS : NORMAL_TRAIL_TICKS;
        ACTIVE.put(player.getUUID(), new TrailState(duration, elegance, 0));
        java.util.ArrayDeque<Vec3> history = new java.util.ArrayDeque<>();
        history.addLast(player.position());
        TRAIL_HISTORY.put(player.getUUID(), history);
    }

    public static void tickOwner(ServerPlayer player) {
        TrailState state = ACTIVE.get(player.getUUID());
        if (state == null) {
            return;
        }

        // The countdown starts at the duration, and the call that would take it below zero removes
        // the trail; a 140-tick trail therefore emits on 140 calls and ends on the 141st.
        int remaining = state.remainingTicks - 1;
        if (remaining < 0) {
            ACTIVE.remove(player.getUUID());
            TRAIL_HISTORY.remove(player.getUUID());
            return;
        }

        ServerLevel level = (ServerLevel) player.level();

        // Ambient rockets appear only for an elegance trail while the player is off the ground.
        if (state.elegance && !player.onGround()) {

            long tick = level.getGameTime();
            // The default of Long.MIN_VALUE / 2 makes the first difference large and positive
            // without overflowing, so the first eligible tick fires.
            long lastRocketTick = LAST_ELEGANCE_ROCKET_TICK.getOrDefault(player.getUUID(), Long.MIN_VALUE / 2L);

            // age >= 6 holds back the first rocket for six ticks after start.
            if (state.age >= 6 && tick - lastRocketTick >= ELEGANCE_AMBIENT_ROCKET_INTERVAL) {
                spawnEleganceAmbientRocket(level, player, state.age);
                LAST_ELEGANCE_ROCKET_TICK.put(player.getUUID(), tick);
            }
        }

        Vec3 velocity = player.getDeltaMovement();
        Vec3 horizontalVelocity = new Vec3(velocity.x, 0.0D, velocity.z);

        Vec3 look = player.getLookAngle();
        Vec3 horizontalLook = new Vec3(look.x, 0.0D, look.z);
        // Elegance trails base the sideways spread on where the player looks; otherwise, or when
        // looking nearly straight up or down, they use horizontal motion.
        Vec3 directionSource = state.elegance && horizontalLook.lengthSqr() > 0.0001D
                ? horizontalLook
                : horizontalVelocity;

        // Emit from a position recorded some ticks ago so the trail spawns behind the
        // player.
        int delayTicks = 18;
        double spacing = 3.2D;
        java.util.ArrayDeque<Vec3> history = TRAIL_HISTORY.computeIfAbsent(player.getUUID(),
                ignored -> new java.util.ArrayDeque<>());
        history.addLast(player.position());
        // start seeds one position and each call adds one, so the first emission comes on the 18th
        // call and releases the start position; from then on the queue holds 18 entries and the
        // emitter lags exactly 18 ticks.
        Vec3 emitterPos = history.size() > delayTicks ? history.removeFirst() : null;

        // No particles appear until the player is at least 3.2 blocks from the delayed position,
        // so standing still or moving slowly leaves no trail, yet the countdown still runs.
        boolean hasOriginTrail = emitterPos != null
                && player.position().distanceToSqr(emitterPos) >= spacing * spacing;

        int totalTrailTicks = state.elegance ? ELEGANCE_TRAIL_TICKS : NORMAL_TRAIL_TICKS;
        // progress falls from just under 1 to 0; for example, 70 remaining of 140 gives 0.5, which
        // scales a normal dust size of 1.3 by 0.86 to about 1.12.
        float progress = (float) remaining / totalTrailTicks;
        int denseAgeLimit = state.elegance ? 25 : 50;
        int fadingAgeLimit = state.elegance ? 50 : 100;

        int particlesThisTick;
        if (state.age < denseAgeLimit) {
            // Normal trails give 3 per tick while dense and 2 while fading, then alternate 1 and
            // 0; elegance alternates 3/2, then 2/1, then 1/0.
            particlesThisTick = state.elegance ? (state.age & 1) == 0 ? 3 : 2 : 3;
        } else if (state.age < fadingAgeLimit) {
            particlesThisTick = state.elegance ? (state.age & 1) == 0 ? 2 : 1 : 2;
        } else {
            particlesThisTick = (state.age & 1) == 0 ? 1 : 0;
        }

        if (hasOriginTrail) {
            boolean ominousTrail = BelvotorOminousData.isAwakened(player.getMainHandItem());
            Vector3f[] trailColors = ominousTrail ? PERSISTANCE_PASTELS : RAINBOW;
            // Awakened trails double the count with a floor of 4, so even the tail phase, where
            // particlesThisTick can be 0, emits 4.
            int awakenedParticleCount = Math.max(4, particlesThisTick * 2);
            int loopCount = ominousTrail ? awakenedParticleCount : particlesThisTick;

            for (int i = 0; i < loopCount; i++) {

                // The colour steps two entries per tick plus one per particle; for example, age 3
                // and i 1 give 7 % 7 = 0, which is rose in RAINBOW.
                int colorIndex = (state.age * 2 + i) % trailColors.length;

                DustParticleOptions dust = new DustParticleOptions(
                        trailColors[colorIndex],
                        (ominousTrail ? 1.22F : state.elegance ? 1.55F : 1.3F) * (0.72F + progress * 0.28F));

                // Even and odd particles go to opposite sides of the path, 0.10 to 0.30 blocks off
                // it.
                double sideOffset = (i % 2 == 0 ? -1.0D : 1.0D)
                        * (0.10D + player.getRandom().nextDouble() * 0.20D);

                // (-z, 0, x) is the horizontal perpendicular of the direction; a near-zero
                // direction skips the sideways offset instead of normalizing a tiny vector.
                Vec3 side = directionSource.lengthSqr() > 0.0001D
                        ? new Vec3(-directionSource.z, 0.0D, directionSource.x).normalize().scale(sideOffset)
                        : Vec3.ZERO;

                double randomRadius = (ominousTrail ? 0.78D : state.elegance ? 0.55D : 0.38D);

                double particleX = emitterPos.x + side.x
                        + (player.getRandom().nextDouble() - 0.5D) * randomRadius;
                double particleY = emitterPos.y + 0.035D + player.getRandom().nextDouble()
                        * (state.elegance ? 0.16D : 0.24D);
                double particleZ = emitterPos.z + side.z
                        + (player.getRandom().nextDouble() - 0.5D) * randomRadius;

                // With count 1, the delta and speed values add a small random spread around the
                // computed point.
                level.sendParticles(
                        dust,
                        particleX,
                        particleY,
                        particleZ,
                        1,
                        0.025D,
                        0.035D,
                        0.025D,
                        0.018D);
            }

            if (ominousTrail) {
                // Awakened extras are keyed to age: reverse portal every second tick, witch every
                // third and soul every fifth.
                if ((state.age & 1) == 0) {
                    level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                            emitterPos.x, emitterPos.y + 0.08D, emitterPos.z,
                            2, 0.28D, 0.10D, 0.28D, 0.025D);
                }
                if (state.age % 3 == 0) {
                    level.sendParticles(ParticleTypes.WITCH,
                            emitterPos.x, emitterPos.y + 0.10D, emitterPos.z,
                            1, 0.22D, 0.08D, 0.22D, 0.012D);
                }
                if (state.age % 5 == 0) {
                    level.sendParticles(ParticleTypes.SOUL,
                            emitterPos.x, emitterPos.y + 0.04D, emitterPos.z,
                            1, 0.18D, 0.04D, 0.18D, 0.004D);
                }
            }

            if (state.elegance) {
                // Elegance extras are also keyed to age: an end rod every fourth tick and an
                // enchant particle every third.
                if (state.age % 4 == 0) {
                    Vec3 pearl = emitterPos.add(0.0D, 0.055D + player.getRandom().nextDouble() * 0.12D, 0.0D);
                    level.sendParticles(ParticleTypes.END_ROD,
                            pearl.x, pearl.y, pearl.z,
                            1, 0.10D, 0.08D, 0.10D, 0.012D);
                }
                if (state.age % 3 == 0) {
                    Vec3 shimmer = emitterPos.add(0.0D, 0.075D, 0.0D);
                    level.sendParticles(ParticleTypes.ENCHANT,
                            shimmer.x, shimmer.y, shimmer.z,
                            1, 0.16D, 0.16D, 0.16D, 0.08D);
                }
            }
        }

        // Age advances even on ticks that emitted nothing.
        ACTIVE.put(player.getUUID(), new TrailState(remaining, state.elegance, state.age + 1));
    }

    public static void tickWalkingElegance(ServerPlayer player) {

        // Only grounded, unmounted, non-gliding players moving at least 0.05 blocks per tick
        // horizontally leave walk dust.
        if (!player.onGround() || player.isPassenger() || player.isFallFlying()) {
            return;
        }

        Vec3 velocity = player.getDeltaMovement();
        Vec3 horizontal = new Vec3(velocity.x, 0.0D, velocity.z);

        if (horizontal.lengthSqr() < 0.05D * 0.05D) {
            return;
        }

        ServerLevel level = (ServerLevel) player.level();
        long tick = level.getGameTime();
        boolean awakenedTrail = BelvotorOminousData.isAwakened(player.getMainHandItem());
        int intervalTicks = awakenedTrail ? 2 : 5;

        // Samples every 5 ticks, or every 2 when awakened; adding the entity id staggers players
        // onto different ticks.
        if (Math.floorMod(tick + player.getId(), intervalTicks) != 0L) {
            return;
        }

        Vec3 currentPos = player.position();
        // put stores the new sample and returns the previous one, which is where the dust goes;
        // the very first sample only seeds the map.
        Vec3 previous = WALK_HISTORY.put(player.getUUID(), currentPos);

        // A move of under 0.18 blocks since the last sample emits nothing, but the sample is still
        // replaced.
        if (previous == null || currentPos.distanceToSqr(previous) < 0.18D * 0.18D) {
            return;
        }

        Vector3f[] walkingTrailColors = awakenedTrail ? PERSISTANCE_PASTELS : RAINBOW;
        int baseParticleCount = awakenedTrail ? 5 : 1;

        for (int i = 0; i < baseParticleCount; i++) {

            // The colour advances one entry per sample, offset by the entity id and the particle
            // index.
            int colorIndex = Math.floorMod(
                    (int) (tick / Math.max(1, intervalTicks)) + player.getId() + i,
                    walkingTrailColors.length);

            DustParticleOptions dust = new DustParticleOptions(
                    walkingTrailColors[colorIndex],
                    awakenedTrail ? 0.92F : 0.78F);

            double spreadCoefficient = awakenedTrail ? 0.55D : 0.24D;

            double x = previous.x + (player.getRandom().nextDouble() - 0.5D) * spreadCoefficient;
            double y = previous.y + 0.025D + player.getRandom().nextDouble() * (awakenedTrail ? 0.12D : 0.065D);
            double z = previous.z + (player.getRandom().nextDouble() - 0.5D) * spreadCoefficient;

            level.sendParticles(
                    dust,
                    x, y, z,
                    1,
                    0.025D,
                    0.015D,
                    0.025D,
                    awakenedTrail ? 0.010D : 0.006D);
        }

        if (awakenedTrail) {
            level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                    previous.x, previous.y + 0.08D, previous.z,
                    2, 0.28D, 0.08D, 0.28D, 0.020D);
            // Adds a witch particle only on samples whose game time is a multiple of 4.
            if ((tick & 3L) == 0L) {
                level.sendParticles(ParticleTypes.WITCH,
                        previous.x, previous.y + 0.10D, previous.z,
                        1, 0.18D, 0.06D, 0.18D, 0.008D);
            }
        } else if (Math.floorMod(tick + player.getId(), 20L) == 0L) {
            level.sendParticles(ParticleTypes.ENCHANT,
                    previous.x, previous.y + 0.065D, previous.z,
                    1, 0.04D, 0.02D, 0.04D, 0.020D);
        }

    }

    /**
     * Builds a firework whose palette and shape come from paletteIndex, launches it from a random
     * point above the player and registers it with BelvotorRocketTrails.
     */
    private static void spawnEleganceAmbientRocket(ServerLevel level, ServerPlayer player, int age) {
        // paletteIndex lies in 0 to 6 and shifts every seven ticks of age plus a random offset;
        // for example, age 14 and random 5 give (2 + 5) mod 7 = 0, which is palette 0 with the
        // STAR shape.
        int paletteIndex = Math.floorMod(age / 7 + player.getRandom().nextInt(RAINBOW.length), RAINBOW.length);
        boolean ominousElegance = BelvotorOminousData.isAwakened(player.getMainHandItem());

        int[] palette;
        if (ominousElegance) {
            // There are only four palettes per mode, so indices 0 and 4, 1 and 5, and 2 and 6
            // share colours, though they can differ in shape.
            palette = switch (paletteIndex % 4) {
                case 0 -> new int[] { 0xa7f2b6, 0xd1b3ff };
                case 1 -> new int[] { 0xc3f5cb, 0xc48eff };
                case 2 -> new int[] { 0x9be8b2, 0xe0c4ff };
                default -> new int[] { 0xb8f0c2, 0xb99cff };
            };
        } else {
            palette = switch (paletteIndex % 4) {
                case 0 -> new int[] { 0x95dfff, 0xb8e8ff }; // elegant cyan
                case 1 -> new int[] { 0xb7f4d0, 0x9fe7ff }; // elegant green
                case 2 -> new int[] { 0xd6c4ff, 0xf0c7ff }; // elegant violet
                default -> new int[] { 0xffe2a8, 0xffbfd1 }; // elegant gold
            };
        }

        // The main colours are the pair, fading to the second colour and white, with trail and
        // twinkle on.
        FireworkExplosion explosion = new FireworkExplosion(
                (paletteIndex & 1) == 0 ? FireworkExplosion.Shape.STAR : FireworkExplosion.Shape.SMALL_BALL,
                IntList.of(palette[0], palette[1]),
                IntList.of(palette[1], 0xffffff),
                true,
                true);

        ItemStack fireworkStack = new ItemStack(Items.FIREWORK_ROCKET);
        fireworkStack.set(DataComponents.FIREWORKS, new Fireworks(2, List.of(explosion)));

        double angle = player.getRandom().nextDouble() * Math.PI * 2.0D;

        // Spawns on a horizontal ring 0.45 to 0.80 blocks from the player, 2.1 to 2.45 blocks
        // above their feet.
        double side = 0.45D + player.getRandom().nextDouble() * 0.35D;
        double x = player.getX() + Math.cos(angle) * side;
        double y = player.getY() + 2.1D + player.getRandom().nextDouble() * 0.35D;
        double z = player.getZ() + Math.sin(angle) * side;

        FireworkRocketEntity rocket = new FireworkRocketEntity(level, fireworkStack, x, y, z, true);
        rocket.setSilent(true);
        // The rocket is silent and ignores block collision.
        rocket.noPhysics = true;

        // The velocity drifts outward along the same angle as the spawn offset while rising 0.34
        // to 0.44 per tick.
        double drift = 0.045D + player.getRandom().nextDouble() * 0.055D;
        double rise = 0.34D + player.getRandom().nextDouble() * 0.10D;
        rocket.setDeltaMovement(
                Math.cos(angle) * drift,
                rise,
                Math.sin(angle) * drift);

        level.addFreshEntity(rocket);
        // Passes the palette index, its palette group (index mod 4) and a random value from 15 to
        // 20.
        BelvotorRocketTrails.trackCelebrationRocket(
                player,
                rocket,
                paletteIndex,
                paletteIndex % 4,
                15 + player.getRandom().nextInt(6),
                false,
                true);
    }

    /**
     * Removes every per-player entry, including the rocket timer and walk sample that trail expiry
     * leaves behind.
     */
    public static void clear(UUID playerId) {
        ACTIVE.remove(playerId);
        TRAIL_HISTORY.remove(playerId);
        WALK_HISTORY.remove(playerId);
        LAST_ELEGANCE_ROCKET_TICK.remove(playerId);

    }

    /**
     * Seven pastel RGB colours with components in 0 to 1; every index into this table is taken
     * modulo its length.
     */
    private static final Vector3f[] RAINBOW = new Vector3f[] {
            new Vector3f(1.00F, 0.58F, 0.62F), // rose
            new Vector3f(1.00F, 0.72F, 0.50F), // peach
            new Vector3f(1.00F, 0.94F, 0.58F), // butter
            new Vector3f(0.62F, 0.94F, 0.68F), // mint
            new Vector3f(0.58F, 0.84F, 1.00F), // sky
            new Vector3f(0.70F, 0.64F, 1.00F), // periwinkle
            new Vector3f(0.92F, 0.62F, 1.00F) // lilac
    };

    /**
     * Green and violet pastels used for the awakened trail and walk dust.
     */
    private static final Vector3f[] PERSISTANCE_PASTELS = new Vector3f[] {
            new Vector3f(0.34F, 0.96F, 0.52F),
            new Vector3f(0.58F, 1.00F, 0.68F),
            new Vector3f(0.38F, 0.12F, 0.62F),
            new Vector3f(0.64F, 0.28F, 0.92F),
    };

    /**
     * An immutable per-tick snapshot in which remainingTicks counts down and age counts up from 0.
     */
    private record TrailState(int remainingTicks, boolean elegance, int age) {
    }
}
