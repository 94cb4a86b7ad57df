// Stand-in for the host's net.minecraft.nbt.CompoundTag: holds only what the mod uses.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.copy()));
        return copy;
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    public boolean contains(String key, int type) {
        Tag tag = tags.get(key);
        return tag != null && (tag.getId() == type || type == 99 && tag instanceof NumericTag);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public Tag put(String key, Tag tag) {
        return tags.put(key, tag);
    }

    public void remove(String key) {
        tags.remove(key);
    }

    private Number number(String key) {
        return tags.get(key) instanceof NumericTag tag ? tag.value() : 0;
    }

    public void putInt(String key, int value) {
        tags.put(key, new NumericTag(TAG_INT, value));
    }

    public int getInt(String key) {
        return number(key).intValue();
    }

    public void putLong(String key, long value) {
        tags.put(key, new NumericTag(TAG_LONG, value));
    }

    public long getLong(String key) {
        return number(key).longValue();
    }

    public void putFloat(String key, float value) {
        tags.put(key, new NumericTag((byte) 5, value));
    }

    public float getFloat(String key) {
        return number(key).floatValue();
    }

    public void putBoolean(String key, boolean value) {
        tags.put(key, new NumericTag((byte) 1, value ? 1 : 0));
    }

    public boolean getBoolean(String key) {
        return number(key).intValue() != 0;
    }

    public void putString(String key, String value) {
        tags.put(key, StringTag.valueOf(value));
    }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag tag ? tag.value() : "";
    }

    /**
     * Stores the UUID as its text in a string tag, unlike the game, which stores four ints in an
     * int array tag; so hasUUID accepts any string, and getUUID throws on a string that is not a
     * UUID.
     */
    public void putUUID(String key, UUID value) {
        putString(key, value.toString());
    }

    public UUID getUUID(String key) {
        return UUID.fromString(getString(key));
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof StringTag;
    }

    public ListTag getList(String key, int elementType) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == elementType)) {
            return list;
        }
        return new ListTag();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && tag.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String getAsString() {
        return toString();
    }

    /**
     * Gives Java's map text, such as {a=...}, unlike the game, where a compound prints as SNBT.
     */
    @Override
    public String toString() {
        return tags.toString();
    }
}
