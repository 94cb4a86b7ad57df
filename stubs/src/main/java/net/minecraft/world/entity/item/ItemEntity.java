// Stand-in for the host's net.minecraft.world.entity.item.ItemEntity: holds only what the mod uses.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack item) {
        super(EntityType.ITEM, level);
        setPos(x, y, z);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setDefaultPickUpDelay() {
        this.pickupDelay = 10;
    }

    public void setPickUpDelay(int ticks) {
        this.pickupDelay = ticks;
    }

    public boolean hasPickUpDelay() {
        return pickupDelay > 0;
    }

    /**
     * The host's pickup when a player touches this item: ItemEntityPickupEvent.Pre may allow or
     * forbid it, the stack goes into the player's inventory as far as it fits, and the Post event
     * carries a copy of the part taken. An emptied item entity is discarded.
     */
    public void playerTouch(net.minecraft.world.entity.player.Player player) {
        if (level().isClientSide()) {
            return;
        }
        net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent.Pre pre =
                new net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent.Pre(player, this);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(pre);
        if (pre.canPickup().isFalse() || (hasPickUpDelay() && !pre.canPickup().isTrue())) {
            return;
        }
        ItemStack copy = item.copy();
        player.getInventory().add(item);
        int taken = copy.getCount() - item.getCount();
        if (taken <= 0) {
            return;
        }
        copy.setCount(taken);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent.Post(player, this, copy));
        if (item.isEmpty()) {
            discard();
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0 && pickupDelay != 32767) {
            pickupDelay--;
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
