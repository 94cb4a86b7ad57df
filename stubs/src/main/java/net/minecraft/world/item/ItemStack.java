// Stand-in for the host's net.minecraft.world.item.ItemStack: holds only what the mod uses.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;

/** An item, a count and the components set on top of the item's own. */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    /** Stacks travel through the in-process connection as a copy, by an index into the buffer's object table. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
            (buffer, stack) -> buffer.writeObject(stack.copy()),
            buffer -> (ItemStack) buffer.readObject());

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> patch = new HashMap<>();
    private final Map<DataComponentType<?>, Boolean> removed = new HashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public ItemStack(Holder<Item> item) {
        this(item.value(), 1);
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        net.minecraft.resources.ResourceLocation id = BuiltInRegistries.ITEM.getKey(getItem());
        return id != null && TagLoader.contains(tag, id);
    }

    public ItemStack copy() {
        if (isEmpty()) {
            return EMPTY;
        }
        return copyWithCount(count);
    }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, newCount);
        copy.patch.putAll(patch);
        copy.removed.putAll(removed);
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty() || removed.containsKey(type)) {
            return null;
        }
        Object value = patch.containsKey(type) ? patch.get(type) : item.components().get(type);
        return (T) value;
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        T previous = (T) get(type);
        if (value == null) {
            remove(type);
        } else {
            removed.remove(type);
            patch.put(type, value);
        }
        return previous;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        T previous = get(type);
        patch.remove(type);
        if (item != null && item.components().containsKey(type)) {
            removed.put(type, true);
        }
        return previous;
    }

    public int getDamageValue() {
        // Clamped only at zero here; the game also caps damage at the maximum, in both the getter
        // and the setter.
        return Math.max(0, getOrDefault(DataComponents.DAMAGE, 0));
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, damage));
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    public boolean isDamageableItem() {
        return has(DataComponents.MAX_DAMAGE) && !has(DataComponents.UNBREAKABLE) && has(DataComponents.DAMAGE);
    }

    /**
     * Adds durability damage for a use by the entity; a creative player's tools take none. When the damage
     * reaches the maximum, one item of the stack breaks (the count shrinks and the damage starts over).
     */
    public void hurtAndBreak(int amount, LivingEntity entity, EquipmentSlot slot) {
        // Unlike the game, this runs on clients too, Unbreaking does not lower the amount, and a
        // break gives no break effect or callback.
        if (!isDamageableItem() || amount <= 0 || entity instanceof Player player && player.isCreative()) {
            return;
        }
        int damage = getDamageValue() + amount;
        if (damage >= getMaxDamage()) {
            shrink(1);
            setDamageValue(0);
        } else {
            setDamageValue(damage);
        }
    }

    public ItemEnchantments getEnchantments() {
        return getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
    }

    public int getEnchantmentLevel(Holder<Enchantment> enchantment) {
        return getEnchantments().getLevel(enchantment);
    }

    public boolean isEnchanted() {
        return !getEnchantments().isEmpty();
    }

    /** Adds the enchantment at least at this level (a book keeps it as a stored enchantment). */
    public void enchant(Holder<Enchantment> enchantment, int level) {
        EnchantmentHelper.updateEnchantments(this, mutable -> mutable.upgrade(enchantment, level));
    }

    /** The custom name when one is set, otherwise the item's own name. */
    public Component getHoverName() {
        // The game checks an item name component before the item's own name; this stub skips it.
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        // The game compares the merged component maps; this compares only the patches, so a patch
        // that sets a value equal to the item's default keeps two stacks from matching.
        return a.getItem() == b.getItem() && a.patch.equals(b.patch) && a.removed.equals(b.removed);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem() + (patch.isEmpty() ? "" : " " + patch);
    }
}
