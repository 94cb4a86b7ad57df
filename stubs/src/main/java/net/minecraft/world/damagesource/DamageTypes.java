// Stand-in for the host's net.minecraft.world.damagesource.DamageTypes: holds only what the mod uses.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** The vanilla damage types the mod's calls reach, each registered under its minecraft: id. */
public final class DamageTypes {
    /**
     * Vanilla's DamageTypes holds only keys and loads each damage type from data into the level's
     * registry. Here every value is built in, with a fixed message id and exhaustion, and
     * registered when this class loads.
     */
    static final MappedRegistry<DamageType> REGISTRY = BuiltInRegistries.create(Registries.DAMAGE_TYPE);
    public static final ResourceKey<DamageType> GENERIC = register("generic", "generic", 0.0F);
    public static final ResourceKey<DamageType> GENERIC_KILL = register("generic_kill", "genericKill", 0.0F);
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = register("out_of_world", "outOfWorld", 0.0F);
    public static final ResourceKey<DamageType> FALL = register("fall", "fall", 0.0F);
    public static final ResourceKey<DamageType> FALLING_BLOCK = register("falling_block", "fallingBlock", 0.1F);
    public static final ResourceKey<DamageType> MAGIC = register("magic", "magic", 0.0F);
    public static final ResourceKey<DamageType> ON_FIRE = register("on_fire", "onFire", 0.0F);
    public static final ResourceKey<DamageType> PLAYER_ATTACK = register("player_attack", "player", 0.1F);
    public static final ResourceKey<DamageType> MOB_ATTACK = register("mob_attack", "mob", 0.1F);

    private DamageTypes() {
    }

    private static ResourceKey<DamageType> register(String path, String msgId, float exhaustion) {
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(path));
        REGISTRY.register(key.location(), new DamageType(msgId, exhaustion));
        return key;
    }

    static Holder<DamageType> holder(ResourceKey<DamageType> key) {
        return REGISTRY.getHolderOrThrow(key);
    }
}
