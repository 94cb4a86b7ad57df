// Stand-in for the host's net.minecraft.core.Registry: holds only what the mod uses.
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    ResourceKey<? extends Registry<T>> key();

    T get(ResourceLocation id);

    ResourceLocation getKey(T value);

    Optional<Holder.Reference<T>> getHolder(ResourceKey<T> key);

    Holder<T> wrapAsHolder(T value);

    Set<ResourceLocation> keySet();

    boolean containsKey(ResourceLocation id);

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return getHolder(key).orElseThrow(() -> new IllegalStateException("Missing key in " + key() + ": " + key));
    }

    default T get(ResourceKey<T> key) {
        return get(key.location());
    }

    /** The entry's number in registration order, -1 when absent. */
    int getId(T value);

    T byId(int id);

    default Optional<Holder.Reference<T>> getHolder(int id) {
        T value = byId(id);
        return value == null ? Optional.empty() : getHolder(ResourceKey.create(key(), getKey(value)));
    }

    default Optional<Holder.Reference<T>> getHolder(ResourceLocation id) {
        return getHolder(ResourceKey.create(key(), id));
    }

    default HolderLookup.RegistryLookup<T> asLookup() {
        return this::getHolder;
    }
}
