// Stand-in for the host's net.neoforged.neoforge.common.NeoForge: holds only what the mod uses.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    /** The game bus: gameplay events (ticks, interactions, commands...). */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {
    }
}
