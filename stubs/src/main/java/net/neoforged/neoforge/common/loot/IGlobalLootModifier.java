// Stand-in for the host's net.neoforged.neoforge.common.loot.IGlobalLootModifier: holds only what the mod uses.
package net.neoforged.neoforge.common.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.util.List;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** Changes the loot of every roll it applies to; a data file names its codec in the "type" field. */
public interface IGlobalLootModifier {
    Codec<LootItemCondition[]> LOOT_CONDITIONS_CODEC = LootItemCondition.DIRECT_CODEC.listOf()
            .xmap(list -> list.toArray(LootItemCondition[]::new), List::of);

    /** A modifier codec by its registered id in NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS. */
    Codec<MapCodec<? extends IGlobalLootModifier>> SERIALIZER_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<MapCodec<? extends IGlobalLootModifier>> parse(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input).flatMap(name -> {
                ResourceLocation id = ResourceLocation.tryParse(name);
                MapCodec<? extends IGlobalLootModifier> codec = id == null ? null : NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.get(id);
                return codec != null ? DataResult.success(codec) : DataResult.error(() -> "Unknown global loot modifier type: " + name);
            });
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, MapCodec<? extends IGlobalLootModifier> value) {
            ResourceLocation id = NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.getKey(value);
            return id != null ? DataResult.success(ops.createString(id.toString()))
                    : DataResult.error(() -> "Unregistered global loot modifier codec");
        }
    };

    Codec<IGlobalLootModifier> DIRECT_CODEC = SERIALIZER_CODEC.dispatch("type", IGlobalLootModifier::codec, codec -> codec);

    ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);

    MapCodec<? extends IGlobalLootModifier> codec();
}
