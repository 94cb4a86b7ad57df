// Stand-in for the host's net.minecraft.world.level.storage.loot.predicates.InvertedLootItemCondition: holds only what the mod uses.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.world.level.storage.loot.LootContext;

/** Passes when its term fails: {"condition": "minecraft:inverted", "term": {...}}. */
public record InvertedLootItemCondition(LootItemCondition term) implements LootItemCondition {
    public static final MapCodec<InvertedLootItemCondition> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            LootItemCondition.DIRECT_CODEC.fieldOf("term").forGetter(InvertedLootItemCondition::term)
    ).apply(instance, InvertedLootItemCondition::new));

    @Override
    public LootItemConditionType getType() {
        return LootItemConditions.INVERTED;
    }

    @Override
    public boolean test(LootContext context) {
        return !term.test(context);
    }
}
