// Stand-in for the host's net.neoforged.neoforge.event.entity.player.ItemTooltipEvent: holds only what the mod uses.
package net.neoforged.neoforge.event.entity.player;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Posted while an item's tooltip is built; listeners add lines to the list. The player may be null. */
public class ItemTooltipEvent extends PlayerEvent {
    private final ItemStack itemStack;
    private final List<Component> toolTip;

    public ItemTooltipEvent(ItemStack itemStack, Player player, List<Component> list) {
        super(player);
        this.itemStack = itemStack;
        this.toolTip = list;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public List<Component> getToolTip() {
        return toolTip;
    }
}
