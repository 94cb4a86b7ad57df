// Stand-in for the host's net.minecraft.nbt.NumericTag: holds only what the mod uses.
package net.minecraft.nbt;

/** A number held under a compound key (int, long, float, byte as boolean). */
public record NumericTag(byte id, Number value) implements Tag {
    @Override
    public byte getId() {
        return id;
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public String getAsString() {
        return String.valueOf(value);
    }
}
