// Stand-in for the host's net.minecraft.nbt.ListTag: holds only what the mod uses.
package net.minecraft.nbt;

import java.util.ArrayList;

/**
 * Accepts elements of mixed types; the game's list tag rejects one whose type differs.
 */
public class ListTag extends ArrayList<Tag> implements Tag {
    @Override
    public byte getId() {
        return TAG_LIST;
    }

    public byte getElementType() {
        return isEmpty() ? 0 : get(0).getId();
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        forEach(tag -> copy.add(tag.copy()));
        return copy;
    }

    public CompoundTag getCompound(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag tag ? tag : new CompoundTag();
    }

    public String getString(int index) {
        return index >= 0 && index < size() && get(index) instanceof StringTag tag ? tag.value() : "";
    }

    @Override
    public String getAsString() {
        return toString();
    }
}
