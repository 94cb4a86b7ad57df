package com.belvotor.belvotor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

public final class BelvotorEvents {
    private static final ResourceKey<Enchantment> PADDING_ENCHANTMENT_KEY = BelvotorEnchantments.PADDING;
    private static final Map<UUID, Long> LAST_PERFECT_CELEBRATION_TICK = new HashMap<>();

    private static int shatterGlass(ServerLevel level, ServerPlayer player, ItemStack shovel, BlockPos center, double fallDistance) {
        int minOffset;
        int maxOffset;
        // Area by fall: 90 or more breaks 5x5, 32 or more breaks 3x3, and anything less breaks
        // only the centre block, all on the centre's Y level.
        if (fallDistance >= 90.0) {
            minOffset = -2;
            maxOffset = 2;
        } else if (fallDistance >= 32.0) {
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
            if (current == null || current.getDuration() != -1) {
                // The effect is neither ambient nor shown as particles, but its icon is visible.
                player.addEffect(new MobEffectInstance(BelvotorEffects.CONCORDANCE, -1, 0, false, false, true));
            }
        } else if (player.hasEffect(BelvotorEffects.CONCORDANCE)) {
            player.removeEffect(BelvotorEffects.CONCORDANCE);
        }

        if (active) {
            MobEffectInstance current = player.getEffect(BelvotorEffects.PADDING);
            if (current == null || current.getDuration() != -1) {
                player.addEffect(new MobEffectInstance(BelvotorEffects.PADDING, -1, 0, false, false, true));
            }
        } else if (player.hasEffect(BelvotorEffects.PADDING)) {
            player.removeEffect(BelvotorEffects.PADDING);
        }
    }

    private static double belvotorImpactSafeFallLimit(ServerPlayer player, ItemStack shovel) {
        // Impact limits are 64 blocks, or 85 when awakened, and 1.25 times that with padding,
        // which gives 80 or 106.25.
        double base = BelvotorOminousData.isAwakened(shovel) ? 85.0 : 64.0;
        if (hasPaddingSource(player, shovel)) {
            return base * 1.25;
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
        if (now - last <= 10L) {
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
                // 20 * 60 is 1200 ticks, or 60 seconds at 20 ticks per second, at level I.
                nearby.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 20 * 60, 0, false, true, true));
                nearby.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 20 * 60, 0, false, true, true));
                nearby.addEffect(new MobEffectInstance(MobEffects.DIG_SPEED, 20 * 60, 0, false, true, true));
            }
        }

        spawnPerfectFireworkShow(level, player, x, y, z, eleganceLevel);
    }

}
