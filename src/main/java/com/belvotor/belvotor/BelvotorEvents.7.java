package com.belvotor.belvotor;
import com.belvotor.belvotor.network.GroundShakePayload;
import com.belvotor.belvotor.network.LilyPadDipPayload;
import com.belvotor.belvotor.state.BelvotorStateManager;

import it.unimi.dsi.fastutil.ints.IntList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

public final class BelvotorEvents {
    private static final ResourceKey<Enchantment> WIND_GHUST_ENCHANTMENT_KEY = BelvotorEnchantments.WIND_GHUST;

    private static final Map<UUID, Long> LAST_GUST_TICK = new HashMap<>();
    private static final Map<UUID, ActiveWindGust> ACTIVE_GUSTS = new HashMap<>();
    private static final Map<ResourceKey<Level>, Map<BlockPos, Long>> SUBMERGED_LILY_PADS = new HashMap<>();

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
        long restoreTick = level.getGameTime() + 37L;
        // Stores an immutable copy, since the caller's position may be a mutable cursor.
        SUBMERGED_LILY_PADS.computeIfAbsent(level.dimension(), ignored -> new HashMap<>()).put(pos.immutable(), restoreTick);
        LilyPadDipPayload payload = new LilyPadDipPayload(pos.getX(), pos.getY(), pos.getZ(), 8, 22, 8);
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
        if (gameTime - last < 40L) return;

        boolean corruptedGust = ultimateRequest && BelvotorOminousData.isAwakened(shovel)
                && player.onGround()
                && player.isShiftKeyDown()
                && BelvotorPlayerData.getPersistanceUltCharge(player) >= 5;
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
}
