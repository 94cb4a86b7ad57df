// Stand-in for the host's net.minecraft.client.Options: holds only what the mod uses.
package net.minecraft.client;

/** Key mappings (whose state a run sets), camera type and the hide-GUI flag. */
public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward");
    public final KeyMapping keyLeft = new KeyMapping("key.left");
    public final KeyMapping keyDown = new KeyMapping("key.back");
    public final KeyMapping keyRight = new KeyMapping("key.right");
    public final KeyMapping keyUse = new KeyMapping("key.use");
    public boolean hideGui;
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }
}
