// Stand-in for the host's net.minecraft.client.player.AbstractClientPlayer: holds only what the mod uses.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.player.Player;

/** A player as the client sees it, with its skin. */
public abstract class AbstractClientPlayer extends Player {
    private final ClientLevel clientLevel;
    private PlayerSkin skin = PlayerSkin.DEFAULT;

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
        this.clientLevel = level;
    }

    public ClientLevel clientLevel() {
        return clientLevel;
    }

    public PlayerSkin getSkin() {
        return skin;
    }
}
