// Stand-in for the host's net.minecraft.world.item.HangingEntityItem: holds only what the mod uses.
package net.minecraft.world.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** An item that places a hanging entity (a painting, an item frame) of its type. */
public class HangingEntityItem extends Item {
    private final EntityType<? extends Entity> type;

    public HangingEntityItem(EntityType<? extends Entity> type, Item.Properties properties) {
        super(properties);
        this.type = type;
    }

    public EntityType<? extends Entity> getType() {
        return type;
    }
}
