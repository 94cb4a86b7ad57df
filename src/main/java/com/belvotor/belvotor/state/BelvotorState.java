/*
 * Mutable per-player record of one brace: its phase, start time, hotbar slot and view anchor, plus
 * velocity, fall and water fields that callers update during flight. Horizontal speed is kept two
 * ways. A banked vector is set at brace start, and a peak vector is raised by captureAirborne
 * whenever a faster horizontal sample arrives. preservedHorizontalSpeed reports the larger of the
 * two.
 */
package com.belvotor.belvotor.state;

import java.util.HashSet;
import java.util.Set;

public final class BelvotorState {
    public enum Phase { PRIMING, PRIMED }

    public Phase phase;
    public long startedGameTime;
    public int hotbarSlot;
    public float anchorYaw;
    public float anchorPitch;
    public int groundedTicks;
    public double lastAirborneX;
    public double lastAirborneY;
    public double lastAirborneZ;
    public boolean hasAirborneVelocity;
    public double bankedHorizontalX; // set at brace start
    public double bankedHorizontalZ; // set at brace start
    public double peakHorizontalX;
    public double peakHorizontalZ;
    /**
     * Stored squared so captureAirborne can compare speeds without a square root; it is only
     * meaningful once hasPeakHorizontalVelocity is true.
     */
    public double peakHorizontalSpeedSqr;
    public boolean hasPeakHorizontalVelocity;
    public double trackedFallDistance;
    public double highestBraceY;
    public double carriedFallDistance;
    public int leafLayersPassed;
    public final Set<Long> passedLeafBlocks = new HashSet<>();
    public boolean waterPlunging;
    public int waterPlungeTicks;
    public double waterStoredFallDistance;
    public boolean crouchHornPlayed;

    public BelvotorState(Phase phase, long startedGameTime, int hotbarSlot, float anchorYaw, float anchorPitch) {
        this.phase = phase;
        this.startedGameTime = startedGameTime;
        this.hotbarSlot = hotbarSlot;
        this.anchorYaw = anchorYaw;
        this.anchorPitch = anchorPitch;
        this.groundedTicks = 0;
        this.lastAirborneX = 0D;
        this.lastAirborneY = 0D;
        this.lastAirborneZ = 0D;
        this.hasAirborneVelocity = false;
        this.bankedHorizontalX = 0D;
        this.bankedHorizontalZ = 0D;
        this.peakHorizontalX = 0D;
        this.peakHorizontalZ = 0D;
        this.peakHorizontalSpeedSqr = 0D;
        this.hasPeakHorizontalVelocity = false;
        this.trackedFallDistance = 0D;
        this.highestBraceY = 0D;
        this.carriedFallDistance = 0D;
        this.leafLayersPassed = 0;
        this.waterPlunging = false;
        this.waterPlungeTicks = 0;
        this.waterStoredFallDistance = 0D;
        this.crouchHornPlayed = false;
    }

    public void bankHorizontalAtBraceStart(double horizontalX, double horizontalZ) {
        this.bankedHorizontalX = horizontalX;
        this.bankedHorizontalZ = horizontalZ;
    }

    public double bankedHorizontalSpeed() {
        return Math.sqrt(bankedHorizontalX * bankedHorizontalX + bankedHorizontalZ * bankedHorizontalZ);
    }

    /**
     * Before any airborne sample the peak counts as 0, so the result is just the banked speed. For
     * example, banked (3, 4) gives 5 and a peak of (6, 8) gives 10, so 10 is returned.
     */
    public double preservedHorizontalSpeed() {
        double peakSpeed = hasPeakHorizontalVelocity ? Math.sqrt(peakHorizontalSpeedSqr) : 0D;
        return Math.max(bankedHorizontalSpeed(), peakSpeed);
    }

    /**
     * The latest velocity is always recorded, but the peak is only replaced on the first sample or
     * a strictly faster one. The y component never affects the speed comparison.
     */
    public void captureAirborne(double x, double y, double z) {
        lastAirborneX = x;
        lastAirborneY = y;
        lastAirborneZ = z;
        hasAirborneVelocity = true;
        double speedSqr = x * x + z * z;
        if (!hasPeakHorizontalVelocity || speedSqr > peakHorizontalSpeedSqr) {
            peakHorizontalSpeedSqr = speedSqr;
            peakHorizontalX = x;
            peakHorizontalZ = z;
            hasPeakHorizontalVelocity = true;
        }
    }
}
