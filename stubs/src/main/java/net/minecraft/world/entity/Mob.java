// Stand-in for the host's net.minecraft.world.entity.Mob: holds only what the mod uses.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

/** A mob's plain AI state: its target, aggression, persistence, drop chances and where it is told to walk. */
public abstract class Mob extends LivingEntity {
    private final PathNavigation navigation = new PathNavigation(this);
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private LivingEntity target;
    private boolean aggressive;
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public void setAggressive(boolean aggressive) {
        this.aggressive = aggressive;
    }

    public void setPersistenceRequired() {
        this.persistenceRequired = true;
    }

    public void setDropChance(EquipmentSlot slot, float chance) {
        dropChances.put(slot, chance);
    }

    /** The sound named entity.<type>.ambient, as the game's mobs have. */
    protected SoundEvent getAmbientSound() {
        ResourceLocation type = net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(getType());
        return type == null ? null : SoundEvent.createVariableRangeEvent(type.withPath("entity." + type.getPath() + ".ambient"));
    }

    public void playAmbientSound() {
        SoundEvent sound = getAmbientSound();
        if (sound != null) {
            playSound(sound, 1.0F, 1.0F);
        }
    }
}
