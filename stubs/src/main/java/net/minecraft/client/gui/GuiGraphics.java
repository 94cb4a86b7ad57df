// Stand-in for the host's net.minecraft.client.gui.GuiGraphics: holds only what the mod uses.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

/**
 * Records what it is asked to draw, as plain records in a list. Coordinates are the ones passed
 * in; each record also keeps the pose's translation at that moment, and the shader colour set by
 * setColor.
 */
public class GuiGraphics {
    private final int guiWidth;
    private final int guiHeight;
    private final PoseStack pose = new PoseStack();
    private final float[] color = {1.0F, 1.0F, 1.0F, 1.0F};
    private final List<int[]> scissors = new ArrayList<>();
    public final List<Drawn> drawn = new ArrayList<>();

    /** Something drawn; offset is the pose translation then, color the shader colour (r, g, b, a). */
    public sealed interface Drawn permits Fill, Blit, Text, Item {
    }

    public record Fill(int x0, int y0, int x1, int y1, int argb, Vector3f offset) implements Drawn {
    }

    /** A textured rectangle: the regionWidth x regionHeight part at (u, v) of the texture, drawn width x height at (x, y). */
    public record Blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int regionWidth,
                       int regionHeight, int textureWidth, int textureHeight, float[] color, Vector3f offset) implements Drawn {
    }

    public record Text(String text, int x, int y, int argb, boolean shadow, Vector3f offset) implements Drawn {
    }

    public record Item(ItemStack stack, int x, int y, Vector3f offset) implements Drawn {
    }

    public GuiGraphics(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    /** Sized like the client window's GUI. */
    public GuiGraphics() {
        this(Minecraft.getInstance().getWindow().getGuiScaledWidth(), Minecraft.getInstance().getWindow().getGuiScaledHeight());
    }

    private Vector3f offset() {
        return pose.last().pose().getTranslation(new Vector3f());
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public PoseStack pose() {
        return pose;
    }

    public void setColor(float red, float green, float blue, float alpha) {
        color[0] = red;
        color[1] = green;
        color[2] = blue;
        color[3] = alpha;
    }

    public float[] getColor() {
        return color.clone();
    }

    public void enableScissor(int minX, int minY, int maxX, int maxY) {
        scissors.add(new int[] {minX, minY, maxX, maxY});
    }

    public void disableScissor() {
        if (scissors.isEmpty()) {
            throw new IllegalStateException("Scissor stack underflow");
        }
        scissors.remove(scissors.size() - 1);
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        drawn.add(new Fill(x0, y0, x1, y1, argb, offset()));
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        drawn.add(new Blit(texture, x, y, width, height, u, v, width, height, textureWidth, textureHeight, getColor(), offset()));
    }

    /** Draws the uWidth x vHeight region at (u, v) of the texture stretched to width x height. */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight,
                     int textureWidth, int textureHeight) {
        drawn.add(new Blit(texture, x, y, width, height, u, v, uWidth, vHeight, textureWidth, textureHeight, getColor(), offset()));
    }

    public int drawString(Font font, String text, int x, int y, int argb, boolean shadow) {
        if (text == null) {
            return 0;
        }
        drawn.add(new Text(text, x, y, argb, shadow, offset()));
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public int drawString(Font font, Component text, int x, int y, int argb, boolean shadow) {
        return drawString(font, text.getString(), x, y, argb, shadow);
    }

    public void renderItem(ItemStack stack, int x, int y) {
        drawn.add(new Item(stack.copy(), x, y, offset()));
    }
}
