// Stand-in for the host's net.minecraft.world.item.component.CustomModelData: holds only what the mod uses.
package net.minecraft.world.item.component;

public record CustomModelData(int value) {
}
