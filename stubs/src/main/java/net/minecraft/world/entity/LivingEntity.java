// Stand-in for the host's net.minecraft.world.entity.LivingEntity: holds only what the mod uses.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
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

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public void tick() {
        super.tick();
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

    public void heal(float amount) {
        if (health > 0.0F) {
            setHealth(health + amount);
        }
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && !isDeadOrDying();
    }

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

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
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
