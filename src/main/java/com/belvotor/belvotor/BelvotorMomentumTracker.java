/*
 * Keeps one Snapshot per player, updated by tick each server tick. On the first airborne tick
 * after standing on the ground, tick records the start of the arc. On later airborne ticks it
 * raises the recorded peak whenever the horizontal speed beats it. bankFor reads that state, or
 * the player's current velocity when no arc is in progress. restartAfterBounce seeds a new arc
 * with the outgoing velocity. The peak reflects only ticks on which tick was called, and clear
 * drops a player's state.
 */
package com.belvotor.belvotor;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/**
 * Tracks the horizontal velocity peak during the most recent airborne arc for each player.
 * The bank is the peak velocity if it beat the arc's starting velocity, otherwise the start.
 */
public final class BelvotorMomentumTracker {
    private BelvotorMomentumTracker() {}

    private static final Map<UUID, Snapshot> SNAPSHOTS = new HashMap<>();

    /**
     * wasGrounded and airborne are always set together as opposites, so the pair marks whether an
     * arc is in progress.
     */
    private static final class Snapshot {
        boolean wasGrounded = true;
        boolean airborne = false;
        double startX;
        double startZ;
        double peakX;
        double peakZ;
        double peakSpeedSqr;
    }

    public record HorizontalBank(double x, double z) {
        public double speedSqr() {
            return x * x + z * z;
        }
    }

    public static void tick(ServerPlayer player) {
        Snapshot snapshot = SNAPSHOTS.computeIfAbsent(player.getUUID(), ignored -> new Snapshot());
        Vec3 movement = player.getDeltaMovement();

        if (player.onGround()) {
            snapshot.wasGrounded = true;
            snapshot.airborne = false;
            return;
        }

        // True only on the first airborne tick after the ground, or for a fresh snapshot. The
        // current velocity becomes both the start and the peak.
        if (snapshot.wasGrounded || !snapshot.airborne) {
            snapshot.wasGrounded = false;
            snapshot.airborne = true;
            snapshot.startX = movement.x;
            snapshot.startZ = movement.z;
            snapshot.peakX = movement.x;
            snapshot.peakZ = movement.z;
            snapshot.peakSpeedSqr = movement.x * movement.x + movement.z * movement.z;
            return;
        }

        double speedSqr = movement.x * movement.x + movement.z * movement.z;
        // Compares squared speeds, so direction does not matter. Example: the arc starts at (0.3,
        // 0), giving 0.09. A later tick at (0, 0.4) gives 0.16 and becomes the peak.
        if (speedSqr > snapshot.peakSpeedSqr) {
            snapshot.peakSpeedSqr = speedSqr;
            snapshot.peakX = movement.x;
            snapshot.peakZ = movement.z;
        }
    }

    public static HorizontalBank bankFor(ServerPlayer player) {
        Snapshot snapshot = SNAPSHOTS.get(player.getUUID());
        if (snapshot != null && snapshot.airborne) {
            double startSqr = snapshot.startX * snapshot.startX + snapshot.startZ * snapshot.startZ;
            // The peak starts equal to the start, so it wins only if some later tick beat it. In
            // the example above the bank is (0, 0.4).
            if (snapshot.peakSpeedSqr > startSqr) {
                return new HorizontalBank(snapshot.peakX, snapshot.peakZ);
            }
            return new HorizontalBank(snapshot.startX, snapshot.startZ);
        }

        // The player is grounded or has no snapshot, so the current horizontal velocity is used.
        Vec3 movement = player.getDeltaMovement();
        return new HorizontalBank(movement.x, movement.z);
    }

    public static void restartAfterBounce(ServerPlayer player, Vec3 outgoing) {
        Snapshot snapshot = SNAPSHOTS.computeIfAbsent(player.getUUID(), ignored -> new Snapshot());
        // Marks the arc as in progress, so the next airborne tick extends this arc instead of
        // reseeding it from the current velocity.
        snapshot.wasGrounded = false;
        snapshot.airborne = true;
        snapshot.startX = outgoing.x;
        snapshot.startZ = outgoing.z;
        snapshot.peakX = outgoing.x;
        snapshot.peakZ = outgoing.z;
        snapshot.peakSpeedSqr = outgoing.x * outgoing.x + outgoing.z * outgoing.z;
    }

    public static void clear(UUID playerId) {
        SNAPSHOTS.remove(playerId);
    }
}
