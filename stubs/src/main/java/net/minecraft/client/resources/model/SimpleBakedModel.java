// Stand-in for the host's net.minecraft.client.resources.model.SimpleBakedModel: holds only what the mod uses.
package net.minecraft.client.resources.model;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** Quads by face (null key: unculled quads) and a particle sprite. */
public class SimpleBakedModel implements BakedModel {
    private final Map<Direction, List<BakedQuad>> culledFaces;
    private final List<BakedQuad> unculledFaces;
    private final TextureAtlasSprite particleIcon;

    public SimpleBakedModel(List<BakedQuad> unculledFaces, Map<Direction, List<BakedQuad>> culledFaces, TextureAtlasSprite particleIcon) {
        this.unculledFaces = unculledFaces;
        this.culledFaces = culledFaces;
        this.particleIcon = particleIcon;
    }

    /** A full block cube, each face showing the whole sprite named texture (in the blocks atlas). */
    public static SimpleBakedModel cube(ResourceLocation texture) {
        // Neither this factory nor this sprite constructor exists in the game, where a block
        // sprite covers only its own region of the atlas; here the sprite's UVs span the full 0 to
        // 1 range, so each face maps all of it.
        TextureAtlasSprite sprite = new TextureAtlasSprite(TextureAtlas.LOCATION_BLOCKS, texture, 0.0F, 1.0F, 0.0F, 1.0F);
        Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);
        for (Direction direction : Direction.values()) {
            faces.put(direction, List.of(new BakedQuad(cubeFace(direction, sprite), -1, direction, sprite, true)));
        }
        return new SimpleBakedModel(List.of(), faces, sprite);
    }

    private static int[] cubeFace(Direction d, TextureAtlasSprite sprite) {
        float[][] corners = new float[4][];
        int sx = d.getStepX();
        int sy = d.getStepY();
        int sz = d.getStepZ();
        if (sx != 0) {
            float x = sx > 0 ? 1 : 0;
            corners = new float[][] {{x, 0, 0}, {x, 0, 1}, {x, 1, 1}, {x, 1, 0}};
        } else if (sy != 0) {
            float y = sy > 0 ? 1 : 0;
            corners = new float[][] {{0, y, 0}, {1, y, 0}, {1, y, 1}, {0, y, 1}};
        } else {
            float z = sz > 0 ? 1 : 0;
            corners = new float[][] {{0, 0, z}, {1, 0, z}, {1, 1, z}, {0, 1, z}};
        }
        float[][] uv = {{sprite.getU0(), sprite.getV1()}, {sprite.getU1(), sprite.getV1()}, {sprite.getU1(), sprite.getV0()}, {sprite.getU0(), sprite.getV0()}};
        int[] data = new int[32];
        for (int i = 0; i < 4; i++) {
            int o = i * 8;
            data[o] = Float.floatToRawIntBits(corners[i][0]);
            data[o + 1] = Float.floatToRawIntBits(corners[i][1]);
            data[o + 2] = Float.floatToRawIntBits(corners[i][2]);
            data[o + 3] = -1;
            data[o + 4] = Float.floatToRawIntBits(uv[i][0]);
            data[o + 5] = Float.floatToRawIntBits(uv[i][1]);
        }
        return data;
    }

    @Override
    public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
        return side == null ? unculledFaces : culledFaces.getOrDefault(side, List.of());
    }

    @Override
    public TextureAtlasSprite getParticleIcon() {
        return particleIcon;
    }
}
