package com.belvotor.belvotor;

import net.minecraft.core.component.DataComponents;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Persistent firework-rocket payload stored in the shovel itself.
 */
public final class BelvotorRocketData {
	/** Maximum stored firework rockets in one shovel. */
	public static final int MAX_ROCKETS = 1;

	/**
	 * Reads clamp to 0..MAX_ROCKETS and writes remove the key at zero, so only a count of 1 is
	 * ever stored under this key.
	 */
	private static final String ROCKET_COUNT_KEY = "belvotor_loaded_rockets";

	private BelvotorRocketData() {
	}

	/** Returns how many rockets are loaded into the shovel. */
	public static int getLoadedRockets(ItemStack stack) {
		if (stack == null || stack.isEmpty()) return 0;

		CustomData customData = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
		// A stack with no custom data has never been loaded; this also skips copying an empty tag.
		if (customData.isEmpty()) return 0;

		// A missing key reads as 0. The clamp caps out-of-range stored values: 5 reads as 1 and -3
		// reads as 0.
		int stored = customData.copyTag().getInt(ROCKET_COUNT_KEY);
		return Mth.clamp(stored, 0, MAX_ROCKETS);
	}

	/** Stores the requested rocket count.  Values are clamped to the supported shovel capacity. */
	public static void setLoadedRockets(ItemStack stack, int rockets) {
		if (stack == null || stack.isEmpty()) return;

		int clamped = Mth.clamp(rockets, 0, MAX_ROCKETS);
		CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
			// A count of zero removes the key instead of storing 0, so an emptied shovel carries
			// no leftover count.
			if (clamped <= 0) {
				tag.remove(ROCKET_COUNT_KEY);
			} else {
				tag.putInt(ROCKET_COUNT_KEY, clamped);
			}
		});
	}

	/** Loads up to the requested number of rockets and returns how many were actually accepted. */
	public static int load(ItemStack stack, int requested) {
		int before = getLoadedRockets(stack);
		// Only free capacity is accepted. With a capacity of 1: before 0 and requested 3 gives 1;
		// before 1 gives 0; a negative request gives 0.
		int accepted = Math.min(Math.max(0, requested), MAX_ROCKETS - before);
		if (accepted > 0) setLoadedRockets(stack, before + accepted);
		return accepted;
	}

	/** Consumes one loaded rocket.  Returns false when the shovel was empty. */
	public static boolean consumeOne(ItemStack stack) {
		int before = getLoadedRockets(stack);
		if (before <= 0) return false;
		// before is at least 1 here, so the new count never goes below zero.
		setLoadedRockets(stack, before - 1);
		return true;
	}
}
