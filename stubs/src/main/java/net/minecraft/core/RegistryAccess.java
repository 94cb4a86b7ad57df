// Stand-in for the host's net.minecraft.core.RegistryAccess: holds only what the mod uses.
package net.minecraft.core;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/**
 * The registries a server (and its levels) sees: the static ones from BuiltInRegistries, and the
 * data-driven ones (enchantments, painting variants, structures, damage types…), each an empty
 * MappedRegistry made the first time it is asked for, which the host fills from data.
 */
public class RegistryAccess implements HolderLookup.Provider {
    private final Map<ResourceKey<?>, MappedRegistry<?>> dynamic = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <E> Optional<Registry<E>> registry(ResourceKey<? extends Registry<? extends E>> key) {
        MappedRegistry<?> builtIn = BuiltInRegistries.byKey((ResourceKey<? extends Registry<Object>>) (ResourceKey<?>) key);
        if (builtIn != null) {
            return Optional.of((Registry<E>) builtIn);
        }
        return Optional.of((Registry<E>) dynamic.computeIfAbsent(key,
                k -> new MappedRegistry<>((ResourceKey<? extends Registry<Object>>) k)));
    }

    public <E> Registry<E> registryOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        return this.<E>registry(key).orElseThrow(() -> new IllegalStateException("Missing registry: " + key));
    }

    @Override
    public <T> Optional<HolderLookup.RegistryLookup<T>> lookup(ResourceKey<? extends Registry<? extends T>> registryKey) {
        return this.<T>registry(registryKey).map(Registry::asLookup);
    }
}
