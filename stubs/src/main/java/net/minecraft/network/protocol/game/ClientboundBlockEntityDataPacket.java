// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket: holds only what the mod uses.
package net.minecraft.network.protocol.game;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** A block entity's update tag, sent to clients. */
public record ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) implements Packet<ClientGamePacketListener> {
    public static ClientboundBlockEntityDataPacket create(BlockEntity blockEntity) {
        net.minecraft.core.HolderLookup.Provider registries = blockEntity.getLevel() == null ? null : blockEntity.getLevel().registryAccess();
        return new ClientboundBlockEntityDataPacket(blockEntity.getBlockPos(), blockEntity.getType(), blockEntity.getUpdateTag(registries));
    }
}
