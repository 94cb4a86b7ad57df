// Stand-in for the host's net.minecraft.util.FormattedCharSequence: holds only what the mod uses.
package net.minecraft.util;

import java.util.List;
import net.minecraft.network.chat.Style;

/** Styled text ready to draw, in display order: it hands its code points to a sink one by one. */
@FunctionalInterface
public interface FormattedCharSequence {
    FormattedCharSequence EMPTY = sink -> true;

    boolean accept(FormattedCharSink sink);

    static FormattedCharSequence forward(String text, Style style) {
        return sink -> {
            int position = 0;
            while (position < text.length()) {
                int codePoint = text.codePointAt(position);
                if (!sink.accept(position, style, codePoint)) {
                    return false;
                }
                position += Character.charCount(codePoint);
            }
            return true;
        };
    }

    static FormattedCharSequence composite(List<FormattedCharSequence> parts) {
        List<FormattedCharSequence> copy = List.copyOf(parts);
        return sink -> {
            for (FormattedCharSequence part : copy) {
                if (!part.accept(sink)) {
                    return false;
                }
            }
            return true;
        };
    }
}
