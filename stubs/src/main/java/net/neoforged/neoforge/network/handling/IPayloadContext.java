// Stand-in for the host's net.neoforged.neoforge.network.handling.IPayloadContext: holds only what the mod uses.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

/** What a payload handler is given: the player on the receiving side's connection, and the game thread. */
public interface IPayloadContext {
    Player player();

    /** Runs the task on the game thread; this stand-in runs on that one thread, so the task runs at once. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
