// Stand-in for the host's net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher: holds only what the mod uses.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The renderer for each block entity type, registered from the renderer event. */
public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    public <T extends BlockEntity> void register(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) {
        Minecraft mc = Minecraft.getInstance();
        renderers.put(type, provider.create(new BlockEntityRendererProvider.Context(this, mc.getBlockRenderer(), mc.getItemRenderer(), mc.font)));
    }

    /**
     * Draws a block entity as the level's render pass does (the pose already at its block): its
     * renderer, with the light at its position and no overlay. One without a renderer or a level draws nothing.
     */
    public <E extends BlockEntity> void render(E blockEntity, float partialTick, PoseStack poseStack, MultiBufferSource buffers) {
        BlockEntityRenderer<E> renderer = getRenderer(blockEntity);
        if (renderer != null && blockEntity.getLevel() != null) {
            renderer.render(blockEntity, partialTick, poseStack, buffers,
                    LevelRenderer.getLightColor(blockEntity.getLevel(), blockEntity.getBlockPos()), OverlayTexture.NO_OVERLAY);
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getType());
    }
}
