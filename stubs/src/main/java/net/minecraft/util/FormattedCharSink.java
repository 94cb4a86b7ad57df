// Stand-in for the host's net.minecraft.util.FormattedCharSink: holds only what the mod uses.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Receives styled code points one by one; returning false stops the visit. */
@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int position, Style style, int codePoint);
}
