// Stand-in for the host's net.neoforged.neoforge.registries.NeoForgeRegistries: holds only what the mod uses.
package net.neoforged.neoforge.registries;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;

/** The registries NeoForge adds to the game. */
public final class NeoForgeRegistries {
    /**
     * This stub types the field as MappedRegistry, while NeoForge declares it as a Registry.
     */
    public static final MappedRegistry<MapCodec<? extends IGlobalLootModifier>> GLOBAL_LOOT_MODIFIER_SERIALIZERS =
            BuiltInRegistries.create(Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS);

    private NeoForgeRegistries() {
    }

    public static final class Keys {
        public static final ResourceKey<Registry<MapCodec<? extends IGlobalLootModifier>>> GLOBAL_LOOT_MODIFIER_SERIALIZERS =
                ResourceKey.createRegistryKey(ResourceLocation.fromNamespaceAndPath("neoforge", "global_loot_modifier_serializers"));

        private Keys() {
        }
    }
}
