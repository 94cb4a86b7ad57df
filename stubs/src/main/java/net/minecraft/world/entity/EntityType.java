// Stand-in for the host's net.minecraft.world.entity.EntityType: holds only what the mod uses.
package net.minecraft.world.entity;

import java.util.function.BiFunction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    private final boolean canSummon;
    private final boolean canSerialize;

    private EntityType(EntityFactory<T> factory, MobCategory category, float width, float height, boolean canSummon, boolean canSerialize) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.canSummon = canSummon;
        this.canSerialize = canSerialize;
    }

    public T create(Level level) {
        return factory.create(this, level);
    }

    public MobCategory getCategory() {
        return category;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public boolean canSummon() {
        return canSummon;
    }

    public boolean canSerialize() {
        return canSerialize;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private float width = 0.6F;
        private float height = 1.8F;
        private boolean canSummon = true;
        private boolean canSerialize = true;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> clientTrackingRange(int chunks) {
            return this;
        }

        public Builder<T> updateInterval(int ticks) {
            return this;
        }

        public Builder<T> noSummon() {
            this.canSummon = false;
            return this;
        }

        public Builder<T> noSave() {
            this.canSerialize = false;
            return this;
        }

        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, width, height, canSummon, canSerialize);
        }
    }
}
