/*
 * Declares the mod's three sound events in a deferred register under the "belvotor" namespace. The
 * holders only resolve after register(IEventBus) has attached that register to the mod event bus
 * during startup.
 */
package com.belvotor.belvotor;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class BelvotorSounds {
    private BelvotorSounds() {
    }

    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "belvotor");

    public static final DeferredHolder<SoundEvent, SoundEvent> TORQUE_SPAWN =
            register("torque_spawn");
    public static final DeferredHolder<SoundEvent, SoundEvent> TORQUE_AMBIENT =
            register("torque_ambient");
    public static final DeferredHolder<SoundEvent, SoundEvent> TORQUE_ROAR =
            register("torque_roar");

    /**
     * Registers under the same path as the id, so each sound is "belvotor:<path>" and needs a
     * matching sounds.json entry.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String path) {
        var id = ResourceLocation.fromNamespaceAndPath("belvotor", path);
        // A variable-range event, so how far the sound carries grows with the volume it is played
        // at.
        return SOUNDS.register(path, () -> SoundEvent.createVariableRangeEvent(id));
    }

    /**
     * Must be called once with the mod event bus before registry events fire, or every holder
     * above stays unbound.
     */
    public static void register(IEventBus modEventBus) {
        SOUNDS.register(modEventBus);
    }
}
