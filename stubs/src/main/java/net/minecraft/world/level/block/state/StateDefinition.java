// Stand-in for the host's net.minecraft.world.level.block.state.StateDefinition: holds only what the mod uses.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition<O, S> {
    private StateDefinition() {
    }

    public static class Builder<O, S> {
        public final List<Property<?>> properties = new ArrayList<>();

        /**
         * Unlike the game's builder, add neither validates names nor rejects a property added
         * twice.
         */
        public Builder<O, S> add(Property<?>... added) {
            properties.addAll(List.of(added));
            return this;
        }
    }
}
