// Stand-in for the host's net.minecraft.client.renderer.entity.EntityRendererProvider: holds only what the mod uses.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    /** What a renderer is built with. */
    class Context {
        private final EntityRenderDispatcher entityRenderDispatcher;
        private final ItemRenderer itemRenderer;
        private final BlockRenderDispatcher blockRenderDispatcher;
        private final EntityModelSet modelSet;
        private final Font font;

        /**
         * Only the dispatcher and font can be read back, unlike the game's Context, which also
         * exposes the item renderer, block renderer and models.
         */
        public Context(EntityRenderDispatcher entityRenderDispatcher, ItemRenderer itemRenderer,
                       BlockRenderDispatcher blockRenderDispatcher, EntityModelSet modelSet, Font font) {
            this.entityRenderDispatcher = entityRenderDispatcher;
            this.itemRenderer = itemRenderer;
            this.blockRenderDispatcher = blockRenderDispatcher;
            this.modelSet = modelSet;
            this.font = font;
        }

        public EntityRenderDispatcher getEntityRenderDispatcher() {
            return entityRenderDispatcher;
        }

        public Font getFont() {
            return font;
        }
    }
}
