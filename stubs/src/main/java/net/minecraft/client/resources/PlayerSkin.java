// Stand-in for the host's net.minecraft.client.resources.PlayerSkin: holds only what the mod uses.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture, Model model) {
    public static final PlayerSkin DEFAULT = new PlayerSkin(
            ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"), Model.WIDE);

    public enum Model {
        SLIM("slim"),
        WIDE("default");

        private final String id;

        Model(String id) {
            this.id = id;
        }
    }
}
