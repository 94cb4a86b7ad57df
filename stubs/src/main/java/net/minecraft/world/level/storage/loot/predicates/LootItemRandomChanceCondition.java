// Stand-in for the host's net.minecraft.world.level.storage.loot.predicates.LootItemRandomChanceCondition: holds only what the mod uses.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.world.level.storage.loot.LootContext;

/** Passes with the given probability: {"condition": "minecraft:random_chance", "chance": 0.25}. */
public record LootItemRandomChanceCondition(float chance) implements LootItemCondition {
    public static final MapCodec<LootItemRandomChanceCondition> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.FLOAT.fieldOf("chance").forGetter(LootItemRandomChanceCondition::chance)
    ).apply(instance, LootItemRandomChanceCondition::new));

    @Override
    public LootItemConditionType getType() {
        return LootItemConditions.RANDOM_CHANCE;
    }

    @Override
    public boolean test(LootContext context) {
        return context.getRandom().nextFloat() < chance;
    }
}
