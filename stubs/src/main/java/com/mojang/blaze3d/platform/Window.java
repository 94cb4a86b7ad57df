// Stand-in for the host's com.mojang.blaze3d.platform.Window: holds only what the mod uses.
package com.mojang.blaze3d.platform;

/** The window's size in pixels and the GUI scale; the GUI size is the pixel size over the scale. */
public final class Window {
    private int width;
    private int height;
    private int guiScale;

    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
    }

    public int getGuiScaledWidth() {
        return (int) Math.ceil(width / (double) guiScale);
    }

    public int getGuiScaledHeight() {
        return (int) Math.ceil(height / (double) guiScale);
    }
}
