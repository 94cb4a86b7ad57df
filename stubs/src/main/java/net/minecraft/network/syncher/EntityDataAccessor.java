// Stand-in for the host's net.minecraft.network.syncher.EntityDataAccessor: holds only what the mod uses.
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}
