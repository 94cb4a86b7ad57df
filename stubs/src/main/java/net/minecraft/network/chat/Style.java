// Stand-in for the host's net.minecraft.network.chat.Style: holds only what the mod uses.
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;
import net.minecraft.resources.ResourceLocation;

/** A text style: an optional RGB colour and optional format flags (null means "inherit"). */
public final class Style {
    /**
     * Carries only colour, the five format flags and font; the game's style also holds click and
     * hover events and insertion text, which this stub lacks and which equals and hashCode here
     * therefore never compare.
     */
    public static final Style EMPTY = new Style(null, null, null, null, null, null, null);

    private final Integer color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final ResourceLocation font;

    private Style(Integer color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated, ResourceLocation font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.font = font;
    }

    public Style withFont(ResourceLocation fontId) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, fontId);
    }

    /** This style with every unset field taken from the parent. */
    public Style applyTo(Style parent) {
        if (this.equals(EMPTY)) {
            return parent;
        }
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough, obfuscated != null ? obfuscated : parent.obfuscated,
                font != null ? font : parent.font);
    }

    public Style withColor(ChatFormatting format) {
        return color(format == null ? null : format.getColor());
    }

    public Style withColor(int rgb) {
        return color(rgb);
    }

    private Style color(Integer rgb) {
        return new Style(rgb, bold, italic, underlined, strikethrough, obfuscated, font);
    }

    public Style withBold(Boolean value) {
        return new Style(color, value, italic, underlined, strikethrough, obfuscated, font);
    }

    public Style withItalic(Boolean value) {
        return new Style(color, bold, value, underlined, strikethrough, obfuscated, font);
    }

    public Style withUnderlined(Boolean value) {
        return new Style(color, bold, italic, value, strikethrough, obfuscated, font);
    }

    public Style applyFormat(ChatFormatting format) {
        return switch (format) {
            case BOLD -> withBold(true);
            case ITALIC -> withItalic(true);
            case UNDERLINE -> withUnderlined(true);
            case STRIKETHROUGH -> new Style(color, bold, italic, underlined, true, obfuscated, font);
            case OBFUSCATED -> new Style(color, bold, italic, underlined, strikethrough, true, font);
            case RESET -> EMPTY;
            default -> withColor(format);
        };
    }

    public Style applyFormats(ChatFormatting... formats) {
        Style style = this;
        for (ChatFormatting format : formats) {
            style = style.applyFormat(format);
        }
        return style;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Style s && Objects.equals(s.color, color) && Objects.equals(s.bold, bold)
                && Objects.equals(s.italic, italic) && Objects.equals(s.underlined, underlined)
                && Objects.equals(s.strikethrough, strikethrough) && Objects.equals(s.obfuscated, obfuscated)
                && Objects.equals(s.font, font);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, font);
    }

    @Override
    public String toString() {
        return "Style{color=" + (color == null ? null : String.format("#%06X", color)) + ", bold=" + bold + ", italic=" + italic
                + ", underlined=" + underlined + ", strikethrough=" + strikethrough + ", obfuscated=" + obfuscated + ", font=" + font + "}";
    }
}
