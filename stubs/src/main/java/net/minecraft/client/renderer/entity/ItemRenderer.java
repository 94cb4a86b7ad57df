// Stand-in for the host's net.minecraft.client.renderer.entity.ItemRenderer: holds only what the mod uses.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Each item's model is a flat square textured item/&lt;id&gt;; rendering a stack puts that square
 * (through the pose) into the buffer and keeps a record of the stack rendered.
 */
public class ItemRenderer {
    private final Map<Item, BakedModel> models = new HashMap<>();
    public final List<RenderedItem> rendered = new ArrayList<>();

    /** A stack the mod rendered, in which context, and the pose translation it was drawn at. */
    public record RenderedItem(ItemStack stack, ItemDisplayContext context, LivingEntity entity, float x, float y, float z, int packedLight) {
    }

    private final Map<Item, Boolean> customRenderers = new HashMap<>();

    /** Whether the item's model (assets/&lt;ns&gt;/models/item/&lt;id&gt;.json) has the parent builtin/entity, i.e. is drawn by code. */
    private boolean isCustomRenderer(Item item) {
        // Reads the item's model JSON for a direct builtin/entity parent, whereas the game asks
        // the baked model; a parent reached through another parent is not seen.
        return customRenderers.computeIfAbsent(item, it -> {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(it);
            if (id == null) {
                return false;
            }
            ResourceLocation model = ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "models/item/" + id.getPath() + ".json");
            return net.minecraft.client.Minecraft.getInstance().getResourceManager().getResource(model).map(resource -> {
                try (java.io.Reader reader = resource.openAsReader()) {
                    com.google.gson.JsonObject json = com.google.gson.JsonParser.parseReader(reader).getAsJsonObject();
                    String parent = json.has("parent") ? json.get("parent").getAsString() : "";
                    return parent.equals("builtin/entity") || parent.equals("minecraft:builtin/entity");
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            }).orElse(false);
        });
    }

    public BakedModel getModel(ItemStack stack, Level level, LivingEntity entity, int seed) {
        // One model per item, ignoring level, entity, seed and the stack's data, where the game
        // resolves model overrides per stack.
        return models.computeIfAbsent(stack.getItem(), item -> {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
            ResourceLocation texture = id == null
                    ? ResourceLocation.withDefaultNamespace("item/missing")
                    : ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "item/" + id.getPath());
            return SimpleBakedModel.cube(texture);
        });
    }

    public void renderStatic(ItemStack stack, ItemDisplayContext context, int packedLight, int packedOverlay,
                             PoseStack poseStack, MultiBufferSource buffers, Level level, int seed) {
        renderStatic(null, stack, context, false, poseStack, buffers, level, packedLight, packedOverlay, seed);
    }

    public void renderStatic(LivingEntity entity, ItemStack stack, ItemDisplayContext context, boolean leftHand,
                             PoseStack poseStack, MultiBufferSource buffers, Level level, int packedLight, int packedOverlay, int seed) {
        if (stack.isEmpty()) {
            return;
        }
        PoseStack.Pose pose = poseStack.last();
        org.joml.Vector3f t = pose.pose().getTranslation(new org.joml.Vector3f());
        rendered.add(new RenderedItem(stack.copy(), context, entity, t.x(), t.y(), t.z(), packedLight));
        if (isCustomRenderer(stack.getItem())) {
            // A builtin/entity model: the item is drawn by the renderer of its client extensions,
            // in the block space of its model (centred as the game centres item models).
            net.neoforged.neoforge.client.extensions.common.IClientItemExtensions extensions =
                    net.neoforged.neoforge.client.extensions.common.IClientItemExtensions.of(stack.getItem());
            if (extensions != null) {
                poseStack.pushPose();
                poseStack.translate(-0.5F, -0.5F, -0.5F);
                extensions.getCustomRenderer().renderByItem(stack, context, poseStack, buffers, packedLight, packedOverlay);
                poseStack.popPose();
            }
            return;
        }
        // Draws one unit square with UVs spanning the whole block atlas and no display transform
        // for the context, unlike the game, which draws the model's quads after applying its
        // transform.
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));
        float[][] corners = {{0, 0}, {1, 0}, {1, 1}, {0, 1}};
        for (float[] c : corners) {
            consumer.addVertex(pose, c[0] - 0.5F, c[1] - 0.5F, 0.0F)
                    .setColor(255, 255, 255, 255)
                    .setUv(c[0], 1.0F - c[1])
                    .setOverlay(packedOverlay)
                    .setLight(packedLight)
                    .setNormal(pose, 0.0F, 0.0F, 1.0F);
        }
    }
}
