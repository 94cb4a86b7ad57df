// Stand-in for the host's net.minecraft.network.syncher.EntityDataSerializer: holds only what the mod uses.
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}
