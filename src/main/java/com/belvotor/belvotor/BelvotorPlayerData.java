/*
 * Keeps each player's verdant coin count, Persistance ult charge and used-once flag in the
 * player's persistent data. Readers clamp stored values to their ranges. Every writer stores a
 * clamped value and then sends the owning client a CoinPouchPayload or PersistanceUltPayload, so
 * the client view follows the server. copyPersistanceUltCharge carries all three values over to a
 * clone player, and migrateLegacyStackCharge moves an ult charge stored on an item stack onto the
 * player.
 */
package com.belvotor.belvotor;

import com.belvotor.belvotor.network.CoinPouchPayload;
import com.belvotor.belvotor.network.PersistanceUltPayload;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public final class BelvotorPlayerData {
    private BelvotorPlayerData() {
    }

    // Keys in the player's persistent data.
    private static final String PERSISTANCE_ULT_CHARGE_KEY = "belvotor_persistance_player_ult_charge";
    private static final String VERDANT_COIN_COUNT_KEY = "belvotor_verdant_coin_count";
    private static final String PERSISTANCE_ULT_USED_KEY = "belvotor_persistance_ult_used_once";

    public static final int COIN_POUCH_CAPACITY = 38;
    public static final int COIN_POUCH_GUARANTEED_STACK = 20;
    /**
     * With a capacity of 38 and 20 guaranteed, this comes to 18.
     */
    public static final int COIN_POUCH_LUCKY_OVERFLOW_SLOTS = COIN_POUCH_CAPACITY - COIN_POUCH_GUARANTEED_STACK;

    public static int getCoinCount(ServerPlayer player) {
        if (player == null)
            return 0;

        // A missing key reads as 0; values outside 0 to 38 are clamped on read, not rewritten.
        return Math.max(
                0,
                Math.min(
                        COIN_POUCH_CAPACITY,
                        player.getPersistentData().getInt(VERDANT_COIN_COUNT_KEY)));

    }

    public static int setCoinCount(ServerPlayer player, int coinCount) {
        if (player == null)
            return 0;

        // For example, 45 stores 38 and -3 stores 0; the payload reports no pickup amounts.
        int safeCoinCount = Math.max(
                0,
                Math.min(COIN_POUCH_CAPACITY, coinCount));

        player.getPersistentData().putInt(VERDANT_COIN_COUNT_KEY, safeCoinCount);

        PacketDistributor.sendToPlayer(
                player,
                new CoinPouchPayload(safeCoinCount, 0, 0, 0));

        return safeCoinCount;
    }

    public static int addCoins(ServerPlayer player, int amount) {
        // A non-positive amount or a null player changes nothing and returns the current count,
        // which is 0 for null.
        if (player == null || amount <= 0)
            return getCoinCount(player);

        int previousCoinCount = getCoinCount(player);
        int updatedCoinCount = Math.max(
                0,
                Math.min(COIN_POUCH_CAPACITY, previousCoinCount + amount));
        // Only what fits counts: 35 plus 10 stores 38 and reports 3 absorbed.
        int absorbedAmount = Math.max(0, updatedCoinCount - previousCoinCount);

        player.getPersistentData().putInt(VERDANT_COIN_COUNT_KEY, updatedCoinCount);

        PacketDistributor.sendToPlayer(
                player,
                new CoinPouchPayload(updatedCoinCount, absorbedAmount, absorbedAmount, 0));

        return updatedCoinCount;
    }

    public static int applyBalancedCoinPickup(
            ServerPlayer player,
            int finalCoinCount,
            int pickedUpAmount,
            int acceptedArrivingAmount,
            int ejectedExistingAmount) {
        if (player == null)
            return 0;

        // The caller computes the final count; this method clamps and stores it and reports the
        // three amounts to the client, each floored at 0.
        int safeCoinCount = Math.max(0, Math.min(COIN_POUCH_CAPACITY, finalCoinCount));
        player.getPersistentData().putInt(VERDANT_COIN_COUNT_KEY, safeCoinCount);

        PacketDistributor.sendToPlayer(
                player,
                new CoinPouchPayload(
                        safeCoinCount,
                        Math.max(0, pickedUpAmount),
                        Math.max(0, acceptedArrivingAmount),
                        Math.max(0, ejectedExistingAmount)));

        return safeCoinCount;
    }

    public static void syncCoinCount(ServerPlayer player) {
        if (player == null)
            return;

        PacketDistributor.sendToPlayer(
                player,
                new CoinPouchPayload(getCoinCount(player), 0, 0, 0));
    }

    public static int takeCoinOverflow(ServerPlayer player) {
        if (player == null)
            return 0;

        // Reads the raw value, because getCoinCount would clamp away the excess; for example, a
        // stored 41 becomes 38 and 3 is returned.
        int storedCoinCount = Math.max(
                0,
                player.getPersistentData().getInt(VERDANT_COIN_COUNT_KEY));

        // At or under capacity, nothing is written or sent.
        if (storedCoinCount <= COIN_POUCH_CAPACITY)
            return 0;

        int overflowAmount = storedCoinCount - COIN_POUCH_CAPACITY;

        player.getPersistentData().putInt(
                VERDANT_COIN_COUNT_KEY,
                COIN_POUCH_CAPACITY);

        PacketDistributor.sendToPlayer(
                player,
                new CoinPouchPayload(COIN_POUCH_CAPACITY, 0, 0, 0));

        return overflowAmount;
    }

    public static int coinRoom(ServerPlayer player) {
        // A null player counts as empty, giving 38.
        return Math.max(0, COIN_POUCH_CAPACITY - getCoinCount(player));
    }

    public static int getPersistanceUltCharge(ServerPlayer player) {
        if (player == null)
            return 0;

        // Clamped to the range 0 through BelvotorOminousData.PERSISTANCE_ULT_MAX_CHARGE.
        return Math.max(
                0,
                Math.min(
                        BelvotorOminousData.PERSISTANCE_ULT_MAX_CHARGE,
                        player.getPersistentData().getInt(PERSISTANCE_ULT_CHARGE_KEY)));
    }

    public static int setPersistanceUltCharge(ServerPlayer player, int charge) {
        if (player == null)
            return 0;

        int safeCharge = Math.max(0, Math.min(BelvotorOminousData.PERSISTANCE_ULT_MAX_CHARGE, charge));
        player.getPersistentData().putInt(PERSISTANCE_ULT_CHARGE_KEY, safeCharge);

        // The payload carries the used-once flag alongside the charge.
        PacketDistributor.sendToPlayer(
                player,
                new PersistanceUltPayload(
                        safeCharge,
                        hasUsedPersistanceUlt(player)));

        return safeCharge;
    }

    public static int addPersistanceUltCharge(ServerPlayer player) {
        // At the maximum, the clamp keeps the charge there.
        return setPersistanceUltCharge(player, getPersistanceUltCharge(player) + 1);
    }

    public static void consumePersistanceUlt(ServerPlayer player) {
        if (player == null)
            return;

        // The flag is set before the charge reset, so the payload sent by setPersistanceUltCharge
        // already reports the ult as used.
        player.getPersistentData().putBoolean(PERSISTANCE_ULT_USED_KEY, true);
        setPersistanceUltCharge(player, 0);
    }

    public static boolean hasUsedPersistanceUlt(ServerPlayer player) {
        return player != null
                && player.getPersistentData().getBoolean(PERSISTANCE_ULT_USED_KEY);
    }

    public static void migrateLegacyStackCharge(ServerPlayer player, ItemStack persistance) {
        // Only awakened stacks have a legacy charge to import.
        if (player == null || !BelvotorOminousData.isAwakened(persistance))
            return;

        int legacyCharge = BelvotorOminousData.getPersistanceUltCharge(persistance);
        int playerCharge = getPersistanceUltCharge(player);

        // The higher value wins; for example, stack 3 and player 5 keeps 5.
        if (legacyCharge > playerCharge) {
            setPersistanceUltCharge(player, legacyCharge);
        }

        // Clear the legacy stack value once it has been imported.
        if (legacyCharge > 0) {
            // The stack is zeroed even when the player's higher value was kept, so the smaller
            // stack charge is discarded.
            BelvotorOminousData.setPersistanceUltCharge(persistance, 0);
        }
    }

    public static void copyPersistanceUltCharge(ServerPlayer original, ServerPlayer clone) {
        if (original == null || clone == null)
            return;

        // Writes clamped values straight into the clone's data; no payload is sent here.
        clone.getPersistentData().putInt(
                PERSISTANCE_ULT_CHARGE_KEY,
                getPersistanceUltCharge(original));

        clone.getPersistentData().putInt(
                VERDANT_COIN_COUNT_KEY,
                getCoinCount(original));

        clone.getPersistentData().putBoolean(
                PERSISTANCE_ULT_USED_KEY,
                hasUsedPersistanceUlt(original));
    }

    public static void syncPersistanceUltCharge(ServerPlayer player) {
        if (player == null)
            return;

        // Resends the stored charge and flag without changing them.
        PacketDistributor.sendToPlayer(
                player,
                new PersistanceUltPayload(
                        getPersistanceUltCharge(player),
                        hasUsedPersistanceUlt(player)));
    }

}
