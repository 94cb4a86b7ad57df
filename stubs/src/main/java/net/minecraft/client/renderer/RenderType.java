// Stand-in for the host's net.minecraft.client.renderer.RenderType: holds only what the mod uses.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

/** A named way of drawing (and its texture, if any); equal name and texture give the same instance. */
public class RenderType {
    private static final Map<String, RenderType> TYPES = new ConcurrentHashMap<>();

    private final String name;
    private final ResourceLocation texture;
    private final boolean translucent;

    protected RenderType(String name, ResourceLocation texture, boolean translucent) {
        this.name = name;
        this.texture = texture;
        this.translucent = translucent;
    }

    private static RenderType of(String name, ResourceLocation texture, boolean translucent) {
        return TYPES.computeIfAbsent(name + (texture == null ? "" : "[" + texture + "]"),
                key -> new RenderType(name, texture, translucent));
    }

    public static RenderType solid() {
        return of("solid", null, false);
    }

    public static RenderType translucent() {
        return of("translucent", null, true);
    }

    public static RenderType translucentMovingBlock() {
        return of("translucent_moving_block", null, true);
    }

    public static RenderType entityCutoutNoCull(ResourceLocation texture) {
        return of("entity_cutout_no_cull", Objects.requireNonNull(texture), false);
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return of("entity_translucent", Objects.requireNonNull(texture), true);
    }

    public static RenderType debugFilledBox() {
        return of("debug_filled_box", null, true);
    }

    /** The texture this type draws with, or null for untextured types. */
    public ResourceLocation texture() {
        return texture;
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }
}
