// Stand-in for the host's net.minecraft.world.item.alchemy.Potion: holds only what the mod uses.
package net.minecraft.world.item.alchemy;

/** A brewable potion, known by its name. */
public class Potion {
    private final String name;

    public Potion(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
