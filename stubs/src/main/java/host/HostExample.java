// Stand-in host: the example start. It does the host's part (buses, the mod, registries, payloads,
// commands, a server with a level and a player) and then plays a short scene, printing what the mod did.
package host;

import com.belvotor.belvotor.Belvotor;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.client.Minecraft;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.CameraType;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.entity.decoration.PaintingVariant;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class HostExample {
    /**
     * What a boot leaves running: the mod bus, the server, its overworld, a player, the creative tabs,
     * and the client's player (in Minecraft.getInstance()) that stands for the same player.
     */
    public record Game(IEventBus modBus, MinecraftServer server, ServerLevel level, ServerPlayer player, Commands commands,
                       Map<ResourceKey<CreativeModeTab>, List<ItemStack>> creativeTabs, LocalPlayer clientPlayer) {
        /**
         * One server tick (game time, the player's tick events around the host's movement, the
         * level's other entities, block entities, tasks), then one client tick on the server's view
         * of the player.
         */
        public void tick() {
            level.setGameTime(level.getGameTime() + 1);
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(player));
            stepPlayer(this);
            player.tick();
            player.getInventory().tick();
            NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(player));
            level.entities().stream().filter(entity -> entity != player).toList().forEach(Entity::tick);
            level.tickBlockEntities();
            server.tickServer();
            syncClient(player, clientPlayer);
            clientTick();
        }

        /** That many ticks. */
        public void tick(int ticks) {
            for (int tick = 0; tick < ticks; tick++) {
                tick();
            }
        }

        /**
         * One world frame into a fresh recording buffer source, which is returned: each entity of the
         * client level (not the client's own player while the camera is in first person) and each of
         * its block entities, drawn by the registered renderer through the dispatchers, placed
         * relative to the camera.
         */
        public MultiBufferSource.BufferSource renderLevel(float partialTick) {
            Minecraft mc = Minecraft.getInstance();
            MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
            Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
            PoseStack pose = new PoseStack();
            for (Entity entity : List.copyOf(mc.level.entities())) {
                if (entity != mc.player || mc.options.getCameraType() != CameraType.FIRST_PERSON) {
                    mc.getEntityRenderDispatcher().render(entity, entity.getX() - camera.x, entity.getY() - camera.y, entity.getZ() - camera.z,
                            entity.getYRot(), partialTick, pose, buffers, LevelRenderer.getLightColor(mc.level, entity.blockPosition()));
                }
            }
            for (BlockEntity blockEntity : List.copyOf(mc.level.blockEntities().values())) {
                BlockPos pos = blockEntity.getBlockPos();
                pose.pushPose();
                pose.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
                mc.getBlockEntityRenderDispatcher().render(blockEntity, partialTick, pose, buffers);
                pose.popPose();
            }
            return buffers;
        }

        /** What the server's spawn packet does for an entity: a copy (same type, place, turn and synced data) joins the client level and is returned. */
        public Entity spawnOnClient(Entity entity) {
            Entity copy = entity.getType().create(clientPlayer.level());
            copy.moveTo(entity.getX(), entity.getY(), entity.getZ(), entity.getYRot(), entity.getXRot());
            copy.getEntityData().assignValues(entity.getEntityData().getNonDefaultValues());
            clientPlayer.level().addFreshEntity(copy);
            return copy;
        }

        /**
         * One GUI frame on a recording GuiGraphics, which is returned: each vanilla layer between its
         * layer events (a cancelled Pre skips it; the crosshair layer blits the crosshair), then the
         * HUD's draw event.
         */
        public GuiGraphics renderGui() {
            GuiGraphics graphics = new GuiGraphics();
            for (ResourceLocation layer : List.of(VanillaGuiLayers.CROSSHAIR)) {
                if (!NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(graphics, Minecraft.getInstance().getTimer(), layer)).isCanceled()) {
                    graphics.blit(CROSSHAIR_TEXTURE, graphics.guiWidth() / 2 - 7, graphics.guiHeight() / 2 - 7, 0.0F, 0.0F, 15, 15, 15, 15);
                    NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(graphics, Minecraft.getInstance().getTimer(), layer));
                }
            }
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(graphics, Minecraft.getInstance().getTimer()));
            return graphics;
        }
    }

    private HostExample() {
    }

    /** What the vanilla crosshair layer draws. */
    public static final ResourceLocation CROSSHAIR_TEXTURE = ResourceLocation.withDefaultNamespace("textures/gui/sprites/hud/crosshair.png");

    private static IEventBus modBus;
    private static Map<ResourceKey<CreativeModeTab>, List<ItemStack>> creativeTabs;

    /**
     * Loads the mod once per run, as the game does: constructs it, subscribes its classes, fills its
     * registers, and registers its client side (renderers, player layers, item colours, client extensions).
     */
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
        Minecraft mc = Minecraft.getInstance();
        modBus.post(new EntityRenderersEvent.RegisterRenderers(mc.getEntityRenderDispatcher(), mc.getBlockEntityRenderDispatcher()));
        modBus.post(new EntityRenderersEvent.AddLayers(mc.getEntityRenderDispatcher()));
        modBus.post(new RegisterColorHandlersEvent.Item(mc.getItemColors(), mc.getBlockColors()));
        modBus.post(new RegisterClientExtensionsEvent());
    }

    /**
     * One client tick as the game runs it: the tick's start, the use key's presses (each may be
     * taken by the mod before the item is used), the tick's end.
     */
    static void clientTick() {
        Minecraft mc = Minecraft.getInstance();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        while (mc.player != null && mc.screen == null && mc.options.keyUse.consumeClick()) {
            NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(
                    InputEvent.InteractionKeyMappingTriggered.USE_ITEM, mc.options.keyUse, InteractionHand.MAIN_HAND));
        }
        // The sound engine's tick: tickable sounds tick, stopped ones end.
        mc.getSoundManager().tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** What the server tells the client: its player's position, motion, look, ground, sneaking and items; the time, the blocks and their block entities' data. */
    static void syncClient(ServerPlayer from, LocalPlayer to) {
        to.setPos(from.position());
        to.setDeltaMovement(from.getDeltaMovement());
        to.setXRot(from.getXRot());
        to.setYRot(from.getYRot());
        to.setOnGround(from.onGround());
        to.setShiftKeyDown(from.isShiftKeyDown());
        to.fallDistance = from.fallDistance;
        for (int slot = 0; slot < from.getInventory().getContainerSize(); slot++) {
            to.getInventory().setItem(slot, from.getInventory().getItem(slot).copy());
        }
        to.getInventory().selected = from.getInventory().selected;
        for (EquipmentSlot slot : List.of(EquipmentSlot.OFFHAND, EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET)) {
            to.setItemSlot(slot, from.getItemBySlot(slot).copy());
        }
        to.level().setGameTime(from.level().getGameTime());
        Map<BlockPos, BlockState> blocks = from.level().blocks();
        for (BlockPos pos : List.copyOf(to.level().blocks().keySet())) {
            if (!blocks.containsKey(pos)) {
                to.level().setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
            }
        }
        blocks.forEach((pos, state) -> {
            if (!to.level().getBlockState(pos).equals(state)) {
                to.level().setBlockAndUpdate(pos, state);
            }
        });
        // Block entity data, as each server block entity's update packet brings it to the client's copy.
        from.level().blockEntities().forEach((pos, blockEntity) -> {
            BlockEntity copy = to.level().getBlockEntity(pos);
            if (copy != null && copy.getType() == blockEntity.getType()
                    && blockEntity.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket packet && !packet.tag().isEmpty()) {
                copy.loadWithComponents(packet.tag(), to.level().registryAccess());
            }
        });
    }

    /**
     * Starts a game: the mod (loaded once), a fresh connection with its payloads, a server whose
     * commands are registered, a player standing on a grass floor at y=0, and the client (loaded
     * with the mod) in that world: a client level and a local player for the same player.
     */
    public static Game boot() {
        loadMod();
        NetworkRegistry.reset();
        modBus.post(new RegisterPayloadHandlersEvent());

        MinecraftServer server = new MinecraftServer();
        MappedRegistry<Enchantment> enchantments = (MappedRegistry<Enchantment>) server.registryAccess().<Enchantment>registryOrThrow(Registries.ENCHANTMENT);
        Enchantment.loadAll().forEach(enchantments::register);
        MappedRegistry<PaintingVariant> paintings = (MappedRegistry<PaintingVariant>) server.registryAccess().<PaintingVariant>registryOrThrow(Registries.PAINTING_VARIANT);
        PaintingVariant.loadAll().forEach(paintings::register);
        Commands commands = new Commands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));

        // The client leaves the last world (a tick without one, as on the title screen) and joins this one.
        Minecraft mc = Minecraft.getInstance();
        mc.player = null;
        mc.level = null;
        mc.screen = null;
        mc.options.keyUse.setDown(false);
        while (mc.options.keyUse.consumeClick()) {
            // Presses left from the last world are dropped.
        }
        clientTick();

        ServerLevel level = server.overworld();
        ClientLevel clientLevel = new ClientLevel(Level.OVERWORLD);
        // The client receives the server's registries when it joins.
        clientLevel.setRegistryAccess(server.registryAccess());
        for (BlockPos pos : BlockPos.betweenClosed(-8, 0, -8, 8, 0, 8)) {
            level.setBlockAndUpdate(pos, Blocks.GRASS_BLOCK.defaultBlockState());
        }
        ServerPlayer player = new ServerPlayer(server, level);
        player.setPos(0.5, 1.0, 0.5);
        player.setOnGround(true);
        level.addFreshEntity(player);
        server.getPlayerList().addPlayer(player);
        LocalPlayer clientPlayer = new LocalPlayer(clientLevel, player.getGameProfile());
        clientLevel.addFreshEntity(clientPlayer);
        syncClient(player, clientPlayer);
        mc.level = clientLevel;
        mc.player = clientPlayer;
        NetworkRegistry.setLocalPlayers(player, clientPlayer);
        return new Game(modBus, server, level, player, commands, creativeTabs, clientPlayer);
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
        // The first block top the fall passes this tick that has a collision shape holds the player
        // up: fluids and plants let the fall go on.
        boolean landing = false;
        for (double top = floor; motion.y < 0.0 && top >= nextY && !landing; top--) {
            BlockPos below = BlockPos.containing(player.getX(), top - 1, player.getZ());
            landing = !game.level().getBlockState(below).getCollisionShape(game.level(), below).isEmpty();
            floor = top;
        }
        if (landing) {
            player.fallDistance += (float) (player.getY() - floor);
            player.setPos(player.getX() + motion.x, floor, player.getZ() + motion.z);
            player.setOnGround(true);
            player.setDeltaMovement(motion.x, 0.0, motion.z);
            LivingFallEvent fall = new LivingFallEvent(player, player.fallDistance, 1.0F);
            NeoForge.EVENT_BUS.post(fall);
            if (!fall.isCanceled()) {
                // The game takes fall damage from the distance the event leaves.
                player.causeFallDamage(fall.getDistance(), fall.getDamageMultiplier(), player.damageSources().fall());
            }
            player.resetFallDistance();
            return;
        }
        // A wall (a block with a collision shape at the feet or head in the way) stops the horizontal
        // motion along its axis and sets horizontalCollision, as the game's movement does.
        player.horizontalCollision = false;
        if (blocksAt(game, player.getX() + motion.x, player.getY(), player.getZ())) {
            motion = new Vec3(0.0, motion.y, motion.z);
            player.horizontalCollision = true;
        }
        if (blocksAt(game, player.getX(), player.getY(), player.getZ() + motion.z)) {
            motion = new Vec3(motion.x, motion.y, 0.0);
            player.horizontalCollision = true;
        }
        player.setPos(player.getX() + motion.x, nextY, player.getZ() + motion.z);
        player.setOnGround(false);
        if (motion.y < 0.0) {
            player.fallDistance -= (float) motion.y;
        }
        player.setDeltaMovement(motion.x * 0.91, (motion.y - 0.08) * 0.98, motion.z * 0.91);
    }

    /** Whether a block with a collision shape stands at the feet or head of a player at x, y, z. */
    private static boolean blocksAt(Game game, double x, double y, double z) {
        for (double dy : new double[] {0.0, 1.0}) {
            BlockPos pos = BlockPos.containing(x, y + dy, z);
            if (!game.level().getBlockState(pos).getCollisionShape(game.level(), pos).isEmpty()) {
                return true;
            }
        }
        return false;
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

        System.out.println("Client: items drawn by code " + IClientItemExtensions.REGISTERED.keySet().stream().map(BuiltInRegistries.ITEM::getKey).sorted().toList()
                + ", layers on the player renderers " + Minecraft.getInstance().getEntityRenderDispatcher().getSkinMap().values().stream()
                .map(renderer -> ((PlayerRenderer) renderer).layers().stream().map(layer -> layer.getClass().getSimpleName()).toList()).toList());
        System.out.println("A player holding an iron shovel, looking down 20 blocks up, holds the use key and falls onto grass.");
        player.setXRot(85.0F);
        player.setPos(0.5, 21.0, 0.5);
        player.setOnGround(false);
        Minecraft.getInstance().options.keyUse.click();
        for (int tick = 0; tick < 60 && !(player.onGround() && player.getDeltaMovement().y <= 0.0 && tick > 1); tick++) {
            Vec3 before = player.getDeltaMovement();
            game.tick();
            if (player.getDeltaMovement().y > 0.0 && before.y <= 0.0) {
                System.out.printf("Tick %d: bounced at y=%.2f with motion %s%n", tick, player.getY(), player.getDeltaMovement());
                break;
            }
        }
        System.out.println("The client sent: " + NetworkRegistry.sentToServer());
        System.out.println("The server sent the player: " + NetworkRegistry.sentTo(player));
        game.level().sounds.forEach(sound -> System.out.println("Sound: " + sound.sound() + " at volume " + sound.volume()));
        game.tick();
        game.clientPlayer().level().sounds.forEach(sound -> System.out.println("Client sound: " + sound.sound() + " at volume " + sound.volume()));
        List<GuiGraphics.Drawn> drawn = game.renderGui().drawn;
        System.out.println("The HUD drew " + drawn.size() + " things: textures " + drawn.stream().filter(d -> d instanceof GuiGraphics.Blit)
                .map(d -> ((GuiGraphics.Blit) d).texture().getPath()).distinct().toList()
                + ", texts " + drawn.stream().filter(d -> d instanceof GuiGraphics.Text).map(d -> ((GuiGraphics.Text) d).text()).toList()
                + ", " + drawn.stream().filter(d -> d instanceof GuiGraphics.Fill).count() + " fills");
    }
}
