// Stand-in for the host's net.neoforged.neoforge.client.event.EntityRenderersEvent: holds only what the mod uses.
package net.neoforged.neoforge.client.event;

import java.util.Set;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus while the client sets up its renderers. */
public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    protected EntityRenderersEvent() {
    }

    /** Registers a renderer for an entity type or a block entity type. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        private final EntityRenderDispatcher entityRenderers;
        private final BlockEntityRenderDispatcher blockEntityRenderers;

        public RegisterRenderers(EntityRenderDispatcher entityRenderers, BlockEntityRenderDispatcher blockEntityRenderers) {
            this.entityRenderers = entityRenderers;
            this.blockEntityRenderers = blockEntityRenderers;
        }

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType, EntityRendererProvider<T> provider) {
            entityRenderers.register(entityType, provider);
        }

        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> blockEntityType,
                                                                        BlockEntityRendererProvider<T> provider) {
            blockEntityRenderers.register(blockEntityType, provider);
        }
    }

    /** Lets layers be added to the built renderers (here: the player renderer of each skin model). */
    public static class AddLayers extends EntityRenderersEvent {
        private final EntityRenderDispatcher entityRenderers;

        public AddLayers(EntityRenderDispatcher entityRenderers) {
            this.entityRenderers = entityRenderers;
        }

        public Set<PlayerSkin.Model> getSkins() {
            return entityRenderers.getSkinMap().keySet();
        }

        @SuppressWarnings("unchecked")
        public <R extends EntityRenderer<? extends Player>> R getSkin(PlayerSkin.Model skinModel) {
            return (R) entityRenderers.getSkinMap().get(skinModel);
        }
    }
}
