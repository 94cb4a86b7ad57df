// Stand-in for the host's net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent: holds only what the mod uses.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted once on the mod bus while the client starts, to register client extensions of items. */
public class RegisterClientExtensionsEvent extends Event implements IModBusEvent {
    public void registerItem(IClientItemExtensions extensions, Item... items) {
        for (Item item : items) {
            if (IClientItemExtensions.REGISTERED.putIfAbsent(item, extensions) != null) {
                throw new IllegalStateException("Duplicate client extensions registration for " + BuiltInRegistries.ITEM.getKey(item));
            }
        }
    }
}
