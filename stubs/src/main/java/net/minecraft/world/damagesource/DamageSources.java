// Stand-in for the host's net.minecraft.world.damagesource.DamageSources: holds only what the mod uses.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Makes the damage sources of a level from the vanilla damage types. */
public class DamageSources {
    /**
     * Each type is looked up in the static DamageTypes registry here, while vanilla's
     * DamageSources takes the level's RegistryAccess and looks the types up there.
     */
    private final DamageSource generic = source(DamageTypes.GENERIC);
    private final DamageSource genericKill = source(DamageTypes.GENERIC_KILL);
    private final DamageSource fall = source(DamageTypes.FALL);
    private final DamageSource magic = source(DamageTypes.MAGIC);
    private final DamageSource onFire = source(DamageTypes.ON_FIRE);

    public DamageSource source(ResourceKey<DamageType> key) {
        return new DamageSource(DamageTypes.holder(key));
    }

    public DamageSource source(ResourceKey<DamageType> key, Entity entity) {
        return new DamageSource(DamageTypes.holder(key), entity);
    }

    public DamageSource generic() {
        return generic;
    }

    public DamageSource genericKill() {
        return genericKill;
    }

    public DamageSource fall() {
        return fall;
    }

    public DamageSource magic() {
        return magic;
    }

    public DamageSource onFire() {
        return onFire;
    }

    public DamageSource fallingBlock(Entity entity) {
        return source(DamageTypes.FALLING_BLOCK, entity);
    }

    public DamageSource playerAttack(Player player) {
        return source(DamageTypes.PLAYER_ATTACK, player);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return source(DamageTypes.MOB_ATTACK, mob);
    }
}
