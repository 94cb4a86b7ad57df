// Stand-in for the host's net.minecraft.world.level.block.state.properties.IntegerProperty: holds only what the mod uses.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.stream.IntStream;

public class IntegerProperty extends Property<Integer> {
    protected IntegerProperty(String name, int min, int max) {
        super(name, IntStream.rangeClosed(min, max).boxed().toList());
    }

    public static IntegerProperty create(String name, int min, int max) {
        return new IntegerProperty(name, min, max);
    }
}
