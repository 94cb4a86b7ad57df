// Stand-in for the host's net.minecraft.core.HolderLookup: holds only what the mod uses.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> {
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);

    /** The lookup of one registry's entries. */
    interface RegistryLookup<T> extends HolderLookup<T> {
    }

    /** Gives the lookup of each registry by its key. */
    interface Provider {
        <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey);

        default <T> HolderLookup.RegistryLookup<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> registryKey) {
            return this.<T>lookup(registryKey).orElseThrow(() -> new IllegalStateException("Registry " + registryKey.location() + " not found"));
        }
    }
}
