// Stand-in for the host's net.minecraft.network.chat.MutableComponent: holds only what the mod uses.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    /** The translation key, or null for literal text. */
    public String getKey() {
        return key;
    }

    @Override
    public String getContentsString() {
        return key != null ? key : text;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /**
     * Replaces the whole style, unlike the game, where withStyle lays the given style over the
     * current one so its unset fields keep their old values.
     */
    public MutableComponent withStyle(Style newStyle) {
        return setStyle(newStyle);
    }

    public MutableComponent withStyle(UnaryOperator<Style> updater) {
        return setStyle(updater.apply(style));
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return setStyle(style.applyFormat(format));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        return setStyle(style.applyFormats(formats));
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(text, key, args);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof MutableComponent c && Objects.equals(c.text, text) && Objects.equals(c.key, key)
                && Arrays.equals(c.args, args) && c.siblings.equals(siblings) && c.style.equals(style);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, siblings, style);
    }

    /**
     * Gives the plain text of this part and its siblings, unlike the game, which prints a debug
     * form with contents, siblings and style.
     */
    @Override
    public String toString() {
        return getString();
    }
}
