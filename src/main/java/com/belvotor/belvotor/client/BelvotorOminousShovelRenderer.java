/*
 * Draws the shovel item as a thin 3D slab built from its 16x16 texture. renderByItem picks one of
 * two textures from the stack's awakened flag and emits the same geometry twice: an opaque cutout
 * pass in white, then a translucent green-tinted pass whose alpha pulses only while awakened.
 * renderGeneratedTool writes a front and back face, plus an edge strip for each side of an opaque
 * pixel that borders a transparent pixel or the grid edge, testing pixels through visible and
 * PIXEL_MASK. Every vertex takes its colour from static fields that setRenderColor changes, so a
 * call to it must come before each pass.
 */
package com.belvotor.belvotor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.belvotor.belvotor.BelvotorOminousData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public final class BelvotorOminousShovelRenderer extends BlockEntityWithoutLevelRenderer {
    /**
     * Created lazily by instance() and returned for every later call.
     */
    private static BelvotorOminousShovelRenderer INSTANCE;
    private static final ResourceLocation OMINOUS_ICON =
            ResourceLocation.fromNamespaceAndPath("belvotor", "textures/item/ominous_shovel.png");
    private static final ResourceLocation PERSISTANCE_ICON =
            ResourceLocation.fromNamespaceAndPath("belvotor", "textures/item/persistance.png");

    // Opaque pixels of the 16x16 item texture: one int per row, bit x set for column x.
    private static final int[] PIXEL_MASK = {
            0b0000_0000_0000_0000,
            0b0000_0000_0000_0000,
            0b0011_1000_0000_0000,
            0b0111_1100_0000_0000,
            0b0111_1110_0000_0000,
            0b0111_1111_0000_0000,
            0b0011_1110_0000_0000,
            0b0001_1111_0000_0000,
            0b0000_1011_1000_0000,
            0b0000_0001_1100_0000,
            0b0000_0000_1110_0000,
            0b0000_0000_0111_0000,
            0b0000_0000_0011_1100,
            0b0000_0000_0001_1100,
            0b0000_0000_0001_1000,
            0b0000_0000_0000_0000
    };

    /**
     * The slab runs from 7.5/16 to 8.5/16, one texel thick and centred on 0.5 in model space.
     */
    private static final float FRONT_Z = 8.5f / 16.0f;
    private static final float BACK_Z = 7.5f / 16.0f;
    /**
     * Shared colour read by vertex() for every emitted vertex; renderByItem sets it before each
     * pass and restores opaque white afterwards, so the next draw starts from white.
     */
    private static int renderR = 255;
    private static int renderG = 255;
    private static int renderB = 255;
    private static int renderA = 255;

    private BelvotorOminousShovelRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    /**
     * Builds the renderer on the first call from the client's block-entity dispatcher and entity
     * models, then keeps returning that same object.
     */
    public static BelvotorOminousShovelRenderer instance() {
        if (INSTANCE == null) {
            INSTANCE = new BelvotorOminousShovelRenderer();
        }
        return INSTANCE;
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext displayContext, PoseStack pose, MultiBufferSource buffers, int packedLight, int packedOverlay) {
        ResourceLocation icon = BelvotorOminousData.isAwakened(stack) ? PERSISTANCE_ICON : OMINOUS_ICON;

        setRenderColor(255, 255, 255, 255);
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityCutoutNoCull(icon));
        renderGeneratedTool(pose, consumer, packedLight);

        // Tinted translucent overlay pass; fully transparent unless the item is awakened.
        float shimmer = persistanceIdleShimmerAlpha(stack);
        // The shimmer fraction is scaled to 0..255: a peak of 0.16 gives round(40.8) = 41, and a
        // stack that isn't awakened gives 0, so this pass adds nothing visible.
        setRenderColor(143, 255, 168, Mth.clamp(Math.round(shimmer * 255.0f), 0, 255));
        VertexConsumer shimmerConsumer = buffers.getBuffer(RenderType.entityTranslucent(icon));
        renderGeneratedTool(pose, shimmerConsumer, packedLight);
        setRenderColor(255, 255, 255, 255);
    }

    private static float persistanceIdleShimmerAlpha(ItemStack stack) {
        float awakened = BelvotorOminousData.isAwakened(stack) ? 1.0f : 0.0f;
        // One phase unit is 50 ms, so phase runs 0 to just under 90 over each 4.5 s cycle; the
        // triangle pulse is non-zero only for phase between 0 and 6, the first 300 ms, peaking at
        // phase 3 (150 ms) where the alpha is 1 * 1 * 0.16.
        float phase = (System.currentTimeMillis() % 4500L) / 50.0f;
        float pulse = Mth.clamp(1.0f - Math.abs(phase - 3.0f) / 3.0f, 0.0f, 1.0f);
        return awakened * pulse * 0.16f;
    }

    private static void setRenderColor(int r, int g, int b, int a) {
        renderR = r;
        renderG = g;
        renderB = b;
        renderA = a;
    }

    private static void renderGeneratedTool(PoseStack pose, VertexConsumer c, int light) {
        PoseStack.Pose p = pose.last();

        // Front face points toward +z; v is 1 on the bottom edge and 0 on the top, so texture row
        // 0 appears at the top of the model.
        quad(c, p, light,
                0,0,1,
                0,0,FRONT_Z,
                1,0,FRONT_Z,
                1,1,FRONT_Z,
                0,1,FRONT_Z,
                0,1,
                1,1,
                1,0,
                0,0);
        // Back face points toward -z, with the front's vertex order reversed to flip the winding;
        // each corner keeps the same u,v it has on the front.
        quad(c, p, light,
                0,0,-1,
                1,0,BACK_Z,
                0,0,BACK_Z,
                0,1,BACK_Z,
                1,1,BACK_Z,
                1,1,
                0,1,
                0,0,
                1,0);

        // Edge faces for every opaque pixel whose neighbour is transparent.
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                if (!visible(x, y)) {
                    continue;
                }
                float x0 = x / 16.0f;
                float x1 = (x + 1) / 16.0f;
                // Rows count down from the top: row 0 spans y 1.0 to 15/16 and row 15 spans 1/16
                // to 0.
                float yTop = 1.0f - (y / 16.0f);
                float yBottom = 1.0f - ((y + 1) / 16.0f);
                // u,v sample the centre of this one pixel, so each edge strip is filled with that
                // pixel's colour alone.
                float u = (x + 0.5f) / 16.0f;
                float v = (y + 0.5f) / 16.0f;

                // A face is emitted only toward a transparent neighbour; a face between two opaque
                // pixels would sit hidden inside the slab.
                if (!visible(x - 1, y)) {
                    side(c, p, light, -1,0,0, x0,yBottom,BACK_Z, x0,yBottom,FRONT_Z, x0,yTop,FRONT_Z, x0,yTop,BACK_Z, u,v);
                }
                if (!visible(x + 1, y)) {
                    side(c, p, light, 1,0,0, x1,yBottom,FRONT_Z, x1,yBottom,BACK_Z, x1,yTop,BACK_Z, x1,yTop,FRONT_Z, u,v);
                }
                // A smaller y sits higher in the model, so the y-1 neighbour gets the +y (top)
                // face.
                if (!visible(x, y - 1)) {
                    side(c, p, light, 0,1,0, x0,yTop,FRONT_Z, x1,yTop,FRONT_Z, x1,yTop,BACK_Z, x0,yTop,BACK_Z, u,v);
                }
                if (!visible(x, y + 1)) {
                    side(c, p, light, 0,-1,0, x0,yBottom,BACK_Z, x1,yBottom,BACK_Z, x1,yBottom,FRONT_Z, x0,yBottom,FRONT_Z, u,v);
                }
            }
        }
    }

    private static boolean visible(int x, int y) {
        // Coordinates outside 0..15 return false before the array is indexed, which prevents an
        // out-of-range access and makes the grid border count as transparent.
        return x >= 0 && x < 16 && y >= 0 && y < 16 && (PIXEL_MASK[y] & (1 << x)) != 0;
    }

    /**
     * Like quad, but all four corners share a single u,v.
     */
    private static void side(VertexConsumer c, PoseStack.Pose p, int light,
                             float nx, float ny, float nz,
                             float ax, float ay, float az,
                             float bx, float by, float bz,
                             float cx, float cy, float cz,
                             float dx, float dy, float dz,
                             float u, float v) {
        vertex(c, p, ax, ay, az, u, v, light, nx, ny, nz);
        vertex(c, p, bx, by, bz, u, v, light, nx, ny, nz);
        vertex(c, p, cx, cy, cz, u, v, light, nx, ny, nz);
        vertex(c, p, dx, dy, dz, u, v, light, nx, ny, nz);
    }

    private static void quad(VertexConsumer c, PoseStack.Pose p, int light,
                             float nx, float ny, float nz,
                             float ax, float ay, float az,
                             float bx, float by, float bz,
                             float cx, float cy, float cz,
                             float dx, float dy, float dz,
                             float au, float av,
                             float bu, float bv,
                             float cu, float cv,
                             float du, float dv) {
        vertex(c, p, ax, ay, az, au, av, light, nx, ny, nz);
        vertex(c, p, bx, by, bz, bu, bv, light, nx, ny, nz);
        vertex(c, p, cx, cy, cz, cu, cv, light, nx, ny, nz);
        vertex(c, p, dx, dy, dz, du, dv, light, nx, ny, nz);
    }

    private static void vertex(VertexConsumer c, PoseStack.Pose p, float x, float y, float z, float u, float v, int light, float nx, float ny, float nz) {
        // setNormal takes the pose, so the normal is transformed by the current matrix just as the
        // position is.
        c.addVertex(p, x, y, z)
                .setColor(renderR, renderG, renderB, renderA)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(p, nx, ny, nz);
    }
}
