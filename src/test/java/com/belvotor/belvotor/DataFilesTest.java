/*
 * Loads files from class-path data and asset roots and checks that they link up with the
 * registries and with each other. The checks cover advancements and their criteria, block tags,
 * enchantments, painting variants, the statue recipe, item and block models, textures, sounds and
 * .bbmodel files. Every display name, tooltip and subtitle must have a key in the English lang
 * file. That file is parsed once into LANG and queried by assertLang. All JSON goes through
 * `json`, which turns a read failure into an assertion error naming the file.
 */
package com.belvotor.belvotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.HostExample;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.decoration.PaintingVariant;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;
import org.junit.jupiter.api.Test;

/** Every id the code names in data and assets has its file, read through the stand-in's loaders. */
class DataFilesTest {
	/** BelvotorEvents' *_ADVANCEMENT_ID paths (private there), each with the criterion its awardAdvancement call passes. */
	private static final Map<String, String> AWARDED = Map.ofEntries(Map.entry("perfect_spade_jump", "perfect_spade_jump"),
			Map.entry("for_honour", "for_honour"), Map.entry("thread_the_needle", "thread_the_needle"),
			Map.entry("kinetic_input", "kinetic_input"), Map.entry("ill_take_that", "ill_take_that"), Map.entry("hot_foot", "hot_foot"),
			Map.entry("clear_the_runway", "clear_the_runway"), Map.entry("hop_skip_and_a_jump", "hop_skip_and_a_jump"),
			Map.entry("take_the_plunge", "take_the_plunge"), Map.entry("answered_by_the_storm", "answered_by_the_storm"),
			Map.entry("what_are_these_for", "first_verdant_coin"), Map.entry("good_ending", "good_ending"));
	/**
	 * The class-path roots for server data and for client assets.
	 */
	private static final ResourceManager DATA = ResourceManager.classPath("data");
	private static final ResourceManager ASSETS = ResourceManager.classPath("assets");
	/**
	 * Parsed once during class initialisation, so a missing or unreadable lang file fails every
	 * test in the class.
	 */
	private static final JsonObject LANG = json(ASSETS, id("lang/en_us.json"));

	@Test
	void advancementsLoadAndTheCodesCriterionCompletesEach() {
		HostExample.Game game = HostExample.boot();
		AWARDED.forEach((path, criterion) -> {
			// Each advancement is looked up by its belvotor id on the booted server.
			AdvancementHolder advancement = game.server().getAdvancements().get(id(path));
			assertNotNull(advancement, path);
			// Awarding the one criterion the code passes must change the player's progress and, by
			// itself, complete the advancement.
			assertTrue(game.player().getAdvancements().award(advancement, criterion), path);
			assertTrue(game.player().getAdvancements().getOrStartProgress(advancement).isDone(), path);
			// orElseThrow makes a parentless advancement fail here, and the named parent must also
			// be loaded.
			assertNotNull(game.server().getAdvancements().get(advancement.value().parent().orElseThrow()), path);
			assertLang("advancements.belvotor." + path + ".title", "advancements.belvotor." + path + ".description");
		});
	}

	@Test
	void tagsEnchantmentsAndPaintingVariantsLoad() {
		HostExample.Game game = HostExample.boot();
		assertTrue(Blocks.SLIME_BLOCK.defaultBlockState().is(BelvotorTags.NO_BOUNCE_SURFACES));
		assertTrue(Blocks.GLASS.defaultBlockState().is(BelvotorTags.FRAGILE_GLASS));
		assertTrue(Blocks.IRON_BARS.defaultBlockState().is(BelvotorTags.THIN_METAL));
		// Precision surfaces take the thin metal tag in, beside the end rod.
		assertTrue(Blocks.END_ROD.defaultBlockState().is(BelvotorTags.PRECISION_SURFACES));
		assertTrue(Blocks.IRON_BARS.defaultBlockState().is(BelvotorTags.PRECISION_SURFACES));
		// Grass must stay out of these three tags.
		for (TagKey<Block> tag : List.of(BelvotorTags.NO_BOUNCE_SURFACES, BelvotorTags.FRAGILE_GLASS, BelvotorTags.PRECISION_SURFACES)) {
			assertFalse(Blocks.GRASS_BLOCK.defaultBlockState().is(tag), tag.toString());
		}
		// The statue must be in the vanilla pickaxe mining tag.
		assertTrue(BelvotorBlocks.SHOVEL_KNIGHT_STATUE.get().defaultBlockState()
				.is(TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("mineable/pickaxe"))));

		Registry<Enchantment> enchantments = game.server().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
		for (var key : List.of(BelvotorEnchantments.ELEGANCE, BelvotorEnchantments.WIND_GHUST, BelvotorEnchantments.PADDING, BelvotorEnchantments.UPHEAVAL)) {
			// The description is cast to MutableComponent to read its translation key, which must
			// exist in the lang file.
			assertLang(((MutableComponent) enchantments.getHolder(key).orElseThrow().value().description()).getKey());
		}

		Map<ResourceLocation, PaintingVariant> paintings = PaintingVariant.loadAll();
		for (String clue : List.of("clue_slime", "clue_rocket", "clue_chain", "clue_fire_resistance")) {
			PaintingVariant variant = paintings.get(id(clue));
			// Every clue painting must be 2 by 2.
			assertEquals(List.of(2, 2), List.of(variant.width(), variant.height()), clue);
			// An asset id NS:P is checked at NS:textures/painting/P.png.
			assertTrue(ASSETS.getResource(texture(variant.assetId().withPrefix("painting/"))).isPresent(), clue);
			assertLang("painting.belvotor." + clue + ".title", "painting.belvotor." + clue + ".author");
		}
	}

	@Test
	void statueRecipeIsAShapedRecipeOfTheStatue() {
		HostExample.boot();
		JsonObject recipe = json(DATA, id("recipe/shovel_knight_statue.json"));
		// The recipe must be of the vanilla shaped type, and its result id must resolve to the
		// statue item.
		assertEquals("minecraft:crafting_shaped", recipe.get("type").getAsString());
		assertEquals(BelvotorItems.SHOVEL_KNIGHT_STATUE.get(),
				BuiltInRegistries.ITEM.get(ResourceLocation.parse(recipe.getAsJsonObject("result").get("id").getAsString())));
		Set<String> keys = recipe.getAsJsonObject("key").keySet();
		for (JsonElement row : recipe.getAsJsonArray("pattern")) {
			assertEquals(3, row.getAsString().length());
			// Every non-space pattern character must be a key in the recipe's key map.
			row.getAsString().chars().filter(c -> c != ' ').forEach(c -> assertTrue(keys.contains(String.valueOf((char) c))));
		}
	}

	@Test
	void namesTooltipsSoundsModelsAndTexturesResolve() {
		HostExample.boot();
		for (ResourceLocation item : BuiltInRegistries.ITEM.keySet()) {
			if (item.getNamespace().equals("belvotor")) {
				// Items that are also blocks use the block. prefix, others item.; both use the
				// registry path.
				assertLang((BuiltInRegistries.BLOCK.containsKey(item) ? "block." : "item.") + "belvotor." + item.getPath());
				assertModelResolves(item.withPrefix("item/"));
			}
		}
		BuiltInRegistries.MOB_EFFECT.keySet().stream().filter(id -> id.getNamespace().equals("belvotor"))
				.forEach(id -> assertLang(id.toLanguageKey("effect")));
		assertLang("entity.belvotor.ominous_word");

		// The tooltips of a fresh ominous shovel and of an awakened one with every upgrade.
		ItemStack fresh = new ItemStack(BelvotorItems.OMINOUS_SHOVEL.get());
		ItemStack awakened = fresh.copy();
		BelvotorOminousData.awaken(awakened);
		BelvotorRocketData.setLoadedRockets(awakened, 1);
		BelvotorUpgradeData.setChainBinding(awakened, true);
		BelvotorUpgradeData.setLavaProof(awakened, true);
		BelvotorUpgradeData.setBounce(awakened, true);
		List<String> keys = new ArrayList<>();
		for (ItemStack stack : List.of(fresh, awakened)) {
			// The tooltip event is posted with no player and an empty list, and handlers fill that
			// list.
			for (Component line : NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, null, new ArrayList<>())).getToolTip()) {
				// Only lines that report a translation key are collected, and duplicates across
				// the two stacks are kept.
				if (((MutableComponent) line).getKey() != null) {
					keys.add(((MutableComponent) line).getKey());
				}
			}
		}
		// The fresh and awakened stacks together must yield exactly 10 keyed lines.
		assertEquals(10, keys.size(), keys.toString());
		assertLang(keys.toArray(String[]::new));

		JsonObject sounds = json(ASSETS, id("sounds.json"));
		// ominous_trial is checked alongside the registered mod sound events, so a total of 4
		// means three are registered.
		List<String> events = new ArrayList<>(List.of("ominous_trial"));
		BuiltInRegistries.SOUND_EVENT.keySet().stream().filter(id -> id.getNamespace().equals("belvotor")).forEach(id -> events.add(id.getPath()));
		assertEquals(4, events.size());
		for (String event : events) {
			JsonObject entry = sounds.getAsJsonObject(event);
			assertLang(entry.get("subtitle").getAsString());
			for (JsonElement sound : entry.getAsJsonArray("sounds")) {
				// A sound entry is either a plain name string or an object with a name field.
				ResourceLocation name = ResourceLocation.parse(sound.isJsonObject() ? sound.getAsJsonObject().get("name").getAsString() : sound.getAsString());
				// A sound name NS:P must exist as NS:sounds/P.ogg.
				assertTrue(ASSETS.getResource(ResourceLocation.fromNamespaceAndPath(name.getNamespace(), "sounds/" + name.getPath() + ".ogg")).isPresent(), name.toString());
			}
		}

		JsonObject variants = json(ASSETS, id("blockstates/shovel_knight_statue.json")).getAsJsonObject("variants");
		// The statue's blockstate file must define exactly 8 variants, and each variant's model
		// must resolve.
		assertEquals(8, variants.size());
		for (Map.Entry<String, JsonElement> variant : variants.entrySet()) {
			assertModelResolves(ResourceLocation.parse(variant.getValue().getAsJsonObject().get("model").getAsString()));
		}

		// The .bbmodel files the statue and helmet renderers read as raw JSON.
		List<String> bbmodels = new ArrayList<>(List.of("statue/shovel_knight_base", "statue/shovel_knight_lit", "ritual/agilitynew"));
		for (int coin = 1; coin <= 20; coin++) {
			// %02d yields coin_01 to coin_20, so the names sort in order.
			bbmodels.add(String.format("statue/coin_pile/coin_%02d", coin));
		}
		for (String model : bbmodels) {
			// These files are not checked as models; each must only parse to JSON with an elements
			// array.
			assertTrue(json(ASSETS, id("models/" + model + ".bbmodel")).get("elements").isJsonArray(), model);
		}
	}

	/**
	 * The model (NS:item/PATH or NS:block/PATH) exists, and so do the textures it names (its layers
	 * on the atlas item models draw from) and the models its overrides name; one drawn by code has
	 * display transforms.
	 */
	private static void assertModelResolves(ResourceLocation model) {
		// NS:item/PATH is read from NS:models/item/PATH.json.
		JsonObject json = json(ASSETS, ResourceLocation.fromNamespaceAndPath(model.getNamespace(), "models/" + model.getPath() + ".json"));
		if (json.has("textures")) {
			for (Map.Entry<String, JsonElement> texture : json.getAsJsonObject("textures").entrySet()) {
				ResourceLocation location = texture(ResourceLocation.parse(texture.getValue().getAsString()));
				assertTrue(ASSETS.getResource(location).isPresent(), model + " -> " + location);
				// Keys starting with layer must point into textures/item or textures/block.
				assertTrue(!texture.getKey().startsWith("layer") || location.getPath().matches("textures/(item|block)/.*"), model + " -> " + location);
			}
		}
		// A model whose parent is builtin/entity must carry display transforms; any other model
		// passes this check.
		assertTrue(!json.has("parent") || !json.get("parent").getAsString().equals("builtin/entity") || json.has("display"), model.toString());
		if (json.has("overrides")) {
			for (JsonElement override : json.getAsJsonArray("overrides")) {
				// Override models are checked recursively, with the same rules applied to each.
				assertModelResolves(ResourceLocation.parse(override.getAsJsonObject().get("model").getAsString()));
			}
		}
	}

	private static ResourceLocation texture(ResourceLocation id) {
		// For example, belvotor:item/x becomes belvotor:textures/item/x.png.
		return ResourceLocation.fromNamespaceAndPath(id.getNamespace(), "textures/" + id.getPath() + ".png");
	}

	private static void assertLang(String... keys) {
		for (String key : keys) {
			// Each missing key fails with the key itself as the message.
			assertTrue(LANG.has(key), key);
		}
	}

	private static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath("belvotor", path);
	}

	private static JsonObject json(ResourceManager pack, ResourceLocation file) {
		// The reader is closed by try-with-resources even when parsing fails.
		try (Reader reader = pack.getResourceOrThrow(file).openAsReader()) {
			return JsonParser.parseReader(reader).getAsJsonObject();
		} catch (IOException e) {
			// Read failures become assertion errors naming the file, so they show up as test
			// failures.
			throw new AssertionError(file.toString(), e);
		}
	}
}
