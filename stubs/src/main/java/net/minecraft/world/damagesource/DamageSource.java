// Stand-in for the host's net.minecraft.world.damagesource.DamageSource: holds only what the mod uses.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** What hurt an entity: the damage type, the entity that dealt the blow and the one behind it. */
public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity causingEntity;
    private final Entity directEntity;
    private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity, Vec3 damageSourcePosition) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
        this.damageSourcePosition = damageSourcePosition;
    }

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this(type, directEntity, causingEntity, null);
    }

    public DamageSource(Holder<DamageType> type, Entity entity) {
        this(type, entity, entity);
    }

    public DamageSource(Holder<DamageType> type) {
        this(type, null, null);
    }

    public boolean is(ResourceKey<DamageType> key) {
        return type.is(key);
    }

    public String getMsgId() {
        return type.value().msgId();
    }

    /** The entity behind the damage (the shooter of an arrow, the attacker). */
    public Entity getEntity() {
        return causingEntity;
    }

    @Override
    public String toString() {
        return "DamageSource (" + getMsgId() + ")";
    }
}
