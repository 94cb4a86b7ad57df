// Stand-in for the host's net.minecraft.server.level.ServerBossEvent: holds only what the mod uses.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/** A boss bar shown to the players added to it. */
public class ServerBossEvent extends BossEvent {
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(UUID.randomUUID(), name, color, overlay);
    }

    public void addPlayer(ServerPlayer player) {
        if (!players.contains(player)) {
            players.add(player);
        }
    }

    public void removePlayer(ServerPlayer player) {
        players.remove(player);
    }

    public void removeAllPlayers() {
        players.clear();
    }

    public Collection<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }
}
