// Stand-in for the host's net.minecraft.world.item.TieredItem: holds only what the mod uses.
package net.minecraft.world.item;

/** An item made of a tool material. */
public class TieredItem extends Item {
    private final Tier tier;

    public TieredItem(Tier tier, Item.Properties properties) {
        super(properties);
        this.tier = tier;
    }
}
