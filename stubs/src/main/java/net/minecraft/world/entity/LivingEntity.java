// Stand-in for the host's net.minecraft.world.entity.LivingEntity: holds only what the mod uses.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A living entity's health, attributes, effects and equipment. */
public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float yHeadRot;
    protected boolean dead;
    private DamageSource lastDamageSource;
    private LivingEntity lastHurtByMob;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /**
     * Loads nothing; Minecraft reads health, active effects and attributes from the tag.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    /**
     * Saves nothing, where Minecraft writes health, effects and attributes.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public void tick() {
        super.tick();
        if (isDeadOrDying()) {
            // Health set to 0 directly: the entity dies on its next tick.
            die(lastDamageSource != null ? lastDamageSource : damageSources().generic());
            return;
        }
        activeEffects.values().removeIf(instance -> {
            if (instance.tick()) {
                return false;
            }
            instance.getEffect().value().removeAttributeModifiers(this);
            return true;
        });
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.computeIfAbsent(attribute, AttributeInstance::new);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return getAttribute(attribute).getValue();
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    /**
     * Lowers health by the amount (armor and enchantments are not worked out; the resistance effect
     * is). At 0 health the entity dies. False when the hit is refused (invulnerable, already dead).
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // There is no hurt cooldown here, so every hit lands; Minecraft ignores weaker hits during
        // the invulnerability ticks that follow a hit.
        if (isInvulnerableTo(source) || level().isClientSide() || isDeadOrDying()) {
            return false;
        }
        MobEffectInstance resistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (resistance != null && !source.is(DamageTypes.GENERIC_KILL) && !source.is(DamageTypes.FELL_OUT_OF_WORLD)) {
            amount = amount * Math.max(0.0F, 1.0F - 0.2F * (resistance.getAmplifier() + 1));
        }
        lastDamageSource = source;
        if (source.getEntity() instanceof LivingEntity attacker) {
            lastHurtByMob = attacker;
        }
        markHurt();
        if (amount > 0.0F) {
            setHealth(health - amount);
        }
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    /** Marks the entity dead and removes it from the level (a player stays until it respawns). */
    public void die(DamageSource source) {
        if (dead) {
            return;
        }
        // The host posts LivingDeathEvent here; a cancelled death does not happen.
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                new net.neoforged.neoforge.event.entity.living.LivingDeathEvent(this, source)).isCanceled()) {
            return;
        }
        dead = true;
        // Removes the entity at once; in Minecraft the body stays for the death animation, about
        // 20 ticks, and drops its loot first.
        remove(RemovalReason.KILLED);
    }

    public boolean isDead() {
        return dead;
    }

    @Override
    public void kill() {
        hurt(damageSources().genericKill(), Float.MAX_VALUE);
    }

    /** Takes the fall damage for the distance beyond the safe fall distance; true when it hurt. */
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        int damage = Mth.ceil((fallDistance - getAttributeValue(Attributes.SAFE_FALL_DISTANCE)) * multiplier);
        if (damage > 0) {
            hurt(source, damage);
            return true;
        }
        return false;
    }

    /** Knocks the entity away from (x, z) by the strength less its knockback resistance. */
    public void knockback(double strength, double x, double z) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0.0) {
            return;
        }
        hasImpulse = true;
        Vec3 motion = getDeltaMovement();
        Vec3 away = new Vec3(x, 0.0, z).normalize().scale(strength);
        setDeltaMovement(motion.x / 2.0 - away.x, onGround() ? Math.min(0.4, motion.y / 2.0 + strength) : motion.y, motion.z / 2.0 - away.z);
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator();
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && !isDeadOrDying();
    }

    /**
     * Always replaces any existing instance and reports success; Minecraft can refuse an effect
     * the entity cannot receive and merges with an existing one rather than replacing it.
     */
    public boolean addEffect(MobEffectInstance instance) {
        MobEffectInstance previous = activeEffects.put(instance.getEffect(), instance);
        if (previous != null) {
            previous.getEffect().value().removeAttributeModifiers(this);
        }
        instance.getEffect().value().addAttributeModifiers(this, instance.getAmplifier());
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance removed = activeEffects.remove(effect);
        if (removed != null) {
            removed.getEffect().value().removeAttributeModifiers(this);
        }
        return removed != null;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public boolean isFallFlying() {
        return false;
    }
}
