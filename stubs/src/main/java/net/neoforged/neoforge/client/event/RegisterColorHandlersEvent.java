// Stand-in for the host's net.neoforged.neoforge.client.event.RegisterColorHandlersEvent: holds only what the mod uses.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColor;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus to register tint colour handlers. */
public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    protected RegisterColorHandlersEvent() {
    }

    public static class Item extends RegisterColorHandlersEvent {
        private final ItemColors itemColors;
        private final BlockColors blockColors;

        public Item(ItemColors itemColors, BlockColors blockColors) {
            this.itemColors = itemColors;
            this.blockColors = blockColors;
        }

        public void register(ItemColor color, ItemLike... items) {
            itemColors.register(color, items);
        }
    }
}
