// Stand-in for the host's net.minecraft.server.level.ServerPlayer: holds only what the mod uses.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    /** The player's game connection; what is sent down it is kept there. */
    public net.minecraft.server.network.ServerGamePacketListenerImpl connection = new net.minecraft.server.network.ServerGamePacketListenerImpl(this);

    /** Carries out the player's clicks on blocks. */
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode(this);

    public ServerPlayer(MinecraftServer server, ServerLevel level) {
        super(level);
        this.server = server;
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, com.mojang.authlib.GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    @Override
    public void displayClientMessage(net.minecraft.network.chat.Component message, boolean overlay) {
        connection.send(new net.minecraft.network.protocol.game.ClientboundSystemChatPacket(message, overlay));
    }

    @Override
    public void playNotifySound(net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        connection.send(new net.minecraft.network.protocol.game.ClientboundSoundPacket(
                net.minecraft.core.registries.BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), source,
                getX(), getY(), getZ(), volume, pitch, getRandom().nextLong()));
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    /**
     * Each player entity holds its own progress, so the entity made on respawn starts empty, while
     * the game keeps progress per account in the player list.
     */
    private final net.minecraft.server.PlayerAdvancements advancements = new net.minecraft.server.PlayerAdvancements();

    public net.minecraft.server.PlayerAdvancements getAdvancements() {
        return advancements;
    }
}
