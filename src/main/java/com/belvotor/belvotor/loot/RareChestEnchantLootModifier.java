/*
 * Adds extra items to generated chest loot, depending on which loot table is being rolled. Village
 * chests always get a shovel of random material with two distinct modifiers, plus each of four
 * enchanted books at a fixed 10 percent chance. Other chest tables roll the same four books at
 * chances read from the modifier's JSON. Separately, any chest table rolled in the End may add an
 * ominous shovel. Enchantments are looked up in the level's registry, applied at level 1, and
 * skipped when the key is not registered.
 */
package com.belvotor.belvotor.loot;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.belvotor.belvotor.BelvotorEnchantments;
import com.belvotor.belvotor.BelvotorItems;
import com.belvotor.belvotor.BelvotorRocketData;
import com.belvotor.belvotor.BelvotorUpgradeData;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.neoforged.neoforge.common.loot.IGlobalLootModifier;
import net.neoforged.neoforge.common.loot.LootModifier;

public final class RareChestEnchantLootModifier extends LootModifier {
    /**
     * Besides the inherited conditions from codecStart, the JSON must contain five float fields
     * under exactly these keys, spelling included; they are passed to the constructor in this
     * order.
     */
    public static final MapCodec<RareChestEnchantLootModifier> CODEC = RecordCodecBuilder.mapCodec(instance -> codecStart(instance)
            .and(instance.group(
                    Codec.FLOAT.fieldOf("wind_ghust_chance").forGetter(modifier -> modifier.windGhustChance),
                    Codec.FLOAT.fieldOf("elegance_chance").forGetter(modifier -> modifier.eleganceChance),
                    Codec.FLOAT.fieldOf("padding_chance").forGetter(modifier -> modifier.paddingChance),
                    Codec.FLOAT.fieldOf("upheaval_chance").forGetter(modifier -> modifier.upheavalChance),
                    Codec.FLOAT.fieldOf("ominous_shovel_end_chance").forGetter(modifier -> modifier.ominousShovelEndChance)
            ))
            .apply(instance, RareChestEnchantLootModifier::new));

    /**
     * Each chance is compared with nextFloat, which lies in [0, 1), so a value of 0 never adds the
     * item and a value of 1 or more always does; the values are not range-checked.
     */
    private final float windGhustChance;
    private final float eleganceChance;
    private final float paddingChance;
    private final float upheavalChance;
    private final float ominousShovelEndChance;

    public RareChestEnchantLootModifier(
            LootItemCondition[] conditions,
            float windGhustChance,
            float eleganceChance,
            float paddingChance,
            float upheavalChance,
            float ominousShovelEndChance
    ) {
        super(conditions);
        this.windGhustChance = windGhustChance;
        this.eleganceChance = eleganceChance;
        this.paddingChance = paddingChance;
        this.upheavalChance = upheavalChance;
        this.ominousShovelEndChance = ominousShovelEndChance;
    }

    /**
     * Runs only after the inherited loot conditions pass; the list is modified in place and then
     * returned.
     */
    @Override
    protected ObjectArrayList<ItemStack> doApply(ObjectArrayList<ItemStack> generatedLoot, LootContext context) {
        // A null table id fails both table checks, so the loot passes through unchanged.
        ResourceLocation tableId = context.getQueriedLootTableId();
        boolean villageChest = isVillageChestLootTable(tableId);

        // Village paths also match isChestLootTable, so the else-if stops village chests from also
        // rolling the configured book chances; their book chances are fixed at 10 percent instead.
        if (villageChest) {
            generatedLoot.add(createVillageModifiedShovel(context));

            if (context.getRandom().nextFloat() < 0.10F) {
                addEnchantedBook(generatedLoot, context, BelvotorEnchantments.WIND_GHUST);
            }
            if (context.getRandom().nextFloat() < 0.10F) {
                addEnchantedBook(generatedLoot, context, BelvotorEnchantments.ELEGANCE);
            }
            if (context.getRandom().nextFloat() < 0.10F) {
                addEnchantedBook(generatedLoot, context, BelvotorEnchantments.PADDING);
            }
            if (context.getRandom().nextFloat() < 0.10F) {
                addEnchantedBook(generatedLoot, context, BelvotorEnchantments.UPHEAVAL);
            }
        } else if (isChestLootTable(tableId)) {
            if (context.getRandom().nextFloat() < this.windGhustChance) {
                addEnchantedBook(generatedLoot, context, BelvotorEnchantments.WIND_GHUST);
            }

            if (context.getRandom().nextFloat() < this.eleganceChance) {
                addEnchantedBook(generatedLoot, context, BelvotorEnchantments.ELEGANCE);
            }

            if (context.getRandom().nextFloat() < this.paddingChance) {
                addEnchantedBook(generatedLoot, context, BelvotorEnchantments.PADDING);
            }

            if (context.getRandom().nextFloat() < this.upheavalChance) {
                addEnchantedBook(generatedLoot, context, BelvotorEnchantments.UPHEAVAL);
            }
        }

        // This roll is independent of the branches above, so any chest table rolled in the End,
        // village included, can add both books and the ominous shovel.
        if (isChestLootTable(tableId)
                && context.getLevel().dimension() == Level.END
                && context.getRandom().nextFloat() < this.ominousShovelEndChance) {
            generatedLoot.add(new ItemStack(BelvotorItems.OMINOUS_SHOVEL.get()));
        }

        return generatedLoot;
    }

    /**
     * Only the vanilla namespace counts, so village tables from other namespaces fall into the
     * general chest branch instead.
     */
    private static boolean isVillageChestLootTable(ResourceLocation tableId) {
        if (tableId == null || !"minecraft".equals(tableId.getNamespace())) {
            return false;
        }

        String path = tableId.getPath();
        return path.startsWith("chests/village/") || path.contains("/chests/village/");
    }

    private static ItemStack createVillageModifiedShovel(LootContext context) {
        // Material weights out of 100: wooden 12, stone 35, iron 35, golden 12, diamond 6.
        int materialRoll = context.getRandom().nextInt(100);
        Item shovelItem;
        if (materialRoll < 12) {
            shovelItem = Items.WOODEN_SHOVEL;
        } else if (materialRoll < 47) {
            shovelItem = Items.STONE_SHOVEL;
        } else if (materialRoll < 82) {
            shovelItem = Items.IRON_SHOVEL;
        } else if (materialRoll < 94) {
            shovelItem = Items.GOLDEN_SHOVEL;
        } else {
            shovelItem = Items.DIAMOND_SHOVEL;
        }

        ItemStack shovel = new ItemStack(shovelItem);

        // Two distinct modifiers: the second roll skips over the first one
        int first = context.getRandom().nextInt(8);
        int second = context.getRandom().nextInt(7);
        // Example: with first at 3, a second roll of 3 becomes 4 while a roll of 2 stays 2, so
        // second is spread evenly over the seven values other than first.
        if (second >= first) {
            second++;
        }

        applyVillageModifier(shovel, context, first);
        applyVillageModifier(shovel, context, second);

        return shovel;
    }

    /**
     * Values 0 to 3 add level-1 enchantments, 4 loads one rocket, 5 and 6 set upgrade flags, and
     * anything else, which here can only be 7, sets the lava-proof flag.
     */
    private static void applyVillageModifier(ItemStack shovel, LootContext context, int modifier) {
        switch (modifier) {
            case 0 -> addEnchantment(shovel, context, BelvotorEnchantments.WIND_GHUST);
            case 1 -> addEnchantment(shovel, context, BelvotorEnchantments.ELEGANCE);
            case 2 -> addEnchantment(shovel, context, BelvotorEnchantments.PADDING);
            case 3 -> addEnchantment(shovel, context, BelvotorEnchantments.UPHEAVAL);
            case 4 -> BelvotorRocketData.setLoadedRockets(shovel, 1);
            case 5 -> BelvotorUpgradeData.setBounce(shovel, true);
            case 6 -> BelvotorUpgradeData.setChainBinding(shovel, true);
            default -> BelvotorUpgradeData.setLavaProof(shovel, true);
        }
    }

    /**
     * An unregistered key is skipped silently instead of failing loot generation.
     */
    private static void addEnchantment(ItemStack stack, LootContext context, ResourceKey<Enchantment> key) {
        Holder<Enchantment> enchantment = context.getLevel().registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .get(key)
                .orElse(null);
        if (enchantment != null) {
            stack.enchant(enchantment, 1);
        }
    }

    /**
     * Unlike the village check, any namespace matches here, and both the plural and singular
     * folder names are accepted, either at the start of the path or as a nested folder.
     */
    private static boolean isChestLootTable(ResourceLocation tableId) {
        if (tableId == null) {
            return false;
        }

        String path = tableId.getPath();
        return path.startsWith("chests/")
                || path.startsWith("chest/")
                || path.contains("/chests/")
                || path.contains("/chest/");
    }

    /**
     * Each book carries a single enchantment at level 1 and is appended after the existing loot;
     * an unregistered key adds nothing.
     */
    private static void addEnchantedBook(ObjectArrayList<ItemStack> generatedLoot, LootContext context, ResourceKey<Enchantment> key) {
        Holder<Enchantment> enchantment = context.getLevel().registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .get(key)
                .orElse(null);
        if (enchantment == null) {
            return;
        }

        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        book.enchant(enchantment, 1);
        generatedLoot.add(book);
    }

    /**
     * Returns the shared codec so the modifier can be encoded and decoded with the fields above.
     */
    @Override
    public MapCodec<? extends IGlobalLootModifier> codec() {
        return CODEC;
    }
}
