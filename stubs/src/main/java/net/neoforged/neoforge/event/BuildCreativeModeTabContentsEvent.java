// Stand-in for the host's net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent: holds only what the mod uses.
package net.neoforged.neoforge.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Posted on the mod bus once per creative tab; keeps the stacks accepted into that tab, in order. */
public class BuildCreativeModeTabContentsEvent extends Event implements IModBusEvent {
    private final CreativeModeTab tab;
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<ItemStack> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey) {
        this.tab = tab;
        this.tabKey = tabKey;
    }

    public ResourceKey<CreativeModeTab> getTabKey() {
        return tabKey;
    }

    public void accept(ItemStack stack) {
        entries.add(stack);
    }

    public void accept(ItemLike item) {
        accept(new ItemStack(item));
    }

    /** What was accepted into this tab. */
    public List<ItemStack> getEntries() {
        return Collections.unmodifiableList(entries);
    }
}
