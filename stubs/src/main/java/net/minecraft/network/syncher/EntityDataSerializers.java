// Stand-in for the host's net.minecraft.network.syncher.EntityDataSerializers: holds only what the mod uses.
package net.minecraft.network.syncher;

public final class EntityDataSerializers {
    public static final EntityDataSerializer<String> STRING = new EntityDataSerializer<>() {
    };
    public static final EntityDataSerializer<Integer> INT = new EntityDataSerializer<>() {
    };

    private EntityDataSerializers() {
    }
}
