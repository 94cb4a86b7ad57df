// Stand-in for the host's net.minecraft.client.KeyMapping: holds only what the mod uses.
package net.minecraft.client;

/** A key binding's state: held down or not, and the presses not yet consumed. */
public class KeyMapping {
    private final String name;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name) {
        this.name = name;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    /** One press: counts a click and holds the key down. */
    public void click() {
        clickCount++;
        down = true;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    @Override
    public String toString() {
        return name;
    }
}
