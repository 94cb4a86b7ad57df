// Stand-in for the host's net.minecraft.world.item.Items: holds only what the mod uses.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/** Vanilla items the mod names, registered under minecraft: ids. */
public final class Items {
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item ARMOR_STAND = register("armor_stand", new Item(new Item.Properties()));
    public static final Item BONE = register("bone", new Item(new Item.Properties()));
    /**
     * The chain, like the lantern below, is a plain item here, not a block item as in the game, so
     * using it on a block places nothing.
     */
    public static final Item CHAIN = register("chain", new Item(new Item.Properties()));
    /**
     * Unlike the game, these armor pieces and the others below are plain items, with no armor
     * type, defense or durability.
     */
    public static final Item CHAINMAIL_BOOTS = register("chainmail_boots", new Item(new Item.Properties()));
    public static final Item CHAINMAIL_CHESTPLATE = register("chainmail_chestplate", new Item(new Item.Properties()));
    public static final Item CHAINMAIL_HELMET = register("chainmail_helmet", new Item(new Item.Properties()));
    /**
     * Unlike the game, the cooked foods carry no food component, so they cannot be eaten.
     */
    public static final Item COOKED_BEEF = register("cooked_beef", new Item(new Item.Properties()));
    public static final Item COOKED_CHICKEN = register("cooked_chicken", new Item(new Item.Properties()));
    public static final Item COOKED_COD = register("cooked_cod", new Item(new Item.Properties()));
    public static final Item COOKED_MUTTON = register("cooked_mutton", new Item(new Item.Properties()));
    public static final Item COOKED_PORKCHOP = register("cooked_porkchop", new Item(new Item.Properties()));
    public static final Item COOKED_RABBIT = register("cooked_rabbit", new Item(new Item.Properties()));
    public static final Item COOKED_SALMON = register("cooked_salmon", new Item(new Item.Properties()));
    public static final Item DIAMOND_SHOVEL = register("diamond_shovel", shovel(Tiers.DIAMOND));
    /**
     * Unlike the game, the enchanted book is a plain item that stacks to 64 rather than 1.
     */
    public static final Item ENCHANTED_BOOK = register("enchanted_book", new Item(new Item.Properties()));
    public static final Item FERMENTED_SPIDER_EYE = register("fermented_spider_eye", new Item(new Item.Properties()));
    public static final Item FIREWORK_ROCKET = register("firework_rocket", new Item(new Item.Properties()));
    /** The glass block's item, which a broken glass block drops (with Silk Touch in the real game). */
    public static final Item GLASS = register("glass", new BlockItem(net.minecraft.world.level.block.Blocks.GLASS, new Item.Properties()));
    public static final Item GOLDEN_CHESTPLATE = register("golden_chestplate", new Item(new Item.Properties()));
    public static final Item GOLDEN_SHOVEL = register("golden_shovel", shovel(Tiers.GOLD));
    public static final Item GRAVEL = register("gravel", new BlockItem(net.minecraft.world.level.block.Blocks.GRAVEL, new Item.Properties()));
    public static final Item IRON_BOOTS = register("iron_boots", new Item(new Item.Properties()));
    public static final Item IRON_HELMET = register("iron_helmet", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item IRON_SHOVEL = register("iron_shovel", shovel(Tiers.IRON));
    public static final Item LANTERN = register("lantern", new Item(new Item.Properties()));
    public static final Item LEATHER_BOOTS = register("leather_boots", new Item(new Item.Properties()));
    public static final Item LEATHER_CHESTPLATE = register("leather_chestplate", new Item(new Item.Properties()));
    public static final Item LEATHER_LEGGINGS = register("leather_leggings", new Item(new Item.Properties()));
    public static final Item POTION = register("potion", new Item(new Item.Properties().stacksTo(1)));
    public static final Item RED_SAND = register("red_sand", new BlockItem(net.minecraft.world.level.block.Blocks.RED_SAND, new Item.Properties()));
    public static final Item SAND = register("sand", new BlockItem(net.minecraft.world.level.block.Blocks.SAND, new Item.Properties()));
    /**
     * Unlike the game, the shield has no durability and stacks to 64.
     */
    public static final Item SHIELD = register("shield", new Item(new Item.Properties()));
    public static final Item SKELETON_SKULL = register("skeleton_skull", new Item(new Item.Properties()));
    public static final Item SLIME_BALL = register("slime_ball", new Item(new Item.Properties()));
    public static final Item STONE_SHOVEL = register("stone_shovel", shovel(Tiers.STONE));
    public static final Item WIND_CHARGE = register("wind_charge", new Item(new Item.Properties()));
    public static final Item WOODEN_SHOVEL = register("wooden_shovel", shovel(Tiers.WOOD));

    private Items() {
    }

    /** A vanilla shovel: its tier's durability, 1.5 attack damage on top of the tier's bonus, -3.0 attack speed. */
    private static Item shovel(Tiers tier) {
        return new ShovelItem(tier, new Item.Properties()
                .durability(tier.getUses())
                .attributes(ShovelItem.createAttributes(tier, 1.5F, -3.0F)));
    }

    private static <I extends Item> I register(String path, I item) {
        return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(path), item);
    }
}
