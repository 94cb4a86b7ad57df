// Stand-in for the host's net.minecraft.world.level.storage.loot.LootContext: holds only what the mod uses.
package net.minecraft.world.level.storage.loot;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;

/** One loot roll: its parameters, its random source and the id of the loot table being rolled. */
public class LootContext {
    private final LootParams params;
    private final RandomSource random;
    private ResourceLocation queriedLootTableId;

    private LootContext(LootParams params, RandomSource random, ResourceLocation queriedLootTableId) {
        this.params = params;
        this.random = random;
        this.queriedLootTableId = queriedLootTableId;
    }

    public RandomSource getRandom() {
        return random;
    }

    public ServerLevel getLevel() {
        return params.getLevel();
    }

    public ResourceLocation getQueriedLootTableId() {
        return queriedLootTableId;
    }

    public static class Builder {
        private final LootParams params;
        private RandomSource random;
        private ResourceLocation queriedLootTableId;

        public Builder(LootParams params) {
            this.params = params;
        }

        /** Seed 0 means: use the level's random source. */
        public Builder withOptionalRandomSeed(long seed) {
            if (seed != 0L) {
                this.random = RandomSource.create(seed);
            }
            return this;
        }

        public Builder withQueriedLootTableId(ResourceLocation queriedLootTableId) {
            this.queriedLootTableId = queriedLootTableId;
            return this;
        }

        /**
         * The randomSequence argument is ignored: without a seed the level's random source is
         * used, whereas the game draws from the named random sequence when one is given.
         */
        public LootContext create(Optional<ResourceLocation> randomSequence) {
            RandomSource source = random != null ? random : params.getLevel().getRandom();
            return new LootContext(params, source, queriedLootTableId);
        }
    }
}
