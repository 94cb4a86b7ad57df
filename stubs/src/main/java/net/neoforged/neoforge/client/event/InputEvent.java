// Stand-in for the host's net.neoforged.neoforge.client.event.InputEvent: holds only what the mod uses.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.world.InteractionHand;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    protected InputEvent() {
    }

    /**
     * Posted when the attack, use or pick-block key is about to act. Cancelling stops the action;
     * the hand still swings unless setSwingHand(false).
     */
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        public static final int ATTACK = 0;
        public static final int USE_ITEM = 1;

        private final int button;
        private final KeyMapping keyMapping;
        private final InteractionHand hand;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(int button, KeyMapping keyMapping, InteractionHand hand) {
            this.button = button;
            this.keyMapping = keyMapping;
            this.hand = hand;
        }

        public boolean isAttack() {
            return button == ATTACK;
        }

        public boolean isUseItem() {
            return button == USE_ITEM;
        }

        public void setSwingHand(boolean swingHand) {
            this.swingHand = swingHand;
        }
    }
}
