// Stand-in for the host's net.minecraft.world.level.block.entity.BlockEntity: holds only what the mod uses.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    protected final BlockPos worldPosition;
    protected Level level;
    private BlockState blockState;
    private boolean removed;

    protected BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.worldPosition = pos.immutable();
        this.blockState = state;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public BlockState getBlockState() {
        return blockState;
    }

    public void setBlockState(BlockState state) {
        this.blockState = state;
    }

    public boolean isRemoved() {
        // Nothing in this stub sets removed, so this is always false; the game sets it when the
        // block entity is removed.
        return removed;
    }

    /**
     * Does nothing here; in the game it marks the chunk as needing a save.
     */
    public void setChanged() {
    }

    /** Runs once the block entity is in its level. */
    public void onLoad() {
    }

    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    public final CompoundTag saveWithoutMetadata(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        saveAdditional(tag, registries);
        return tag;
    }

    public final void loadWithComponents(CompoundTag tag, HolderLookup.Provider registries) {
        loadAdditional(tag, registries);
    }

    /** The packet that brings this block entity's data to clients; null sends nothing. */
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return null;
    }

    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return new CompoundTag();
    }
}
