// Stand-in for the host's net.minecraft.core.MappedRegistry: holds only what the mod uses.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry whose entries are held in insertion order by id. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new java.util.IdentityHashMap<>();
    private final java.util.List<T> byNumber = new java.util.ArrayList<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * Only a repeated id is refused here; the game's registry also refuses a value registered
     * twice and any registration once frozen, and this stub checks neither.
     */
    public <V extends T> V register(ResourceLocation id, V value) {
        if (byId.containsKey(id)) {
            throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        }
        byId.put(id, value);
        byValue.put(value, id);
        byNumber.add(value);
        return value;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public T get(ResourceLocation id) {
        return byId.get(id);
    }

    @Override
    public ResourceLocation getKey(T value) {
        return byValue.get(value);
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) {
        T value = byId.get(entryKey.location());
        return value == null ? Optional.empty() : Optional.of(new Holder.Reference<>(entryKey, value));
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        ResourceLocation id = byValue.get(value);
        return id == null ? Holder.direct(value) : new Holder.Reference<>(ResourceKey.create(key, id), value);
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return byId.keySet();
    }

    @Override
    public boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public int getId(T value) {
        for (int i = 0; i < byNumber.size(); i++) {
            if (byNumber.get(i) == value) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < byNumber.size() ? byNumber.get(id) : null;
    }

    @Override
    public Iterator<T> iterator() {
        return byId.values().iterator();
    }
}
