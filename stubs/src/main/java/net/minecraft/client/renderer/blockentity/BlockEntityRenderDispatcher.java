// Stand-in for the host's net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher: holds only what the mod uses.
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The renderer for each block entity type, registered from the renderer event. */
public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    public <T extends BlockEntity> void register(BlockEntityType<? extends T> type, BlockEntityRendererProvider<T> provider) {
        Minecraft mc = Minecraft.getInstance();
        renderers.put(type, provider.create(new BlockEntityRendererProvider.Context(this, mc.getBlockRenderer(), mc.getItemRenderer(), mc.font)));
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.get(blockEntity.getType());
    }
}
