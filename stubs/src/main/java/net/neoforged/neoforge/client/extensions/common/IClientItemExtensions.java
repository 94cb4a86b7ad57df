// Stand-in for the host's net.neoforged.neoforge.client.extensions.common.IClientItemExtensions: holds only what the mod uses.
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.item.Item;

/** Client-side extras of an item; here only the renderer that draws it by code. */
public interface IClientItemExtensions {
    /** What RegisterClientExtensionsEvent registered, by item. */
    Map<Item, IClientItemExtensions> REGISTERED = new HashMap<>();

    /** The extensions registered for the item, or null when none were. */
    static IClientItemExtensions of(Item item) {
        return REGISTERED.get(item);
    }

    BlockEntityWithoutLevelRenderer getCustomRenderer();
}
