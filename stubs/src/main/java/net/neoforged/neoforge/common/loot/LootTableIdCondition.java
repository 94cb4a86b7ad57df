// Stand-in for the host's net.neoforged.neoforge.common.loot.LootTableIdCondition: holds only what the mod uses.
package net.neoforged.neoforge.common.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditionType;
import net.minecraft.world.level.storage.loot.predicates.LootItemConditions;

/** Passes for one loot table: {"condition": "neoforge:loot_table_id", "loot_table_id": "minecraft:chests/..."}. */
public record LootTableIdCondition(ResourceLocation targetLootTableId) implements LootItemCondition {
    /**
     * An id that ResourceLocation.parse rejects makes this codec throw, where
     * ResourceLocation.CODEC, which NeoForge uses, gives a decode error instead.
     */
    public static final MapCodec<LootTableIdCondition> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.xmap(ResourceLocation::parse, ResourceLocation::toString)
                    .fieldOf("loot_table_id").forGetter(LootTableIdCondition::targetLootTableId)
    ).apply(instance, LootTableIdCondition::new));

    @Override
    public LootItemConditionType getType() {
        return LootItemConditions.LOOT_TABLE_ID;
    }

    @Override
    public boolean test(LootContext context) {
        return targetLootTableId.equals(context.getQueriedLootTableId());
    }
}
