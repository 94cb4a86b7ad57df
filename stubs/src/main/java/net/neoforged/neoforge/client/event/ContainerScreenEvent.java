// Stand-in for the host's net.neoforged.neoforge.client.event.ContainerScreenEvent: holds only what the mod uses.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.bus.api.Event;

/** Posted while a container screen draws. */
public abstract class ContainerScreenEvent extends Event {
    protected ContainerScreenEvent() {
    }

    public abstract static class Render extends ContainerScreenEvent {
        private final GuiGraphics guiGraphics;

        protected Render(GuiGraphics guiGraphics) {
            this.guiGraphics = guiGraphics;
        }

        /** After the container's own labels are drawn. */
        public static class Foreground extends Render {
            public Foreground(GuiGraphics guiGraphics) {
                super(guiGraphics);
            }
        }
    }
}
