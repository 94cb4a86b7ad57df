// Stand-in for the host's net.minecraft.sounds.SoundEvents: holds only what the mod uses.
package net.minecraft.sounds;

import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Vanilla sounds the mod names, each registered under a minecraft: id. */
public final class SoundEvents {
    public static final Holder.Reference<SoundEvent> AMBIENT_SOUL_SAND_VALLEY_MOOD = holder("ambient.soul_sand_valley.mood");
    public static final SoundEvent AMETHYST_BLOCK_CHIME = register("amethyst_block_chime");
    public static final SoundEvent AMETHYST_BLOCK_RESONATE = register("amethyst_block_resonate");
    public static final SoundEvent AMETHYST_CLUSTER_HIT = register("amethyst_cluster_hit");
    public static final SoundEvent ANVIL_LAND = register("anvil_land");
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_CHAIN = holder("armor_equip_chain");
    public static final Holder.Reference<SoundEvent> ARMOR_EQUIP_IRON = holder("armor_equip_iron");
    public static final SoundEvent ARMOR_STAND_BREAK = register("armor_stand_break");
    public static final SoundEvent ARMOR_STAND_HIT = register("armor_stand_hit");
    public static final SoundEvent ARROW_HIT_PLAYER = register("arrow_hit_player");
    public static final SoundEvent BEACON_AMBIENT = register("beacon_ambient");
    public static final SoundEvent BEACON_DEACTIVATE = register("beacon_deactivate");
    public static final SoundEvent BEACON_POWER_SELECT = register("beacon_power_select");
    public static final SoundEvent BREEZE_JUMP = register("breeze_jump");
    public static final SoundEvent BREEZE_LAND = register("breeze_land");
    public static final SoundEvent BREEZE_SHOOT = register("breeze_shoot");
    public static final SoundEvent BUBBLE_COLUMN_BUBBLE_POP = register("bubble_column_bubble_pop");
    public static final SoundEvent CANDLE_EXTINGUISH = register("candle_extinguish");
    public static final SoundEvent CHAIN_BREAK = register("chain_break");
    public static final SoundEvent CHAIN_HIT = register("chain_hit");
    public static final SoundEvent CHAIN_PLACE = register("chain_place");
    public static final SoundEvent DISPENSER_FAIL = register("dispenser_fail");
    public static final SoundEvent ENCHANTMENT_TABLE_USE = register("enchantment_table_use");
    public static final SoundEvent END_PORTAL_SPAWN = register("end_portal_spawn");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = register("experience_orb_pickup");
    public static final SoundEvent FIREWORK_ROCKET_BLAST = register("firework_rocket_blast");
    public static final SoundEvent FIREWORK_ROCKET_LAUNCH = register("firework_rocket_launch");
    public static final SoundEvent FIREWORK_ROCKET_TWINKLE = register("firework_rocket_twinkle");
    public static final SoundEvent FIRE_EXTINGUISH = register("fire_extinguish");
    public static final SoundEvent GENERIC_BIG_FALL = register("generic_big_fall");
    public static final Holder.Reference<SoundEvent> GENERIC_EXPLODE = holder("generic_explode");
    public static final SoundEvent GENERIC_SMALL_FALL = register("generic_small_fall");
    public static final SoundEvent GLASS_PLACE = register("glass_place");
    public static final List<Holder.Reference<SoundEvent>> GOAT_HORN_SOUND_VARIANTS = List.of(
            holder("item.goat_horn.sound.0"), holder("item.goat_horn.sound.1"), holder("item.goat_horn.sound.2"), holder("item.goat_horn.sound.3"),
            holder("item.goat_horn.sound.4"), holder("item.goat_horn.sound.5"), holder("item.goat_horn.sound.6"), holder("item.goat_horn.sound.7"));
    public static final SoundEvent GRAVEL_BREAK = register("gravel_break");
    public static final SoundEvent GRAVEL_HIT = register("gravel_hit");
    public static final SoundEvent IRON_DOOR_CLOSE = register("iron_door_close");
    public static final SoundEvent IRON_DOOR_OPEN = register("iron_door_open");
    public static final SoundEvent IRON_TRAPDOOR_CLOSE = register("iron_trapdoor_close");
    public static final SoundEvent IRON_TRAPDOOR_OPEN = register("iron_trapdoor_open");
    public static final SoundEvent ITEM_FRAME_REMOVE_ITEM = register("item_frame_remove_item");
    public static final SoundEvent ITEM_FRAME_ROTATE_ITEM = register("item_frame_rotate_item");
    public static final SoundEvent LANTERN_PLACE = register("lantern_place");
    public static final SoundEvent LAVA_POP = register("lava_pop");
    public static final SoundEvent LEVER_CLICK = register("lever_click");
    public static final SoundEvent LIGHTNING_BOLT_THUNDER = register("lightning_bolt_thunder");
    public static final SoundEvent MACE_SMASH_AIR = register("mace_smash_air");
    public static final SoundEvent MACE_SMASH_GROUND = register("mace_smash_ground");
    public static final SoundEvent MACE_SMASH_GROUND_HEAVY = register("mace_smash_ground_heavy");
    public static final SoundEvent METAL_HIT = register("metal_hit");
    public static final Holder.Reference<SoundEvent> MUSIC_DISC_RELIC = holder("music_disc.relic");
    public static final SoundEvent OMINOUS_BOTTLE_DISPOSE = register("ominous_bottle_dispose");
    public static final SoundEvent PISTON_CONTRACT = register("piston_contract");
    public static final SoundEvent PISTON_EXTEND = register("piston_extend");
    public static final SoundEvent PLAYER_ATTACK_CRIT = register("player_attack_crit");
    public static final SoundEvent PLAYER_BIG_FALL = register("player_big_fall");
    public static final SoundEvent PLAYER_LEVELUP = register("player_levelup");
    public static final SoundEvent PLAYER_SMALL_FALL = register("player_small_fall");
    public static final SoundEvent PLAYER_SPLASH_HIGH_SPEED = register("player_splash_high_speed");
    public static final SoundEvent RAVAGER_ROAR = register("ravager_roar");
    public static final SoundEvent RESPAWN_ANCHOR_CHARGE = register("respawn_anchor_charge");
    public static final Holder.Reference<SoundEvent> RESPAWN_ANCHOR_DEPLETE = holder("respawn_anchor_deplete");
    public static final SoundEvent SCULK_SHRIEKER_SHRIEK = register("sculk_shrieker_shriek");
    public static final SoundEvent SHOVEL_FLATTEN = register("shovel_flatten");
    public static final SoundEvent SKELETON_AMBIENT = register("skeleton_ambient");
    public static final SoundEvent SLIME_BLOCK_HIT = register("slime_block_hit");
    public static final SoundEvent SLIME_SQUISH_SMALL = register("slime_squish_small");
    public static final SoundEvent TOTEM_USE = register("totem_use");
    public static final Holder.Reference<SoundEvent> TRIDENT_THUNDER = holder("trident_thunder");
    public static final SoundEvent VILLAGER_NO = register("villager_no");
    public static final Holder.Reference<SoundEvent> WIND_CHARGE_BURST = holder("wind_charge_burst");
    public static final SoundEvent WIND_CHARGE_THROW = register("wind_charge_throw");
    public static final SoundEvent WITHER_AMBIENT = register("wither_ambient");
    public static final SoundEvent WITHER_HURT = register("wither_hurt");
    public static final SoundEvent WITHER_SHOOT = register("wither_shoot");
    public static final SoundEvent WITHER_SPAWN = register("wither_spawn");
    public static final SoundEvent ZOMBIE_AMBIENT = register("zombie_ambient");
    public static final SoundEvent ZOMBIE_VILLAGER_CURE = register("zombie_villager_cure");

    private SoundEvents() {
    }

    /**
     * Registers under minecraft: plus the path exactly as written, so most ids here, such as
     * minecraft:anvil_land, differ from the game's dotted ids, such as minecraft:block.anvil.land.
     * Dotted paths written out here, such as item.goat_horn.sound.0, follow the game's form.
     */
    private static SoundEvent register(String path) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
        return BuiltInRegistries.SOUND_EVENT.register(id, SoundEvent.createVariableRangeEvent(id));
    }

    private static Holder.Reference<SoundEvent> holder(String path) {
        SoundEvent sound = register(path);
        return new Holder.Reference<>(ResourceKey.create(BuiltInRegistries.SOUND_EVENT.key(), sound.getLocation()), sound);
    }
}
