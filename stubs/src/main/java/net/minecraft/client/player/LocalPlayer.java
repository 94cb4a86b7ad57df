// Stand-in for the host's net.minecraft.client.player.LocalPlayer: holds only what the mod uses.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.InteractionHand;

/** The player this client controls, with whether it is using (holding right click on) an item. */
public class LocalPlayer extends AbstractClientPlayer {
    private InteractionHand usedItemHand;

    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    public boolean isUsingItem() {
        return usedItemHand != null;
    }

    public void stopUsingItem() {
        usedItemHand = null;
    }
}
