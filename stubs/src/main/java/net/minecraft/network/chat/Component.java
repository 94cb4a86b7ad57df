// Stand-in for the host's net.minecraft.network.chat.Component: holds only what the mod uses.
package net.minecraft.network.chat;

import java.util.List;
import net.minecraft.util.FormattedCharSequence;

/**
 * A piece of chat text: literal text or a translation key, a style, and sibling parts appended after it.
 * No language files are loaded, so a translatable part reads as its key.
 */
public interface Component extends FormattedText {
    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(null, key, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, args);
    }

    static MutableComponent empty() {
        return literal("");
    }

    Style getStyle();

    List<Component> getSiblings();

    /** This part's own text: the literal text, or the translation key. */
    String getContentsString();

    /** The plain text of this part and all its siblings. */
    default String getString() {
        StringBuilder out = new StringBuilder(getContentsString());
        for (Component sibling : getSiblings()) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    MutableComponent copy();

    /** The styled code points of this part then its siblings; a sibling's style is laid over its parent's. */
    default FormattedCharSequence getVisualOrderText() {
        return visualOrder(Style.EMPTY);
    }

    private FormattedCharSequence visualOrder(Style parent) {
        Style style = getStyle().applyTo(parent);
        List<FormattedCharSequence> parts = new java.util.ArrayList<>();
        parts.add(FormattedCharSequence.forward(getContentsString(), style));
        for (Component sibling : getSiblings()) {
            parts.add(sibling.visualOrder(style));
        }
        return FormattedCharSequence.composite(parts);
    }
}
