// Stand-in for the host's net.minecraft.world.level.storage.loot.predicates.AnyOfCondition: holds only what the mod uses.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.world.level.storage.loot.LootContext;

/** Passes when any term passes: {"condition": "minecraft:any_of", "terms": [...]}. */
public record AnyOfCondition(List<LootItemCondition> terms) implements LootItemCondition {
    public static final MapCodec<AnyOfCondition> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            LootItemCondition.DIRECT_CODEC.listOf().fieldOf("terms").forGetter(AnyOfCondition::terms)
    ).apply(instance, AnyOfCondition::new));

    @Override
    public LootItemConditionType getType() {
        return LootItemConditions.ANY_OF;
    }

    @Override
    public boolean test(LootContext context) {
        for (LootItemCondition term : terms) {
            if (term.test(context)) {
                return true;
            }
        }
        return false;
    }
}
