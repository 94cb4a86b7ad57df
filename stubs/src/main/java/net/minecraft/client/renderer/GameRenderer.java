// Stand-in for the host's net.minecraft.client.renderer.GameRenderer: holds only what the mod uses.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final ItemInHandRenderer itemInHandRenderer;

    public GameRenderer(Minecraft minecraft) {
        this.itemInHandRenderer = new ItemInHandRenderer(minecraft);
    }

    public Camera getMainCamera() {
        return mainCamera;
    }
}
