/*
 * Plays and fades client-side ritual music at block positions carried by RitualMusicPayload
 * messages. handle branches on the payload's action: it starts a fading-in ominous track, swaps
 * that track for an ending track, or has fadeNearest fade a nearby sound quickly or slowly. Each
 * sound it starts goes into the static ACTIVE list, which fadeNearest searches and from which
 * stopped sounds are pruned on some actions; clear stops and drops them all. RitualSound shapes
 * its own volume on every tick and stops itself when a fade-out reaches zero.
 */
package com.belvotor.belvotor.client;

import com.belvotor.belvotor.network.RitualMusicPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;

public final class BelvotorRitualMusic {
    private BelvotorRitualMusic() {
    }

    private static final ResourceLocation OMINOUS_TRIAL_SOUND_ID =
            ResourceLocation.fromNamespaceAndPath("belvotor", "ominous_trial");
    private static final SoundEvent OMINOUS_TRIAL_SOUND =
            SoundEvent.createVariableRangeEvent(OMINOUS_TRIAL_SOUND_ID);

    /**
     * Sounds started here, which can include stopped ones until the next removeIf.
     */
    private static final List<RitualSound> ACTIVE = new ArrayList<>();

    public static void handle(RitualMusicPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // Each sound sits at the block's horizontal centre, one block up.
        double x = payload.x() + 0.5D;
        double y = payload.y() + 1.0D;
        double z = payload.z() + 0.5D;

        // START_OMINOUS_TRIAL: start the ominous trial track unless one is already playing here.
        if (payload.action() == RitualMusicPayload.START_OMINOUS_TRIAL) {
            // A live ominous sound within 2 blocks (squared distance 4) makes a repeated start
            // here do nothing.
            for (RitualSound existing : ACTIVE) {
                if (!existing.isStopped()
                        && existing.kind == SoundKind.OMINOUS
                        && existing.distanceToSqr(x, y, z) <= 4.0D) {
                    return;
                }
            }
            RitualSound sound = RitualSound.ominousTrial(x, y, z);
            ACTIVE.add(sound);
            mc.getSoundManager().play(sound);
            return;
        }

        // START_PERSISTANCE: quickly fade the ominous track and play the ending track.
        if (payload.action() == RitualMusicPayload.START_PERSISTANCE) {
            // The quick fade targets only ominous sounds, so an ending track already playing
            // nearby is not faded.
            fadeNearest(payload, true);
            RitualSound sound = RitualSound.persistanceEnding(x, y, z);
            ACTIVE.add(sound);
            mc.getSoundManager().play(sound);
            return;
        }

        // QUICK_FADE_OMINOUS: quickly fade the ominous track.
        if (payload.action() == RitualMusicPayload.QUICK_FADE_OMINOUS) {
            fadeNearest(payload, true);
            ACTIVE.removeIf(AbstractTickableSoundInstance::isStopped);
            return;
        }

        // FADE_PERSISTANCE: slowly fade the nearest track of any kind.
        if (payload.action() == RitualMusicPayload.FADE_PERSISTANCE) {
            fadeNearest(payload, false);
        }
        // Reached for FADE_PERSISTANCE and for any other action value; either way stopped sounds
        // are pruned here.
        ACTIVE.removeIf(AbstractTickableSoundInstance::isStopped);
    }

    /**
     * quickOminousOnly both limits the search to ominous sounds and selects the 34-tick fade; when
     * false, sounds of any kind are searched and the 2400-tick fade is used.
     */
    private static void fadeNearest(RitualMusicPayload payload, boolean quickOminousOnly) {
        RitualSound best = null;
        double bestDistance = Double.MAX_VALUE;
        for (RitualSound sound : ACTIVE) {
            if (sound.isStopped()) {
                continue;
            }
            if (quickOminousOnly && sound.kind != SoundKind.OMINOUS) {
                continue;
            }
            // Distance is measured from y+0.5 while sounds are placed at y+1.0, so a sound started
            // for the same block is 0.25 away, squared.
            double distance = sound.distanceToSqr(payload.x() + 0.5D, payload.y() + 0.5D, payload.z() + 0.5D);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = sound;
            }
        }
        // The nearest sound fades if it is within 32 blocks (squared 1024), or at any range when
        // ACTIVE holds exactly one entry; that count includes stopped sounds not yet pruned.
        if (best != null && (bestDistance <= 32.0D * 32.0D || ACTIVE.size() == 1)) {
            if (quickOminousOnly) {
                best.beginQuickFade();
            } else {
                best.beginFade();
            }
        }
    }

    public static void clear() {
        for (RitualSound sound : ACTIVE) {
            sound.forceStop();
        }
        ACTIVE.clear();
    }

    private enum SoundKind {
        OMINOUS,
        PERSISTANCE
    }

    private static final class RitualSound extends AbstractTickableSoundInstance {
        private static final int OMINOUS_FADE_IN_TICKS = 1640;
        private static final int NORMAL_FADE_OUT_TICKS = 2400;
        private static final int QUICK_FADE_OUT_TICKS = 34;
        private static final float OMINOUS_BASE_VOLUME = 0.29f;
        private static final float PERSISTANCE_BASE_VOLUME = 0.48f;

        private final SoundKind kind;
        private final boolean fadeIn;
        private final float baseVolume;
        /**
         * age counts tick() calls and drives the fade-in; fadeRemaining is -1 while no fade-out
         * runs, and fadeDuration is what the remaining count is divided by.
         */
        private int age;
        private int fadeRemaining = -1;
        private int fadeDuration = NORMAL_FADE_OUT_TICKS;

        private RitualSound(SoundEvent event, double x, double y, double z, SoundKind kind, boolean fadeIn, float baseVolume, float pitch) {
            super(event, SoundSource.RECORDS, RandomSource.create());
            this.x = x;
            this.y = y;
            this.z = z;
            this.kind = kind;
            this.fadeIn = fadeIn;
            this.baseVolume = baseVolume;
            // A fading-in sound starts at 0.0001, the same floor tick() holds the volume at.
            this.volume = fadeIn ? 0.0001f : baseVolume;
            this.pitch = pitch;
            this.looping = false;
            this.delay = 0;
            this.relative = false;
            this.attenuation = SoundInstance.Attenuation.LINEAR;
        }

        static RitualSound ominousTrial(double x, double y, double z) {
            return new RitualSound(OMINOUS_TRIAL_SOUND, x, y, z, SoundKind.OMINOUS, true, OMINOUS_BASE_VOLUME, 1.0f);
        }

        static RitualSound persistanceEnding(double x, double y, double z) {
            // The ending track reuses the vanilla Relic music disc sound, played slightly lower at
            // pitch 0.92.
            return new RitualSound(SoundEvents.MUSIC_DISC_RELIC.value(), x, y, z, SoundKind.PERSISTANCE, false, PERSISTANCE_BASE_VOLUME, 0.92f);
        }

        double distanceToSqr(double tx, double ty, double tz) {
            double dx = x - tx;
            double dy = y - ty;
            double dz = z - tz;
            return dx * dx + dy * dy + dz * dz;
        }

        /**
         * Starts a slow fade only when none is running, so repeated requests don't restart the
         * countdown and a quick fade already running keeps its pace.
         */
        void beginFade() {
            if (fadeRemaining < 0 || fadeDuration > NORMAL_FADE_OUT_TICKS) {
                fadeDuration = NORMAL_FADE_OUT_TICKS;
                fadeRemaining = fadeDuration;
            }
        }

        /**
         * Switches to the 34-tick length without ever lengthening what is left: a slow fade with
         * 1000 ticks left drops to 34, while one with 10 left stays at 10, so its volume jumps at
         * once to (10/34)^2 of base.
         */
        void beginQuickFade() {
            fadeDuration = QUICK_FADE_OUT_TICKS;
            fadeRemaining = Math.min(fadeRemaining < 0 ? fadeDuration : fadeRemaining, fadeDuration);
        }

        void forceStop() {
            stop();
        }

        @Override
        public void tick() {
            age++;
            float currentBase = baseVolume;
            // Smoothstep fade-in.
            if (fadeIn && age < OMINOUS_FADE_IN_TICKS) {
                // Smoothstep 3t^2 - 2t^3: at age 820, t = 0.5 gives a factor of 0.5, so the
                // ominous volume is 0.145.
                float t = Mth.clamp(age / (float) OMINOUS_FADE_IN_TICKS, 0.0f, 1.0f);
                currentBase *= t * t * (3.0f - 2.0f * t);
            }
            // Quadratic fade-out, stopping the sound when it reaches zero.
            if (fadeRemaining >= 0) {
                // The countdown is decremented before the check, so a fade of N ticks stops the
                // sound on its Nth tick.
                fadeRemaining--;
                if (fadeRemaining <= 0) {
                    volume = 0.0f;
                    stop();
                    return;
                }
                // A slow fade with 1200 ticks left gives t = 0.5 and a quarter of the base; while
                // the fade-in is still running, both factors multiply.
                float t = fadeRemaining / (float) Math.max(1, fadeDuration);
                currentBase *= t * t;
            }
            volume = Math.max(0.0001f, currentBase);
        }
    }
}
