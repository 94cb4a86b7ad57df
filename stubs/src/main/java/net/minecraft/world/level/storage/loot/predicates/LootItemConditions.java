// Stand-in for the host's net.minecraft.world.level.storage.loot.predicates.LootItemConditions: holds only what the mod uses.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.loot.LootTableIdCondition;

/** The registry of loot condition types, with the vanilla types data files may use. */
public final class LootItemConditions {
    public static final ResourceKey<Registry<LootItemConditionType>> REGISTRY_KEY =
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("loot_condition_type"));
    public static final MappedRegistry<LootItemConditionType> REGISTRY = BuiltInRegistries.create(REGISTRY_KEY);

    /** A condition type by its id, e.g. "minecraft:random_chance". */
    public static final Codec<LootItemConditionType> TYPE_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<LootItemConditionType> parse(com.mojang.serialization.DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).flatMap(name -> {
                ResourceLocation id = ResourceLocation.tryParse(name);
                LootItemConditionType type = id == null ? null : REGISTRY.get(id);
                return type != null ? DataResult.success(type) : DataResult.error(() -> "Unknown loot condition type: " + name);
            });
        }

        @Override
        public <T> DataResult<T> encodeStart(com.mojang.serialization.DynamicOps<T> ops, LootItemConditionType value) {
            ResourceLocation id = REGISTRY.getKey(value);
            return id != null ? DataResult.success(ops.createString(id.toString()))
                    : DataResult.error(() -> "Unregistered loot condition type");
        }
    };

    /**
     * Only these types are registered here, so any other vanilla type id in a data file fails to
     * parse, unlike in the game.
     */
    public static final LootItemConditionType INVERTED = register("inverted", InvertedLootItemCondition.CODEC);
    public static final LootItemConditionType ANY_OF = register("any_of", AnyOfCondition.CODEC);
    public static final LootItemConditionType RANDOM_CHANCE = register("random_chance", LootItemRandomChanceCondition.CODEC);
    /** NeoForge adds its loot table id condition to this registry when the game starts. */
    public static final LootItemConditionType LOOT_TABLE_ID = register(
            ResourceLocation.fromNamespaceAndPath("neoforge", "loot_table_id"), LootTableIdCondition.CODEC);

    private LootItemConditions() {
    }

    public static LootItemConditionType register(ResourceLocation id, MapCodec<? extends LootItemCondition> codec) {
        return REGISTRY.register(id, new LootItemConditionType(codec));
    }

    private static LootItemConditionType register(String name, MapCodec<? extends LootItemCondition> codec) {
        return register(ResourceLocation.withDefaultNamespace(name), codec);
    }
}
