/*
 * Decides when a player passes through leaf blocks instead of colliding with them, and records
 * each leaf passed. The client and the server each keep their own static state, keyed by player
 * UUID. A primed player who is not rising may pass through leaves. So may any player, rising or
 * not, during the short grace window that grantPostBounceGrace opens after a bounce. On the server
 * each new leaf passed while primed lowers the player's carried fall distance and plays a rustle
 * for others. On the client each new leaf is queued as a ClientLeafContact until
 * drainClientContacts hands the queue over.
 */
package com.belvotor.belvotor;

import com.belvotor.belvotor.state.BelvotorState;
import com.belvotor.belvotor.state.BelvotorStateManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;

public final class BelvotorLeafPass {
    private BelvotorLeafPass() {}

    /**
     * Client-side set of player ids treated as primed, updated by setClientPrimed. It is read
     * instead of BelvotorState whenever the level is client side.
     */
    private static final Set<UUID> CLIENT_PRIMED = new HashSet<>();
    /** Dedup so a single descent doesn't record the same leaf more than once. */
    private static final Set<Long> CLIENT_CONTACTED_LEAVES = new HashSet<>();
    /**
     * Contacts recorded on the client in order, emptied by drainClientContacts. It is also cleared
     * whenever the primed state changes or a grace window starts.
     */
    private static final Queue<ClientLeafContact> CLIENT_CONTACTS = new ArrayDeque<>();
    /**
     * Game time up to which grace lasts for each player, inclusive. Expired entries are removed
     * lazily by graceActive and not by a timer.
     */
    private static final Map<UUID, Long> CLIENT_GRACE_UNTIL = new HashMap<>();
    private static final Map<UUID, Long> SERVER_GRACE_UNTIL = new HashMap<>();
    /** Leaves already touched during the current grace window, so each one rustles only once. */
    private static final Map<UUID, Set<Long>> SERVER_GRACE_CONTACTS = new HashMap<>();

    /**
     * drainsEnergy uses the same tests the server applies before charging a leaf: primed, not
     * moving upward, and outside grace.
     */
    public record ClientLeafContact(BlockPos pos, BlockState state, boolean drainsEnergy) {}

    /**
     * Both branches empty the dedup set and the queue, so a player starts each primed or unprimed
     * state with no recorded leaves.
     */
    public static void setClientPrimed(UUID playerId, boolean primed) {
        if (primed) {
            CLIENT_PRIMED.add(playerId);
            CLIENT_CONTACTED_LEAVES.clear();
            CLIENT_CONTACTS.clear();
        } else {
            CLIENT_PRIMED.remove(playerId);
            CLIENT_CONTACTED_LEAVES.clear();
            CLIENT_CONTACTS.clear();
        }
    }

    public static void clearClientState() {
        CLIENT_PRIMED.clear();
        CLIENT_CONTACTED_LEAVES.clear();
        CLIENT_CONTACTS.clear();
    }

    /**
     * Unlike clearClientState, this also drops the client grace timers.
     */
    public static void clearAllClientState() {
        CLIENT_PRIMED.clear();
        CLIENT_CONTACTED_LEAVES.clear();
        CLIENT_CONTACTS.clear();
        CLIENT_GRACE_UNTIL.clear();
    }

    // after a bounce, nearby leaves are ignored for 30 ticks. the timer resets
    // whenever we bounce again.
    public static void grantPostBounceGrace(Player player) {
        long until = player.level().getGameTime() + BelvotorRules.POST_BOUNCE_LEAF_GRACE_TICKS;
        if (player.level().isClientSide) {
            CLIENT_GRACE_UNTIL.put(player.getUUID(), until);
            // Clearing the dedup set lets leaves touched before the bounce be recorded again after
            // it.
            CLIENT_CONTACTED_LEAVES.clear();
            CLIENT_CONTACTS.clear();
        } else {
            SERVER_GRACE_UNTIL.put(player.getUUID(), until);
            // A fresh set per bounce lets leaves that rustled in an earlier window rustle again.
            SERVER_GRACE_CONTACTS.put(player.getUUID(), new HashSet<>());
        }
    }

    public static void clearServerPlayer(UUID playerId) {
        SERVER_GRACE_UNTIL.remove(playerId);
        SERVER_GRACE_CONTACTS.remove(playerId);
    }

    /** Grace only applies to leaf blocks whose centre lies within 2.75 blocks of the player. */
    private static boolean withinGraceRadius(Player player, BlockPos pos) {
        // Offsets run from the block centre to the player's position. Comparing squared lengths
        // avoids a square root. Example: a block at (0,64,0) and a player at (0.5,65.5,0.5) give
        // dx=0, dy=-1, dz=0, so the squared distance is 1.
        double dx = (pos.getX() + 0.5) - player.getX();
        double dy = (pos.getY() + 0.5) - player.getY();
        double dz = (pos.getZ() + 0.5) - player.getZ();
        double radius = BelvotorRules.POST_BOUNCE_LEAF_GRACE_RADIUS;
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }

    private static boolean graceActive(Player player, BlockPos pos) {
        Map<UUID, Long> map = player.level().isClientSide ? CLIENT_GRACE_UNTIL : SERVER_GRACE_UNTIL;
        Long until = map.get(player.getUUID());
        if (until == null) return false;
        // Strictly greater, so with until=100 grace still holds at game time 100 and ends at 101.
        if (player.level().getGameTime() > until) {
            map.remove(player.getUUID());
            if (!player.level().isClientSide) SERVER_GRACE_CONTACTS.remove(player.getUUID());
            return false;
        }
        // An active timer covers only leaves inside the radius; leaves farther away are handled as
        // if there were no grace.
        return withinGraceRadius(player, pos);
    }

    // only ignore collisions during grace or while primed and falling. otherwise
    // leaf blocks would stop colliding in general.
    public static boolean shouldIgnoreLeafCollision(Player player, BlockPos pos) {
        if (graceActive(player, pos)) return true;
        // Outside grace, a rising player always collides with leaves, even while primed.
        if (player.getDeltaMovement().y > 0.0) return false;
        if (player.level().isClientSide) return CLIENT_PRIMED.contains(player.getUUID());
        BelvotorState state = BelvotorStateManager.get(player.getUUID());
        return state != null && state.phase == BelvotorState.Phase.PRIMED && !state.waterPlunging;
    }

    // server does the authoritative leaf score; client just records "you brushed
    // a leaf" so the visuals can keep up.
    public static void recordLeafContact(Player player, BlockPos pos, BlockState leafState) {
        long key = pos.asLong();
        if (player.level().isClientSide) {
            // Set.add returns false for a position already recorded, so each leaf is queued once
            // until the sets are cleared.
            if (CLIENT_CONTACTED_LEAVES.add(key)) {
                boolean drainsEnergy = CLIENT_PRIMED.contains(player.getUUID())
                        && player.getDeltaMovement().y <= 0.0
                        && !graceActive(player, pos);
                // immutable() keeps the queued position fixed even if the caller reuses a mutable
                // BlockPos.
                CLIENT_CONTACTS.add(new ClientLeafContact(pos.immutable(), leafState, drainsEnergy));
            }
            return;
        }

        if (player instanceof ServerPlayer serverPlayer) {
            BelvotorState state = BelvotorStateManager.get(serverPlayer.getUUID());
            // passedLeafBlocks.add comes last, so a leaf is marked as passed only when every other
            // test holds. A repeat leaf fails here and falls through to the grace check.
            if (state != null && state.phase == BelvotorState.Phase.PRIMED && !state.waterPlunging
                    && player.getDeltaMovement().y <= 0.0 && !graceActive(player, pos)
                    && state.passedLeafBlocks.add(key)) {
                // Each distinct leaf takes LEAF_ENERGY_LOSS off the carried fall distance and adds
                // one to the layer count.
                state.carriedFallDistance -= BelvotorRules.LEAF_ENERGY_LOSS;
                state.leafLayersPassed++;
                playRustleForOthers(serverPlayer, pos, leafState);
                return;
            }
            // Reached for repeat leaves, rising or unprimed players, and water plunges. During
            // grace a leaf only rustles, once per window, and energy is left unchanged.
            if (graceActive(player, pos)) {
                Set<Long> touched = SERVER_GRACE_CONTACTS.computeIfAbsent(serverPlayer.getUUID(), id -> new HashSet<>());
                if (touched.add(key)) playRustleForOthers(serverPlayer, pos, leafState);
            }
        }
    }

    private static void playRustleForOthers(ServerPlayer serverPlayer, BlockPos pos, BlockState leafState) {
        SoundType soundType =
                leafState.getSoundType(serverPlayer.level(), pos, serverPlayer);
        // Passing the player as the first argument leaves that player out of the sound, so only
        // others hear it. Volume has a floor of 0.5: a volume of 1.0 plays at 0.9, and 0.4 would
        // give 0.36, which is raised to 0.5. A pitch of 1.0 plays at 1.08.
        serverPlayer.level().playSound(serverPlayer, pos, soundType.getStepSound(), SoundSource.BLOCKS,
                Math.max(0.5F, soundType.getVolume() * 0.9F), soundType.getPitch() * 1.08F);
    }

    /**
     * Polls until the queue is empty, so contacts come back in recording order and the queue is
     * left empty. An empty queue gives an empty list.
     */
    public static List<ClientLeafContact> drainClientContacts() {
        List<ClientLeafContact> contacts = new ArrayList<>(CLIENT_CONTACTS.size());
        ClientLeafContact contact;
        while ((contact = CLIENT_CONTACTS.poll()) != null) contacts.add(contact);
        return contacts;
    }
}
