// Stand-in for the host's net.minecraft.server.MinecraftServer: holds only what the mod uses.
package net.minecraft.server;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

/**
 * The integrated server: its levels by dimension, its players, its registries and its tick count.
 * Tasks handed to execute wait in a queue until runAllTasks (the host runs them each tick).
 */
public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final RegistryAccess registryAccess = new RegistryAccess();
    private final Queue<Runnable> pendingTasks = new ArrayDeque<>();
    private int tickCount;

    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.computeIfAbsent(dimension, key -> new ServerLevel(this, key));
    }

    public ServerLevel overworld() {
        return getLevel(Level.OVERWORLD);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    private final net.minecraft.world.item.crafting.RecipeManager recipeManager = new net.minecraft.world.item.crafting.RecipeManager();

    /** The recipes of the data packs on the class path (read on first use). */
    public net.minecraft.world.item.crafting.RecipeManager getRecipeManager() {
        return recipeManager;
    }

    /** One server tick: the count goes up and waiting tasks run. */
    public void tickServer() {
        tickCount++;
        runAllTasks();
    }

    public void execute(Runnable task) {
        pendingTasks.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) {
            task.run();
        }
    }

    private final ServerAdvancementManager advancements = new ServerAdvancementManager();

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }
}
