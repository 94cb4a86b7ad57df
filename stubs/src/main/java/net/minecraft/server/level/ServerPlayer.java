// Stand-in for the host's net.minecraft.server.level.ServerPlayer: holds only what the mod uses.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, ServerLevel level) {
        super(level);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public MinecraftServer getServer() {
        return server;
    }
}
