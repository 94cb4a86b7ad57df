// Stand-in for the host's net.minecraft.nbt.Tag: holds only what the mod uses.
package net.minecraft.nbt;

public interface Tag {
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_STRING = 8;
    byte TAG_LIST = 9;
    byte TAG_COMPOUND = 10;

    byte getId();

    Tag copy();

    String getAsString();
}
