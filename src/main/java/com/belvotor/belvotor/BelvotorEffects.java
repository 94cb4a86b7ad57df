/*
 * Declares three mob effects in one deferred register and hooks that register onto the mod bus.
 * Each holder builds its effect from its class's no-argument constructor only when the registry
 * event fires.
 */
package com.belvotor.belvotor;

import com.belvotor.belvotor.effect.ConcordanceMobEffect;
import com.belvotor.belvotor.effect.FearMobEffect;
import com.belvotor.belvotor.effect.PaddingMobEffect;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class BelvotorEffects {
	private BelvotorEffects() {
	}

	/**
	 * Effect ids are belvotor:fear, belvotor:padding and belvotor:concordance. Calling get()
	 * on a holder fails before registration has run.
	 */
	public static final DeferredRegister<MobEffect> EFFECTS =
			DeferredRegister.create(Registries.MOB_EFFECT, Belvotor.MOD_ID);

	/**
	 * Other code reads these holders, so they stay public, while the effect instances themselves
	 * are created lazily by the constructor references.
	 */
	public static final DeferredHolder<MobEffect, MobEffect> FEAR =
			EFFECTS.register("fear", FearMobEffect::new);

	public static final DeferredHolder<MobEffect, MobEffect> PADDING =
			EFFECTS.register("padding", PaddingMobEffect::new);

	public static final DeferredHolder<MobEffect, MobEffect> CONCORDANCE =
			EFFECTS.register("concordance", ConcordanceMobEffect::new);

	/**
	 * This must run while the mod is being constructed, before the mod bus fires registration, or
	 * every holder above stays unbound.
	 */
	public static void register(IEventBus modBus) {
		EFFECTS.register(modBus);
	}
}
