// Stand-in for the host's net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider: holds only what the mod uses.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    BlockEntityRenderer<T> create(Context context);

    /** What a block entity renderer is built with. */
    class Context {
        private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
        private final BlockRenderDispatcher blockRenderDispatcher;
        private final ItemRenderer itemRenderer;
        private final Font font;

        /**
         * Unlike the game's Context, this one offers no getters, so a renderer cannot read these
         * values back.
         */
        public Context(BlockEntityRenderDispatcher blockEntityRenderDispatcher, BlockRenderDispatcher blockRenderDispatcher,
                       ItemRenderer itemRenderer, Font font) {
            this.blockEntityRenderDispatcher = blockEntityRenderDispatcher;
            this.blockRenderDispatcher = blockRenderDispatcher;
            this.itemRenderer = itemRenderer;
            this.font = font;
        }
    }
}
