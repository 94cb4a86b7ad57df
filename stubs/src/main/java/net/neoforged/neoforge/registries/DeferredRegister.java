// Stand-in for the host's net.neoforged.neoforge.registries.DeferredRegister: holds only what the mod uses.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;

/** Holds entries until the host posts RegisterEvent for its registry, then registers and binds them. */
public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final List<Entry<T>> entries = new ArrayList<>();
    private boolean registered;

    private record Entry<T>(DeferredHolder<T, ? extends T> holder, Supplier<? extends T> factory) {
    }

    protected DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String namespace) {
        return new DeferredRegister<>(key, namespace);
    }

    public static Blocks createBlocks(String namespace) {
        return new Blocks(namespace);
    }

    public static Items createItems(String namespace) {
        return new Items(namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> factory) {
        return register(name, id -> factory.get());
    }

    /**
     * Unlike NeoForge, this stub neither rejects a name that is already registered nor refuses new
     * entries after RegisterEvent has fired, where NeoForge throws in both cases.
     */
    public <I extends T> DeferredHolder<T, I> register(String name, Function<ResourceLocation, ? extends I> factory) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace, name);
        DeferredHolder<T, I> holder = createHolder(registryKey, id);
        entries.add(new Entry<>(holder, () -> factory.apply(id)));
        return holder;
    }

    protected <I extends T> DeferredHolder<T, I> createHolder(ResourceKey<? extends Registry<T>> key, ResourceLocation id) {
        return DeferredHolder.create(key, id);
    }

    public void register(IEventBus bus) {
        if (registered) {
            throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus.");
        }
        registered = true;
        bus.addListener(RegisterEvent.class, this::addEntries);
    }

    @SuppressWarnings("unchecked")
    private void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) {
            return;
        }
        MappedRegistry<T> registry = (MappedRegistry<T>) event.getRegistry();
        for (Entry<T> entry : entries) {
            // Each holder is bound to the value the registry returns as soon as it is registered,
            // while NeoForge's holders find their value by key lookup.
            T value = registry.register(entry.holder().getId(), entry.factory().get());
            ((DeferredHolder<T, T>) entry.holder()).bind(value);
        }
    }

    public Collection<DeferredHolder<T, ? extends T>> getEntries() {
        List<DeferredHolder<T, ? extends T>> holders = new ArrayList<>();
        entries.forEach(entry -> holders.add(entry.holder()));
        return Collections.unmodifiableList(holders);
    }

    public static class Blocks extends DeferredRegister<Block> {
        protected Blocks(String namespace) {
            super(Registries.BLOCK, namespace);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected <I extends Block> DeferredHolder<Block, I> createHolder(ResourceKey<? extends Registry<Block>> key, ResourceLocation id) {
            return (DeferredHolder<Block, I>) DeferredBlock.createBlock(ResourceKey.create(key, id));
        }

        @Override
        public <B extends Block> DeferredBlock<B> register(String name, Supplier<? extends B> factory) {
            return (DeferredBlock<B>) super.<B>register(name, factory);
        }

        public <B extends Block> DeferredBlock<B> registerBlock(String name, Function<BlockBehaviour.Properties, ? extends B> factory, BlockBehaviour.Properties properties) {
            return this.register(name, () -> factory.apply(properties));
        }
    }

    public static class Items extends DeferredRegister<Item> {
        protected Items(String namespace) {
            super(Registries.ITEM, namespace);
        }

        @Override
        @SuppressWarnings("unchecked")
        protected <I extends Item> DeferredHolder<Item, I> createHolder(ResourceKey<? extends Registry<Item>> key, ResourceLocation id) {
            return (DeferredHolder<Item, I>) DeferredItem.createItem(ResourceKey.create(key, id));
        }

        @Override
        public <I extends Item> DeferredItem<I> register(String name, Supplier<? extends I> factory) {
            return (DeferredItem<I>) super.<I>register(name, factory);
        }
    }
}
