/*
 * Keeps server-wide progress as one saved-data object stored with the overworld. It records the
 * hearts donated at each statue, keyed by the statue's UUID with its dimension and packed block
 * position. It also holds three sets of village start keys recording which villages already
 * received a statue, clue board or hint painting. The bonus total is the sum of all contributions
 * capped at MAX_BONUS_HEARTS, and any change that alters it reapplies a max-health modifier to
 * every online player. Every mutator calls setDirty so the storage writes the data back, and load
 * only reads contributions written in the current format.
 */
package com.belvotor.belvotor;

import com.belvotor.belvotor.blockentity.ShovelKnightStatueBlockEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.saveddata.SavedData;

public final class BelvotorWorldData extends SavedData {
    private static final String DATA_NAME = "belvotor_world_progress";
    private static final String BONUS_HEARTS_KEY = "shovel_knight_bonus_hearts";
    private static final String LEGACY_HEARTS_KEY = "shovel_knight_legacy_unassigned_hearts";
    private static final String STATUE_CONTRIBUTIONS_KEY = "shovel_knight_statue_contributions";
    private static final String CONTRIBUTION_FORMAT_KEY = "shovel_knight_contribution_format";
    /**
     * Save always writes this value, and load reads contributions only when the stored value is at
     * least this, so data saved without it loses its contributions.
     */
    private static final int CONTRIBUTION_FORMAT = 2;

    private static final String STATUE_ID_KEY = "Id";
    private static final String STATUE_HEARTS_KEY = "Hearts";
    private static final String STATUE_DIMENSION_KEY = "Dimension";
    private static final String STATUE_POS_KEY = "Pos";

    /**
     * Caps both a single statue's hearts and the summed total.
     */
    public static final int MAX_BONUS_HEARTS = 10;

    /**
     * A fixed modifier id, so reapplying replaces the player's existing bonus instead of stacking
     * a second one.
     */
    private static final ResourceLocation HEART_BONUS_ID =
            ResourceLocation.fromNamespaceAndPath("belvotor", "shovel_knight_global_hearts");

    /**
     * New data comes from the no-argument constructor, and saved data comes from load.
     */
    private static final SavedData.Factory<BelvotorWorldData> FACTORY =
            new SavedData.Factory<>(
                    BelvotorWorldData::new,
                    BelvotorWorldData::load
            );

    private int legacyUnassignedHearts;

private static final String VILLAGE_STATUE_STARTS_KEY = "shovel_knight_village_statue_starts";
private static final String VILLAGE_HINT_PAINTINGS_KEY = "belvotor_village_hint_paintings";
private static final String VILLAGE_CLUE_BOARDS_KEY = "belvotor_village_clue_boards_v1";

    /**
     * Hearts are clamped to 0..MAX_BONUS_HEARTS and a null dimension becomes an empty string;
     * blockPos holds the BlockPos.asLong packing.
     */
    private record StatueContribution(
            int hearts,
            String dimension,
            long blockPos
    ) {
        private StatueContribution {
            hearts = clampHearts(hearts);
            dimension = dimension == null ? "" : dimension;
        }

        /**
         * Compares the level's dimension id as a string plus the packed position, the same form
         * that updateStatueContribution stores.
         */
        private boolean matches(ServerLevel level, BlockPos pos) {
            return level != null
                    && pos != null
                    && dimension.equals(level.dimension().location().toString())
                    && blockPos == pos.asLong();
        }
    }

    /**
     * After an update at a position, only that statue's entry remains recorded at that dimension
     * and position.
     */
    private final Map<UUID, StatueContribution> statueContributions = new HashMap<>();
/**
 * Keys of villages already handled; being sets, each key counts once.
 */
private final Set<String> villageStatueStarts = new HashSet<>();
private final Set<String> villageHintPaintingStarts = new HashSet<>();
private final Set<String> villageClueBoardStarts = new HashSet<>();

    /**
     * Always read from the overworld's storage, so every dimension shares one instance;
     * computeIfAbsent builds it through FACTORY on first use.
     */
    public static BelvotorWorldData get(MinecraftServer server) {
        return server.overworld()
                .getDataStorage()
                .computeIfAbsent(FACTORY, DATA_NAME);
    }

    private static BelvotorWorldData load(CompoundTag tag, HolderLookup.Provider registries) {
        BelvotorWorldData data = new BelvotorWorldData();

        // A missing key reads as 0, which sends data without a format marker to the else branch.
        int format = tag.getInt(CONTRIBUTION_FORMAT_KEY);
        if (format >= CONTRIBUTION_FORMAT) {
            ListTag contributions = tag.getList(STATUE_CONTRIBUTIONS_KEY, Tag.TAG_COMPOUND);

            for (int i = 0; i < contributions.size(); i++) {
                CompoundTag contributionTag = contributions.getCompound(i);

                try {
                    // UUID.fromString throws IllegalArgumentException on a malformed or empty id,
                    // and only that entry is skipped while the rest still load.
                    UUID id = UUID.fromString(contributionTag.getString(STATUE_ID_KEY));
                    int hearts = clampHearts(contributionTag.getInt(STATUE_HEARTS_KEY));
                    String dimension = contributionTag.getString(STATUE_DIMENSION_KEY);
                    long blockPos = contributionTag.getLong(STATUE_POS_KEY);

                    // Mirrors save's filter, so an entry with no hearts or no dimension is not
                    // kept.
                    if (hearts > 0 && !dimension.isBlank()) {
                        data.statueContributions.put(
                                id,
                                new StatueContribution(hearts, dimension, blockPos)
                        );
                    }
                } catch (IllegalArgumentException ignored) {
                }
            }
        } else {
            data.statueContributions.clear();
            data.legacyUnassignedHearts = 0;
            // Marking the data dirty makes the next save rewrite it with the current format and no
            // contributions.
            data.setDirty();
        }

// A missing list reads as empty, and blank keys are dropped so they never match a lookup.
ListTag villageStarts = tag.getList(VILLAGE_STATUE_STARTS_KEY, Tag.TAG_STRING);
for (int i = 0; i < villageStarts.size(); i++) {
    String key = villageStarts.getString(i);
    if (!key.isBlank()) {
        data.villageStatueStarts.add(key);
    }
}

ListTag villageHints = tag.getList(VILLAGE_HINT_PAINTINGS_KEY, Tag.TAG_STRING);
for (int i = 0; i < villageHints.size(); i++) {
    String key = villageHints.getString(i);
    if (!key.isBlank()) {
        data.villageHintPaintingStarts.add(key);
    }
}

ListTag villageClueBoards = tag.getList(VILLAGE_CLUE_BOARDS_KEY, Tag.TAG_STRING);
for (int i = 0; i < villageClueBoards.size(); i++) {
    String key = villageClueBoards.getString(i);
    if (!key.isBlank()) {
        data.villageClueBoardStarts.add(key);
    }
}

        data.legacyUnassignedHearts = 0;

        return data;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt(CONTRIBUTION_FORMAT_KEY, CONTRIBUTION_FORMAT);
        // Written for reference only; load rebuilds the total from the contributions and does not
        // read this key.
        tag.putInt(BONUS_HEARTS_KEY, getBonusHearts());
        tag.putInt(LEGACY_HEARTS_KEY, 0);

        ListTag contributions = new ListTag();

        for (Map.Entry<UUID, StatueContribution> entry : statueContributions.entrySet()) {
            StatueContribution contribution = entry.getValue();
            int hearts = clampHearts(contribution.hearts());

            if (hearts <= 0 || contribution.dimension().isBlank()) {
                continue;
            }

            CompoundTag contributionTag = new CompoundTag();
            contributionTag.putString(STATUE_ID_KEY, entry.getKey().toString());
            contributionTag.putInt(STATUE_HEARTS_KEY, hearts);
            contributionTag.putString(STATUE_DIMENSION_KEY, contribution.dimension());
            contributionTag.putLong(STATUE_POS_KEY, contribution.blockPos());
            contributions.add(contributionTag);
        }

        tag.put(STATUE_CONTRIBUTIONS_KEY, contributions);

ListTag villageStarts = new ListTag();
// Sorted so the saved list order does not depend on hash set iteration.
villageStatueStarts.stream()
        .sorted()
        .forEach(key -> villageStarts.add(StringTag.valueOf(key)));
tag.put(VILLAGE_STATUE_STARTS_KEY, villageStarts);

ListTag villageHints = new ListTag();
villageHintPaintingStarts.stream()
        .sorted()
        .forEach(key -> villageHints.add(StringTag.valueOf(key)));
tag.put(VILLAGE_HINT_PAINTINGS_KEY, villageHints);

ListTag villageClueBoards = new ListTag();
villageClueBoardStarts.stream()
        .sorted()
        .forEach(key -> villageClueBoards.add(StringTag.valueOf(key)));
tag.put(VILLAGE_CLUE_BOARDS_KEY, villageClueBoards);

        return tag;
    }

    private static int clampHearts(int hearts) {
        return Math.max(0, Math.min(MAX_BONUS_HEARTS, hearts));
    }

    /**
     * Sums in a long and stops once the cap is reached; for contributions of 4, 5 and 3, the
     * running total goes 4, 9, 12 and 10 is returned.
     */
    public int getBonusHearts() {
        long assignedHearts = 0;

        for (StatueContribution contribution : statueContributions.values()) {
            assignedHearts += Math.max(0, contribution.hearts());

            if (assignedHearts >= MAX_BONUS_HEARTS) {
                return MAX_BONUS_HEARTS;
            }
        }

        return Math.max(0, Math.min(MAX_BONUS_HEARTS, (int) assignedHearts));
    }

    /**
     * Returns the change in the capped total, not in the statue's own hearts. With 8 hearts held
     * elsewhere, raising this statue from 0 to 5 moves the total from 8 to 10 and returns 2. A
     * null argument returns 0 and changes nothing.
     */
    public int updateStatueContribution(
            MinecraftServer server,
            UUID statueId,
            int hearts,
            ServerLevel level,
            BlockPos pos
    ) {
        if (server == null || statueId == null || level == null || pos == null) {
            return 0;
        }

        int oldEffectiveHearts = getBonusHearts();
        // A value of zero or less removes the statue's entry, and anything above MAX_BONUS_HEARTS
        // is stored as the cap.
        int clampedHearts = clampHearts(hearts);

        // Captured before any change so the comparison below can tell whether the stored entry
        // itself changed.
        StatueContribution previous = statueContributions.get(statueId);
        if (clampedHearts <= 0) {
            statueContributions.remove(statueId);
        } else {
            statueContributions.put(
                    statueId,
                    new StatueContribution(
                            clampedHearts,
                            level.dimension().location().toString(),
                            pos.asLong()
                    )
            );
        }

        // Only the updated statue may claim this dimension/block position; drop any other
        // entry recorded for the same spot.
        if (clampedHearts > 0) {
            String dimension = level.dimension().location().toString();
            long blockPos = pos.asLong();
            Iterator<Map.Entry<UUID, StatueContribution>> iterator = statueContributions.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<UUID, StatueContribution> entry = iterator.next();
                if (entry.getKey().equals(statueId)) {
                    continue;
                }

                StatueContribution other = entry.getValue();
                if (other.blockPos() == blockPos && other.dimension().equals(dimension)) {
                    iterator.remove();
                }
            }
        }

        int newEffectiveHearts = getBonusHearts();
        StatueContribution current = statueContributions.get(statueId);

        // Record equality compares hearts, dimension and position, and Objects.equals covers an
        // entry that was absent before or after, so a moved statue with unchanged hearts still
        // gets saved.
        if (!Objects.equals(previous, current) || newEffectiveHearts != oldEffectiveHearts) {
            setDirty();
            applyToAllPlayers(server);
        }

        return newEffectiveHearts - oldEffectiveHearts;
    }

    /**
     * Removes the entry with this id and any entry at the given spot in the given level, so a
     * stale entry at the same position is cleared too; the result is the hearts lost and is never
     * negative.
     */
    public int removeStatueContribution(
            MinecraftServer server,
            UUID statueId,
            ServerLevel level,
            BlockPos pos
    ) {
        if (server == null) {
            return 0;
        }

        int oldEffectiveHearts = getBonusHearts();
        boolean changed = false;

        // Each lookup is skipped when its inputs are null; with both skipped, only the total is
        // rechecked.
        if (statueId != null) {
            changed |= statueContributions.remove(statueId) != null;
        }

        if (level != null && pos != null) {
            Iterator<Map.Entry<UUID, StatueContribution>> iterator = statueContributions.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<UUID, StatueContribution> entry = iterator.next();
                if (entry.getValue().matches(level, pos)) {
                    iterator.remove();
                    changed = true;
                }
            }
        }

        int newEffectiveHearts = getBonusHearts();
        if (changed || newEffectiveHearts != oldEffectiveHearts) {
            setDirty();
            applyToAllPlayers(server);
        }

        return Math.max(0, oldEffectiveHearts - newEffectiveHearts);
    }

    /**
     * Debug reset. Resets the donations of every registered statue that can be found,
     * clears all heart contributions and returns the bonus hearts held before the reset.
     */
    public int debugResetAllStatueHearts(MinecraftServer server) {
        if (server == null) {
            return 0;
        }

        int oldEffectiveHearts = getBonusHearts();
        // Copied before the loop because the map is cleared afterwards.
        List<StatueContribution> oldContributions = new ArrayList<>(statueContributions.values());

        for (StatueContribution contribution : oldContributions) {
            // Finds the level whose dimension id matches the stored string; a contribution whose
            // dimension is not loaded just falls to the clear below.
            for (ServerLevel level : server.getAllLevels()) {
                if (!contribution.dimension().equals(level.dimension().location().toString())) {
                    continue;
                }

                BlockPos pos = BlockPos.of(contribution.blockPos());
                // Loads the chunk so the block entity can be found even when no player is near it.
                level.getChunkAt(pos);

                if (level.getBlockEntity(pos) instanceof ShovelKnightStatueBlockEntity statue) {
                    statue.debugResetDonations();
                }

                // Dimension ids are unique, so no other level can match.
                break;
            }
        }

        // Cleared whether or not a statue block entity was found for each entry.
        statueContributions.clear();
        legacyUnassignedHearts = 0;
        setDirty();
        applyToAllPlayers(server);

        return oldEffectiveHearts;
    }


/**
 * A null key reads as not generated.
 */
public boolean hasGeneratedVillageStatue(String villageStartKey) {
    return villageStartKey != null && villageStatueStarts.contains(villageStartKey);
}

/**
 * Returns true only the first time a non-blank key is marked; a repeated or blank key returns
 * false and does not dirty the data.
 */
public boolean markVillageStatueGenerated(String villageStartKey) {
    if (villageStartKey == null || villageStartKey.isBlank()) {
        return false;
    }

    boolean added = villageStatueStarts.add(villageStartKey);
    if (added) {
        setDirty();
    }

    return added;
}


public boolean hasGeneratedVillageClueBoard(String villageStartKey) {
    return villageStartKey != null && villageClueBoardStarts.contains(villageStartKey);
}

public boolean markVillageClueBoardGenerated(String villageStartKey) {
    if (villageStartKey == null || villageStartKey.isBlank()) {
        return false;
    }

    boolean added = villageClueBoardStarts.add(villageStartKey);
    if (added) {
        setDirty();
    }

    return added;
}



/**
 * Hint paintings use the same add-once rule, tracked in their own set.
 */
public boolean hasProcessedVillageHintPainting(String villageStartKey) {
    return villageStartKey != null && villageHintPaintingStarts.contains(villageStartKey);
}

public boolean markVillageHintPaintingProcessed(String villageStartKey) {
    if (villageStartKey == null || villageStartKey.isBlank()) {
        return false;
    }

    boolean added = villageHintPaintingStarts.add(villageStartKey);
    if (added) {
        setDirty();
    }

    return added;
}

    /**
     * Only players currently online are updated here.
     */
    private static void applyToAllPlayers(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            applyToPlayer(player);
        }
    }

    /**
     * Brings one player's max-health modifier in line with the current total, at 2 health points
     * per bonus heart.
     */
    public static void applyToPlayer(ServerPlayer player) {
        if (player == null || player.getServer() == null) {
            return;
        }

        BelvotorWorldData data = get(player.getServer());
        int bonusHearts = data.getBonusHearts();
        AttributeInstance instance = player.getAttribute(Attributes.MAX_HEALTH);

        if (instance == null) {
            return;
        }

        double wantedModifierAmount = bonusHearts * 2.0D;
        AttributeModifier oldModifier = instance.getModifier(HEART_BONUS_ID);
        double oldModifierAmount = oldModifier == null ? 0.0D : oldModifier.amount();

        // With no bonus, the modifier is removed and current health is cut down to the lowered
        // maximum.
        if (wantedModifierAmount <= 0.0D) {
            if (oldModifier != null) {
                instance.removeModifier(HEART_BONUS_ID);
            }

            if (player.getHealth() > player.getMaxHealth()) {
                player.setHealth(player.getMaxHealth());
            }

            return;
        }

        // Amounts within a small tolerance count as equal, so an unchanged bonus leaves both the
        // modifier and health untouched.
        if (oldModifier == null || Math.abs(oldModifier.amount() - wantedModifierAmount) > 0.000001D) {
            instance.addOrReplacePermanentModifier(
                    new AttributeModifier(
                            HEART_BONUS_ID,
                            wantedModifierAmount,
                            AttributeModifier.Operation.ADD_VALUE
                    )
            );

            // Health rises by exactly the added amount: going from 3 to 5 bonus hearts moves the
            // modifier from 6 to 10, so a player at 14 health goes to 18, capped at the new
            // maximum.
            double gainedAmount = Math.max(0.0D, wantedModifierAmount - oldModifierAmount);
            if (gainedAmount > 0.0D) {
                player.setHealth(Math.min(
                        player.getMaxHealth(),
                        player.getHealth() + (float) gainedAmount
                ));
            } else if (player.getHealth() > player.getMaxHealth()) {
                // A smaller bonus heals nothing, and health is only clamped to the new maximum.
                player.setHealth(player.getMaxHealth());
            }
        }
    }
}
