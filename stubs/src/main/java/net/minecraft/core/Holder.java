// Stand-in for the host's net.minecraft.core.Holder: holds only what the mod uses.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    Optional<ResourceKey<T>> unwrapKey();

    default boolean is(ResourceKey<T> key) {
        return unwrapKey().map(key::equals).orElse(false);
    }

    default boolean is(TagKey<T> tag) {
        return unwrapKey().map(k -> net.minecraft.tags.TagLoader.contains(tag, k.location())).orElse(false);
    }

    default String getRegisteredName() {
        return unwrapKey().map(k -> k.location().toString()).orElse("[unregistered]");
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.empty();
        }
    }

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Reference<?> ref && ref.key.equals(key);
        }

        @Override
        public int hashCode() {
            return key.hashCode();
        }
    }
}
