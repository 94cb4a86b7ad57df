// Stand-in for the host's net.minecraft.client.resources.model.BakedModel: holds only what the mod uses.
package net.minecraft.client.resources.model;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.data.ModelData;

/** A model's quads per face; the defaults are the host's (NeoForge) model extensions. */
public interface BakedModel {
    List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random);

    TextureAtlasSprite getParticleIcon();

    /** Applies the display transform of the context; the stand-in's models have none. */
    default BakedModel applyTransform(ItemDisplayContext context, PoseStack poseStack, boolean leftHand) {
        return this;
    }

    default ModelData getModelData(BlockGetter level, BlockPos pos, BlockState state, ModelData modelData) {
        return modelData;
    }

    default ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
        return ChunkRenderTypeSet.of(RenderType.solid());
    }
}
