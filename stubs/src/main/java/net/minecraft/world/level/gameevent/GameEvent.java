// Stand-in for the host's net.minecraft.world.level.gameevent.GameEvent: holds only what the mod uses.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A vibration-style event in the level (sculk sensors hear them); here a plain named constant. */
public record GameEvent(int notificationRadius) {
    private static final ResourceKey<Registry<GameEvent>> REGISTRY = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("game_event"));
    public static final Holder.Reference<GameEvent> EXPLODE = register("explode");
    public static final Holder.Reference<GameEvent> HIT_GROUND = register("hit_ground");

    private static Holder.Reference<GameEvent> register(String name) {
        return new Holder.Reference<>(ResourceKey.create(REGISTRY, ResourceLocation.withDefaultNamespace(name)), new GameEvent(16));
    }
}
