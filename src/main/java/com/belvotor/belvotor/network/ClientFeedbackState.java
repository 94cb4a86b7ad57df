/*
 * Static, thread-safe mailboxes that pass received feedback payloads from whichever thread pushes
 * them to whichever thread later takes them. Each payload kind has its own unbounded FIFO queue
 * with push, take and clear methods. take returns null once a queue is empty, so callers drain a
 * queue by looping until null. Ground shake is the exception: it holds a single pending value, and
 * pushes that arrive before the next take merge into it. All of this state is global, so a clear
 * discards undelivered entries for every reader.
 */
package com.belvotor.belvotor.network;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

public final class ClientFeedbackState {
    private ClientFeedbackState() {
    }

    /**
     * Holds impact feedback until it is taken or cleared; nothing trims it otherwise.
     */
    private static final ConcurrentLinkedQueue<ImpactFeedbackPayload> PENDING = new ConcurrentLinkedQueue<>();
    /**
     * Holds at most one merged shake; null means none is pending.
     */
    private static final AtomicReference<GroundShakePayload> PENDING_GROUND_SHAKE = new AtomicReference<>();
    private static final ConcurrentLinkedQueue<GroundRumblePayload> PENDING_GROUND_RUMBLES = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<VegetationRumblePayload> PENDING_VEGETATION_RUMBLES = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<LooseBlockSlidePayload> PENDING_LOOSE_BLOCK_SLIDES = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<LilyPadDipPayload> PENDING_LILY_PAD_DIPS = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<BounceFeedbackPayload> PENDING_BOUNCES = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<BounceGooPayload> PENDING_BOUNCE_GOO = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<StuckShovelPayload> PENDING_STUCK_SHOVELS = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<RitualMusicPayload> PENDING_RITUAL_MUSIC = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<PersistanceUltPayload> PENDING_PERSISTANCE_ULT = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<CoinPouchPayload> PENDING_COIN_POUCH = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<OminousWordPayload> PENDING_OMINOUS_WORDS = new ConcurrentLinkedQueue<>();
    private static final ConcurrentLinkedQueue<RitualFocusPayload> PENDING_RITUAL_FOCUS = new ConcurrentLinkedQueue<>();

    /**
     * offer on an unbounded ConcurrentLinkedQueue always succeeds; a null payload throws
     * NullPointerException. The same holds for every push below except pushGroundShake.
     */
    public static void push(ImpactFeedbackPayload payload) {
        PENDING.offer(payload);
    }

    /**
     * Removes and returns the oldest pending impact, or null when none is queued.
     */
    public static ImpactFeedbackPayload take() {
        return PENDING.poll();
    }

    /**
     * Discards every queued impact, not only those pushed before the call began.
     */
    public static void clearImpactFeedback() {
        PENDING.clear();
    }

    public static void pushGroundShake(GroundShakePayload payload) {
        // accumulateAndGet may rerun the merge under contention, so the merge must stay free of
        // side effects. Each component takes its own maximum, so the result can mix payloads: a
        // pending (10 ticks, 0.3) plus an incoming (4, 0.8) becomes (10, 0.8).
        PENDING_GROUND_SHAKE.accumulateAndGet(payload, (current, incoming) -> {
            if (current == null) {
                return incoming;
            }

            return new GroundShakePayload(
                    Math.max(current.ticks(), incoming.ticks()),
                    Math.max(current.strength(), incoming.strength())
            );
        });
    }

    public static GroundShakePayload takeGroundShake() {
        // getAndSet(null) reads and empties in one atomic step. A concurrent push therefore lands
        // either in this result or in the next take, and is never lost or delivered twice.
        return PENDING_GROUND_SHAKE.getAndSet(null);
    }

    /**
     * Rumbles are queued instead of merged like shakes, so each keeps its own position, radii and
     * timing.
     */
    public static void pushGroundRumble(GroundRumblePayload payload) {
        PENDING_GROUND_RUMBLES.offer(payload);
    }

    public static GroundRumblePayload takeGroundRumble() {
        return PENDING_GROUND_RUMBLES.poll();
    }

    /**
     * ConcurrentLinkedQueue.clear removes elements one at a time, so a push racing with it may
     * survive into the next take.
     */
    public static void clearGroundRumbles() {
        PENDING_GROUND_RUMBLES.clear();
    }

    public static void pushVegetationRumble(VegetationRumblePayload payload) {
        PENDING_VEGETATION_RUMBLES.offer(payload);
    }

    public static VegetationRumblePayload takeVegetationRumble() {
        return PENDING_VEGETATION_RUMBLES.poll();
    }

    public static void clearVegetationRumbles() {
        PENDING_VEGETATION_RUMBLES.clear();
    }

    public static void pushLooseBlockSlide(LooseBlockSlidePayload payload) {
        PENDING_LOOSE_BLOCK_SLIDES.offer(payload);
    }

    public static LooseBlockSlidePayload takeLooseBlockSlide() {
        return PENDING_LOOSE_BLOCK_SLIDES.poll();
    }

    public static void clearLooseBlockSlides() {
        PENDING_LOOSE_BLOCK_SLIDES.clear();
    }

    public static void pushLilyPadDip(LilyPadDipPayload payload) {
        PENDING_LILY_PAD_DIPS.offer(payload);
    }

    public static LilyPadDipPayload takeLilyPadDip() {
        return PENDING_LILY_PAD_DIPS.poll();
    }

    public static void clearLilyPadDips() {
        PENDING_LILY_PAD_DIPS.clear();
    }

    /**
     * Each take hands out one bounce, in the order the bounces were pushed.
     */
    public static void pushBounce(BounceFeedbackPayload payload) {
        PENDING_BOUNCES.offer(payload);
    }

    public static BounceFeedbackPayload takeBounce() {
        return PENDING_BOUNCES.poll();
    }

    public static void clearBounces() {
        PENDING_BOUNCES.clear();
    }

    /**
     * Goo entries keep their individual positions and lifetimes; nothing coalesces duplicates.
     */
    public static void pushBounceGoo(BounceGooPayload payload) {
        PENDING_BOUNCE_GOO.offer(payload);
    }

    public static BounceGooPayload takeBounceGoo() {
        return PENDING_BOUNCE_GOO.poll();
    }

    public static void clearBounceGoo() {
        PENDING_BOUNCE_GOO.clear();
    }

    /**
     * Entries pushed here stay queued until a take or clearStuckShovels removes them.
     */
    public static void pushStuckShovel(StuckShovelPayload payload) {
        PENDING_STUCK_SHOVELS.offer(payload);
    }

    public static StuckShovelPayload takeStuckShovel() {
        return PENDING_STUCK_SHOVELS.poll();
    }

    public static void clearStuckShovels() {
        PENDING_STUCK_SHOVELS.clear();
    }

    public static void pushRitualMusic(RitualMusicPayload payload) {
        PENDING_RITUAL_MUSIC.offer(payload);
    }

    public static RitualMusicPayload takeRitualMusic() {
        return PENDING_RITUAL_MUSIC.poll();
    }

    public static void clearRitualMusic() {
        PENDING_RITUAL_MUSIC.clear();
    }

    public static void pushPersistanceUlt(PersistanceUltPayload payload) {
        PENDING_PERSISTANCE_ULT.offer(payload);
    }

    public static PersistanceUltPayload takePersistanceUlt() {
        return PENDING_PERSISTANCE_ULT.poll();
    }

    public static void clearPersistanceUlt() {
        PENDING_PERSISTANCE_ULT.clear();
    }

    public static void pushCoinPouch(CoinPouchPayload payload) {
        PENDING_COIN_POUCH.offer(payload);
    }

    public static CoinPouchPayload takeCoinPouch() {
        return PENDING_COIN_POUCH.poll();
    }

    public static void clearCoinPouch() {
        PENDING_COIN_POUCH.clear();
    }

    /**
     * Words are delivered one per take, in the order they were pushed.
     */
    public static void pushOminousWord(OminousWordPayload payload) {
        PENDING_OMINOUS_WORDS.offer(payload);
    }

    public static OminousWordPayload takeOminousWord() {
        return PENDING_OMINOUS_WORDS.poll();
    }

    public static void clearOminousWords() {
        PENDING_OMINOUS_WORDS.clear();
    }

    public static void pushRitualFocus(RitualFocusPayload payload) {
        PENDING_RITUAL_FOCUS.offer(payload);
    }

    public static RitualFocusPayload takeRitualFocus() {
        return PENDING_RITUAL_FOCUS.poll();
    }

    public static void clearRitualFocus() {
        PENDING_RITUAL_FOCUS.clear();
    }
}
