// Stand-in for the host's net.minecraft.client.renderer.texture.TextureAtlasSprite: holds only what the mod uses.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/** A named rectangle (u0..u1, v0..v1) of a texture atlas. */
public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final ResourceLocation name;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    /**
     * Takes UV bounds directly; the game computes them from the sprite's place in the atlas.
     */
    public TextureAtlasSprite(ResourceLocation atlasLocation, ResourceLocation name, float u0, float u1, float v0, float v1) {
        this.atlasLocation = atlasLocation;
        this.name = name;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    public float getU0() {
        return u0;
    }

    public float getU1() {
        return u1;
    }

    public float getV0() {
        return v0;
    }

    public float getV1() {
        return v1;
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite{" + name + "}";
    }
}
