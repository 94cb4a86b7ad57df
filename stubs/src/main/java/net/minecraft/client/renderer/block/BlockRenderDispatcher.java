// Stand-in for the host's net.minecraft.client.renderer.block.BlockRenderDispatcher: holds only what the mod uses.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Each block's model is a plain cube textured block/&lt;id&gt;; rendering a block puts that cube's
 * quads (through the pose) into the buffer and keeps a record of the block rendered.
 */
public class BlockRenderDispatcher {
    private final Map<Block, BakedModel> models = new HashMap<>();
    public final List<RenderedBlock> rendered = new ArrayList<>();

    /** A block the mod rendered, and the pose translation it was drawn at. */
    public record RenderedBlock(BlockState state, BlockPos pos, float x, float y, float z, int packedLight) {
    }

    /**
     * Caches one model per block, so every state of a block shares it, whereas the game looks
     * models up per block state.
     */
    public BakedModel getBlockModel(BlockState state) {
        return models.computeIfAbsent(state.getBlock(), block -> {
            ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
            ResourceLocation texture = id == null
                    ? ResourceLocation.withDefaultNamespace("block/missing")
                    : ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "block/" + id.getPath());
            return SimpleBakedModel.cube(texture);
        });
    }

    public void renderSingleBlock(BlockState state, PoseStack poseStack, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        if (state.isAir()) {
            return;
        }
        record(state, null, poseStack, packedLight);
        // Always draws into the solid buffer, unlike the game, which picks the render type from
        // the block's model and render shape.
        emit(getBlockModel(state), state, poseStack.last(), buffers.getBuffer(RenderType.solid()), packedLight, packedOverlay);
    }

    public void renderBatched(BlockState state, BlockPos pos, net.minecraft.world.level.BlockAndTintGetter level, PoseStack poseStack, VertexConsumer consumer,
                              boolean checkSides, RandomSource random, ModelData modelData, RenderType renderType) {
        record(state, pos, poseStack, 0);
        // Ignores the level, checkSides, random and model data, and uses full-bright light where
        // the game lights from the level.
        emit(getBlockModel(state), state, poseStack.last(), consumer, 0x00F000F0, 0);
    }

    private void record(BlockState state, BlockPos pos, PoseStack poseStack, int packedLight) {
        org.joml.Vector3f t = poseStack.last().pose().getTranslation(new org.joml.Vector3f());
        rendered.add(new RenderedBlock(state, pos, t.x(), t.y(), t.z(), packedLight));
    }

    private static void emit(BakedModel model, BlockState state, PoseStack.Pose pose, VertexConsumer consumer, int packedLight, int packedOverlay) {
        List<BakedQuad> quads = new ArrayList<>(model.getQuads(state, null, RandomSource.create(42L)));
        for (net.minecraft.core.Direction side : net.minecraft.core.Direction.values()) {
            quads.addAll(model.getQuads(state, side, RandomSource.create(42L)));
        }
        for (BakedQuad quad : quads) {
            int[] v = quad.getVertices();
            for (int o = 0; o + 8 <= v.length; o += 8) {
                consumer.addVertex(pose, Float.intBitsToFloat(v[o]), Float.intBitsToFloat(v[o + 1]), Float.intBitsToFloat(v[o + 2]))
                        .setColor(255, 255, 255, 255)
                        .setUv(Float.intBitsToFloat(v[o + 4]), Float.intBitsToFloat(v[o + 5]))
                        .setOverlay(packedOverlay)
                        .setLight(packedLight)
                        .setNormal(pose, quad.getDirection().getStepX(), quad.getDirection().getStepY(), quad.getDirection().getStepZ());
            }
        }
    }
}
