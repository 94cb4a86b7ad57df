// Stand-in for the host's net.minecraft.network.RegistryFriendlyByteBuf: holds only what the mod uses.
package net.minecraft.network;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's buffer with registry access. This stand-in's connection runs in one process, so values
 * that need registries (item stacks) are kept in an object table and only their index is written.
 */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    private final List<Object> objects = new ArrayList<>();

    public void writeObject(Object value) {
        writeVarInt(objects.size());
        objects.add(value);
    }

    public Object readObject() {
        return objects.get(readVarInt());
    }
}
