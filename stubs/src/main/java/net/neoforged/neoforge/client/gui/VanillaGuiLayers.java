// Stand-in for the host's net.neoforged.neoforge.client.gui.VanillaGuiLayers: holds only what the mod uses.
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.ResourceLocation;

public final class VanillaGuiLayers {
    public static final ResourceLocation CROSSHAIR = ResourceLocation.withDefaultNamespace("crosshair");

    private VanillaGuiLayers() {
    }
}
