// Stand-in for the host's net.minecraft.world.level.storage.loot.predicates.LootItemConditionType: holds only what the mod uses.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.MapCodec;

public record LootItemConditionType(MapCodec<? extends LootItemCondition> codec) {
}
