// Stand-in for the host's net.minecraft.client.gui.screens.Screen: holds only what the mod uses.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

/** An open screen (any non-null screen means a menu is in front of the game). */
public class Screen {
    protected final Component title;

    public Screen(Component title) {
        this.title = title;
    }
}
