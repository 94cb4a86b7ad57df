// Stand-in for the host's net.minecraft.world.level.saveddata.SavedData: holds only what the mod uses.
package net.minecraft.world.level.saveddata;

import java.util.function.BiFunction;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;

/** Data a level keeps beside its blocks; dirty once changed since it was last saved. */
public abstract class SavedData {
    private boolean dirty;

    public abstract CompoundTag save(CompoundTag tag, HolderLookup.Provider registries);

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /** How to make the data fresh, and how to read it back from its saved tag. */
    public record Factory<T extends SavedData>(Supplier<T> constructor, BiFunction<CompoundTag, HolderLookup.Provider, T> deserializer) {
    }
}
