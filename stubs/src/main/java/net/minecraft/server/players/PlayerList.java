// Stand-in for the host's net.minecraft.server.players.PlayerList: holds only what the mod uses.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The players connected to a server, in join order. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public void addPlayer(ServerPlayer player) {
        if (!players.contains(player)) {
            players.add(player);
        }
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    /**
     * A player's respawn (or return from the End): a new player entity of the same account takes the
     * old one's place in the level and the list, after PlayerEvent.Clone (wasDeath unless all data
     * is kept). The host example keeps the old position.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData, net.minecraft.world.entity.Entity.RemovalReason reason) {
        ServerPlayer respawned = new ServerPlayer(server, player.serverLevel(), player.getGameProfile());
        respawned.setPos(player.getX(), player.getY(), player.getZ());
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerEvent.Clone(respawned, player, !keepAllPlayerData));
        player.remove(reason);
        players.remove(player);
        players.add(respawned);
        player.serverLevel().addFreshEntity(respawned);
        return respawned;
    }

    /** A player leaves: PlayerEvent.PlayerLoggedOutEvent, then the player leaves the level and the list. */
    public void remove(ServerPlayer player) {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent(player));
        player.remove(net.minecraft.world.entity.Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        players.remove(player);
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) {
            if (player.getUUID().equals(id)) {
                return player;
            }
        }
        return null;
    }
}
