// Stand-in for the host's net.minecraft.core.particles.ParticleTypes: holds only what the mod uses.
package net.minecraft.core.particles;

import net.minecraft.resources.ResourceLocation;

/** Vanilla particle types the mod names. */
public final class ParticleTypes {
    public static final SimpleParticleType ASH = register("ash", new SimpleParticleType());
    public static final ParticleType<BlockParticleOption> BLOCK = register("block", new ParticleType<>());
    public static final SimpleParticleType BUBBLE = register("bubble", new SimpleParticleType());
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = register("campfire_cosy_smoke", new SimpleParticleType());
    public static final SimpleParticleType CLOUD = register("cloud", new SimpleParticleType());
    public static final SimpleParticleType CRIT = register("crit", new SimpleParticleType());
    public static final SimpleParticleType DUST_PLUME = register("dust_plume", new SimpleParticleType());
    public static final SimpleParticleType ELECTRIC_SPARK = register("electric_spark", new SimpleParticleType());
    public static final SimpleParticleType ENCHANT = register("enchant", new SimpleParticleType());
    public static final SimpleParticleType ENCHANTED_HIT = register("enchanted_hit", new SimpleParticleType());
    public static final SimpleParticleType END_ROD = register("end_rod", new SimpleParticleType());
    public static final SimpleParticleType EXPLOSION = register("explosion", new SimpleParticleType());
    public static final SimpleParticleType FIREWORK = register("firework", new SimpleParticleType());
    public static final SimpleParticleType FLAME = register("flame", new SimpleParticleType());
    public static final SimpleParticleType FLASH = register("flash", new SimpleParticleType());
    public static final SimpleParticleType GLOW = register("glow", new SimpleParticleType());
    public static final SimpleParticleType GUST = register("gust", new SimpleParticleType());
    public static final SimpleParticleType GUST_EMITTER_LARGE = register("gust_emitter_large", new SimpleParticleType());
    public static final SimpleParticleType GUST_EMITTER_SMALL = register("gust_emitter_small", new SimpleParticleType());
    public static final SimpleParticleType HAPPY_VILLAGER = register("happy_villager", new SimpleParticleType());
    public static final SimpleParticleType HEART = register("heart", new SimpleParticleType());
    public static final SimpleParticleType ITEM_SLIME = register("item_slime", new SimpleParticleType());
    public static final SimpleParticleType LARGE_SMOKE = register("large_smoke", new SimpleParticleType());
    public static final SimpleParticleType LAVA = register("lava", new SimpleParticleType());
    public static final SimpleParticleType OMINOUS_SPAWNING = register("ominous_spawning", new SimpleParticleType());
    public static final SimpleParticleType POOF = register("poof", new SimpleParticleType());
    public static final SimpleParticleType REVERSE_PORTAL = register("reverse_portal", new SimpleParticleType());
    public static final SimpleParticleType SMALL_FLAME = register("small_flame", new SimpleParticleType());
    public static final SimpleParticleType SMALL_GUST = register("small_gust", new SimpleParticleType());
    public static final SimpleParticleType SMOKE = register("smoke", new SimpleParticleType());
    public static final SimpleParticleType SOUL = register("soul", new SimpleParticleType());
    public static final SimpleParticleType SOUL_FIRE_FLAME = register("soul_fire_flame", new SimpleParticleType());
    public static final SimpleParticleType SPLASH = register("splash", new SimpleParticleType());
    public static final SimpleParticleType TOTEM_OF_UNDYING = register("totem_of_undying", new SimpleParticleType());
    public static final SimpleParticleType WHITE_SMOKE = register("white_smoke", new SimpleParticleType());
    public static final SimpleParticleType WITCH = register("witch", new SimpleParticleType());

    private ParticleTypes() {
    }

    /**
     * Only sets the type's id to the given path in the default namespace and hands the same object
     * back, so these constants exist in no registry, unlike the game, where each vanilla particle
     * type is registered in the built-in particle type registry and can be looked up by its id.
     */
    private static <T extends ParticleType<?>> T register(String path, T type) {
        type.id = ResourceLocation.withDefaultNamespace(path);
        return type;
    }
}
