// Stand-in for the host's net.minecraft.commands.CommandSourceStack: holds only what the mod uses.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Who runs a command: the entity (if any), its level, the server and the permission level. The
 * feedback the command sends back is kept in a list.
 */
public class CommandSourceStack {
    private final Entity entity;
    private final ServerLevel level;
    private final MinecraftServer server;
    private final int permissionLevel;
    private final List<Feedback> feedback = new ArrayList<>();

    /** One message sent to the source; broadcast is the sendSuccess flag for telling operators. */
    public record Feedback(Component message, boolean success, boolean broadcast) {
    }

    public CommandSourceStack(Entity entity, ServerLevel level, MinecraftServer server, int permissionLevel) {
        this.entity = entity;
        this.level = level;
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        feedback.add(new Feedback(message.get(), true, allowLogging));
    }

    public void sendFailure(Component message) {
        feedback.add(new Feedback(message, false, false));
    }

    public List<Feedback> getFeedback() {
        return feedback;
    }
}
