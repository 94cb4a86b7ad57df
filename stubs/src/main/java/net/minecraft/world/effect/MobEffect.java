// Stand-in for the host's net.minecraft.world.effect.MobEffect: holds only what the mod uses.
package net.minecraft.world.effect;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.LivingEntity;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final Map<Holder<Attribute>, AttributeModifier> attributeModifiers = new LinkedHashMap<>();

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffect addAttributeModifier(Holder<Attribute> attribute, ResourceLocation id, double amount, AttributeModifier.Operation operation) {
        attributeModifiers.put(attribute, new AttributeModifier(id, amount, operation));
        return this;
    }

    /** Puts this effect's modifiers on the entity while it is active (amount grows with the amplifier). */
    public void addAttributeModifiers(LivingEntity entity, int amplifier) {
        // Vanilla skips an attribute that the entity's attribute map lacks, but this stub has no
        // such check.
        attributeModifiers.forEach((attribute, modifier) -> {
            AttributeInstance instance = entity.getAttribute(attribute);
            instance.removeModifier(modifier.id());
            instance.addTransientModifier(new AttributeModifier(modifier.id(), modifier.amount() * (amplifier + 1), modifier.operation()));
        });
    }

    public void removeAttributeModifiers(LivingEntity entity) {
        // This also has no check for an attribute the entity lacks, while vanilla skips it.
        attributeModifiers.forEach((attribute, modifier) -> entity.getAttribute(attribute).removeModifier(modifier.id()));
    }
}
