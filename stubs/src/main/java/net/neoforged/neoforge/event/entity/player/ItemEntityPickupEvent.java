// Stand-in for the host's net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent: holds only what the mod uses.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.util.TriState;

public abstract class ItemEntityPickupEvent extends Event {
    private final Player player;
    private final ItemEntity item;

    protected ItemEntityPickupEvent(Player player, ItemEntity item) {
        this.player = player;
        this.item = item;
    }

    public Player getPlayer() {
        return player;
    }

    public ItemEntity getItemEntity() {
        return item;
    }

    /** Posted when a player touches an item entity; TRUE or FALSE overrides whether it may be picked up. */
    public static class Pre extends ItemEntityPickupEvent {
        private TriState canPickup = TriState.DEFAULT;

        public Pre(Player player, ItemEntity item) {
            super(player, item);
        }

        public TriState canPickup() {
            return canPickup;
        }
    }

    /** Posted after a pickup; the original stack is a copy taken before the inventory took its share. */
    public static class Post extends ItemEntityPickupEvent {
        private final ItemStack originalStack;

        public Post(Player player, ItemEntity item, ItemStack originalStack) {
            super(player, item);
            this.originalStack = originalStack;
        }

        public ItemStack getOriginalStack() {
            return originalStack;
        }
    }
}
