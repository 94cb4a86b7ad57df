// Stand-in for the host's net.minecraft.world.item.CreativeModeTab: holds only what the mod uses.
package net.minecraft.world.item;

/** A creative inventory tab; its contents are filled by the tab contents event. */
public class CreativeModeTab {
}
