// Stand-in for the host's net.minecraft.world.entity.ai.attributes.AttributeInstance: holds only what the mod uses.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

/** An attribute's base value and the modifiers on it; the value is worked out as the game does. */
public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private double baseValue;
    private final Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();

    public AttributeInstance(Holder<Attribute> attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public double getBaseValue() {
        return baseValue;
    }

    public void setBaseValue(double baseValue) {
        this.baseValue = baseValue;
    }

    public AttributeModifier getModifier(ResourceLocation id) {
        return modifiers.get(id);
    }

    public void addTransientModifier(AttributeModifier modifier) {
        if (modifiers.containsKey(modifier.id())) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        modifiers.put(modifier.id(), modifier);
    }

    /**
     * Both kinds share one map here; the game keeps permanent ones apart, saving only them.
     */
    public void addOrReplacePermanentModifier(AttributeModifier modifier) {
        modifiers.put(modifier.id(), modifier);
    }

    public boolean removeModifier(ResourceLocation id) {
        return modifiers.remove(id) != null;
    }

    /**
     * The game then clamps this result to the attribute's range; this stub does not.
     */
    public double getValue() {
        double value = baseValue;
        for (AttributeModifier modifier : modifiers.values()) {
            if (modifier.operation() == AttributeModifier.Operation.ADD_VALUE) value += modifier.amount();
        }
        double result = value;
        for (AttributeModifier modifier : modifiers.values()) {
            if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) result += value * modifier.amount();
        }
        for (AttributeModifier modifier : modifiers.values()) {
            if (modifier.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) result *= 1.0 + modifier.amount();
        }
        return result;
    }
}
