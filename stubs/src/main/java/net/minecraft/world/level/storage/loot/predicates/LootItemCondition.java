// Stand-in for the host's net.minecraft.world.level.storage.loot.predicates.LootItemCondition: holds only what the mod uses.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.Codec;
import java.util.function.Predicate;
import net.minecraft.world.level.storage.loot.LootContext;

/** A test on a loot roll; data files name its type in the "condition" field. */
public interface LootItemCondition extends Predicate<LootContext> {
    Codec<LootItemCondition> DIRECT_CODEC = Codec.lazyInitialized(() -> LootItemConditions.TYPE_CODEC
            .dispatch("condition", LootItemCondition::getType, LootItemConditionType::codec));

    LootItemConditionType getType();
}
