// Stand-in for the host's net.neoforged.neoforge.registries.DeferredHolder: holds only what the mod uses.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> extends Holder.Reference<R> implements Supplier<T> {
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        super(key, null);
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registry, ResourceLocation id) {
        return new DeferredHolder<>(ResourceKey.create(registry, id));
    }

    void bind(T registered) {
        this.value = registered;
    }

    @Override
    public T get() {
        // Only bind() fills the value in this stub, while NeoForge's holder looks its key up in
        // the registry when read.
        if (value == null) {
            throw new NullPointerException("Trying to access unbound value: " + key());
        }
        return value;
    }

    @Override
    public T value() {
        return get();
    }

    public ResourceLocation getId() {
        return key().location();
    }

    public boolean isBound() {
        return value != null;
    }
}
