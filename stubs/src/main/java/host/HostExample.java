// Stand-in host: the example start. It does the host's part (buses, the mod, registries, payloads,
// commands, a server with a level and a player) and then plays a short scene, printing what the mod did.
package host;

import com.belvotor.belvotor.Belvotor;
import com.belvotor.belvotor.network.BraceActionPayload;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class HostExample {
    /** What a boot leaves running: the mod bus, the server, its overworld, a player and the creative tabs. */
    public record Game(IEventBus modBus, MinecraftServer server, ServerLevel level, ServerPlayer player, Commands commands,
                       Map<ResourceKey<CreativeModeTab>, List<ItemStack>> creativeTabs) {
        /** One server tick: game time, the player's tick events around the host's movement, block entities, tasks. */
        public void tick() {
            level.setGameTime(level.getGameTime() + 1);
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
            stepPlayer(this);
            player.tick();
            player.getInventory().tick();
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            level.tickBlockEntities();
            server.tickServer();
        }
    }

    private HostExample() {
    }

    private static IEventBus modBus;
    private static Map<ResourceKey<CreativeModeTab>, List<ItemStack>> creativeTabs;

    /** Loads the mod once per run, as the game does: constructs it, subscribes its classes and fills its registers. */
    private static synchronized void loadMod() {
        if (modBus != null) {
            return;
        }
        modBus = BusBuilder.builder().build();
        new Belvotor(modBus);
        for (Class<?> subscriber : subscriberClasses()) {
            EventBusSubscriber annotation = subscriber.getAnnotation(EventBusSubscriber.class);
            (annotation.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(subscriber);
        }
        List<ResourceKey<? extends Registry<?>>> order = List.of(Registries.SOUND_EVENT, Registries.MOB_EFFECT, Registries.BLOCK,
                Registries.ENTITY_TYPE, Registries.ARMOR_MATERIAL, Registries.ITEM, Registries.BLOCK_ENTITY_TYPE,
                Registries.RECIPE_SERIALIZER, NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS);
        NeoForgeRegistries.GLOBAL_LOOT_MODIFIER_SERIALIZERS.key();
        for (ResourceKey<? extends Registry<?>> key : order) {
            modBus.post(new RegisterEvent(key, BuiltInRegistries.byKey(cast(key))));
        }
        creativeTabs = new LinkedHashMap<>();
        for (ResourceKey<CreativeModeTab> tab : List.of(CreativeModeTabs.TOOLS_AND_UTILITIES, CreativeModeTabs.FUNCTIONAL_BLOCKS)) {
            BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(new CreativeModeTab(), tab);
            modBus.post(event);
            creativeTabs.put(tab, event.getEntries());
        }
    }

    /**
     * Starts a game: the mod (loaded once), a fresh connection with its payloads, a server whose
     * commands are registered, and a player standing on a grass floor at y=0.
     */
    public static Game boot() {
        loadMod();
        NetworkRegistry.reset();
        modBus.post(new RegisterPayloadHandlersEvent());

        MinecraftServer server = new MinecraftServer();
        MappedRegistry<Enchantment> enchantments = (MappedRegistry<Enchantment>) server.registryAccess().<Enchantment>registryOrThrow(Registries.ENCHANTMENT);
        Enchantment.loadAll().forEach(enchantments::register);
        Commands commands = new Commands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));

        ServerLevel level = server.overworld();
        for (BlockPos pos : BlockPos.betweenClosed(-8, 0, -8, 8, 0, 8)) {
            level.setBlockAndUpdate(pos, Blocks.GRASS_BLOCK.defaultBlockState());
        }
        ServerPlayer player = new ServerPlayer(server, level);
        player.setPos(0.5, 1.0, 0.5);
        player.setOnGround(true);
        level.addFreshEntity(player);
        server.getPlayerList().addPlayer(player);
        NetworkRegistry.setLocalPlayers(player, null);
        return new Game(modBus, server, level, player, commands, creativeTabs);
    }

    @SuppressWarnings("unchecked")
    private static ResourceKey<? extends Registry<Object>> cast(ResourceKey<?> key) {
        return (ResourceKey<? extends Registry<Object>>) key;
    }

    /** The host's movement of the player: gravity and drag, landing on the block below with a fall event. */
    static void stepPlayer(Game game) {
        ServerPlayer player = game.player();
        if (player.onGround() && player.getDeltaMovement().y <= 0.0) {
            return;
        }
        Vec3 motion = player.getDeltaMovement();
        double nextY = player.getY() + motion.y;
        double floor = Math.floor(player.getY());
        boolean landing = motion.y < 0.0 && !game.level().getBlockState(BlockPos.containing(player.getX(), floor - 1, player.getZ())).isAir()
                && nextY <= floor;
        if (landing) {
            player.fallDistance += (float) (player.getY() - floor);
            player.setPos(player.getX() + motion.x, floor, player.getZ() + motion.z);
            player.setOnGround(true);
            player.setDeltaMovement(motion.x, 0.0, motion.z);
            LivingFallEvent fall = new LivingFallEvent(player, player.fallDistance, 1.0F);
            NeoForge.EVENT_BUS.post(fall);
            player.resetFallDistance();
            return;
        }
        player.setPos(player.getX() + motion.x, nextY, player.getZ() + motion.z);
        player.setOnGround(false);
        if (motion.y < 0.0) {
            player.fallDistance -= (float) motion.y;
        }
        player.setDeltaMovement(motion.x * 0.91, (motion.y - 0.08) * 0.98, motion.z * 0.91);
    }

    /** The classes of the mod that carry @EventBusSubscriber, found on the class path as a loader scans the mod file. */
    static List<Class<?>> subscriberClasses() {
        List<Class<?>> found = new ArrayList<>();
        try {
            Path root = Path.of(Belvotor.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            try (Stream<Path> files = Files.walk(root.resolve("com/belvotor/belvotor"))) {
                for (Path file : files.filter(p -> p.toString().endsWith(".class")).sorted().toList()) {
                    String name = root.relativize(file).toString().replace('/', '.').replace(".class", "");
                    Class<?> type = Class.forName(name, false, HostExample.class.getClassLoader());
                    if (type.isAnnotationPresent(EventBusSubscriber.class)) {
                        found.add(type);
                    }
                }
            }
        } catch (IOException | URISyntaxException | ClassNotFoundException e) {
            throw new IllegalStateException("Cannot scan the mod's classes", e);
        }
        return found;
    }

    public static void main(String[] args) {
        Game game = boot();
        ServerPlayer player = game.player();
        player.getInventory().setItem(0, new ItemStack(Items.IRON_SHOVEL));
        System.out.println("Belvotor started: " + BuiltInRegistries.ITEM.keySet().stream().filter(id -> id.getNamespace().equals(Belvotor.MOD_ID)).toList());
        System.out.println("Payloads to the client: " + NetworkRegistry.registeredTypes(NetworkRegistry.Direction.TO_CLIENT).size()
                + ", to the server: " + NetworkRegistry.registeredTypes(NetworkRegistry.Direction.TO_SERVER).size());

        System.out.println("A player holding an iron shovel braces and falls 20 blocks onto grass.");
        player.setXRot(85.0F);
        player.setPos(0.5, 21.0, 0.5);
        player.setOnGround(false);
        PacketDistributor.sendToServer(new BraceActionPayload(BraceActionPayload.Action.START));
        for (int tick = 0; tick < 60 && !(player.onGround() && player.getDeltaMovement().y <= 0.0 && tick > 1); tick++) {
            Vec3 before = player.getDeltaMovement();
            game.tick();
            if (player.getDeltaMovement().y > 0.0 && before.y <= 0.0) {
                System.out.printf("Tick %d: bounced at y=%.2f with motion %s%n", tick, player.getY(), player.getDeltaMovement());
                break;
            }
        }
        System.out.println("Payloads sent to the player: " + NetworkRegistry.sentTo(player));
        game.level().sounds.forEach(sound -> System.out.println("Sound: " + sound.sound() + " at volume " + sound.volume()));
    }
}
