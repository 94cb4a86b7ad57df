/*
 * Static per-player registry, keyed by UUID, holding the current brace state and the counters of a
 * jump chain: active flag, grounded ticks, jump count, cooldown end tick, lily pad streak, wall
 * and lava bounce uses, and the opening rocket flag. clear and cancelBrace remove only the brace
 * state. clearChain wipes the chain counters but keeps the cooldown, and clearAll removes every
 * entry. The collections are plain HashMap and HashSet instances without synchronization, so all
 * access has to happen on one thread.
 */
package com.belvotor.belvotor.state;

import com.belvotor.belvotor.BelvotorRules;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class BelvotorStateManager {
    private BelvotorStateManager() {
    }

    private static final Map<UUID, BelvotorState> STATES = new HashMap<>();
    private static final Set<UUID> ACTIVE_CHAINS = new HashSet<>();
    private static final Map<UUID, Integer> CHAIN_GROUNDED_TICKS = new HashMap<>();
    private static final Map<UUID, Integer> CHAIN_JUMP_COUNTS = new HashMap<>();
    private static final Map<UUID, Long> CHAIN_COOLDOWN_UNTIL = new HashMap<>();
    private static final Map<UUID, Integer> LILY_PAD_STREAKS = new HashMap<>();
    private static final Map<UUID, Integer> WALL_BOUNCES_USED = new HashMap<>();
    private static final Map<UUID, Integer> LAVA_BOUNCES_USED = new HashMap<>();
    private static final Set<UUID> OPENING_ROCKET_USED = new HashSet<>();

    public static BelvotorState get(UUID id) {
        return STATES.get(id);
    }

    public static void put(UUID id, BelvotorState state) {
        STATES.put(id, state);
    }

    public static void clear(UUID id) {
        STATES.remove(id);
    }

    /** Cancels a brace without touching the chain state. */
    public static void cancelBrace(UUID id) {
        STATES.remove(id);
    }

    public static boolean isChainActive(UUID id) {
        return ACTIVE_CHAINS.contains(id);
    }

    public static int getChainJumpCount(UUID id) {
        return CHAIN_JUMP_COUNTS.getOrDefault(id, 0);
    }

    /**
     * A limit below 1 is treated as 1, so a chain always allows at least one jump. For example,
     * with limit 3, two recorded jumps give true and three give false.
     */
    public static boolean canContinueChain(UUID id, int maxChainJumps) {
        return getChainJumpCount(id) < Math.max(1, maxChainJumps);
    }

    public static boolean isOnCooldown(UUID id, long gameTime) {
        Long until = CHAIN_COOLDOWN_UNTIL.get(id);
        if (until == null) return false;
        // The cooldown ends exactly at the stored tick: a stored 100 means gameTime 100 is already
        // off cooldown.
        if (gameTime >= until) {
            CHAIN_COOLDOWN_UNTIL.remove(id); // expired — lazy cleanup
            return false;
        }
        return true;
    }

    public static int cooldownTicksRemaining(UUID id, long gameTime) {
        // With no entry the default equals gameTime, giving 0. The clamp turns negative (expired)
        // values into 0 and caps very large ones to the int range.
        long remaining = CHAIN_COOLDOWN_UNTIL.getOrDefault(id, gameTime) - gameTime;
        return (int) Math.max(0, Math.min(Integer.MAX_VALUE, remaining));
    }

    public static void startCooldown(UUID id, long gameTime) {
        CHAIN_COOLDOWN_UNTIL.put(id, gameTime + BelvotorRules.CHAIN_COOLDOWN_TICKS);
    }

    /**
     * Marks the chain active and clears grounded ticks before counting, so reaching the limit
     * (floored at 1) starts the cooldown in the same call. For example, with limit 3 the third
     * jump returns 3 and sets the cooldown end to gameTime plus CHAIN_COOLDOWN_TICKS.
     */
    public static int recordChainJump(UUID id, long gameTime, int maxChainJumps) {
        ACTIVE_CHAINS.add(id);
        CHAIN_GROUNDED_TICKS.remove(id);
        int jumps = getChainJumpCount(id) + 1;
        CHAIN_JUMP_COUNTS.put(id, jumps);
        if (jumps >= Math.max(1, maxChainJumps)) {
            startCooldown(id, gameTime);
        }
        return jumps;
    }

    /**
     * Any jump off a lily pad resets the streak to 0, while consecutive lily pad jumps count 1, 2,
     * 3 and so on.
     */
    public static int recordLilyPadJump(UUID id, boolean onLilyPad) {
        if (!onLilyPad) {
            LILY_PAD_STREAKS.remove(id);
            return 0;
        }
        int streak = LILY_PAD_STREAKS.getOrDefault(id, 0) + 1;
        LILY_PAD_STREAKS.put(id, streak);
        return streak;
    }

    public static int getWallBouncesUsed(UUID id) {
        return WALL_BOUNCES_USED.getOrDefault(id, 0);
    }

    public static boolean hasUsedWallBounce(UUID id) {
        return getWallBouncesUsed(id) > 0;
    }

    /**
     * The limit is floored at 1 in the same way as the chain jump limit.
     */
    public static boolean canUseWallBounce(UUID id, int maxUses) {
        return getWallBouncesUsed(id) < Math.max(1, maxUses);
    }

    public static int markWallBounceUsed(UUID id) {
        int used = getWallBouncesUsed(id) + 1;
        WALL_BOUNCES_USED.put(id, used);
        return used;
    }

    public static void resetWallBounce(UUID id) {
        WALL_BOUNCES_USED.remove(id);
    }

    public static boolean hasUsedOpeningRocket(UUID id) {
        return OPENING_ROCKET_USED.contains(id);
    }

    public static void markOpeningRocketUsed(UUID id) {
        OPENING_ROCKET_USED.add(id);
    }

    public static void resetOpeningRocket(UUID id) {
        OPENING_ROCKET_USED.remove(id);
    }

    public static int getLavaBouncesUsed(UUID id) {
        return LAVA_BOUNCES_USED.getOrDefault(id, 0);
    }

    public static boolean canUseLavaBounce(UUID id) {
        return getLavaBouncesUsed(id) < BelvotorRules.LAVA_PROOF_BOUNCES_PER_ROUTE;
    }

    public static int recordLavaBounce(UUID id) {
        // Capped at LAVA_PROOF_BOUNCES_PER_ROUTE, so calls past the limit keep returning that
        // limit.
        int used = Math.min(BelvotorRules.LAVA_PROOF_BOUNCES_PER_ROUTE, getLavaBouncesUsed(id) + 1);
        LAVA_BOUNCES_USED.put(id, used);
        return used;
    }

    public static void markChainActive(UUID id) {
        ACTIVE_CHAINS.add(id);
        CHAIN_GROUNDED_TICKS.remove(id);
        // putIfAbsent leaves an existing count alone and starts a fresh chain at 1 rather than 0.
        CHAIN_JUMP_COUNTS.putIfAbsent(id, 1);
    }

    /**
     * STATES and CHAIN_COOLDOWN_UNTIL are left intact, so a cooldown started by the final jump
     * outlives the chain.
     */
    public static void clearChain(UUID id) {
        ACTIVE_CHAINS.remove(id);
        CHAIN_GROUNDED_TICKS.remove(id);
        CHAIN_JUMP_COUNTS.remove(id);
        LILY_PAD_STREAKS.remove(id);
        WALL_BOUNCES_USED.remove(id);
        LAVA_BOUNCES_USED.remove(id);
        OPENING_ROCKET_USED.remove(id);
    }

    public static int incrementChainGroundedTicks(UUID id) {
        int ticks = CHAIN_GROUNDED_TICKS.getOrDefault(id, 0) + 1;
        CHAIN_GROUNDED_TICKS.put(id, ticks);
        return ticks;
    }

    public static void resetChainGroundedTicks(UUID id) {
        CHAIN_GROUNDED_TICKS.remove(id);
    }

    /**
     * True once incrementChainGroundedTicks has run since the last resetChainGroundedTicks,
     * markChainActive or recordChainJump.
     */
    public static boolean hasTouchedGroundSinceChain(UUID id) {
        return CHAIN_GROUNDED_TICKS.getOrDefault(id, 0) > 0;
    }

    /**
     * This is the only call that also drops the cooldown entry.
     */
    public static void clearAll(UUID id) {
        STATES.remove(id);
        ACTIVE_CHAINS.remove(id);
        CHAIN_GROUNDED_TICKS.remove(id);
        CHAIN_JUMP_COUNTS.remove(id);
        CHAIN_COOLDOWN_UNTIL.remove(id);
        LILY_PAD_STREAKS.remove(id);
        WALL_BOUNCES_USED.remove(id);
        LAVA_BOUNCES_USED.remove(id);
        OPENING_ROCKET_USED.remove(id);
    }
}
