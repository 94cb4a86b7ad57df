// Stand-in for the host's net.minecraft.world.item.enchantment.EnchantmentHelper: holds only what the mod uses.
package net.minecraft.world.item.enchantment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Reads and edits the enchantments held in a stack's components. */
public final class EnchantmentHelper {
    /**
     * Every method here reads vanilla enchantment effects from raw JSON, while the game uses
     * parsed, typed effect components.
     */
    private EnchantmentHelper() {
    }

    /** Enchanted books keep their enchantments as stored ones; every other stack as its own. */
    public static DataComponentType<ItemEnchantments> getComponentType(ItemStack stack) {
        return stack.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS;
    }

    public static ItemEnchantments updateEnchantments(ItemStack stack, Consumer<ItemEnchantments.Mutable> updater) {
        DataComponentType<ItemEnchantments> type = getComponentType(stack);
        ItemEnchantments.Mutable mutable = new ItemEnchantments.Mutable(stack.getOrDefault(type, ItemEnchantments.EMPTY));
        updater.accept(mutable);
        ItemEnchantments result = mutable.toImmutable();
        stack.set(type, result);
        return result;
    }

    /**
     * Applies the tool's enchantments' unconditional "minecraft:damage" effects (add, multiply, set, with
     * constant or linear level-based values) to the damage. Effects that carry requirements are not evaluated.
     */
    public static float modifyDamage(ServerLevel level, ItemStack tool, Entity target, DamageSource source, float damage) {
        float result = damage;
        for (Map.Entry<Holder<Enchantment>, Integer> entry : tool.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).entrySet()) {
            JsonObject effects = entry.getKey().value().effects();
            JsonElement damageEffects = effects == null ? null : effects.get("minecraft:damage");
            if (damageEffects == null || !damageEffects.isJsonArray()) {
                continue;
            }
            for (JsonElement element : damageEffects.getAsJsonArray()) {
                JsonObject conditional = element.getAsJsonObject();
                if (conditional.has("requirements") || !conditional.has("effect")) {
                    continue;
                }
                result = applyValueEffect(conditional.getAsJsonObject("effect"), entry.getValue(), result);
            }
        }
        return result;
    }

    private static float applyValueEffect(JsonObject effect, int enchantmentLevel, float input) {
        String type = effect.has("type") ? effect.get("type").getAsString() : "";
        return switch (type) {
            case "minecraft:add" -> input + levelBased(effect.get("value"), enchantmentLevel);
            case "minecraft:multiply" -> input * levelBased(effect.get("factor"), enchantmentLevel);
            case "minecraft:set" -> levelBased(effect.get("value"), enchantmentLevel);
            // In this stub, value effects other than add, multiply and set leave the damage
            // unchanged, "minecraft:all_of" and "minecraft:remove_binomial" included; the game
            // applies them.
            default -> input;
        };
    }

    private static float levelBased(JsonElement value, int enchantmentLevel) {
        if (value == null) {
            return 0.0F;
        }
        if (value.isJsonPrimitive()) {
            return value.getAsFloat();
        }
        JsonObject object = value.getAsJsonObject();
        String type = object.has("type") ? object.get("type").getAsString() : "";
        return switch (type) {
            case "minecraft:linear" -> object.get("base").getAsFloat()
                    + object.get("per_level_above_first").getAsFloat() * (enchantmentLevel - 1);
            case "minecraft:constant" -> object.get("value").getAsFloat();
            // In this stub, any other level-based value, such as "minecraft:clamped",
            // "minecraft:fraction", "minecraft:levels_squared" or "minecraft:lookup", counts as 0;
            // the game computes them.
            default -> 0.0F;
        };
    }
}
