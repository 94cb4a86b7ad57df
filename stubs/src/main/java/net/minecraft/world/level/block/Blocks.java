// Stand-in for the host's net.minecraft.world.level.block.Blocks: holds only what the mod uses.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.material.FluidState;

/** Vanilla blocks the mod names, registered under minecraft: ids. */
public final class Blocks {
    public static final Block AIR = register("air", new Block(Properties.of().air()));
    /**
     * The shared 1.5/6.0 strength differs from the game for many of these blocks: there dirt,
     * sand, podzol and coarse dirt take 0.5, glass 0.3, gravel 0.6, cobblestone 2.0 and deepslate
     * 3.0.
     */
    public static final Block ANDESITE = register("andesite", new Block(Properties.of().strength(1.5F, 6.0F)));
    /**
     * Bamboo, end rod, sugar cane, the vines, cobweb and leaves are plain blocks here, with none
     * of the game's own block classes or behaviour such as growth, decay or slowing entities.
     */
    public static final Block BAMBOO = register("bamboo", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block BAMBOO_SAPLING = register("bamboo_sapling", new BushBlock(Properties.of().noCollission().sound(SoundType.GRASS)));
    public static final Block BARRIER = register("barrier", new Block(Properties.of().strength(-1.0F, 3600001.0F)));
    public static final Block BEDROCK = register("bedrock", new Block(Properties.of().strength(-1.0F, 3600000.0F)));
    public static final Block BROWN_MUSHROOM = register("brown_mushroom", new BushBlock(Properties.of().noCollission().sound(SoundType.GRASS)));
    public static final Block CAVE_VINES = register("cave_vines", new Block(Properties.of().noCollission()));
    public static final Block CAVE_VINES_PLANT = register("cave_vines_plant", new Block(Properties.of().noCollission()));
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().strength(2.5F, 2.5F)));
    public static final Block COARSE_DIRT = register("coarse_dirt", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block COBBLED_DEEPSLATE = register("cobbled_deepslate", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block COBWEB = register("cobweb", new Block(Properties.of().noCollission()));
    public static final Block DEEPSLATE = register("deepslate", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block DIORITE = register("diorite", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block DIRT = register("dirt", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block DIRT_PATH = register("dirt_path", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block END_ROD = register("end_rod", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block FARMLAND = register("farmland", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block FIRE = register("fire", new FireBlock(Properties.of().noCollission().replaceable()));
    public static final Block GLASS = register("glass", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block GRANITE = register("granite", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block GRASS_BLOCK = register("grass_block", new Block(Properties.of().strength(0.6F, 0.6F).sound(SoundType.GRASS)));
    public static final Block GRAVEL = register("gravel", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block IRON_BARS = register("iron_bars", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block LANTERN = register("lantern", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block LAVA = register("lava", new Block(Properties.of().liquid(FluidState.LAVA).lightLevel(state -> 15)));
    public static final Block LILY_PAD = register("lily_pad", new WaterlilyBlock(Properties.of().sound(SoundType.GRASS)));
    public static final Block MOSSY_COBBLESTONE = register("mossy_cobblestone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block MOSSY_STONE_BRICKS = register("mossy_stone_bricks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block MOSS_BLOCK = register("moss_block", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block MYCELIUM = register("mycelium", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block NOTE_BLOCK = register("note_block", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block OAK_FENCE = register("oak_fence", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block OAK_LEAVES = register("oak_leaves", new Block(Properties.of().strength(0.2F, 0.2F).sound(SoundType.GRASS).noOcclusion()));
    public static final Block OAK_PLANKS = register("oak_planks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block ORANGE_STAINED_GLASS = register("orange_stained_glass", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block PODZOL = register("podzol", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block RED_SAND = register("red_sand", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block ROOTED_DIRT = register("rooted_dirt", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block SAND = register("sand", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block SHORT_GRASS = register("short_grass", new BushBlock(Properties.of().noCollission().replaceable().sound(SoundType.GRASS)));
    public static final Block SLIME_BLOCK = register("slime_block", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block SNOW = register("snow", new Block(Properties.of().replaceable().strength(0.1F, 0.1F)));
    public static final Block STONE = register("stone", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block STONE_BRICKS = register("stone_bricks", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block SUGAR_CANE = register("sugar_cane", new Block(Properties.of().noCollission()));
    public static final Block TALL_GRASS = register("tall_grass", new BushBlock(Properties.of().noCollission().replaceable().sound(SoundType.GRASS)));
    public static final Block TARGET = register("target", new TargetBlock(Properties.of().strength(1.5F, 6.0F)));
    public static final Block TUFF = register("tuff", new Block(Properties.of().strength(1.5F, 6.0F)));
    public static final Block TWISTING_VINES = register("twisting_vines", new Block(Properties.of().noCollission()));
    public static final Block TWISTING_VINES_PLANT = register("twisting_vines_plant", new Block(Properties.of().noCollission()));
    public static final Block VINE = register("vine", new Block(Properties.of().noCollission().replaceable()));
    /**
     * Water and lava are plain blocks carrying a fluid state; in the game they are liquid blocks
     * that flow.
     */
    public static final Block WATER = register("water", new Block(Properties.of().liquid(FluidState.WATER)));
    public static final Block WEEPING_VINES = register("weeping_vines", new Block(Properties.of().noCollission()));
    public static final Block WEEPING_VINES_PLANT = register("weeping_vines_plant", new Block(Properties.of().noCollission()));

    private Blocks() {
    }

    private static <B extends Block> B register(String path, B block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(path), block);
    }
}
