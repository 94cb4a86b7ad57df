/*
 * Draws an entity's word as floating text that faces the camera. It fades in and out over the
 * entity's lifetime and bobs, pulses and briefly swells just after spawn. Each frame draws a glow
 * copy behind, an outlined word with a plain copy over it, and, only in the first ticks, a bright
 * shifted copy. The entity id offsets the bob and pulse phases and picks the lean and roll, so
 * nearby words don't move in step.
 */
package com.belvotor.belvotor.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.belvotor.belvotor.entity.OminousWordEntity;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.joml.AxisAngle4f;
import org.joml.Quaternionf;

public final class OminousWordRenderer extends EntityRenderer<OminousWordEntity> {
    /**
     * Returned only to satisfy `getTextureLocation`; the text itself is drawn with the font's
     * glyphs.
     */
    private static final ResourceLocation EMPTY_TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/misc/white.png");

    public OminousWordRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.shadowRadius = 0.0F;
        this.shadowStrength = 0.0F;
    }

    @Override
    public void render(OminousWordEntity entity, float entityYaw, float partialTick,
                       PoseStack pose, MultiBufferSource buffers, int packedLight) {
        String word = entity.getWord();
        if (word == null || word.isBlank()) return;

        // Age counts in ticks and includes the partial tick, so the fades and motion stay smooth
        // between ticks.
        float age = entity.tickCount + partialTick;
        float lifetime = entity.getLifetimeTicks();
        float remaining = lifetime - age;
        if (remaining <= 0.0F) return;

        // Fade in over the first few ticks, fade out near the end of the lifetime.
        float fadeIn = Mth.clamp(age / 7.0F, 0.0F, 1.0F);
        float fadeOut = Mth.clamp(remaining / 40.0F, 0.0F, 1.0F);
        // For example, age 3.5 gives fadeIn 0.5, and 20 ticks remaining gives fadeOut 0.5, so
        // alpha is 0.25.
        float alpha = fadeIn * fadeOut;

        // Brief enlargement right after spawn that shrinks back to normal size.
        float pulseAge = Mth.clamp(age / 9.0F, 0.0F, 1.0F);
        // Scale factor is 1.22 at age 0 and 1.11 at age 4.5, then stays at 1.0 from age 9 on.
        float spawnBloom = 1.0F + 0.22F * (1.0F - pulseAge);

        float bob = 0.025F * Mth.sin(age * 0.12F + entity.getId() * 0.41F);
        float pulse = 1.0F + 0.018F * Mth.sin(age * 0.23F + entity.getId() * 0.73F);
        // Lean is 11.5 degrees for even ids and 13.5 for odd ids. Roll steps by 1.1 degrees, from
        // −2.2 at id % 5 = 0 to +2.2 at id % 5 = 4.
        float lean = 11.5F + (entity.getId() & 1) * 2.0F;
        float roll = ((entity.getId() % 5) - 2) * 1.1F;

        pose.pushPose();
        // A touch above the entity position.
        pose.translate(0.0D, 0.08D + bob, 0.0D);
        // The camera orientation turns the text to face the viewer before the lean and roll tilt
        // it.
        pose.mulPose(this.entityRenderDispatcher.cameraOrientation());
        pose.mulPose(new Quaternionf(new AxisAngle4f((float) Math.toRadians(lean), 1.0F, 0.0F, 0.0F)));
        pose.mulPose(new Quaternionf(new AxisAngle4f((float) Math.toRadians(roll), 0.0F, 0.0F, 1.0F)));

        float scale = 0.029F * spawnBloom * pulse;
        // Negative X and Y flip the font's Y-down glyph space so the word reads upright and
        // unmirrored.
        pose.scale(-scale, -scale, scale);

        Font font = this.getFont();
        FormattedCharSequence text = Component.literal(word).getVisualOrderText();
        // Starts the text half its width to the left, so it is centred on the entity.
        float x = -font.width(text) * 0.5F;

        // The font draws a colour whose alpha is below 4 fully opaque, so the faded word keeps at
        // least 4.
        int solid = Mth.clamp((int) (alpha * 255.0F), 4, 255) << 24 | 0xF29A32;
        int glow = Mth.clamp((int) (alpha * 220.0F), 4, 255) << 24 | 0x66220B;
        // The core fades linearly to zero by age 10. At age 5 with alpha 1 it is 0.5 × 170 = 85.
        int core = Mth.clamp((int) (alpha * Math.max(0.0F, 1.0F - age / 10.0F) * 170.0F), 0, 170) << 24 | 0xFFE0A0;

        // Soft enlarged glow behind the word, then the outlined word itself.
        pose.pushPose();
        // The glow copy is offset slightly along z and enlarged by 4.5% so it shows as a halo
        // around the word.
        pose.translate(0.0F, 0.0F, 0.004F);
        pose.scale(1.045F, 1.045F, 1.0F);
        font.drawInBatch(text, x, 0.0F, glow, false, pose.last().pose(), buffers,
                Font.DisplayMode.SEE_THROUGH, 0, LightTexture.FULL_BRIGHT);
        pose.popPose();

        // Outline first, then the plain word over it with the same colour, so the edges take the
        // glow colour.
        font.drawInBatch8xOutline(text, x, 0.0F, solid, glow, pose.last().pose(), buffers, LightTexture.FULL_BRIGHT);
        font.drawInBatch(text, x, 0.0F, solid, false, pose.last().pose(), buffers,
                Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);

        // Core alpha reaches zero from age 10 on. Below the font's floor of 4 this extra draw is
        // skipped.
        if ((core >>> 24) >= 4) {
            pose.pushPose();
            // Shifts the core copy slightly in Y and toward the viewer so it reads as a highlight,
            // not an exact overlap.
            pose.translate(0.0F, -0.35F, -0.003F);
            font.drawInBatch(text, x, 0.0F, core, false, pose.last().pose(), buffers,
                    Font.DisplayMode.SEE_THROUGH, 0, LightTexture.FULL_BRIGHT);
            pose.popPose();
        }

        pose.popPose();
    }

    @Override
    public ResourceLocation getTextureLocation(OminousWordEntity entity) {
        return EMPTY_TEXTURE;
    }
}
