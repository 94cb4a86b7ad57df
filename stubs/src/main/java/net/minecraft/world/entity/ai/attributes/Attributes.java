// Stand-in for the host's net.minecraft.world.entity.ai.attributes.Attributes: holds only what the mod uses.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Attributes {
    private static final MappedRegistry<Attribute> REGISTRY =
            BuiltInRegistries.create(ResourceKey.<Attribute>createRegistryKey(ResourceLocation.withDefaultNamespace("attribute")));
    public static final Holder<Attribute> ARMOR = register("generic.armor", 0.0);
    public static final Holder<Attribute> ATTACK_DAMAGE = register("generic.attack_damage", 2.0);
    public static final Holder<Attribute> ATTACK_SPEED = register("generic.attack_speed", 4.0);
    public static final Holder<Attribute> GRAVITY = register("generic.gravity", 0.08);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = register("generic.knockback_resistance", 0.0);
    public static final Holder<Attribute> MAX_HEALTH = register("generic.max_health", 20.0);
    public static final Holder<Attribute> MOVEMENT_SPEED = register("generic.movement_speed", 0.7);
    public static final Holder<Attribute> SAFE_FALL_DISTANCE = register("generic.safe_fall_distance", 3.0);
    public static final Holder<Attribute> SCALE = register("generic.scale", 1.0);

    private Attributes() {
    }

    /**
     * Unlike the game, which registers a RangedAttribute with a minimum and maximum, this
     * registers a plain Attribute with only a default, so values here have no bounds.
     */
    private static Holder<Attribute> register(String path, double defaultValue) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
        Attribute attribute = REGISTRY.register(id, new Attribute("attribute.name." + path, defaultValue));
        return REGISTRY.wrapAsHolder(attribute);
    }
}
