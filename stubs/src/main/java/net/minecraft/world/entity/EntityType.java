// Stand-in for the host's net.minecraft.world.entity.EntityType: holds only what the mod uses.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.Cod;
import net.minecraft.world.entity.animal.Cow;
import net.minecraft.world.entity.animal.MushroomCow;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.Rabbit;
import net.minecraft.world.entity.animal.Salmon;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.Painting;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Bogged;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.entity.projectile.LargeFireball;
import net.minecraft.world.level.Level;

/** An entity kind: how to make one, its category and size. Vanilla kinds are registered under their minecraft: ids. */
public class EntityType<T extends Entity> {
    public static final EntityType<Allay> ALLAY = register("allay", Builder.<Allay>of(Allay::new, MobCategory.CREATURE).sized(0.35F, 0.6F));
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", Builder.<ArmorStand>of(ArmorStand::new, MobCategory.MISC).sized(0.5F, 1.975F));
    public static final EntityType<Bogged> BOGGED = register("bogged", Builder.<Bogged>of(Bogged::new, MobCategory.MONSTER).sized(0.6F, 1.99F));
    public static final EntityType<Chicken> CHICKEN = register("chicken", Builder.<Chicken>of(Chicken::new, MobCategory.CREATURE).sized(0.4F, 0.7F));
    public static final EntityType<Cod> COD = register("cod", Builder.<Cod>of(Cod::new, MobCategory.WATER_AMBIENT).sized(0.5F, 0.3F));
    public static final EntityType<Cow> COW = register("cow", Builder.<Cow>of(Cow::new, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Creeper> CREEPER = register("creeper", Builder.<Creeper>of(Creeper::new, MobCategory.MONSTER).sized(0.6F, 1.7F));
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = register("experience_orb", Builder.<ExperienceOrb>of(ExperienceOrb::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<LargeFireball> FIREBALL = register("fireball", Builder.<LargeFireball>of(LargeFireball::new, MobCategory.MISC).sized(1.0F, 1.0F));
    public static final EntityType<FireworkRocketEntity> FIREWORK_ROCKET = register("firework_rocket", Builder.<FireworkRocketEntity>of(FireworkRocketEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<Hoglin> HOGLIN = register("hoglin", Builder.<Hoglin>of(Hoglin::new, MobCategory.MONSTER).sized(1.3965F, 1.4F));
    public static final EntityType<Interaction> INTERACTION = register("interaction", Builder.<Interaction>of(Interaction::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<ItemEntity> ITEM = register("item", Builder.<ItemEntity>of(ItemEntity::new, MobCategory.MISC).sized(0.25F, 0.25F));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", Builder.<LightningBolt>of(LightningBolt::new, MobCategory.MISC).sized(0.0F, 0.0F));
    public static final EntityType<MushroomCow> MOOSHROOM = register("mooshroom", Builder.<MushroomCow>of(MushroomCow::new, MobCategory.CREATURE).sized(0.9F, 1.4F));
    public static final EntityType<Painting> PAINTING = register("painting", Builder.<Painting>of(Painting::new, MobCategory.MISC).sized(0.5F, 0.5F));
    public static final EntityType<Pig> PIG = register("pig", Builder.<Pig>of(Pig::new, MobCategory.CREATURE).sized(0.9F, 0.9F));
    /** Players join through the server, not through this type: create gives null. */
    public static final EntityType<Player> PLAYER = register("player", Builder.<Player>of((type, level) -> null, MobCategory.MISC).sized(0.6F, 1.8F).noSave().noSummon());
    public static final EntityType<Rabbit> RABBIT = register("rabbit", Builder.<Rabbit>of(Rabbit::new, MobCategory.CREATURE).sized(0.4F, 0.5F));
    public static final EntityType<Salmon> SALMON = register("salmon", Builder.<Salmon>of(Salmon::new, MobCategory.WATER_AMBIENT).sized(0.7F, 0.4F));
    public static final EntityType<Sheep> SHEEP = register("sheep", Builder.<Sheep>of(Sheep::new, MobCategory.CREATURE).sized(0.9F, 1.3F));
    public static final EntityType<Villager> VILLAGER = register("villager", Builder.<Villager>of(Villager::new, MobCategory.MISC).sized(0.6F, 1.95F));
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Builder.<Zombie>of(Zombie::new, MobCategory.MONSTER).sized(0.6F, 1.95F));
    public static final EntityType<ZombieVillager> ZOMBIE_VILLAGER = register("zombie_villager", Builder.<ZombieVillager>of(ZombieVillager::new, MobCategory.MONSTER).sized(0.6F, 1.95F));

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

    private static <T extends Entity> EntityType<T> register(String id, Builder<T> builder) {
        return BuiltInRegistries.ENTITY_TYPE.register(ResourceLocation.withDefaultNamespace(id), builder.build(id));
    }

    /** A new entity of this type in the level (not yet added to it); null for types the game cannot make this way. */
    public T create(Level level) {
        return factory.create(this, level);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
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

        /**
         * Ignores the range; Minecraft stores it as how far away, in chunks, clients track the
         * entity.
         */
        public Builder<T> clientTrackingRange(int chunks) {
            return this;
        }

        /**
         * Ignores the interval; Minecraft stores how often, in ticks, the entity's position is
         * sent to clients.
         */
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
