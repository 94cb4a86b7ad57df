// Stand-in for the host's net.minecraft.network.chat.FormattedText: holds only what the mod uses.
package net.minecraft.network.chat;

/** Text that can be measured or drawn; its plain characters are getString(). */
public interface FormattedText {
    String getString();
}
