/*
 * Registers client-only hooks on the mod event bus. These are: a colour tint for the verdant coin,
 * renderers for the ominous word entity and the statue block entity, the agility helmet layer on
 * each player renderer, and code-drawn renderers for two items.
 */
package com.belvotor.belvotor.client;

import com.belvotor.belvotor.BelvotorBlockEntities;
import com.belvotor.belvotor.BelvotorEntities;
import com.belvotor.belvotor.BelvotorItems;
import com.belvotor.belvotor.BelvotorVerdantCoinData;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterColorHandlersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = "belvotor", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class BelvotorClientModEvents {
    private BelvotorClientModEvents() {
    }

    @SubscribeEvent
    public static void registerItemColors(RegisterColorHandlersEvent.Item event) {
        // Tint layer 0 takes its colour from the stack's data. Every other layer gets opaque
        // white, which leaves it untinted.
        event.register((stack, tintIndex) -> tintIndex == 0
                        ? BelvotorVerdantCoinData.tint(stack)
                        : 0xFFFFFFFF,
                BelvotorItems.VERDANT_COIN.get());
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(BelvotorEntities.OMINOUS_WORD.get(), OminousWordRenderer::new);
        event.registerBlockEntityRenderer(BelvotorBlockEntities.SHOVEL_KNIGHT_STATUE.get(), ShovelKnightStatueRenderer::new);
    }

    @SubscribeEvent
    public static void addPlayerLayers(EntityRenderersEvent.AddLayers event) {
        // Visits every player skin model type. The `instanceof` check skips any renderer that is
        // not a `PlayerRenderer`, so a layer is only added where it can attach.
        for (PlayerSkin.Model skin : event.getSkins()) {
            if (event.getSkin(skin) instanceof PlayerRenderer renderer) {
                renderer.addLayer(new BelvotorAgilityHelmetLayer(renderer));
            }
        }
    }

    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // Both items are drawn by code. The renderers are fetched on first draw, when the client
        // they read is ready.
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return BelvotorOminousShovelRenderer.instance();
            }
        }, BelvotorItems.OMINOUS_SHOVEL.get());
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return BelvotorShovelKnightStatueItemRenderer.instance();
            }
        }, BelvotorItems.SHOVEL_KNIGHT_STATUE.get());
    }
}
