/*
 * Registers the mod's custom payloads and handles them. Two client-to-server requests, brace
 * actions and wind gusts, drive server-side state, while fourteen server-to-client payloads are
 * each handed to ClientFeedbackState for the client to present. Brace handling is the only logic
 * kept here: a START request must pass canBrace, the cooldown, a view-pitch check and the chain
 * limit before a fresh PRIMED BelvotorState is stored in BelvotorStateManager under the player's
 * UUID. Every handler defers its body with enqueueWork, so game state is read and written on the
 * receiving side's main thread.
 */
package com.belvotor.belvotor.network;

import com.belvotor.belvotor.BelvotorEvents;
import com.belvotor.belvotor.BelvotorMomentumTracker;
import com.belvotor.belvotor.BelvotorUpgradeData;
import com.belvotor.belvotor.state.BelvotorState;
import com.belvotor.belvotor.state.BelvotorStateManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class BelvotorNetworking {
    private BelvotorNetworking() {
    }

    /**
     * Binds each payload type to its codec, its handler and one direction: playToServer for
     * requests from the client, playToClient for feedback from the server.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // Both sides register under this version string, and NeoForge compares it when a
        // connection is negotiated; if a wire layout changes but this value does not, a mismatched
        // client and server could still connect and misread bytes.
        PayloadRegistrar registrar = event.registrar("5");
        registrar.playToServer(BraceActionPayload.TYPE, BraceActionPayload.STREAM_CODEC, BelvotorNetworking::handleBraceAction);
        registrar.playToServer(WindGustPayload.TYPE, WindGustPayload.STREAM_CODEC, BelvotorNetworking::handleWindGust);
        registrar.playToClient(ImpactFeedbackPayload.TYPE, ImpactFeedbackPayload.STREAM_CODEC, BelvotorNetworking::handleImpactFeedback);
        registrar.playToClient(GroundShakePayload.TYPE, GroundShakePayload.STREAM_CODEC, BelvotorNetworking::handleGroundShake);
        registrar.playToClient(GroundRumblePayload.TYPE, GroundRumblePayload.STREAM_CODEC, BelvotorNetworking::handleGroundRumble);
        registrar.playToClient(VegetationRumblePayload.TYPE, VegetationRumblePayload.STREAM_CODEC, BelvotorNetworking::handleVegetationRumble);
        registrar.playToClient(LooseBlockSlidePayload.TYPE, LooseBlockSlidePayload.STREAM_CODEC, BelvotorNetworking::handleLooseBlockSlide);
        registrar.playToClient(LilyPadDipPayload.TYPE, LilyPadDipPayload.STREAM_CODEC, BelvotorNetworking::handleLilyPadDip);
        registrar.playToClient(BounceFeedbackPayload.TYPE, BounceFeedbackPayload.STREAM_CODEC, BelvotorNetworking::handleBounceFeedback);
        registrar.playToClient(BounceGooPayload.TYPE, BounceGooPayload.STREAM_CODEC, BelvotorNetworking::handleBounceGoo);
        registrar.playToClient(StuckShovelPayload.TYPE, StuckShovelPayload.STREAM_CODEC, BelvotorNetworking::handleStuckShovel);
        registrar.playToClient(RitualMusicPayload.TYPE, RitualMusicPayload.STREAM_CODEC, BelvotorNetworking::handleRitualMusic);
        registrar.playToClient(PersistanceUltPayload.TYPE, PersistanceUltPayload.STREAM_CODEC, BelvotorNetworking::handlePersistanceUlt);
        registrar.playToClient(CoinPouchPayload.TYPE, CoinPouchPayload.STREAM_CODEC, BelvotorNetworking::handleCoinPouch);
        registrar.playToClient(OminousWordPayload.TYPE, OminousWordPayload.STREAM_CODEC, BelvotorNetworking::handleOminousWord);
        registrar.playToClient(RitualFocusPayload.TYPE, RitualFocusPayload.STREAM_CODEC, BelvotorNetworking::handleRitualFocus);
    }

    /**
     * Server handler for brace requests; context.player() is the sender, and a sender that is not
     * a ServerPlayer is ignored.
     */
    private static void handleBraceAction(BraceActionPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) {
                return;
            }
            // While elytra gliding, a START or PRIME is turned into a cancel, so a brace cannot
            // begin or be re-primed mid-glide; a CANCEL skips this branch and cancels in the
            // switch below.
            if (player.isFallFlying() && payload.action() != BraceActionPayload.Action.CANCEL) {
                BelvotorStateManager.cancelBrace(player.getUUID());
                return;
            }
            // PRIME only flips an existing state back to PRIMED, whereas START runs the full
            // checks and builds a new state.
            switch (payload.action()) {
                case START -> start(player);
                case PRIME -> primeLegacy(player);
                case CANCEL -> BelvotorStateManager.cancelBrace(player.getUUID());
            }
        });
    }

    /**
     * Passes the ultimateRequest flag to BelvotorEvents.handleWindGhust, but only for ServerPlayer
     * senders.
     */
    private static void handleWindGust(WindGustPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                BelvotorEvents.handleWindGhust(player, payload.ultimateRequest());
            }
        });
    }

    /**
     * This handler and the thirteen below run on the client; each passes the decoded payload,
     * unchecked, to the matching ClientFeedbackState push method on the client's main thread.
     */
    private static void handleImpactFeedback(ImpactFeedbackPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientFeedbackState.push(payload));
    }

    private static void handleGroundShake(GroundShakePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientFeedbackState.pushGroundShake(payload));
    }

    private static void handleGroundRumble(GroundRumblePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientFeedbackState.pushGroundRumble(payload));
    }

    private static void handleVegetationRumble(VegetationRumblePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientFeedbackState.pushVegetationRumble(payload));
    }

    private static void handleLooseBlockSlide(LooseBlockSlidePayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientFeedbackState.pushLooseBlockSlide(payload));
    }

    private static void handleLilyPadDip(LilyPadDipPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientFeedbackState.pushLilyPadDip(payload));
    }

    private static void handleBounceFeedback(BounceFeedbackPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientFeedbackState.pushBounce(payload));
    }

    private static void handleBounceGoo(BounceGooPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientFeedbackState.pushBounceGoo(payload));
    }

    private static void handleStuckShovel(StuckShovelPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientFeedbackState.pushStuckShovel(payload));
    }

    private static void handleRitualMusic(RitualMusicPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientFeedbackState.pushRitualMusic(payload));
    }

    private static void handlePersistanceUlt(PersistanceUltPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientFeedbackState.pushPersistanceUlt(payload));
    }

    private static void handleCoinPouch(CoinPouchPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientFeedbackState.pushCoinPouch(payload));
    }

    private static void handleOminousWord(OminousWordPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientFeedbackState.pushOminousWord(payload));
    }

    private static void handleRitualFocus(RitualFocusPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientFeedbackState.pushRitualFocus(payload));
    }

    /**
     * Handles START and returns without storing a state when any check fails.
     */
    private static void start(ServerPlayer player) {
        // Requires canBrace, no cooldown for this UUID at the current game tick, and a pitch of at
        // least 40 degrees. Positive XRot means looking down, so a pitch of 35 fails and a pitch
        // of 60 passes.
        if (!canBrace(player) || BelvotorStateManager.isOnCooldown(player.getUUID(), player.level().getGameTime())
                || player.getXRot() < 40.0F) {
            return;
        }
        // The chain restarts on a fresh take-off, meaning on the ground with upward velocity above
        // 0.05 (for example 0.42), or after any landing since the last link. Clearing happens
        // first, so the limit check below sees the cleared chain rather than the previous one.
        if ((player.onGround() && player.getDeltaMovement().y > 0.05)
                || BelvotorStateManager.hasTouchedGroundSinceChain(player.getUUID())) {
            BelvotorStateManager.clearChain(player.getUUID());
        }
        // The chain limit is read from the main-hand stack through
        // BelvotorUpgradeData.maxChainJumps.
        if (!BelvotorStateManager.canContinueChain(player.getUUID(), BelvotorUpgradeData.maxChainJumps(player.getMainHandItem()))) {
            return;
        }
        // Records the tick the brace was primed, the selected hotbar slot, and the yaw and pitch
        // at that moment.
        BelvotorState state = new BelvotorState(
                BelvotorState.Phase.PRIMED,
                player.level().getGameTime(),
                player.getInventory().selected,
                player.getYRot(),
                player.getXRot()
        );
        // Seeds fall tracking and the highest point from the player's current fall distance and Y,
        // so later tracking starts where the brace began.
        state.trackedFallDistance = player.fallDistance;
        state.highestBraceY = player.getY();
        // Copies the horizontal momentum bank and the current velocity into the state. put comes
        // last, so the manager receives the state only after it is fully filled in.
        BelvotorMomentumTracker.HorizontalBank bank = BelvotorMomentumTracker.bankFor(player);
        state.bankHorizontalAtBraceStart(bank.x(), bank.z());
        Vec3 movement = player.getDeltaMovement();
        state.captureAirborne(movement.x, movement.y, movement.z);
        BelvotorStateManager.put(player.getUUID(), state);
    }

    /**
     * With no stored state this does nothing; otherwise only the phase changes, and every captured
     * value stays as it was.
     */
    private static void primeLegacy(ServerPlayer player) {
        BelvotorState state = BelvotorStateManager.get(player.getUUID());
        if (state != null) {
            state.phase = BelvotorState.Phase.PRIMED;
        }
    }

    /**
     * True only when the player is airborne or taking off, not riding, not elytra gliding and not
     * in water, with an item from the vanilla shovels tag in the main hand; an off-hand shovel
     * does not count.
     */
    public static boolean canBrace(ServerPlayer player) {
        // On the ground with a y velocity of 0.42 this is true because 0.42 > 0.05; on the ground
        // with zero or downward velocity it is false.
        boolean airborneOrTakingOff = !player.onGround() || player.getDeltaMovement().y > 0.05;
        return airborneOrTakingOff
                && !player.isPassenger()
                && !player.isFallFlying()
                && !player.isInWater()
                && player.getMainHandItem().is(ItemTags.SHOVELS);
    }
}
