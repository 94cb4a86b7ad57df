/*
 * Registers the mod's items and places some of them into two vanilla creative tabs. The items are
 * a diamond-tier shovel, a coin, four painting items each preset to one painting variant, the
 * statue's block item and an agility helmet. Items that wrap other registry entries call get()
 * inside their suppliers, so they resolve only when item registration runs.
 */
package com.belvotor.belvotor;

import com.belvotor.belvotor.item.AgilityHelmetItem;
import com.belvotor.belvotor.item.OminousShovelItem;
import com.belvotor.belvotor.item.ShovelKnightStatueItem;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.HangingEntityItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.Unbreakable;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class BelvotorItems {
	private BelvotorItems() {
	}

	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(Belvotor.MOD_ID);

	/**
	 * It uses diamond-tier attack modifiers with +1.5 damage and -3.0 attack speed. The durability
	 * of 64 replaces the tier's own, and fireResistant keeps the dropped item from burning.
	 */
	public static final DeferredItem<OminousShovelItem> OMINOUS_SHOVEL = ITEMS.register("ominous_shovel",
			() -> new OminousShovelItem(Tiers.DIAMOND, new Item.Properties()
					.attributes(ShovelItem.createAttributes(Tiers.DIAMOND, 1.5F, -3.0F))
					.durability(64)
					.fireResistant()));

	/**
	 * Plain item that stacks to 64 and survives fire and lava.
	 */
	public static final DeferredItem<Item> VERDANT_COIN = ITEMS.register("verdant_coin",
			() -> new Item(new Item.Properties().stacksTo(64).fireResistant()));

	/**
	 * Preset entity data makes the placed painting use the variant belvotor:<clue>. That variant
	 * must exist as painting variant data. The "id" entry names the entity type the data belongs
	 * to.
	 */
	private static Item.Properties cluePaintingProperties(String clue) {
		// Copied onto the painting entity when it is placed.
		CompoundTag entityData = new CompoundTag();
		entityData.putString("id", "minecraft:painting");
		// For example, the clue clue_slime gives the variant belvotor:clue_slime.
		entityData.putString("variant", Belvotor.MOD_ID + ":" + clue);
		return new Item.Properties()
				.stacksTo(64)
				.component(DataComponents.ENTITY_DATA, CustomData.of(entityData));
	}

	/**
	 * All four painting items place a vanilla painting and differ only in the preset variant.
	 */
	public static final DeferredItem<Item> CLUE_SLIME_PAINTING = ITEMS.register("clue_slime_painting",
			() -> new HangingEntityItem(EntityType.PAINTING, cluePaintingProperties("clue_slime")));
	public static final DeferredItem<Item> CLUE_ROCKET_PAINTING = ITEMS.register("clue_rocket_painting",
			() -> new HangingEntityItem(EntityType.PAINTING, cluePaintingProperties("clue_rocket")));
	public static final DeferredItem<Item> CLUE_CHAIN_PAINTING = ITEMS.register("clue_chain_painting",
			() -> new HangingEntityItem(EntityType.PAINTING, cluePaintingProperties("clue_chain")));
	public static final DeferredItem<Item> CLUE_FIRE_RESISTANCE_PAINTING = ITEMS.register("clue_fire_resistance_painting",
			() -> new HangingEntityItem(EntityType.PAINTING, cluePaintingProperties("clue_fire_resistance")));

	/**
	 * The block item wraps the registered statue block. It is fireResistant, and its behaviour
	 * lives in ShovelKnightStatueItem.
	 */
	public static final DeferredItem<ShovelKnightStatueItem> SHOVEL_KNIGHT_STATUE = ITEMS.register("shovel_knight_statue",
			() -> new ShovelKnightStatueItem(BelvotorBlocks.SHOVEL_KNIGHT_STATUE.get(), new Item.Properties().fireResistant()));

	/**
	 * Helmet durability is the vanilla helmet multiplier times 15, so 11 * 15 = 165.
	 * Unbreakable(false) stops all durability loss and hides the unbreakable tooltip line. The
	 * glint override false suppresses the enchantment shimmer even when enchanted.
	 */
	public static final DeferredItem<AgilityHelmetItem> AGILITY = ITEMS.register("agility",
			() -> new AgilityHelmetItem(BelvotorArmorMaterials.AGILITY, ArmorItem.Type.HELMET, new Item.Properties()
					.durability(ArmorItem.Type.HELMET.getDurability(15))
					.component(DataComponents.UNBREAKABLE, new Unbreakable(false))
					.component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, false)));

	/**
	 * Both the item register and the creative tab listener must be attached during mod
	 * construction, before the mod bus fires.
	 */
	public static void register(IEventBus modBus) {
		ITEMS.register(modBus);
		modBus.addListener(BelvotorItems::addCreativeTabItems);
	}

	/**
	 * The event fires once per tab, so each check adds items only to the tab that is currently
	 * being built.
	 */
	private static void addCreativeTabItems(BuildCreativeModeTabContentsEvent event) {
		if (event.getTabKey().equals(CreativeModeTabs.TOOLS_AND_UTILITIES)) {
			event.accept(OMINOUS_SHOVEL);
			event.accept(AGILITY);
		}
		if (event.getTabKey().equals(CreativeModeTabs.FUNCTIONAL_BLOCKS)) {
			event.accept(SHOVEL_KNIGHT_STATUE);
			event.accept(CLUE_SLIME_PAINTING);
			event.accept(CLUE_ROCKET_PAINTING);
			event.accept(CLUE_CHAIN_PAINTING);
			event.accept(CLUE_FIRE_RESISTANCE_PAINTING);
		}
	}
}
