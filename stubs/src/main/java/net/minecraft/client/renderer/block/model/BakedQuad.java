// Stand-in for the host's net.minecraft.client.renderer.block.model.BakedQuad: holds only what the mod uses.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

/** Four corners, 8 ints each (x, y, z as float bits, colour, u, v as float bits, light, normal). */
public class BakedQuad {
    private final int[] vertices;
    private final int tintIndex;
    private final Direction direction;
    private final TextureAtlasSprite sprite;
    private final boolean shade;

    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite, boolean shade) {
        this.vertices = vertices;
        this.tintIndex = tintIndex;
        this.direction = direction;
        this.sprite = sprite;
        this.shade = shade;
    }

    public int[] getVertices() {
        return vertices;
    }

    public boolean isTinted() {
        return tintIndex != -1;
    }

    public int getTintIndex() {
        return tintIndex;
    }

    public Direction getDirection() {
        return direction;
    }

    public TextureAtlasSprite getSprite() {
        return sprite;
    }
}
