package com.belvotor.belvotor;
import com.belvotor.belvotor.network.StuckShovelPayload;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BasePressurePlateBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

public final class BelvotorEvents {
    private static final ResourceLocation KINETIC_INPUT_ADVANCEMENT_ID = ResourceLocation.fromNamespaceAndPath("belvotor", "kinetic_input");
    private static final ResourceKey<Enchantment> ELEGANCE_ENCHANTMENT_KEY = BelvotorEnchantments.ELEGANCE;
    private static final ResourceKey<Enchantment> UPHEAVAL_ENCHANTMENT_KEY = BelvotorEnchantments.UPHEAVAL;

    private static final Map<ResourceKey<Level>, Map<BlockPos, ActiveStuckShovel>> ACTIVE_STUCK_SHOVELS =
            new HashMap<>();
    // Last game tick the storms were serviced per dimension, so they run at most once per tick.
    private static final Map<ResourceKey<Level>, Long> LAST_STUCK_SHOVEL_STORM_SERVICE_TICK =
            new HashMap<>();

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

    private record PendingSilkPickup(int inventoryCountBefore, long expiryTick) {}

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
        broadcastStuckShovel(level, new StuckShovelPayload(0, key.getX(), key.getY(), key.getZ(), planted));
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
        broadcastStuckShovel(level, new StuckShovelPayload(1, origin.getX(), origin.getY(), origin.getZ(), ItemStack.EMPTY));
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
        broadcastStuckShovel(level, new StuckShovelPayload(2, origin.getX(), origin.getY(), origin.getZ(), ItemStack.EMPTY));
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
        if (level.getGameTime() - stuck.createdTick < 100L) return false;
        return hasOpenRainCourt(level, pos);
    }

    private static boolean hasOpenRainCourt(ServerLevel level, BlockPos origin) {
        BlockPos aboveShovel = origin.above();
        // Only sky visibility of the single block above the shovel is checked.
        return level.canSeeSky(aboveShovel);
    }

}
