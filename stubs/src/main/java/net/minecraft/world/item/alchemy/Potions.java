// Stand-in for the host's net.minecraft.world.item.alchemy.Potions: holds only what the mod uses.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Vanilla potions the mod names, registered under minecraft: ids. */
public final class Potions {
    private static final MappedRegistry<Potion> REGISTRY =
            BuiltInRegistries.create(ResourceKey.<Potion>createRegistryKey(ResourceLocation.withDefaultNamespace("potion")));
    public static final Holder<Potion> FIRE_RESISTANCE = register("fire_resistance");
    public static final Holder<Potion> LONG_FIRE_RESISTANCE = register("long_fire_resistance");

    private Potions() {
    }

    private static Holder<Potion> register(String path) {
        Potion potion = REGISTRY.register(ResourceLocation.withDefaultNamespace(path), new Potion(path));
        return REGISTRY.wrapAsHolder(potion);
    }
}
