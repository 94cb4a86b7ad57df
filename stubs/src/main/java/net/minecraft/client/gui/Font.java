// Stand-in for the host's net.minecraft.client.gui.Font: holds only what the mod uses.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

/**
 * Measures text as 6 pixels a character (the stand-in has no glyphs) and keeps every text drawn
 * into the world in a list.
 */
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final List<DrawnText> drawn = new ArrayList<>();

    /** A text drawn with drawInBatch (outline colour -1 when it had none). */
    public record DrawnText(String text, float x, float y, int color, int outlineColor, boolean shadow, DisplayMode mode, int packedLight) {
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }

    public static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.accept((position, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(plain(text));
    }

    public int drawInBatch(String text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        // Only records the text, with -1 as outline; the library's Font also turns glyphs into
        // vertices in the given buffers, which this stub ignores along with the pose and
        // background colour.
        drawn.add(new DrawnText(text, x, y, color, -1, dropShadow, mode, packedLight));
        return (int) x + width(text) + (dropShadow ? 1 : 0);
    }

    public int drawInBatch(FormattedCharSequence text, float x, float y, int color, boolean dropShadow, Matrix4f pose,
                           MultiBufferSource buffers, DisplayMode mode, int backgroundColor, int packedLight) {
        return drawInBatch(plain(text), x, y, color, dropShadow, pose, buffers, mode, backgroundColor, packedLight);
    }

    public void drawInBatch8xOutline(FormattedCharSequence text, float x, float y, int color, int outlineColor,
                                     Matrix4f pose, MultiBufferSource buffers, int packedLight) {
        // Records one entry, where the library draws the text eight times offset in the outline
        // colour before the main text.
        drawn.add(new DrawnText(plain(text), x, y, color, outlineColor, false, DisplayMode.NORMAL, packedLight));
    }
}
