package com.belvotor.belvotor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class BelvotorEvents {

    /**
     * Key of the advancement granted once a single gust has pushed ten entities.
     */
    private static final ResourceLocation CLEAR_THE_RUNWAY_ADVANCEMENT_ID = ResourceLocation.fromNamespaceAndPath("belvotor", "clear_the_runway");

    /**
     * One gust per player, keyed by the caster's UUID. A gust leaves this map when its lifetime
     * runs out or when its front reaches maxRange with no curl lifts left.
     */
    private static final Map<UUID, ActiveWindGust> ACTIVE_GUSTS = new HashMap<>();
    /**
     * Keyed by the victim's UUID. Each entry stores an expiry tick 100 ticks after the hit. The
     * entry is put before hurt() is called, so it already exists while the damage is applied.
     */
    private static final Map<UUID, PendingUltCoinKill> PENDING_ULT_COIN_KILLS = new HashMap<>();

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

    private record PendingUltCoinKill(UUID ownerId, long expiryTick, ActiveWindGust gust) {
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

}
