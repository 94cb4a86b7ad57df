// Stand-in for the host's net.minecraft.client.Minecraft: holds only what the mod uses.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.color.item.ItemColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The client as plain state: the local player and level (set by whoever starts a game), the open
 * screen (null in game), options with key states a run can set, and the parts the mod asks for
 * (font, sound manager, renderers, window, frame timer), none of which draws anything.
 */
public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public final Options options = new Options();
    /**
     * Each part is built empty by a field initializer, where the library's client builds them from
     * loaded resources and settings during startup.
     */
    public final Font font = new Font();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final GameRenderer gameRenderer = new GameRenderer(this);
    private final SoundManager soundManager = new SoundManager();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final BlockColors blockColors = new BlockColors();
    private final ItemColors itemColors = new ItemColors();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(this);
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final EntityModelSet entityModels = new EntityModelSet();
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private final Window window = new Window(854, 480, 2);
    private final ResourceManager resourceManager = ResourceManager.classPath("assets");

    protected Minecraft() {
    }

    /**
     * The first call creates the single client here, whereas the library's getInstance only
     * returns the instance its constructor stored at game start, so nothing has to start a game
     * before this is used.
     */
    public static Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public ItemColors getItemColors() {
        return itemColors;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public DeltaTracker.Timer getTimer() {
        return timer;
    }

    public Window getWindow() {
        return window;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }
}
