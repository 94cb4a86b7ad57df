// Stand-in for the host's net.neoforged.neoforge.network.registration.NetworkRegistry: holds only what the mod uses.
package net.neoforged.neoforge.network.registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * The host's side of the connection, in one process: the payload types registered per direction,
 * delivery of a payload (encoded with its stream codec into a fresh buffer, decoded, handed to the
 * other side's handler) and a log of every payload sent, per receiving player and to the server.
 */
public final class NetworkRegistry {
    public enum Direction {
        TO_SERVER,
        TO_CLIENT
    }

    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version) {
    }

    private static final Map<Direction, Map<ResourceLocation, Registration<?>>> REGISTERED = new EnumMap<>(Direction.class);
    private static final Map<UUID, List<CustomPacketPayload>> SENT_TO_PLAYERS = new LinkedHashMap<>();
    private static final List<CustomPacketPayload> SENT_TO_SERVER = new ArrayList<>();
    private static ServerPlayer serverPlayer;
    private static Player clientPlayer;

    static {
        for (Direction direction : Direction.values()) {
            REGISTERED.put(direction, new LinkedHashMap<>());
        }
    }

    private NetworkRegistry() {
    }

    static <T extends CustomPacketPayload> void register(Direction direction, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version) {
        Map<ResourceLocation, Registration<?>> byId = REGISTERED.get(direction);
        if (byId.containsKey(type.id())) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered " + direction);
        }
        byId.put(type.id(), new Registration<>(type, codec, handler, version));
    }

    /** Forgets registrations, connection players and the log (a fresh game). */
    public static void reset() {
        REGISTERED.values().forEach(Map::clear);
        SENT_TO_PLAYERS.clear();
        SENT_TO_SERVER.clear();
        serverPlayer = null;
        clientPlayer = null;
    }

    public static Set<ResourceLocation> registeredTypes(Direction direction) {
        return Collections.unmodifiableSet(REGISTERED.get(direction).keySet());
    }

    /**
     * The players at the two ends of the local connection: the server's player that client-sent
     * payloads come from, and the client's player that server-sent payloads are handled for (when
     * unset, the receiving server player is used).
     */
    public static void setLocalPlayers(ServerPlayer server, Player client) {
        serverPlayer = server;
        clientPlayer = client;
    }

    public static List<CustomPacketPayload> sentTo(ServerPlayer player) {
        return Collections.unmodifiableList(SENT_TO_PLAYERS.getOrDefault(player.getUUID(), List.of()));
    }

    public static List<CustomPacketPayload> sentToServer() {
        return Collections.unmodifiableList(SENT_TO_SERVER);
    }

    /** Delivers a server-sent payload to the client connection of the given player. */
    public static void sendToClient(ServerPlayer target, CustomPacketPayload payload) {
        Registration<?> registration = REGISTERED.get(Direction.TO_CLIENT).get(payload.type().id());
        if (registration == null) {
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " may not be sent to the client!");
        }
        SENT_TO_PLAYERS.computeIfAbsent(target.getUUID(), id -> new ArrayList<>()).add(payload);
        deliver(registration, payload, clientPlayer != null ? clientPlayer : target);
    }

    /** Delivers a client-sent payload to the server, as sent by the local server player. */
    public static void sendToServer(CustomPacketPayload payload) {
        Registration<?> registration = REGISTERED.get(Direction.TO_SERVER).get(payload.type().id());
        if (registration == null) {
            throw new UnsupportedOperationException("Payload " + payload.type().id() + " may not be sent to the server!");
        }
        if (serverPlayer == null) {
            throw new IllegalStateException("Cannot send " + payload.type().id() + " to the server: no connection");
        }
        SENT_TO_SERVER.add(payload);
        deliver(registration, payload, serverPlayer);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(Registration<T> registration, CustomPacketPayload payload, Player receiver) {
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        registration.codec().encode(buffer, (T) payload);
        T decoded = registration.codec().decode(buffer);
        registration.handler().handle(decoded, new Context(receiver));
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
