// Stand-in for the host's net.minecraft.world.BossEvent: holds only what the mod uses.
package net.minecraft.world;

import java.util.UUID;
import net.minecraft.network.chat.Component;

/** A boss bar: its name, colour, style and progress (0..1). */
public abstract class BossEvent {
    private final UUID id;
    protected Component name;
    protected float progress;
    protected BossBarColor color;
    protected BossBarOverlay overlay;

    public BossEvent(UUID id, Component name, BossBarColor color, BossBarOverlay overlay) {
        this.id = id;
        this.name = name;
        this.color = color;
        this.overlay = overlay;
        this.progress = 1.0F;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public enum BossBarColor {
        PINK,
        BLUE,
        RED,
        GREEN,
        YELLOW,
        PURPLE,
        WHITE
    }

    public enum BossBarOverlay {
        PROGRESS,
        NOTCHED_6,
        NOTCHED_10,
        NOTCHED_12,
        NOTCHED_20
    }
}
