// Stand-in for the host's net.minecraft.core.registries.BuiltInRegistries: holds only what the mod uses.
package net.minecraft.core.registries;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The host's static registries; vanilla constants and the mod's deferred registers fill them. */
public final class BuiltInRegistries {
    /**
     * Only the eight registries created below are in this map, far fewer than the game's built-in
     * registries, which include creative mode tabs and particle types as well; byKey with any
     * other key gives null here.
     */
    private static final Map<ResourceKey<?>, MappedRegistry<?>> BY_KEY = new HashMap<>();
    public static final MappedRegistry<Block> BLOCK = create(Registries.BLOCK);
    public static final MappedRegistry<Item> ITEM = create(Registries.ITEM);
    public static final MappedRegistry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE);
    public static final MappedRegistry<SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT);
    public static final MappedRegistry<MobEffect> MOB_EFFECT = create(Registries.MOB_EFFECT);
    public static final MappedRegistry<ArmorMaterial> ARMOR_MATERIAL = create(Registries.ARMOR_MATERIAL);
    public static final MappedRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = create(Registries.BLOCK_ENTITY_TYPE);
    public static final MappedRegistry<RecipeSerializer<?>> RECIPE_SERIALIZER = create(Registries.RECIPE_SERIALIZER);

    private BuiltInRegistries() {
    }

    public static <T> MappedRegistry<T> create(ResourceKey<? extends Registry<T>> key) {
        MappedRegistry<T> registry = new MappedRegistry<>(key);
        BY_KEY.put(key, registry);
        return registry;
    }

    @SuppressWarnings("unchecked")
    public static <T> MappedRegistry<T> byKey(ResourceKey<? extends Registry<T>> key) {
        return (MappedRegistry<T>) BY_KEY.get(key);
    }
}
