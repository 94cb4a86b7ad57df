// Stand-in for the host's net.minecraft.world.level.storage.loot.LootParams: holds only what the mod uses.
package net.minecraft.world.level.storage.loot;

import net.minecraft.server.level.ServerLevel;

/** The level a loot roll happens in, and the luck of whoever caused it. */
public class LootParams {
    private final ServerLevel level;
    private final float luck;

    public LootParams(ServerLevel level, float luck) {
        this.level = level;
        this.luck = luck;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public static class Builder {
        private final ServerLevel level;
        private float luck;

        public Builder(ServerLevel level) {
            this.level = level;
        }

        public LootParams create() {
            return new LootParams(level, luck);
        }
    }
}
