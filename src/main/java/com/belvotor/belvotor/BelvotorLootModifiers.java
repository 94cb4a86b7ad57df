/*
 * Registers the codec for the rare chest enchant loot modifier with NeoForge's global loot
 * modifier serializer registry. register must be given the mod event bus so the deferred entry is
 * added during registration. RARE_CHEST_ENCHANTS resolves only after that has happened.
 */
package com.belvotor.belvotor;

import com.mojang.serialization.MapCodec;
import com.belvotor.belvotor.loot.RareChestEnchantLootModifier;

import java.util.function.Supplier;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class BelvotorLootModifiers {
    private BelvotorLootModifiers() {}

    /**
     * Entries registered here get ids in the "belvotor" namespace, such as
     * "belvotor:rare_chest_enchants", which loot modifier data refers to.
     */
    public static final DeferredRegister<MapCodec<? extends IGlobalLootModifier>> SERIALIZERS =
            DeferredRegister.create(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, "belvotor");

    /**
     * Returns the registered codec once registration has run; asking it earlier fails, because
     * deferred entries are not yet bound.
     */
    public static final Supplier<MapCodec<RareChestEnchantLootModifier>> RARE_CHEST_ENCHANTS =
            SERIALIZERS.register("rare_chest_enchants", () -> RareChestEnchantLootModifier.CODEC);

    /**
     * Attaches the deferred register to the bus so its entries join the registry during
     * registration.
     */
    public static void register(IEventBus modBus) {
        SERIALIZERS.register(modBus);
    }
}
