// Stand-in for the host's net.minecraft.client.renderer.entity.EntityRenderDispatcher: holds only what the mod uses.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import org.joml.Quaternionf;

/** The renderer for each entity type (registered from the renderer event) and one player renderer per skin model. */
public class EntityRenderDispatcher {
    private final Minecraft minecraft;
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();
    private Map<PlayerSkin.Model, EntityRenderer<? extends Player>> playerRenderers;

    public EntityRenderDispatcher(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public EntityRendererProvider.Context context() {
        return new EntityRendererProvider.Context(this, minecraft.getItemRenderer(), minecraft.getBlockRenderer(),
                minecraft.getEntityModels(), minecraft.font);
    }

    public <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        renderers.put(type, provider.create(context()));
    }

    public Map<PlayerSkin.Model, EntityRenderer<? extends Player>> getSkinMap() {
        if (playerRenderers == null) {
            playerRenderers = new EnumMap<>(PlayerSkin.Model.class);
            for (PlayerSkin.Model model : PlayerSkin.Model.values()) {
                playerRenderers.put(model, new PlayerRenderer(context(), model == PlayerSkin.Model.SLIM));
            }
        }
        return playerRenderers;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            return (EntityRenderer<? super T>) getSkinMap().get(player.getSkin().model());
        }
        return (EntityRenderer<? super T>) renderers.get(entity.getType());
    }

    /**
     * Draws an entity as the level's render pass does: its renderer, with the pose moved to x, y, z
     * (the entity's place relative to the camera). An entity without a renderer draws nothing.
     */
    public <E extends Entity> void render(E entity, double x, double y, double z, float rotationYaw, float partialTicks,
                                          PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
        EntityRenderer<? super E> renderer = getRenderer(entity);
        if (renderer == null) {
            return;
        }
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        renderer.render(entity, rotationYaw, partialTicks, poseStack, buffers, packedLight);
        poseStack.popPose();
    }

    public Quaternionf cameraOrientation() {
        return minecraft.gameRenderer.getMainCamera().rotation();
    }
}
